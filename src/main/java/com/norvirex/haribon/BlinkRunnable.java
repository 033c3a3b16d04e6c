package com.norvirex.haribon;

final class BlinkRunnable implements Runnable {
    final Audio68335 owner;

    BlinkRunnable(Audio68335 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Each run toggles the label once. 0 is VISIBLE and 4 is INVISIBLE, which keeps its layout
        // space.
        if (owner.timeCurrentView == null) return;
        if (owner.blinkVisible) {
            owner.timeCurrentView.setVisibility(0);
        } else {
            owner.timeCurrentView.setVisibility(4);
        }
        owner.blinkVisible = !owner.blinkVisible;
    }
}
