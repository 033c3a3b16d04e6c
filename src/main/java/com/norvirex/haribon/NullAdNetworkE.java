/*
 * AdNetworkBase that never serves an ad: it reports itself unavailable, returns false from tryShow
 * and loadBanner without doing anything, and has priority 0.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdNetworkE extends AdNetworkBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean tryShow(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean loadBanner(Activity activity, ViewGroup container, AdPlacement placement) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
