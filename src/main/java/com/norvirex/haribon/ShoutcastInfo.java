/*
 * An immutable snapshot of one status page read, built by WebMetadataTask from the page's seven
 * comma-separated fields in the same order as the constructor's parameters. No equals is defined,
 * so two snapshots compare by identity only. That is why the shared all-zero instance with an
 * empty title must come from empty() rather than a fresh constructor call.
 */
package com.norvirex.haribon;

/**
 * Figures of a stream server's status page. empty() is one shared instance that the activity
 * compares by reference.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    private final int listeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    /**
     * Only the first six commas of the page split fields, so this may itself contain commas.
     */
    private final String songTitle;

    ShoutcastInfo(int listeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.listeners = listeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    int getListeners() {
        return listeners;
    }

    int getStreamStatus() {
        return streamStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
