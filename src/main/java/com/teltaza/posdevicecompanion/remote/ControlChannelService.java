package com.teltaza.posdevicecompanion.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.teltaza.posdevicecompanion.admin.ApkUpdater;
import com.teltaza.posdevicecompanion.admin.DeviceOwnerController;
import com.teltaza.posdevicecompanion.admin.LockTaskWatchdog;
import com.teltaza.posdevicecompanion.core.AppConfig;
import com.teltaza.posdevicecompanion.root.AdbBootstrap;
import com.teltaza.posdevicecompanion.ui.SetupLauncher;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Canal de contrôle persistant vers le serveur.
 * Démarre aussi le watchdog qui répare le lock task de PosDeviceApp.
 */
public class ControlChannelService extends Service {

    private static final String TAG = "ControlChannelService";
    private static final String CHANNEL_ID = "control_channel";
    private static final int NOTIFICATION_ID = 1;
    // Reconnexion 10s après une déconnexion
    private static final long RECONNECT_DELAY_MS = 10_000;

    private OkHttpClient client;
    private WebSocket webSocket;
    // Identité (licenseKey/deviceCode) pour laquelle `webSocket` a été ouvert.
    private String connectedIdentity;
    /**
     * Reconnects run on the main looper while WebSocket callbacks arrive on OkHttp threads. Shared
     * socket state is guarded by the synchronized methods below.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    private DeviceIdentity deviceIdentity;
    private LockTaskWatchdog lockTaskWatchdog;
    private TunnelSessionClient tunnelSessionClient;
    private DeviceOwnerController deviceOwnerController;
    // PosDeviceApp n'est lancé automatiquement qu'une seule fois par instance du service,
    // pas à chaque onStartCommand
    private boolean posDeviceAppLaunchAttempted = false;
    /**
     * Volatile because it is read from OkHttp callback threads through scheduleReconnect.
     */
    private volatile boolean stopped = false;
    /** Last channel state shown, shown again when an upgrade ends; written from OkHttp callbacks. */
    private volatile String channelStatus = "Canal de contrôle : connexion...";

    private final Runnable reconnectTask = this::connect;

    @Override
    public void onCreate() {
        super.onCreate();
        deviceIdentity = new DeviceIdentity(this);
        // ping toutes les 30s
        client = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
        lockTaskWatchdog = new LockTaskWatchdog(this);
        tunnelSessionClient = new TunnelSessionClient(this);
        deviceOwnerController = new DeviceOwnerController(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification("Canal de contrôle : connexion..."));
        stopped = false;
        // Runs on every start command. connect returns early when already connected with the same
        // identity, and the watchdog ignores a second start. The adb bootstrap thread and boot
        // diagnostic still run on every call.
        connect();
        lockTaskWatchdog.start();
        new Thread(() -> {
            try {
                AdbBootstrap.ensureAdb(this);
                SetupLauncher.update(this);
            } catch (Exception e) {
                Log.w(TAG, "Bootstrap adb au démarrage en échec", e);
            }
            DiagnosticReporter.sendBoot(this);
        }).start();

        // Lance PosDeviceApp sur demande explicite (RELAUNCH_APP) ou au premier démarrage du service.
        if ((intent != null && RelaunchAppReceiver.ACTION_RELAUNCH_APP.equals(intent.getAction()))
                || !posDeviceAppLaunchAttempted) {
            // Set before the attempt, so a launch skipped for lack of Device Owner is not retried
            // automatically. Only RELAUNCH_APP retries it.
            posDeviceAppLaunchAttempted = true;
            launchPosDeviceAppIfPossible();
        }

        if (intent != null && "com.teltaza.posdevicecompanion.UPGRADE_APP".equals(intent.getAction())) {
            triggerUpgrade("UPGRADE_POSDEVICEAPP");
        } else if (intent != null && InstallPosDeviceAppReceiver.ACTION_INSTALL_POSDEVICEAPP.equals(intent.getAction())) {
            triggerUpgrade("INSTALL_POSDEVICEAPP");
        }

        return START_STICKY;
    }

    private void launchPosDeviceAppIfPossible() {
        if (!deviceOwnerController.isDeviceOwner()) {
            Log.e(TAG, "Lancement de PosDeviceApp impossible : pas Device Owner");
            return;
        }
        Log.i(TAG, "Lancement de PosDeviceApp depuis le service de contrôle");
        deviceOwnerController.launchPosDeviceApp();
    }

    /**
     * The action string goes to both the diagnostic and the updater, so the reported step names
     * which of the two was requested.
     */
    private void triggerUpgrade(String action) {
        if (!deviceOwnerController.isDeviceOwner()) {
            Log.e(TAG, "Mise à jour de PosDeviceApp impossible : pas Device Owner");
            new Thread(() -> DiagnosticReporter.updateStep(this, action, false, "pas Device Owner")).start();
            return;
        }
        Log.i(TAG, "Démarrage du téléchargement/installation de la mise à jour PosDeviceApp");
        updateNotification("Canal de contrôle : mise à jour PosDeviceApp en cours...");
        new Thread(() -> {
            ApkUpdater.forPosDeviceApp(this, action).downloadAndInstall();
            // The channel's last state is shown again once downloadAndInstall returns, whatever
            // its outcome.
            updateNotification(channelStatus);
        }).start();
    }

    private void onUpgradeCompanion() {
        if (!deviceOwnerController.isDeviceOwner()) {
            Log.e(TAG, "Auto-mise-à-jour du companion impossible : pas Device Owner");
            return;
        }
        Log.i(TAG, "Démarrage de l'auto-mise-à-jour du companion");
        updateNotification("Canal de contrôle : auto-mise-à-jour en cours...");
        new Thread(() -> ApkUpdater.forSelf(this).downloadAndInstall()).start();
    }

    @Override
    public void onDestroy() {
        // Set first so that callbacks and reconnects racing with teardown do not open a new
        // connection.
        stopped = true;
        reconnectHandler.removeCallbacks(reconnectTask);
        lockTaskWatchdog.stop();
        tunnelSessionClient.close();
        // Local copy because callbacks may clear the field concurrently.
        WebSocket ws = webSocket;
        if (ws != null) {
            ws.close(1000, "service stopped");
        }
        super.onDestroy();
    }

    /**
     * If either identity field is unset, the identity string contains "null". That string still
     * differs from any configured identity, so setting one later forces a reconnect.
     */
    private synchronized void connect() {
        if (stopped) return;

        String identity = deviceIdentity.getLicenseKey() + "/" + deviceIdentity.getDeviceCode();
        if (webSocket != null) {
            if (identity.equals(connectedIdentity)) {
                // Déjà connecté avec l'identité courante
                return;
            }
            // L'identité a changé : `webSocket` est remis à null avant `close()` pour que les
            // callbacks de l'ancienne connexion soient ignorés.
            Log.i(TAG, "Identité changée (" + connectedIdentity + " → " + identity + ") : reconnexion");
            WebSocket old = webSocket;
            webSocket = null;
            old.close(1000, "identity changed");
        }
        if (!deviceIdentity.isConfigured()) {
            // deviceCode/licenseKey pas encore renseignés : on réessaie plus tard.
            Log.w(TAG, "Identité device non configurée (deviceCode/licenseKey manquants) — connexion différée");
            scheduleReconnect();
            return;
        }

        String token = TokenBuilder.createToken(deviceIdentity.getLicenseKey(), deviceIdentity.getDeviceCode());
        if (token == null) {
            Log.e(TAG, "Impossible de construire le token — connexion différée");
            scheduleReconnect();
            return;
        }

        Request request = new Request.Builder()
            .url(AppConfig.WS_URL + "?token=" + token)
            .build();

        // Callbacks from the new socket go through synchronized methods, so they wait until this
        // assignment finishes and then see the socket as current.
        connectedIdentity = identity;
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // A socket replaced by an identity change may still open. It is closed here and
                // never used.
                if (!isCurrent(ws)) { ws.close(1000, "stale"); return; }
                Log.i(TAG, "Connecté à " + AppConfig.WS_URL);
                channelStatus = "Canal de contrôle : connecté";
                updateNotification(channelStatus);
                // First frame after opening. The server's CONNECTED reply is only logged in
                // handleMessage.
                ws.send("CONNECTING");
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                if (!isCurrent(ws)) return;
                handleMessage(text);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                // Only the current socket schedules a reconnect. An old socket that closes or
                // fails is ignored, so at most one connection stays live.
                if (!clearIfCurrent(ws)) return;
                Log.w(TAG, "Fermé (" + code + " " + reason + ") — reconnexion dans " + RECONNECT_DELAY_MS + "ms");
                channelStatus = "Canal de contrôle : déconnecté";
                updateNotification(channelStatus);
                scheduleReconnect();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (!clearIfCurrent(ws)) return;
                Log.w(TAG, "Échec connexion — reconnexion dans " + RECONNECT_DELAY_MS + "ms : " + t.getMessage());
                channelStatus = "Canal de contrôle : échec, nouvelle tentative...";
                updateNotification(channelStatus);
                scheduleReconnect();
            }
        });
    }

    /** True when `ws` is still the live WebSocket instance (not replaced by a reconnect). */
    private synchronized boolean isCurrent(WebSocket ws) {
        return ws == webSocket;
    }

    /** Clears the live instance if (and only if) `ws` is still it. Returns true if it was. */
    private synchronized boolean clearIfCurrent(WebSocket ws) {
        if (ws != webSocket) return false;
        webSocket = null;
        return true;
    }

    private void scheduleReconnect() {
        if (stopped) return;
        // Removing first keeps at most one pending reconnect, and each call pushes it back to a
        // full 10 s.
        reconnectHandler.removeCallbacks(reconnectTask);
        reconnectHandler.postDelayed(reconnectTask, RECONNECT_DELAY_MS);
    }

    private void handleMessage(String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            Log.w(TAG, "Message non-JSON ignoré : " + text);
            return;
        }

        // Messages without jsonType are dropped silently; unknown types are logged below.
        String jsonType = json.optString("jsonType", null);
        if (jsonType == null) return;

        switch (jsonType) {
            case "WS_ACTION_COMPANION_START_SESSION":
                onStartSession();
                break;
            case "WS_ACTION_COMPANION_END_SESSION":
                onEndSession();
                break;
            case "WS_ACTION_COMPANION_EXIT_KIOSK":
                onExitKiosk();
                break;
            case "WS_ACTION_COMPANION_ENTER_KIOSK":
                onEnterKiosk();
                break;
            case "WS_ACTION_COMPANION_UPGRADE":
                onUpgradeCompanion();
                break;
            case "CONNECTED":
                Log.i(TAG, "Handshake confirmé par le serveur");
                break;
            default:
                Log.i(TAG, "jsonType non géré ignoré : " + jsonType);
        }
    }

    private void onStartSession() {
        Log.i(TAG, "START_SESSION reçu — ouverture de la session tunnel");
        // The token is rebuilt from the stored identity at each session start.
        String token = TokenBuilder.createToken(deviceIdentity.getLicenseKey(), deviceIdentity.getDeviceCode());
        if (token == null) {
            Log.e(TAG, "Impossible de construire le token pour la session tunnel");
            return;
        }
        tunnelSessionClient.open(token);
        updateNotification("Canal de contrôle : session ouverte");
    }

    private void onEndSession() {
        Log.i(TAG, "END_SESSION reçu — fermeture de la session tunnel");
        tunnelSessionClient.close();
        updateNotification("Canal de contrôle : connecté");
    }

    private void onExitKiosk() {
        Log.i(TAG, "EXIT_KIOSK reçu");
        if (!deviceOwnerController.isDeviceOwner()) {
            Log.e(TAG, "EXIT_KIOSK impossible : pas Device Owner");
            return;
        }
        deviceOwnerController.revokeLockTaskFromPosDeviceApp();
        updateNotification("Canal de contrôle : kiosque désactivé");
    }

    private void onEnterKiosk() {
        Log.i(TAG, "ENTER_KIOSK reçu");
        if (!deviceOwnerController.isDeviceOwner()) {
            Log.e(TAG, "ENTER_KIOSK impossible : pas Device Owner");
            return;
        }
        deviceOwnerController.delegateLockTaskToPosDeviceApp();
        deviceOwnerController.launchPosDeviceApp();
        updateNotification("Canal de contrôle : connecté");
    }

    private Notification buildNotification(String contentText) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist only from Android O. The channel is created once and then reused, with
        // minimal importance for the persistent notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Canal de contrôle", NotificationManager.IMPORTANCE_MIN));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("PosDeviceCompanion")
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    private void updateNotification(String contentText) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Reposting with the same id replaces the foreground notification text. This is called
        // from worker threads as well as the main thread.
        nm.notify(NOTIFICATION_ID, buildNotification(contentText));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
