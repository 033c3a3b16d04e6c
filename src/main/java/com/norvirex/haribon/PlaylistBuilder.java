/*
 * Collects settings through chained setters and applies them in build(). The playlist is created,
 * filled from the assets when an owner is set, and then given its repeat and playlist modes.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;

/**
 * Builds a Playlist. With an owner, the folder's assets become its items, each titled with its
 * file name; without one the playlist is the empty description that the playlist manager expands.
 */
final class PlaylistBuilder {
    private final Context context;
    private String folder;
    private Activity owner;
    private PlaylistOrder order = PlaylistOrder.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String activityClass;

    PlaylistBuilder(Context context) {
        this.context = context;
    }

    PlaylistBuilder folder(String folder) {
        this.folder = folder;
        return this;
    }

    PlaylistBuilder owner(Activity owner) {
        this.owner = owner;
        return this;
    }

    PlaylistBuilder order(PlaylistOrder order) {
        this.order = order;
        return this;
    }

    PlaylistBuilder playlistMode(PlaylistMode mode) {
        this.playlistMode = mode;
        return this;
    }

    PlaylistBuilder repeatMode(RepeatMode mode) {
        this.repeatMode = mode;
        return this;
    }

    PlaylistBuilder activityClass(String activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    /**
     * null without a folder, or when an owner's folder can't be listed.
     */
    Playlist build() {
        if (folder == null) {
            return null;
        }
        Playlist playlist = new Playlist(folder, activityClass);
        if (owner != null) {
            try {
                // Each entry of the folder listing becomes one ASSET item, in listing order; an
                // empty folder gives an empty playlist.
                for (String name : context.getAssets().list(folder)) {
                    playlist.add(new AudioItem(name, TrackType.ASSET, name, "", "", "", ""));
                }
            } catch (IOException e) {
                // A listing failure discards the whole playlist rather than returning a partial
                // one.
                return null;
            }
        }
        playlist.setRepeatMode(repeatMode);
        playlist.setPlaylistMode(playlistMode);
        // Shuffling comes after every item is added, because add appends to the order and would
        // leave later items at the end.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }
}
