package com.teltaza.posdevicecompanion.root;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Accès root par le binaire su du device. La forme de commande acceptée par su
 * (selon l'implémentation) est déterminée par essai au premier usage.
 */
public final class RootShell {

    private static final String TAG = "RootShell";
    private static final String[] SU_LOCATIONS = {
        "/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su",
        "/system/sbin/su", "/vendor/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};
    private static final String MODE_DASH_C = "su -c";
    private static final String MODE_UID_SH = "su 0 sh -c";
    private static final long TIMEOUT_S = 20;

    private static String mode;
    private static boolean probed;

    private RootShell() {
    }

    /** Chemin du binaire su trouvé, ou null. */
    public static String suPath() {
        for (String path : SU_LOCATIONS) {
            if (new File(path).exists()) return path;
        }
        return null;
    }

    /** Forme de commande acceptée par su ("su -c" ou "su 0 sh -c"), ou null. */
    public static synchronized String suMode() {
        if (!probed) {
            probed = true;
            String su = suPath();
            if (su != null) {
                for (String candidate : new String[]{MODE_DASH_C, MODE_UID_SH}) {
                    String out = exec(command(su, candidate, "id"));
                    if (out != null && out.contains("uid=0")) {
                        mode = candidate;
                        break;
                    }
                }
            }
            Log.i(TAG, "su : " + su + ", mode : " + mode);
        }
        return mode;
    }

    /** su présent et il donne l'uid 0. */
    public static boolean isAvailable() {
        return suMode() != null;
    }

    /** Exécute la commande en root ; retourne sa sortie, ou null en cas d'échec. */
    public static String runAsRoot(String cmd) {
        String m = suMode();
        return m == null ? null : exec(command(suPath(), m, cmd));
    }

    private static String[] command(String su, String mode, String cmd) {
        return MODE_DASH_C.equals(mode)
            ? new String[]{su, "-c", cmd}
            : new String[]{su, "0", "sh", "-c", cmd};
    }

    private static String exec(String[] argv) {
        try {
            Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            if (!p.waitFor(TIMEOUT_S, TimeUnit.SECONDS)) {
                p.destroy();
                return null;
            }
            return p.exitValue() == 0 ? out.toString(StandardCharsets.UTF_8.name()) : null;
        } catch (Exception e) {
            Log.w(TAG, "Commande root en échec : " + e.getMessage());
            return null;
        }
    }
}
