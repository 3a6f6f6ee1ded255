package com.teltaza.posdevicecompanion.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.teltaza.posdevicecompanion.admin.DeviceOwnerController;
import com.teltaza.posdevicecompanion.remote.ControlChannelService;

/**
 * Starts the control channel and reapplies Device Owner settings after boot or after this package
 * is replaced. Every other action is ignored.
 */
public class BootUpReceiver extends BroadcastReceiver {

    private static final String TAG = "BootUpReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // BOOT_COMPLETED : démarrage du canal de contrôle au boot.
        // MY_PACKAGE_REPLACED : PosDeviceCompanion lui-même vient d'être mis à jour,
        // le canal de contrôle doit être redémarré.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }

        Log.i(TAG, Intent.ACTION_BOOT_COMPLETED.equals(action)
                ? "Boot détecté, démarrage du canal de contrôle"
                : "Companion mis à jour (package replaced), redémarrage du canal de contrôle");
        Intent serviceIntent = new Intent(context, ControlChannelService.class);
        // From Android O the service must be started as a foreground service.
        // ControlChannelService calls startForeground at the top of onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        // Redélègue le lock task à PosDeviceApp et force la synchronisation réseau de l'heure
        ensureLockTaskDelegated(context);
        ensureAutoTimeSync(context);
    }

    private void ensureLockTaskDelegated(Context context) {
        DeviceOwnerController controller = new DeviceOwnerController(context);
        if (!controller.isDeviceOwner()) return;
        try {
            controller.delegateLockTaskToPosDeviceApp();
            Log.i(TAG, "Lock task délégué à PosDeviceApp au boot");
        } catch (Exception e) {
            Log.e(TAG, "Échec délégation lock task au boot", e);
        }
    }

    private void ensureAutoTimeSync(Context context) {
        DeviceOwnerController controller = new DeviceOwnerController(context);
        if (!controller.isDeviceOwner()) return;
        try {
            controller.ensureAutoTimeSync();
            Log.i(TAG, "Synchronisation heure/fuseau réseau forcée au boot");
        } catch (Exception e) {
            Log.e(TAG, "Échec activation auto_time au boot", e);
        }
    }
}
