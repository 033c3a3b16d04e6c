/*
 * AdNetworkBase that never serves an ad: isAvailable, tryShow and loadBanner all return false with
 * no side effects, and getPriority returns 0.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdNetworkD extends AdNetworkBase {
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
