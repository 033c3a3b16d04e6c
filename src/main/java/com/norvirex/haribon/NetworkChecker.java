/*
 * Static helper that asks ConnectivityManager for the active network.
 */
package com.norvirex.haribon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected, and so does a network that
        // is still connecting.
        return info != null && info.isConnected();
    }
}
