/*
 * Stand-in for the ad layer's hooks. The ad services are not rebuilt: nothing is shown, the
 * lifecycle hooks do nothing, and a launch handed to execute runs at once.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.widget.LinearLayout;

final class PlaybackHelper {
    private PlaybackHelper() {
    }

    static void attach(Activity activity, LinearLayout contentLayout) {
    }

    static void prepare() {
    }

    static void execute(Activity activity, LaunchRequest request) {
        request.run();
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onRestart() {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
