/*
 * Repeat settings that Playlist.moveToNext and moveToPrevious read when the cursor moves.
 */
package com.norvirex.haribon;

public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
