/*
 * Applies Audio68335_PlaylistManager broadcasts to an Audio68335 activity. A loaded or expanded
 * playlist is fetched from the manager's static getter, given the stored shuffle and repeat modes,
 * synced with the service, shown, and reflected in the indicators. A load failure falls back to
 * expanding from resources. Expand results and expand errors end the refresh progress, and a saved
 * notice takes no action.
 */
package com.norvirex.haribon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio68335 activity;

	public PlaylistManagerReceiver(Audio68335 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // resumePlayback is decided before the activity's playlist is replaced, so it compares
            // the service's list with the old one: it is true when the service has no list or
            // holds the same playlist.
            boolean resumePlayback = false;
            if (this.activity.audioService != null) {
                Playlist servicePlaylist = this.activity.audioService.getPlaylist();
                if (servicePlaylist == null ||
                    servicePlaylist.isSamePlaylist(this.activity.playlist)) {
                    resumePlayback = true;
                }
            }
            // The modes are read from preferences before the swap and set on the new list, so the
            // stored modes override the ones the new list came with.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
			Playlist p = Audio68335_PlaylistManager.getPlaylist();
			if (p != null) {
				this.activity.playlist = p;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // A loaded list is written back to the file right away; the expanded path skips
                // this, because expandPlaylist asks the manager to save after expanding.
                this.activity.savePlaylist();
                if (resumePlayback) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                this.activity.updateSeekBar();
                // If the service is paused on this list, the time label starts blinking, the same
                // as on a Paused broadcast.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist()) {
                    PlayerState state = this.activity.audioService.getState();
                    if (state == PlayerState.Paused) {
                        TimeUpdater updater = this.activity.timeUpdater;
                        if (updater != null && !updater.running) {
                            updater.handler.postDelayed(updater.runnable, updater.interval);
                            updater.running = true;
                        }
                    }
                }
            }
		} else if ("com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no usable saved file, the list is rebuilt from the resource arrays instead.
			this.activity.expandPlaylist();

		} else if ("com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if ("com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean resumePlayback = false;
            if (this.activity.audioService != null) {
                Playlist servicePlaylist = this.activity.audioService.getPlaylist();
                if (servicePlaylist == null ||
                    servicePlaylist.isSamePlaylist(this.activity.playlist)) {
                    resumePlayback = true;
                }
            }
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            Playlist p = Audio68335_PlaylistManager.getPlaylist();
            if (p != null) {
                this.activity.playlist = p;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (resumePlayback) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
			// Progress is hidden even when the manager returned no playlist.
			this.activity.hideRefreshProgress();
		} else if ("com.norvirex.haribon.Audio68335.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.norvirex.haribon.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// Only ERROR_EXPANDING hides the progress; valueOf throws if the status is not a
				// PlaylistStatus name.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						this.activity.hideRefreshProgress();
						break;
					default:
                        break;
				}
			}
		}
	}
}
