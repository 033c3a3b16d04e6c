/*
 * Handles binding to the AudioService for the owner activity. On connect it stores the service,
 * refreshes the seek bar and checks for the paused state, then reconciles playlists. A non-empty
 * service playlist that differs from the owner's replaces it, while a null or empty one is
 * overwritten with the owner's. Either change resets playback and restores the list position.
 * Selection and scroll are restored when requested, and onConnectionComplete runs last.
 */
package com.norvirex.haribon;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio68335 owner;

    PlaybackServiceConnection(Audio68335 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        owner.audioService = (AudioService) ((ServiceBinder)service).getService();
        owner.serviceBound = true;
        owner.updateSeekBar();

        Audio68335.checkState();

        // Only Paused triggers a callback here; other states leave the owner as it is.
        if (owner.audioService.getState() == PlayerState.Paused) {
            owner.onPlaybackPaused();
        }

        // Reconciling needs a local playlist; without one, only the paused check and the
        // completion call run.
        if (owner.playlist != null && owner.audioService != null) {
            Playlist remotePlaylist = owner.audioService.getPlaylist();
            if (remotePlaylist != null && remotePlaylist.size() != 0) {
                // Equal playlists leave both sides and the playback position untouched.
                boolean changed = owner.playlist.differsFrom(remotePlaylist);
                if (changed) {
                    owner.playlist = remotePlaylist;
                    owner.audioService.resetPlayback();
                    owner.audioService.setListPosition(Audio68335.getListPosition());

                    // The adapter is given the new list so its rows match what the service plays;
                    // a null adapter is skipped.
                    PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(remotePlaylist);
                    }
                }
            } else {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.resetPlayback();
                owner.audioService.setListPosition(Audio68335.getListPosition());
            }

            if (owner.needsSelectionRestore) {
                owner.restoreSelection();
                owner.restoreScroll();
            }
        }

        owner.onConnectionComplete();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService keeps its last reference.
        owner.serviceBound = false;
    }
}
