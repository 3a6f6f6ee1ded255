package com.teltaza.posdevicecompanion.remote;

import android.content.Context;
import android.util.Log;

import dadb.AdbKeyPair;
import dadb.AdbShellResponse;
import dadb.Dadb;

import java.io.File;

/**
 * Exécute des commandes shell via une connexion adb (dadb) au démon adbd local
 * (127.0.0.1:5555). La paire de clés est générée localement au premier usage.
 */
public class AdbShellClient {

    private static final String TAG = "AdbShellClient";
    public static final String ADBD_HOST = "127.0.0.1";
    public static final int ADBD_PORT = 5555;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int SOCKET_TIMEOUT_MS = 30_000;

    private final File privateKeyFile;
    private final File publicKeyFile;

    public AdbShellClient(Context context) {
        File filesDir = context.getApplicationContext().getFilesDir();
        privateKeyFile = new File(filesDir, "adbkey");
        publicKeyFile = new File(filesDir, "adbkey.pub");
    }

    /** Charge la paire de clés existante, ou la génère au premier appel. */
    private AdbKeyPair ensureKeyPair() {
        // Only the private key file is tested. Generation writes both files, and both are read
        // back on every call.
        if (!privateKeyFile.exists()) {
            Log.i(TAG, "Génération de la paire de clés adb (première utilisation)");
            AdbKeyPair.generate(privateKeyFile, publicKeyFile);
        }
        return AdbKeyPair.read(privateKeyFile, publicKeyFile);
    }

    /**
     * Garantit que la paire de clés ADB existe sur cet appareil et retourne le fichier
     * de clé publique.
     */
    public static File ensureKeyFiles(Context context) {
        // A throwaway client is built only to reach the key files under filesDir.
        AdbShellClient client = new AdbShellClient(context);
        client.ensureKeyPair();
        return client.publicKeyFile;
    }

    /**
     * On success, error is null. On failure, exitCode is -1 and output is null.
     */
    public static class Result {
        public final boolean ok;
        public final int exitCode;
        public final String output;
        public final String error;

        private Result(boolean ok, int exitCode, String output, String error) {
            this.ok = ok;
            this.exitCode = exitCode;
            this.output = output;
            this.error = error;
        }

        static Result success(int exitCode, String output) {
            return new Result(true, exitCode, output, null);
        }

        static Result rescue(String output) {
            return new Result(true, 0, output, null);
        }

        static Result failure(String error) {
            return new Result(false, -1, null, error);
        }
    }

    /**
     * Exécute une commande sur l'instance adbd locale et retourne son exit code et sa sortie.
     * En cas d'erreur, le message est retourné, jamais levé.
     */
    public Result runCommand(String command) {
        // A new adb connection is opened for each command and closed by try-with-resources, even
        // when shell throws. Exceptions from key loading or connecting in the resource expression
        // reach the catch below.
        try (Dadb dadb = Dadb.create(ADBD_HOST, ADBD_PORT, ensureKeyPair(), CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)) {
            AdbShellResponse response = dadb.shell(command);
            return Result.success(response.getExitCode(), response.getAllOutput());
        } catch (Exception e) {
            Log.e(TAG, "Échec de la commande adb : " + command, e);
            return Result.failure(e.toString());
        }
    }

}
