package com.teltaza.posdevicecompanion.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltaza.posdevicecompanion.admin.DeviceOwnerController;

/**
 * Sortie du mode kiosque de PosDeviceApp (via adb) : si le moniteur est Device
 * Owner, appelle DeviceOwnerController.revokeLockTaskFromPosDeviceApp().
 *
 * Commande :
 *   adb shell am broadcast -a com.teltaza.posdevicecompanion.EXIT_KIOSK -n com.teltaza.posdevicecompanion/.remote.ExitKioskReceiver
 */
public class ExitKioskReceiver extends BroadcastReceiver {

    private static final String TAG = "ExitKioskReceiver";

    public static final String ACTION_EXIT_KIOSK =
        "com.teltaza.posdevicecompanion.EXIT_KIOSK";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_EXIT_KIOSK.equals(intent.getAction())) return;

        DeviceOwnerController controller = new DeviceOwnerController(context);

        if (!controller.isDeviceOwner()) {
            Log.e(TAG, "Sortie kiosque reçue mais pas Device Owner — rien à faire");
            return;
        }

        controller.revokeLockTaskFromPosDeviceApp();
        Log.i(TAG, "Sortie du mode kiosque effectuée (via adb)");
    }
}
