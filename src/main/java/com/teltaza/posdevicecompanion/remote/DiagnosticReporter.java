/*
 * Builds a JSON snapshot of device state and sends it by HTTPS POST with a bearer token, either as
 * a SETUP report that carries the stored list of setup steps or as a BOOT report without it. State
 * shared between calls lives in one preferences file: the step list, a SETUP body whose send
 * failed, and the summary string and time of the last BOOT report that was sent. recordSetupSteps
 * and updateStep write the step list, and sendSetup reads it. When sendSetup fails to post, it
 * stores the body, and sendBoot retries that body before it decides whether a new BOOT report is
 * due. Every public method is synchronized on the class, so the read-modify-write sequences on
 * these preferences never interleave.
 */
package com.teltaza.posdevicecompanion.remote;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.teltaza.posdevicecompanion.admin.DeviceOwnerController;
import com.teltaza.posdevicecompanion.core.AppConfig;
import com.teltaza.posdevicecompanion.root.AdbBootstrap;
import com.teltaza.posdevicecompanion.root.RootShell;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Envoie les fiches de diagnostic : la fiche d'installation (étapes de mise en
 * service) et la fiche de démarrage. Instantané d'état (version, root, accès ADB,
 * Internet, USB, Device Owner…) collecté localement puis envoyé en JSON par HTTP.
 */
public final class DiagnosticReporter {

    private static final String TAG = "DiagnosticReporter";
    private static final String URL =
        "https://reports.example/companion/diagnostic";
    private static final MediaType JSON =
        MediaType.get("application/json; charset=utf-8");

    /**
     * The preference keys name the last BOOT summary and its send time, the serialized array of
     * steps, and the serialized SETUP body that still has to be delivered.
     */
    private static final String PREFS = "diagnostic_reporter";
    private static final String KEY_LAST_HASH = "lastHash";
    private static final String KEY_LAST_SENT_AT = "lastSentAt";
    private static final String KEY_SETUP_STEPS = "setupSteps";
    private static final String KEY_PENDING_SETUP = "pendingSetup";
    // Renvoyer périodiquement la fiche de démarrage même si rien n'a changé.
    private static final long BOOT_INTERVAL_MS = TimeUnit.HOURS.toMillis(6);

    /**
     * One client is shared by every call. Calls go through execute(), so each post blocks the
     * calling thread for up to 10 s to connect and 15 s per read.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build();

    private DiagnosticReporter() {
    }

    /**
     * Une étape de mise en service, telle qu'elle est affichée dans la fiche
     * d'installation. {@code ok} peut être {@code null} (envoyé comme JSON null).
     */
    public static final class Step {
        /**
         * These fields are read only by toJson, which turns a step into the stored JSON form.
         */
        final String step;
        final Boolean ok;
        final String message;

        public Step(String step, Boolean ok, String message) {
            this.step = step;
            this.ok = ok;
            this.message = message;
        }
    }

    /**
     * Mémorise toutes les étapes connues, en remplaçant celles déjà mémorisées.
     */
    public static synchronized void recordSetupSteps(Context context, List<Step> steps) {
        // If building the array fails, the exception is logged and the steps stored before are
        // kept. An empty list stores "[]".
        try {
            JSONArray all = new JSONArray();
            for (Step step : steps) {
                all.put(toJson(step));
            }
            prefs(context).edit().putString(KEY_SETUP_STEPS, all.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "Étapes d'installation non mémorisées", e);
        }
    }

    /**
     * Envoie la fiche d'installation : les étapes mémorisées par
     * {@link #recordSetupSteps}. Si l'envoi échoue, la fiche est conservée et
     * réémise au prochain {@link #sendBoot}.
     */
    public static synchronized void sendSetup(Context context) {
        SharedPreferences prefs = prefs(context);
        try {
            // storedSteps gives an empty array when nothing is stored or the stored text cannot be
            // parsed, so a SETUP report is still built.
            JSONObject body = build(context, "SETUP", storedSteps(prefs));
            if (post(context, body)) {
                prefs.edit().remove(KEY_PENDING_SETUP).apply();
            } else {
                // The whole body is stored, including the device snapshot taken now. A later retry
                // therefore sends this old snapshot, not a new one.
                prefs.edit().putString(KEY_PENDING_SETUP, body.toString()).apply();
            }
        } catch (Exception e) {
            // When build throws, nothing is posted and any pending body from an earlier call stays
            // as it was.
            Log.w(TAG, "Fiche d'installation non construite", e);
        }
    }

    /**
     * Met à jour (ou ajoute) une étape mémorisée, puis renvoie aussitôt la fiche
     * d'installation.
     */
    public static synchronized void updateStep(Context context, String step, Boolean ok, String message) {
        SharedPreferences prefs = prefs(context);
        try {
            // The merge keeps the stored order and replaces every entry whose "step" matches. If
            // nothing matches, the new step is added at the end. For example, stored [A, B]
            // updated with B gives [A, B'], and updated with C gives [A, B, C].
            JSONArray all = storedSteps(prefs);
            JSONArray merged = new JSONArray();
            JSONObject replacement = toJson(new Step(step, ok, message));
            boolean replaced = false;
            for (int i = 0; i < all.length(); i++) {
                JSONObject existing = all.getJSONObject(i);
                if (step.equals(existing.optString("step"))) {
                    merged.put(replacement);
                    replaced = true;
                } else {
                    merged.put(existing);
                }
            }
            if (!replaced) {
                merged.put(replacement);
            }
            prefs.edit().putString(KEY_SETUP_STEPS, merged.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "Étape " + step + " non mémorisée", e);
        }
        // This call sits outside the try, so the report is sent even when storing the step failed.
        // Taking the class lock again here works because the lock is reentrant.
        sendSetup(context);
    }

    /**
     * Renvoie la fiche d'installation éventuellement non envoyée puis envoie la
     * fiche de démarrage si l'état a changé depuis la dernière fiche ou si
     * l'intervalle maximal est dépassé. Ne lève jamais d'exception.
     */
    public static synchronized void sendBoot(Context context) {
        SharedPreferences prefs = prefs(context);
        try {
            String pending = prefs.getString(KEY_PENDING_SETUP, null);
            // A pending SETUP body that fails again stays stored for the next call. If the stored
            // text cannot be parsed, the exception skips the BOOT report for this call.
            if (pending != null && post(context, new JSONObject(pending))) {
                prefs.edit().remove(KEY_PENDING_SETUP).apply();
            }

            JSONObject body = build(context, "BOOT", null);
            // summary returns a plain concatenated string, and it is compared exactly as it
            // stands.
            String hash = summary(context, body);
            // On the first run no summary is stored, so changed is true.
            boolean changed = !hash.equals(prefs.getString(KEY_LAST_HASH, null));
            // With nothing stored, the last send time counts as 0, so the interval has always
            // elapsed. The interval is 21,600,000 ms. For a report sent at time T with an
            // unchanged state, a call at T+5h returns early, and a call at T+6h+1ms sends again.
            boolean intervalElapsed = System.currentTimeMillis()
                - prefs.getLong(KEY_LAST_SENT_AT, 0) > BOOT_INTERVAL_MS;
            if (!changed && !intervalElapsed) {
                return;
            }
            // L'empreinte et l'horodatage ne sont mis à jour qu'après un envoi réussi.
            if (post(context, body)) {
                prefs.edit()
                    .putString(KEY_LAST_HASH, hash)
                    .putLong(KEY_LAST_SENT_AT, System.currentTimeMillis())
                    .apply();
            }
        } catch (Exception e) {
            Log.w(TAG, "Fiche de démarrage non envoyée", e);
        }
    }

    /**
     * The token is rebuilt from the stored identity on every call. A null token returns false
     * without any network request, so sendSetup keeps the body as pending and sendBoot leaves its
     * summary unchanged, and both retry later.
     */
    private static boolean post(Context context, JSONObject body) {
        DeviceIdentity identity = new DeviceIdentity(context);
        String token = TokenBuilder.createToken(identity.getLicenseKey(), identity.getDeviceCode());
        if (token == null) {
            return false;
        }
        Request request = new Request.Builder()
            .url(URL)
            .header("Authorization", "Bearer " + token)
            .post(RequestBody.create(body.toString(), JSON))
            .build();
        // try-with-resources closes the response. Any status outside 200–299, and any exception
        // thrown during the call, gives false.
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.w(TAG, "Fiche refusée : HTTP " + response.code());
                return false;
            }
            Log.i(TAG, "Fiche " + body.optString("trigger") + " envoyée");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Fiche non envoyée : " + e.getMessage());
            return false;
        }
    }

    /**
     * Absent keys: "setupSteps" is left out when setupSteps is null, which is the BOOT case, and
     * "ramTotalMb" is left out when no ActivityManager is available.
     */
    private static JSONObject build(Context context, String trigger, JSONArray setupSteps) throws Exception {
        JSONObject d = new JSONObject();
        d.put("installId", Settings.Secure.getString(
            context.getContentResolver(), Settings.Secure.ANDROID_ID));
        d.put("trigger", trigger);
        d.put("companionVersion", AppConfig.VERSION);
        d.put("posDeviceAppVersion", RescueCommands.posDeviceAppVersion(context));
        d.put("manufacturer", Build.MANUFACTURER);
        d.put("model", Build.MODEL);
        d.put("device", Build.DEVICE);
        d.put("hardware", Build.HARDWARE);
        d.put("androidRelease", Build.VERSION.RELEASE);
        d.put("sdk", Build.VERSION.SDK_INT);
        d.put("buildType", Build.TYPE);

        boolean root = RootShell.isAvailable();
        d.put("root", root);
        // JSONObject.NULL keeps the key present as JSON null, whereas putting a plain null would
        // remove the key.
        d.put("suPath", root ? RootShell.suPath() : JSONObject.NULL);
        d.put("suMode", root ? RootShell.suMode() : JSONObject.NULL);

        d.put("accountsCount", RescueCommands.accountsCount(context));
        d.put("deviceOwner", new DeviceOwnerController(context).isDeviceOwner());
        d.put("adbOpen", AdbBootstrap.isAdbListening());
        d.put("internetOk", RescueCommands.serverReachable());

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Integer division turns bytes into whole MiB, for example 1,610,612,736 bytes gives 1536.
        d.put("diskFreeMb", stat.getAvailableBytes() / (1024 * 1024));

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            d.put("ramTotalMb", mem.totalMem / (1024 * 1024));
        }

        d.put("usb", usb(context));

        if (setupSteps != null) {
            d.put("setupSteps", setupSteps);
        }

        d.put("text", RescueCommands.diagnostic(context));
        return d;
    }

    private static JSONArray usb(Context context) throws Exception {
        JSONArray devices = new JSONArray();
        // Without a USB service the report carries an empty array rather than no key.
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb == null) {
            return devices;
        }
        for (UsbDevice dev : usb.getDeviceList().values()) {
            JSONObject entry = new JSONObject();
            entry.put("vendorId", dev.getVendorId());
            entry.put("productId", dev.getProductId());
            entry.put("deviceClass", dev.getDeviceClass());
            try {
                // A missing manufacturer or product becomes an empty part, and the result is
                // trimmed. A null manufacturer with product "Printer" gives "Printer", and two
                // nulls give "".
                entry.put("name", ((dev.getManufacturerName() == null ? "" : dev.getManufacturerName()) + " "
                    + (dev.getProductName() == null ? "" : dev.getProductName())).trim());
            } catch (SecurityException e) {
                // Nom illisible sans permission : l'entrée est gardée sans nom.
            }
            devices.put(entry);
        }
        return devices;
    }

    /**
     * Empreinte de ce qui change réellement, sans l'horodatage : licence,
     * deviceCode et une sélection de champs de la fiche.
     */
    private static String summary(Context context, JSONObject body) {
        // Only these keys enter the summary. Changes in free disk space, RAM, installId or the
        // diagnostic text alone do not trigger a new BOOT report before the 6-hour interval. A key
        // that is absent from the body is written as "null".
        String[] keys = {"companionVersion", "posDeviceAppVersion", "androidRelease",
            "root", "suMode", "accountsCount", "deviceOwner", "adbOpen", "internetOk", "usb"};
        DeviceIdentity identity = new DeviceIdentity(context);
        // The license key and device code are part of the summary, so receiving a new identity
        // makes the next sendBoot send a report.
        StringBuilder sb = new StringBuilder(
            identity.getLicenseKey() + "/" + identity.getDeviceCode() + ";");
        for (String key : keys) {
            sb.append(key).append('=').append(body.opt(key)).append(';');
        }
        return sb.toString();
    }

    private static JSONObject toJson(Step step) throws Exception {
        JSONObject o = new JSONObject();
        o.put("step", step.step);
        o.put("ok", step.ok == null ? JSONObject.NULL : step.ok);
        o.put("message", step.message);
        return o;
    }

    private static JSONArray storedSteps(SharedPreferences prefs) {
        try {
            // When nothing is stored, the default "[]" parses to an empty array. Stored text that
            // cannot be parsed also gives an empty array.
            return new JSONArray(prefs.getString(KEY_SETUP_STEPS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
