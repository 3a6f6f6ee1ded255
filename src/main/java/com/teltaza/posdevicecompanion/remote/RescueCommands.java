package com.teltaza.posdevicecompanion.remote;

import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.teltaza.posdevicecompanion.admin.DeviceOwnerController;
import com.teltaza.posdevicecompanion.admin.DeviceOwnerReceiver;
import com.teltaza.posdevicecompanion.admin.LockTaskWatchdog;
import com.teltaza.posdevicecompanion.core.AppConfig;
import com.teltaza.posdevicecompanion.root.AdbBootstrap;
import com.teltaza.posdevicecompanion.root.RootShell;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;

/**
 * Commandes de secours répondues depuis l'application, sans adb.
 */
public final class RescueCommands {

    private static final String TAG = "RescueCommands";
    private static final int REACH_TIMEOUT_MS = 3_000;

    private RescueCommands() {
    }

    /** versionName de PosDeviceApp, ou null s'il n'est pas installé. */
    public static String posDeviceAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(AppConfig.POSDEVICEAPP_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Nombre de comptes sur le device, -1 s'ils sont illisibles. */
    public static int accountsCount(Context context) {
        try {
            return AccountManager.get(context).getAccounts().length;
        } catch (Exception e) {
            Log.w(TAG, "Comptes illisibles : " + e.getMessage());
            return -1;
        }
    }

    /** Vrai si le serveur relais accepte une connexion. */
    public static boolean serverReachable() {
        URI uri = URI.create(AppConfig.WS_URL);
        return acceptsConnection(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 443, REACH_TIMEOUT_MS);
    }

    /** Vrai si host:port accepte une connexion TCP dans le délai donné. */
    public static boolean acceptsConnection(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Rapport texte court de l'état du companion. */
    public static String diagnostic(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean owner = new DeviceOwnerController(context).isDeviceOwner();
        String lockTask = owner
            ? Arrays.toString(dpm.getLockTaskPackages(new ComponentName(context, DeviceOwnerReceiver.class)))
            : "-";
        return "companion " + AppConfig.VERSION
            + "\ndeviceCode " + new DeviceIdentity(context).getDeviceCode()
            + "\ndeviceOwner " + owner
            + "\nlockTaskPackages " + lockTask
            + "\nposDeviceApp " + posDeviceAppVersion(context)
            + "\nheartbeatRecent " + PosDeviceAppHeartbeat.isRecentlyAlive(LockTaskWatchdog.HEARTBEAT_STALE_THRESHOLD_MS)
            + "\nadbListening " + AdbBootstrap.isAdbListening()
            + "\nroot " + RootShell.isAvailable();
    }
}
