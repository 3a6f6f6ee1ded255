package com.teltaza.posdevicecompanion.remote;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the device's identity (deviceCode, licenseKey) used to build the WebSocket auth
 * token. Persisted in SharedPreferences so it survives restarts.
 */
public class DeviceIdentity {

    private static final String PREFS = "device_identity";
    private static final String KEY_DEVICE_CODE = "deviceCode";
    private static final String KEY_LICENSE_KEY = "licenseKey";

    private final SharedPreferences prefs;

    public DeviceIdentity(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getDeviceCode() {
        return prefs.getString(KEY_DEVICE_CODE, null);
    }

    public String getLicenseKey() {
        return prefs.getString(KEY_LICENSE_KEY, null);
    }

    /** True once both identity fields have been provided. */
    public boolean isConfigured() {
        // Only null counts as missing; an empty string is treated as configured.
        return getDeviceCode() != null && getLicenseKey() != null;
    }

    /**
     * apply writes to disk asynchronously, but later reads through these preferences see the new
     * values at once. Passing null for either field removes it, making isConfigured false.
     */
    public void set(String deviceCode, String licenseKey) {
        prefs.edit()
                .putString(KEY_DEVICE_CODE, deviceCode)
                .putString(KEY_LICENSE_KEY, licenseKey)
                .apply();
    }

}
