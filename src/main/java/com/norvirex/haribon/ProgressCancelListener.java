/*
 * Cancel listener of dialog 3: it ends a running lookup and clears the activity's lookup state.
 */
package com.norvirex.haribon;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog stops the lookup and forgets its item.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio68335 activity;

    ProgressCancelListener(Audio68335 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
        }
        // Cleared even when no task is running, so a later lookup doesn't start with a stale item.
        activity.pendingTrackItem = null;
        activity.removeDialog(3);
    }
}
