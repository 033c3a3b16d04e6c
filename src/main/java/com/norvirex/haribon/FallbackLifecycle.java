/*
 * Contract for stepping through fallback networks and for resetting that position.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.view.View;

interface FallbackLifecycle {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View view);
}
