package com.teltaza.posdevicecompanion.admin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.teltaza.posdevicecompanion.remote.PosDeviceAppHeartbeat;

/**
 * Checks on the main looper that PosDeviceApp sends heartbeats while lock task mode is active.
 * When it does not, revokes lock task, then delegates it again and relaunches PosDeviceApp.
 */
public class LockTaskWatchdog {

    private static final String TAG = "LockTaskWatchdog";

    // Intervalle entre deux vérifications
    private static final long CHECK_INTERVAL_MS = 30_000;

    // PosDeviceApp est considéré vivant s'il a émis un battement au cours des 45 dernières secondes.
    public static final long HEARTBEAT_STALE_THRESHOLD_MS = 45_000;

    // Tant qu'aucun battement n'a jamais été reçu, on laisse ce délai à PosDeviceApp pour démarrer
    // avant de déclencher une réparation.
    private static final long STARTUP_GRACE_WITHOUT_HEARTBEAT_MS = 180_000;

    /**
     * With checks every 30 s, a repair fires on the second failing check in a row, so at least 30
     * s after the first failing check.
     */
    private static final int CONSECUTIVE_FAILURES_BEFORE_REPAIR = 2;

    // Délai entre la révocation du lock task et la relance de PosDeviceApp
    private static final long RELAUNCH_DELAY_AFTER_REVOKE_MS = 2_000;
    /**
     * After a repair, the next check waits 60 s. This covers the 2 s relaunch delay and startup
     * time before heartbeats are judged again.
     */
    private static final long GRACE_PERIOD_AFTER_REPAIR_MS = 60_000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DeviceOwnerController deviceOwnerController;
    private final ActivityManager activityManager;

    private int consecutiveFailures = 0;
    private volatile boolean running = false;
    private long startedAtElapsed;

    private final Runnable checkLoop = this::check;

    public LockTaskWatchdog(Context context) {
        this.context = context.getApplicationContext();
        this.deviceOwnerController = new DeviceOwnerController(context);
        this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * A second call while running does not post a second loop. The first check runs 30 s after
     * start.
     */
    public void start() {
        if (running) return;
        running = true;
        consecutiveFailures = 0;
        startedAtElapsed = SystemClock.elapsedRealtime();
        handler.postDelayed(checkLoop, CHECK_INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(checkLoop);
    }

    private void check() {
        if (!running) return;

        long nextDelayMs = CHECK_INTERVAL_MS;
        try {
            // Aucun battement reçu depuis le démarrage et délai de démarrage non écoulé :
            // PosDeviceApp est probablement encore en train de démarrer, pas de réparation.
            boolean inStartupGrace = !PosDeviceAppHeartbeat.hasEverBeenSeen()
                    && SystemClock.elapsedRealtime() - startedAtElapsed < STARTUP_GRACE_WITHOUT_HEARTBEAT_MS;

            // The startup grace applies only while no heartbeat has ever been seen. Once one has
            // arrived, a stale heartbeat counts as a failure even within the first 180 s.
            if (activityManager.isInLockTaskMode() && !isPosDeviceAppRunning() && inStartupGrace) {
                Log.i(TAG, "Aucun battement de PosDeviceApp depuis le démarrage — délai de démarrage en cours, pas de réparation");
                consecutiveFailures = 0;
            } else if (activityManager.isInLockTaskMode() && !isPosDeviceAppRunning()) {
                consecutiveFailures++;
                Log.w(TAG, "Lock task actif mais PosDeviceApp introuvable ("
                        + consecutiveFailures + "/" + CONSECUTIVE_FAILURES_BEFORE_REPAIR + ")");

                if (consecutiveFailures >= CONSECUTIVE_FAILURES_BEFORE_REPAIR) {
                    Log.w(TAG, "Seuil atteint — device probablement bloqué, réparation");
                    repair();
                    consecutiveFailures = 0;
                    nextDelayMs = GRACE_PERIOD_AFTER_REPAIR_MS; // période de grâce post-réparation
                }
            } else {
                // A healthy check, or lock task being off, resets the count, so failures must be
                // consecutive.
                consecutiveFailures = 0;
            }
        } catch (Exception e) {
            // The exception is logged and the loop is still rescheduled below, so one failed check
            // does not end the watchdog.
            Log.e(TAG, "Échec de la vérification watchdog", e);
        }

        if (running) {
            handler.postDelayed(checkLoop, nextDelayMs);
        }
    }

    private boolean isPosDeviceAppRunning() {
        return PosDeviceAppHeartbeat.isRecentlyAlive(HEARTBEAT_STALE_THRESHOLD_MS);
    }

    private void repair() {
        if (!deviceOwnerController.isDeviceOwner()) {
            Log.e(TAG, "Réparation impossible : pas Device Owner");
            return;
        }
        // Revoking first takes PosDeviceApp out of lock task. Delegation and launch happen
        // together 2 s later on the same handler.
        deviceOwnerController.revokeLockTaskFromPosDeviceApp();
        Log.i(TAG, "Lock task révoqué — relance de PosDeviceApp dans " + RELAUNCH_DELAY_AFTER_REVOKE_MS + "ms");
        handler.postDelayed(() -> {
            deviceOwnerController.delegateLockTaskToPosDeviceApp();
            deviceOwnerController.launchPosDeviceApp();
        }, RELAUNCH_DELAY_AFTER_REVOKE_MS);
    }
}
