/*
 * Runnable that wraps one startActivity call, so the launch can wait until PlaybackHelper runs it.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity start that PlaybackHelper runs when it is ready.
 */
final class LaunchRequest implements Runnable {
    private final Activity activity;
    private final Intent intent;

    LaunchRequest(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Uses the activity given at construction, not one current when it runs.
        activity.startActivity(intent);
    }
}
