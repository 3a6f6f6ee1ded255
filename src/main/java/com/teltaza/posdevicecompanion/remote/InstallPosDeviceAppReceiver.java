/*
 * Forwards one broadcast action to ControlChannelService. The service intent carries the same
 * action string, so the service can tell an install request apart from other starts.
 */
package com.teltaza.posdevicecompanion.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Déclenchement manuel (via adb) de l'installation de PosDeviceApp. Relaie
 * simplement vers ControlChannelService.
 *
 * Commande :
 *   adb shell am broadcast -a com.teltaza.posdevicecompanion.INSTALL_POSDEVICEAPP -n com.teltaza.posdevicecompanion/.remote.InstallPosDeviceAppReceiver
 */
public class InstallPosDeviceAppReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallPosDeviceAppReceiver";

    public static final String ACTION_INSTALL_POSDEVICEAPP =
        "com.teltaza.posdevicecompanion.INSTALL_POSDEVICEAPP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_INSTALL_POSDEVICEAPP.equals(intent.getAction())) return;

        Log.i(TAG, "Demande d'installation de PosDeviceApp reçue (via adb), relai"
            + " vers ControlChannelService");

        Intent serviceIntent = new Intent(context, ControlChannelService.class);
        // The action is what lets ControlChannelService recognise this start as an install
        // request. An intent without it looks like the plain start sent by IdentityReceiver.
        serviceIntent.setAction(ACTION_INSTALL_POSDEVICEAPP);
        // From API 26, startForegroundService is used, and the started service is then required to
        // call startForeground in time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
