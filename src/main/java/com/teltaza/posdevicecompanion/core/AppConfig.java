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

}
