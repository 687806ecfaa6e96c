/*
 * Only static methods and a private constructor, so no instance is ever made; each method returns
 * a constant, so changing a default means changing its return value.
 */
package com.E.L.I.lab.dev3939.andapps051;

/**
 * The cache settings read by the cache service and the screens. The app has no settings screen,
 * so each setting keeps its default: caching on, not limited to Wi-Fi.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isWifiOnly() {
        return false;
    }
}
