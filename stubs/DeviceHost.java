package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.teltaza.posdevicecompanion.admin.DeviceOwnerReceiver;
import com.teltaza.posdevicecompanion.core.AppConfig;
import com.teltaza.posdevicecompanion.remote.ControlChannelService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for the Android device that hosts the companion (run through Robolectric's runner by
 * stubs/start). It does only what Android, PosDeviceApp and a technician's adb do: makes the
 * companion Device Owner, installs a PosDeviceApp package with a launcher activity, delivers
 * BOOT_COMPLETED, carries out the service starts that the app asks for on the real
 * ControlChannelService, and reads console lines (see HELP). After each line it prints what the
 * app did to the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.RecordingSession.class)
public class DeviceHost {

    static final String HELP = "am broadcast -a ACTION [--es KEY VALUE]... | am start-foreground-service -a ACTION"
            + " | locktask on|off | clock SECONDS | ws JSON | tunnel CMD | refuse [PATH] | adbd up|down | quit";

    /** Install sessions keep the bytes written to them, as the device's package installer does. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        public boolean committed;

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            return bytes;
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            committed = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, DeviceOwnerReceiver.class);
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    /** The companion's service once Android has created it. */
    public ControlChannelService service;
    private int startId;
    private final Set<Integer> shownSessions = new HashSet<>();
    private String lastState = "";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        RelayStandIn relay = RelayStandIn.get();
        AdbdStandIn adbd = new AdbdStandIn();
        shadowOf(dpm).setDeviceOwner(admin);
        installPosDeviceApp(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        System.out.println("[host] up: device owner, PosDeviceApp installed, BOOT_COMPLETED sent. " + HELP);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // Console closed.
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            step();
            String line = lines.poll(200, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) continue;
            String[] w = line.trim().split("\\s+");
            String rest = line.trim().substring(w[0].length()).trim();
            try {
                switch (w[0]) {
                    case "am":
                        Intent intent = new Intent(w[3]);
                        for (int i = 4; i + 2 < w.length; i += 3) intent.putExtra(w[i + 1], w[i + 2]);
                        if (w[1].equals("broadcast")) {
                            app.sendBroadcast(intent);
                        } else {
                            app.startForegroundService(intent.setClass(app, ControlChannelService.class));
                        }
                        break;
                    case "locktask":
                        shadowOf(app.getSystemService(ActivityManager.class)).setLockTaskModeState(
                                w[1].equals("on") ? ActivityManager.LOCK_TASK_MODE_LOCKED : ActivityManager.LOCK_TASK_MODE_NONE);
                        break;
                    case "clock":
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(w[1])));
                        break;
                    case "ws":
                        System.out.println("[host] sent to device: " + relay.sendControl(rest));
                        break;
                    case "tunnel":
                        System.out.println("[host] sent on tunnel: " + relay.sendTunnel(rest));
                        break;
                    case "refuse":
                        relay.refuseNext(w.length > 1 ? w[1] : "/");
                        break;
                    case "adbd":
                        adbd.close();
                        if (w[1].equals("up")) adbd = new AdbdStandIn();
                        break;
                    case "quit":
                        adbd.close();
                        System.exit(0);
                        break;
                    default:
                        System.out.println("[host] ? " + HELP);
                }
            } catch (Exception e) {
                System.out.println("[host] " + e + " — " + HELP);
            }
            Thread.sleep(300);
            lastState = "";
            step();
        }
    }

    /** PosDeviceApp, version 3.2.0, with its launcher activity. */
    public static void installPosDeviceApp(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = AppConfig.POSDEVICEAPP_PACKAGE;
        info.versionName = "3.2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Runs what is due on the main looper and carries out the service starts that the app asked for. */
    public void startServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(ControlChannelService.class, start).create().get();
            }
            System.out.println("[host] service start " + start.getAction());
            service.onStartCommand(start, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs what is due, then prints what the app did to the device. */
    private void step() throws Exception {
        startServices();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("[host] activity started: " + started.getComponent() + " flags=0x"
                    + Integer.toHexString(started.getFlags()));
        }
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo info : installer.getAllSessions()) {
            RecordingSession s = Shadow.extract(installer.openSession(info.getSessionId()));
            if (s.committed && shownSessions.add(info.getSessionId())) {
                System.out.println("[host] install session " + info.getSessionId() + " committed for "
                        + info.getAppPackageName() + ": " + s.bytes.size() + " bytes \"" + s.bytes + "\"");
            }
        }
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        String state = "lockTaskPackages=" + Arrays.toString(dpm.getLockTaskPackages(admin))
                + " lockTaskMode=" + app.getSystemService(ActivityManager.class).isInLockTaskMode()
                + " autoTime=" + dpm.getAutoTimeEnabled(admin) + "/" + dpm.getAutoTimeZoneEnabled(admin)
                + " notification=\"" + (n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT)) + "\"";
        if (!state.equals(lastState)) {
            System.out.println("[host] " + state);
            lastState = state;
        }
    }
}
