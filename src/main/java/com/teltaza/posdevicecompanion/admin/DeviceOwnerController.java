package com.teltaza.posdevicecompanion.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.teltaza.posdevicecompanion.core.AppConfig;

/**
 * Actions Device Owner du companion : lock task de PosDeviceApp, lancement de
 * PosDeviceApp et heure réseau.
 */
public class DeviceOwnerController {

    private static final String TAG = "DeviceOwnerController";

    private final Context context;
    private final DevicePolicyManager dpm;
    private final ComponentName admin;

    public DeviceOwnerController(Context context) {
        this.context = context.getApplicationContext();
        this.dpm = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.admin = new ComponentName(this.context, DeviceOwnerReceiver.class);
    }

    public boolean isDeviceOwner() {
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /** Autorise PosDeviceApp à passer en mode kiosque (lock task). */
    public void delegateLockTaskToPosDeviceApp() {
        dpm.setLockTaskPackages(admin, new String[]{AppConfig.POSDEVICEAPP_PACKAGE});
        Log.i(TAG, "Lock task délégué à " + AppConfig.POSDEVICEAPP_PACKAGE);
    }

    /** Retire toute autorisation de lock task : PosDeviceApp sort du kiosque. */
    public void revokeLockTaskFromPosDeviceApp() {
        dpm.setLockTaskPackages(admin, new String[0]);
        Log.i(TAG, "Lock task retiré à " + AppConfig.POSDEVICEAPP_PACKAGE);
    }

    public void launchPosDeviceApp() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(AppConfig.POSDEVICEAPP_PACKAGE);
        if (launch == null) {
            Log.e(TAG, "PosDeviceApp non installé : lancement impossible");
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }

    /** Heure et fuseau horaire fournis par le réseau. */
    public void ensureAutoTimeSync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dpm.setAutoTimeEnabled(admin, true);
            dpm.setAutoTimeZoneEnabled(admin, true);
        } else {
            dpm.setGlobalSetting(admin, Settings.Global.AUTO_TIME, "1");
            dpm.setGlobalSetting(admin, Settings.Global.AUTO_TIME_ZONE, "1");
        }
    }
}
