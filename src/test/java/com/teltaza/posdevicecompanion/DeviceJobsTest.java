package com.teltaza.posdevicecompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.teltaza.posdevicecompanion.admin.DeviceOwnerReceiver;
import com.teltaza.posdevicecompanion.admin.LockTaskWatchdog;
import com.teltaza.posdevicecompanion.core.AppConfig;
import com.teltaza.posdevicecompanion.remote.ControlChannelService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceHost;
import stubs.RelayStandIn;

/** Jobs that act on the device alone: boot, kiosk exit, relaunch, watchdog. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private static final String[] POS = {AppConfig.POSDEVICEAPP_PACKAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(app, DeviceOwnerReceiver.class);

    @Before
    public void setUp() throws Exception {
        // The servers are up, as on the host: their certificate is trusted before any client is built.
        RelayStandIn.get();
        DeviceHost.installPosDeviceApp(app);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsChannelDelegatesLockTaskAndForcesNetworkTime() {
        shadowOf(dpm).setDeviceOwner(admin);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(ControlChannelService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertArrayEquals(POS, dpm.getLockTaskPackages(admin));
        assertTrue(dpm.getAutoTimeEnabled(admin));
        assertTrue(dpm.getAutoTimeZoneEnabled(admin));
    }

    @Test
    public void withoutDeviceOwnerBootOnlyStartsChannel() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(ControlChannelService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(dpm).setDeviceOwner(admin);
        assertFalse(dpm.getAutoTimeEnabled(admin));
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
    }

    @Test
    public void emergencyUnlockAndExitKioskRevokeLockTask() {
        shadowOf(dpm).setDeviceOwner(admin);
        for (String action : new String[]{"EMERGENCY_UNLOCK", "EXIT_KIOSK"}) {
            dpm.setLockTaskPackages(admin, POS);
            broadcast("com.teltaza.posdevicecompanion." + action);
            assertEquals(action, 0, dpm.getLockTaskPackages(admin).length);
        }
    }

    @Test
    public void relaunchGoesThroughServiceToPosDeviceApp() {
        shadowOf(dpm).setDeviceOwner(admin);
        DeviceHost host = new DeviceHost();
        for (int i = 0; i < 2; i++) {
            app.startForegroundService(new Intent(app, ControlChannelService.class));
            host.startServices();
        }
        assertEquals("first start launches", AppConfig.POSDEVICEAPP_PACKAGE,
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNull("a plain restart does not relaunch", shadowOf(app).getNextStartedActivity());
        broadcast("com.teltaza.posdevicecompanion.RELAUNCH_APP");
        assertEquals("com.teltaza.posdevicecompanion.RELAUNCH_APP", shadowOf(app).peekNextStartedService().getAction());
        host.startServices();
        assertEquals(AppConfig.POSDEVICEAPP_PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        host.service.onDestroy();
    }

    @Test
    public void watchdogRepairsLockTaskWithoutHeartbeatAndSparesALiveApp() {
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.setLockTaskPackages(admin, POS);
        shadowOf(app.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        LockTaskWatchdog watchdog = new LockTaskWatchdog(app);
        watchdog.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertNull("startup grace and first failure", shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("revoked", 0, dpm.getLockTaskPackages(admin).length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertArrayEquals(POS, dpm.getLockTaskPackages(admin));
        assertEquals(AppConfig.POSDEVICEAPP_PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        broadcast("com.teltaza.posdevicecompanion.HEARTBEAT");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertArrayEquals(POS, dpm.getLockTaskPackages(admin));
        watchdog.stop();
    }
}
