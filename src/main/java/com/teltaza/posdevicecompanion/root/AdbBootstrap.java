package com.teltaza.posdevicecompanion.root;

import android.content.Context;
import android.util.Log;

import com.teltaza.posdevicecompanion.remote.AdbShellClient;
import com.teltaza.posdevicecompanion.remote.RescueCommands;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Ouvre l'adbd local en TCP (127.0.0.1:5555) et y autorise la clé adb du
 * companion, par le root, pour que AdbShellClient puisse s'y connecter.
 */
public final class AdbBootstrap {

    private static final String TAG = "AdbBootstrap";
    private static final int CONNECT_TIMEOUT_MS = 1_000;
    private static final String ADB_KEYS = "/data/misc/adb/adb_keys";

    private AdbBootstrap() {
    }

    /** Vrai si une connexion est acceptée sur 127.0.0.1:5555. */
    public static boolean isAdbListening() {
        return RescueCommands.acceptsConnection(AdbShellClient.ADBD_HOST, AdbShellClient.ADBD_PORT, CONNECT_TIMEOUT_MS);
    }

    public static void ensureAdb(Context context) throws Exception {
        if (isAdbListening()) {
            Log.i(TAG, "adbd écoute déjà sur " + AdbShellClient.ADBD_PORT);
            return;
        }
        if (!RootShell.isAvailable()) {
            Log.w(TAG, "adbd n'écoute pas sur " + AdbShellClient.ADBD_PORT + " et pas de root : rien à faire");
            return;
        }
        File publicKey = AdbShellClient.ensureKeyFiles(context);
        String key = new String(Files.readAllBytes(publicKey.toPath()), StandardCharsets.UTF_8).trim();
        String script = "grep -qF '" + key + "' " + ADB_KEYS + " 2>/dev/null"
            + " || echo '" + key + "' >> " + ADB_KEYS
            + "; chmod 640 " + ADB_KEYS
            + "; setprop service.adb.tcp.port " + AdbShellClient.ADBD_PORT
            + "; setprop ctl.restart adbd";
        if (RootShell.runAsRoot(script) == null) {
            Log.e(TAG, "Ouverture d'adbd en échec");
            return;
        }
        Thread.sleep(2_000);
        Log.i(TAG, isAdbListening()
            ? "adbd ouvert sur " + AdbShellClient.ADBD_PORT + ", clé du companion autorisée"
            : "adbd redémarré mais n'écoute pas sur " + AdbShellClient.ADBD_PORT);
    }
}
