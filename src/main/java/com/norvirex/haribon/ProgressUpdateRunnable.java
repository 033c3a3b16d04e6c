/*
 * Refreshes the owner's seek bar and time label from the service position. It posts
 * owner.progressRunnable again after 1000 ms while the service is playing, so polling ends once
 * playback stops.
 */
package com.norvirex.haribon;

import android.widget.SeekBar;

final class ProgressUpdateRunnable implements Runnable {
    final Audio68335 owner;

    ProgressUpdateRunnable(Audio68335 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.audioService == null) return;
        SeekBar bar = owner.seekBar;
        if (bar != null) {
            int streamPos = owner.audioService.getCurrentPosition();
            // A position of -1 is still written to the bar, but the label shows "0:00" instead of
            // a formatted -1.
            if (streamPos != -1) {
                bar.setProgress(streamPos);
                owner.setCurrentTime(Audio68335.formatTime(streamPos));
            } else {
                bar.setProgress(streamPos);
                owner.setCurrentTime("0:00");
            }
            if (owner.audioService.isPlaying()) {
                owner.seekBar.postDelayed(owner.progressRunnable, 1000);
            }
        } else {
            // With no seek bar, nothing is updated or rescheduled; only checkState runs.
            Audio68335.checkState();
        }
    }
}
