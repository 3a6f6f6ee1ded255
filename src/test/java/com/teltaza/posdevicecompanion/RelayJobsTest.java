package com.teltaza.posdevicecompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.teltaza.posdevicecompanion.admin.DeviceOwnerReceiver;
import com.teltaza.posdevicecompanion.core.AppConfig;
import com.teltaza.posdevicecompanion.remote.ControlChannelService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import stubs.AdbdStandIn;
import stubs.DeviceHost;
import stubs.RelayStandIn;

/** Jobs that go through the relay, the report server or adbd (stand-ins of stubs/). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.RecordingSession.class)
public class RelayJobsTest {

    private static final String P = "com.teltaza.posdevicecompanion.";
    private static final long WAIT_S = 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(app, DeviceOwnerReceiver.class);
    private RelayStandIn relay;
    private AdbdStandIn adbd;
    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        relay = RelayStandIn.get();
        synchronized (relay.events) {
            relay.events.clear();
        }
        adbd = new AdbdStandIn();
        host = new DeviceHost();
        DeviceHost.installPosDeviceApp(app);
    }

    @After
    public void tearDown() throws Exception {
        if (host.service != null) host.service.onDestroy();
        adbd.close();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        host.startServices();
    }

    private void identify(String deviceCode) {
        broadcast(new Intent(P + "SET_IDENTITY").putExtra("deviceCode", deviceCode).putExtra("licenseKey", "LIC-1"));
    }

    /** The device, its Device Owner, joins the relay. */
    private void connect(String deviceCode) throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        identify(deviceCode);
        assertNotNull(relay.await("control-frame CONNECTING", WAIT_S));
    }

    private JSONObject sheet(String deviceCode, String trigger) throws Exception {
        String event = relay.await("sheet deviceCode=" + deviceCode + " {\"trigger\":\"" + trigger, WAIT_S);
        assertNotNull(trigger, event);
        return new JSONObject(event.substring(event.indexOf('{')));
    }

    /** The step {@code name} of the first SETUP sheet from {@code deviceCode} that carries it. */
    private JSONObject awaitStep(String deviceCode, String name) throws Exception {
        JSONObject step;
        do {
            step = step(sheet(deviceCode, "SETUP"), name);
        } while (step == null);
        return step;
    }

    private static JSONObject step(JSONObject setup, String name) throws Exception {
        JSONArray steps = setup.getJSONArray("setupSteps");
        for (int i = 0; i < steps.length(); i++) {
            if (name.equals(steps.getJSONObject(i).getString("step"))) return steps.getJSONObject(i);
        }
        return null;
    }

    private void send(String jsonType) throws InterruptedException {
        assertTrue(relay.sendControl("{\"jsonType\":\"" + jsonType + "\"}"));
        Thread.sleep(500);
    }

    @Test
    public void identityConnectsChannelAndChangeReconnects() throws Exception {
        identify("");
        assertNull("incomplete identity ignored", shadowOf(app).getNextStartedService());
        identify("POS-A");
        assertNotNull(relay.await("control-open deviceCode=POS-A", WAIT_S));
        assertNotNull(relay.await("control-frame CONNECTING", WAIT_S));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Canal de contrôle : connecté", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        identify("POS-B");
        assertNotNull(relay.await("control-open deviceCode=POS-B", WAIT_S));
    }

    @Test
    public void refusedChannelReconnectsTenSecondsLater() throws Exception {
        relay.refuseNext("/pos-ws");
        identify("POS-REFUSED");
        assertNotNull(relay.await("refused GET /pos-ws deviceCode=POS-REFUSED", WAIT_S));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        assertNull(relay.await("control-open deviceCode=POS-REFUSED", 1));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotNull(relay.await("control-open deviceCode=POS-REFUSED", WAIT_S));
    }

    @Test
    public void kioskCommandsFromRelay() throws Exception {
        connect("POS-KIOSK");
        shadowOf(app).getNextStartedActivity();
        send("WS_ACTION_COMPANION_EXIT_KIOSK");
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
        send("WS_ACTION_COMPANION_ENTER_KIOSK");
        assertArrayEquals(new String[]{AppConfig.POSDEVICEAPP_PACKAGE}, dpm.getLockTaskPackages(admin));
        assertEquals(AppConfig.POSDEVICEAPP_PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void sessionRunsCommandsOnAdbdAndRescuesDiagnostic() throws Exception {
        connect("POS-SESSION");
        send("WS_ACTION_COMPANION_START_SESSION");
        assertNotNull(relay.await("tunnel-open deviceCode=POS-SESSION", WAIT_S));
        relay.sendTunnel("echo hi; exit 3");
        JSONObject r = new JSONObject(relay.await("tunnel-frame", WAIT_S).substring(13));
        assertEquals("hi\n", r.getString("output"));
        assertEquals(3, r.getInt("exitCode"));
        adbd.close();
        relay.sendTunnel("ls");
        r = new JSONObject(relay.await("tunnel-frame", WAIT_S).substring(13));
        assertEquals(false, r.getBoolean("ok"));
        relay.sendTunnel("diagnostic");
        r = new JSONObject(relay.await("tunnel-frame", WAIT_S).substring(13));
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getString("output").contains("deviceCode POS-SESSION\n"));
        assertTrue(r.getString("output").contains("adbListening false"));
        send("WS_ACTION_COMPANION_END_SESSION");
        assertNotNull(relay.await("tunnel-closed", WAIT_S));
    }

    @Test
    public void installsPosDeviceAppAndReportsStep() throws Exception {
        connect("POS-INSTALL");
        broadcast(new Intent(P + "INSTALL_POSDEVICEAPP"));
        assertNotNull(relay.await("apk /apk/posdeviceapp.apk deviceCode=POS-INSTALL", WAIT_S));
        assertTrue(awaitStep("POS-INSTALL", "INSTALL_POSDEVICEAPP").getBoolean("ok"));
        assertEquals("stand-in APK /apk/posdeviceapp.apk", committedBytes(AppConfig.POSDEVICEAPP_PACKAGE));

        relay.refuseNext("/apk/");
        app.startForegroundService(new Intent(P + "UPGRADE_APP").setClass(app, ControlChannelService.class));
        host.startServices();
        assertNotNull(relay.await("refused GET /apk/posdeviceapp.apk", WAIT_S));
        JSONObject upgrade = awaitStep("POS-INSTALL", "UPGRADE_POSDEVICEAPP");
        assertEquals(false, upgrade.getBoolean("ok"));
        assertTrue(upgrade.getString("message").contains("HTTP 404"));
    }

    @Test
    public void withoutDeviceOwnerInstallIsReportedFailed() throws Exception {
        identify("POS-NO-OWNER");
        broadcast(new Intent(P + "INSTALL_POSDEVICEAPP"));
        assertEquals("pas Device Owner", awaitStep("POS-NO-OWNER", "INSTALL_POSDEVICEAPP").getString("message"));
    }

    @Test
    public void upgradeCommandInstallsCompanion() throws Exception {
        connect("POS-UPGRADE");
        send("WS_ACTION_COMPANION_UPGRADE");
        assertNotNull(relay.await("apk /apk/posdevicecompanion.apk deviceCode=POS-UPGRADE", WAIT_S));
        sheet("POS-UPGRADE", "SETUP");
        assertEquals("stand-in APK /apk/posdevicecompanion.apk", committedBytes(app.getPackageName()));
    }

    private String committedBytes(String packageName) throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo info : installer.getAllSessions()) {
            DeviceHost.RecordingSession s = Shadow.extract(installer.openSession(info.getSessionId()));
            if (packageName.equals(info.getAppPackageName()) && s.committed) return s.bytes.toString();
        }
        return null;
    }

    @Test
    public void sheetsCarryStateAndRefusedSheetIsResent() throws Exception {
        connect("POS-SHEETS");
        JSONObject setup = sheet("POS-SHEETS", "SETUP");
        assertTrue(step(setup, "IDENTITY").getBoolean("ok"));
        assertEquals("3.2.0", step(setup, "POSDEVICEAPP_INSTALLED").getString("message"));
        JSONObject boot = sheet("POS-SHEETS", "BOOT");
        assertEquals("3.2.0", boot.getString("posDeviceAppVersion"));
        assertTrue(boot.getBoolean("deviceOwner"));
        assertTrue("adbd stand-in up", boot.getBoolean("adbOpen"));
        assertEquals(false, boot.getBoolean("root"));

        relay.refuseNext("/companion/");
        broadcast(new Intent(P + "RELAUNCH_APP"));
        assertNotNull(relay.await("refused POST /companion/diagnostic deviceCode=POS-SHEETS", WAIT_S));
        sheet("POS-SHEETS", "SETUP");
        assertNull("nothing changed: no BOOT sheet", relay.await("sheet deviceCode=POS-SHEETS {\"trigger\":\"BOOT", 3));
    }
}
