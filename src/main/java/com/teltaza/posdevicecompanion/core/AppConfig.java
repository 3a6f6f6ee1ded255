package com.teltaza.posdevicecompanion.core;

/**
 * Configuration centralisée du companion.
 */
public final class AppConfig {

    /**
     * Constants holder only; the private constructor prevents instantiation.
     */
    private AppConfig() {}

    /** URL du WebSocket du canal de contrôle. */
    public static final String WS_URL = "wss://relay.example/pos-ws";

    /** URL du WebSocket relay tunnel. */
    public static final String TUNNEL_RELAY_WS_URL = "wss://relay.example/device";

    /** Version du companion. */
    public static final String VERSION = "V1.0.10-android7";

    /** Package de l'application POS gardée en mode kiosque. */
    public static final String POSDEVICEAPP_PACKAGE = "com.teltaza.posdeviceapp";

    /** URL de téléchargement de l'APK PosDeviceApp. */
    public static final String POSDEVICEAPP_APK_URL = "https://relay.example/apk/posdeviceapp.apk";

    /** URL de téléchargement de l'APK du companion (auto-mise-à-jour). */
    public static final String COMPANION_APK_URL = "https://relay.example/apk/posdevicecompanion.apk";

}
