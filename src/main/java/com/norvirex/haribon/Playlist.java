/*
 * Keeps a list of AudioItems and a parallel play order of item indices. The cursor holds an item
 * index, and moveToNext and moveToPrevious find its place in the order in order to step through
 * it. A playlist is identified by its folder and activity class, and it carries the player state,
 * repeat mode and playlist mode that PlaylistBuilder and the player set.
 */
package com.norvirex.haribon;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one activity's playlist with the cursor the player follows. The play order is a
 * permutation of the item indices: shuffle() permutes it, and SEQUENTIAL restores it. Indices
 * everywhere else are item indices; -1 means no current track.
 */
public final class Playlist {
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Invariant: holds each index of items exactly once; add, shuffle and setPlaylistMode all keep
     * it so.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    private final String folder;
    private final String activityClass;
    /**
     * setCurrentIndex sets it without a range check; getItem turns an out-of-range value into
     * null.
     */
    private int currentIndex = -1;
    private PlayerState state = PlayerState.Stopped;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;

    public Playlist(String folder, String activityClass) {
        this.folder = folder;
        this.activityClass = activityClass;
    }

    /**
     * The app carries its tracks in the Audio68335_track_* arrays, so its playlist is expanded
     * from them by the playlist manager.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Audio68335_track_files).length > 0;
    }

    static void sync() {
    }

    /**
     * Appends an item at the end of the play order.
     */
    public void add(AudioItem item) {
        items.add(item);
        // The new index equals the old size, so the third item gets index 2 and the order stays a
        // permutation even after a shuffle.
        order.add(items.size() - 1);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * null for an index outside the playlist.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps an unset cursor from matching a position of -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.areEqual, not identity, and returns the first match, so with
            // duplicates the later copies are never found.
            if (AudioItem.areEqual(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even an item whose URI is null.
            if (uri != null && uri.equals(items.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    public String getFolder() {
        return folder;
    }

    public String getActivityClass() {
        return activityClass;
    }

    public PlayerState getState() {
        return state;
    }

    public void setState(PlayerState state) {
        this.state = state;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /**
     * SEQUENTIAL puts the play order back to the item order; SHUFFLE keeps the order until
     * shuffle() is called.
     */
    public void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        // Rebuilding from 0 upward undoes any shuffle; SHUFFLE leaves the current order as it is,
        // shuffled or not.
        if (mode == PlaylistMode.SEQUENTIAL) {
            order.clear();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
        }
    }

    public void shuffle() {
        Collections.shuffle(order);
    }

    /**
     * The same playlist is the same folder shown by the same activity class; null never is.
     */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists with the same folder and no
        // activity class match.
        return other != null && TextUtils.equals(folder, other.folder) && TextUtils.equals(activityClass, other.activityClass);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * True when the other playlist holds other items, or the same ones in another item order.
     */
    public boolean differsFrom(Playlist other) {
        // Only the items are compared; play order, cursor and modes are left to hasSameOrder and
        // the caller.
        if (other == null || other.items.size() != items.size()) {
            return true;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areEqual(items.get(i), other.items.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /**
     * Moves the cursor to the next track of the play order and tells whether there is one to
     * play. At a track's end ONE_TRACK keeps the current track; a manual move always advances.
     * Past the last track ALL_TRACKS wraps to the first, and otherwise the cursor stays put.
     */
    public boolean moveToNext(TrackChangeReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when the cursor is valid; with no current track it falls through
        // and starts the order.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != TrackChangeReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        // indexOf returns -1 for a cursor of -1, so position 0 starts the first track of the
        // order; with order 2,0,1 and cursor 0, the cursor moves to 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // At the end without ALL_TRACKS the cursor stays on the last track, and false reports
            // that nothing follows.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track of the play order; before the first one ALL_TRACKS
     * wraps to the last, and otherwise the cursor stays on the first.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // Example: with order 2,0,1 and cursor 0, position is 0 and the cursor moves to 2; a
        // cursor of -1 gives -2 and lands on the first track, or on the last with ALL_TRACKS.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // Unlike moveToNext, this moves the cursor even though it returns false.
                currentIndex = order.get(0);
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }
}
