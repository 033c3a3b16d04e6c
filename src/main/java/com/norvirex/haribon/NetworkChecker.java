package com.norvirex.haribon;

import android.content.Context;

/**
 * SKELETON: issue E writes it.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isConnected(Context context) {
        return false;
    }
}
