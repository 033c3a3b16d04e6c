/*
 * Enum of the four sources a track's URI can name, with one predicate that singles out live
 * streams.
 */
package com.norvirex.haribon;

/**
 * Where an AudioItem's URI points: a file in the APK's assets under the playlist folder, a file on
 * the device, a remote file, or a live stream. The playlist arrays name these constants.
 */
public enum TrackType {
    ASSET,
    FILE,
    REMOTE,
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
