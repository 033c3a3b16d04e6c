/*
 * Click listener for dialog 2's button. It does the same as DialogCancelListener: it clears the
 * showing flag and removes the dialog.
 */
package com.norvirex.haribon;

import android.content.DialogInterface;

/**
 * OK on the track-info dialog closes it.
 */
final class OkClickListener implements DialogInterface.OnClickListener {
    final Audio68335 activity;

    OkClickListener(Audio68335 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
        activity.removeDialog(2);
    }
}
