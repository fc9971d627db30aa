package com.calrerio.smart_analysis.services;

import android.net.wifi.WifiNetworkSpecifier;

/**
 * Utility class creating {@link android.net.wifi.WifiNetworkSpecifier.Builder} instances.
 */
public abstract class WifiSpecifierFactory {

    /**
     * Creates a new {@link android.net.wifi.WifiNetworkSpecifier.Builder}.
     *
     * @return The new {@link android.net.wifi.WifiNetworkSpecifier.Builder}.
     */
    public static WifiNetworkSpecifier.Builder newWifiNetworkSpecifierBuilder() {
        // WifiNetworkSpecifier.Builder exists only from API level 29, so callers must run on
        // Android 10 or newer.
        return new WifiNetworkSpecifier.Builder();
    }
}
