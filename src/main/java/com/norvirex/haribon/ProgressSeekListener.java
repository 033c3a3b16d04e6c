/*
 * Turns user drags of the seek bar into seeks on the owner's audio service and updates the time
 * label; progress changes made by code are ignored.
 */
package com.norvirex.haribon;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio68335 owner;

    ProgressSeekListener(Audio68335 owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && owner.audioService != null) {
            if (owner.isPlayingPlaylist()) {
                // The service seeks only while a playlist is playing; otherwise only the label
                // follows the drag.
                owner.audioService.seekTo(progress);
            }
            owner.setCurrentTime(Audio68335.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
