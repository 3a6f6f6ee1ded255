/*
 * Forwards the relaunch broadcast to ControlChannelService, passing the same action string on the
 * service intent so the service knows a relaunch was requested.
 */
package com.teltaza.posdevicecompanion.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Relance manuelle de PosDeviceApp : relaie la demande vers
 * ControlChannelService.
 *
 * Commande :
 *   adb shell am broadcast -a com.teltaza.posdevicecompanion.RELAUNCH_APP -n com.teltaza.posdevicecompanion/.remote.RelaunchAppReceiver
 */
public class RelaunchAppReceiver extends BroadcastReceiver {

    private static final String TAG = "RelaunchAppReceiver";

    public static final String ACTION_RELAUNCH_APP =
        "com.teltaza.posdevicecompanion.RELAUNCH_APP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RELAUNCH_APP.equals(intent.getAction())) return;

        Log.i(TAG, "Demande de relance de PosDeviceApp reçue, relai vers ControlChannelService");

        Intent serviceIntent = new Intent(context, ControlChannelService.class);
        // The action distinguishes this start from the install and plain identity starts that
        // reach the same service.
        serviceIntent.setAction(ACTION_RELAUNCH_APP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
