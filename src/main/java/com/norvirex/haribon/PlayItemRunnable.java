/*
 * Updates the owner for one item and its stream info. It removes dialog 3, fills the track info
 * and refreshes the seek bar, then sets showingTrackInfo, shows dialog 2 and sets the title.
 */
package com.norvirex.haribon;

final class PlayItemRunnable implements Runnable {
    final Audio68335 owner;

    final AudioItem item;
    final ShoutcastInfo info;

    PlayItemRunnable(Audio68335 owner, AudioItem item, ShoutcastInfo info) {
        this.owner = owner;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.fillTrackInfo(item, info);
        owner.updateSeekBar();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
        owner.setTrackTitle(item.getTitle());
    }
}
