package com.teltaza.posdevicecompanion.remote;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Jeton d'authentification du device : deviceCode et horodatage, signés par
 * HMAC-SHA256 avec la clé de licence (la clé elle-même n'est jamais envoyée).
 * Forme : base64url(deviceCode) "." horodatage ms "." base64url(hmac).
 */
public final class TokenBuilder {

    private static final String TAG = "TokenBuilder";
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private TokenBuilder() {
    }

    /** Retourne le jeton, ou null si l'identité est incomplète ou le HMAC impossible. */
    public static String createToken(String licenseKey, String deviceCode) {
        if (licenseKey == null || deviceCode == null) return null;
        try {
            String payload = Base64.encodeToString(deviceCode.getBytes(StandardCharsets.UTF_8), FLAGS)
                + "." + System.currentTimeMillis();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(licenseKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return payload + "." + Base64.encodeToString(sig, FLAGS);
        } catch (Exception e) {
            Log.e(TAG, "HMAC impossible", e);
            return null;
        }
    }
}
