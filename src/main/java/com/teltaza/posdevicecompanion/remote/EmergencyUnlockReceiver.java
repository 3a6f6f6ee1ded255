/*
 * Handles a single broadcast action. When the app is device owner, it asks the controller to
 * revoke PosDeviceApp's lock task. Otherwise it logs an error and changes nothing.
 */
package com.teltaza.posdevicecompanion.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltaza.posdevicecompanion.admin.DeviceOwnerController;

/**
 * Déblocage d'urgence : si le moniteur est Device Owner, appelle
 * DeviceOwnerController.revokeLockTaskFromPosDeviceApp().
 *
 * Commande :
 *   adb shell am broadcast -a com.teltaza.posdevicecompanion.EMERGENCY_UNLOCK -n com.teltaza.posdevicecompanion/.remote.EmergencyUnlockReceiver
 */
public class EmergencyUnlockReceiver extends BroadcastReceiver {

    private static final String TAG = "EmergencyUnlockReceiver";

    public static final String ACTION_EMERGENCY_UNLOCK =
        "com.teltaza.posdevicecompanion.EMERGENCY_UNLOCK";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means a null action is ignored instead of throwing.
        if (!ACTION_EMERGENCY_UNLOCK.equals(intent.getAction())) return;

        DeviceOwnerController controller = new DeviceOwnerController(context);

        if (!controller.isDeviceOwner()) {
            Log.e(TAG, "Déblocage d'urgence reçu mais pas Device Owner — rien à faire");
            return;
        }

        controller.revokeLockTaskFromPosDeviceApp();
        Log.i(TAG, "Déblocage d'urgence : lock task révoqué");
    }
}
