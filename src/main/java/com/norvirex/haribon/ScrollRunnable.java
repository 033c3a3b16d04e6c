/*
 * Runnable, posted to run later, that restores a ScrollView's vertical position from the
 * activity's saved offset.
 */
package com.norvirex.haribon;

import android.widget.ScrollView;

/**
 * Scrolls the track-info text back to the offset kept across recreation.
 */
final class ScrollRunnable implements Runnable {
    final Audio68335 activity;
    final ScrollView scrollView;

    ScrollRunnable(Audio68335 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Reads the offset when it runs, not when it is created, and keeps x at 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
