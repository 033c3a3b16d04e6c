/*
 * Toggles the owner's current-time label each time it runs, using owner.blinkVisible as the shared
 * state, so repeated runs make it blink.
 */
package com.norvirex.haribon;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio68335 owner;

    BlinkRunnable(Audio68335 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Each run toggles the label once. INVISIBLE keeps its layout space.
        if (owner.timeCurrentView == null) return;
        if (owner.blinkVisible) {
            owner.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
            owner.timeCurrentView.setVisibility(View.INVISIBLE);
        }
        // The flag is flipped after it is applied: true shows the label now and hides it on the
        // next run.
        owner.blinkVisible = !owner.blinkVisible;
    }
}
