package com.teltaza.posdevicecompanion.remote;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Mémorise l'instant du dernier signe de vie de PosDeviceApp (reçu via
 * HeartbeatReceiver). lastSeenMillis vaut 0 tant qu'aucun signe de vie n'a été reçu.
 */
public final class PosDeviceAppHeartbeat {

    private static final AtomicLong lastSeenMillis = new AtomicLong(0);

    private PosDeviceAppHeartbeat() {
    }

    public static void markAlive() {
        lastSeenMillis.set(System.currentTimeMillis());
    }

    public static boolean hasEverBeenSeen() {
        return lastSeenMillis.get() != 0;
    }

    public static boolean isRecentlyAlive(long maxAgeMillis) {
        long last = lastSeenMillis.get();
        return last != 0 && System.currentTimeMillis() - last < maxAgeMillis;
    }

}
