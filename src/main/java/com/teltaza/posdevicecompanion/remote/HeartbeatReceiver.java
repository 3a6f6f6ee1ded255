package com.teltaza.posdevicecompanion.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reçoit le signe de vie de PosDeviceApp et note l'instant reçu via
 * PosDeviceAppHeartbeat.markAlive().
 */
public class HeartbeatReceiver extends BroadcastReceiver {

    public static final String ACTION_HEARTBEAT =
        "com.teltaza.posdevicecompanion.HEARTBEAT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_HEARTBEAT.equals(intent.getAction())) return;
        PosDeviceAppHeartbeat.markAlive();
    }
}
