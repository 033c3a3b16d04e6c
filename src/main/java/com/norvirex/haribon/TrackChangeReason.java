/*
 * Two-valued enum passed to Playlist.moveToNext; the tests pass MANUAL.
 */
package com.norvirex.haribon;

/**
 * Why the playlist moves to another track: a user request, or the end of the current track.
 */
public enum TrackChangeReason {
    MANUAL,
    TRACK_ENDED
}
