/*
 * Accepts a broadcast that carries a device code and a license key and rejects it unless both are
 * non-empty. It then stores the pair and, when either value differs from the stored one, starts
 * ControlChannelService.
 */
package com.teltaza.posdevicecompanion.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Reçoit l'identité (clé de licence + deviceCode) envoyée par PosDeviceApp et la
 * persiste dans DeviceIdentity.
 */
public class IdentityReceiver extends BroadcastReceiver {

    private static final String TAG = "IdentityReceiver";

    public static final String ACTION_SET_IDENTITY =
        "com.teltaza.posdevicecompanion.SET_IDENTITY";
    public static final String EXTRA_DEVICE_CODE = "deviceCode";
    public static final String EXTRA_LICENSE_KEY = "licenseKey";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_SET_IDENTITY.equals(intent.getAction())) return;

        String deviceCode = intent.getStringExtra(EXTRA_DEVICE_CODE);
        String licenseKey = intent.getStringExtra(EXTRA_LICENSE_KEY);
        // A pair that is only partly filled is dropped as a whole, and the stored identity is left
        // untouched.
        if (deviceCode == null || deviceCode.isEmpty()
            || licenseKey == null || licenseKey.isEmpty()) {
            Log.w(TAG, "Identité reçue incomplète, ignorée");
            return;
        }

        DeviceIdentity identity = new DeviceIdentity(context);
        // The comparison happens before set, so a broadcast that repeats the same pair stores it
        // again but does not restart the service.
        boolean changed = !deviceCode.equals(identity.getDeviceCode())
            || !licenseKey.equals(identity.getLicenseKey());
        identity.set(deviceCode, licenseKey);

        Log.i(TAG, "Identité reçue de PosDeviceApp : deviceCode=" + deviceCode
            + (changed ? " (nouvelle)" : ""));

        // Nouvelle identité : (re)lance le canal de contrôle.
        if (changed) {
            try {
                Intent serviceIntent = new Intent(context, ControlChannelService.class);
                // From API 26, startForegroundService is used, and the service must then call
                // startForeground within the system's time limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } catch (Exception e) {
                // The identity is already saved at this point, so a failed start only loses the
                // restart of the service.
                Log.w(TAG, "Relance du canal de contrôle impossible : " + e.getMessage());
            }
        }
    }
}
