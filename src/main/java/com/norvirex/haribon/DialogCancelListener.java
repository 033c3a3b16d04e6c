/*
 * Cancel listener for dialog 2: it clears the activity's track-info flag and removes the dialog,
 * so it is built afresh next time.
 */
package com.norvirex.haribon;

import android.content.DialogInterface;

/**
 * Back on the track-info dialog closes it.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio68335 activity;

    DialogCancelListener(Audio68335 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
        activity.removeDialog(2);
    }
}
