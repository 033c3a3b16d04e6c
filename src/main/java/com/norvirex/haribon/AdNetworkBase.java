/*
 * Base class whose defaults make a network unavailable and unable to show anything. A subclass
 * overrides isAvailable, tryShow, loadBanner and getPriority, and the lifecycle hooks here do
 * nothing.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network that AdFallbackManager may pick. The manager sets owner and active on the
 * network it picks, and forwards the activity's lifecycle to every network it has created. A
 * network that overrides nothing is never available and shows nothing.
 */
public abstract class AdNetworkBase {
    /**
     * These fields are package-private, so only code in this package can set owner and active.
     */
    FallbackLifecycle owner;
    boolean active;

    protected boolean isAvailable() {
        return false;
    }

    protected boolean tryShow(Activity activity, View view) {
        return false;
    }

    public boolean loadBanner(Activity activity, ViewGroup container, AdPlacement placement) {
        return false;
    }

    protected int getPriority() {
        return 0;
    }

    public void onCreate(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
