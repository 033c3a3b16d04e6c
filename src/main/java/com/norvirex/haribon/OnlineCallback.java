/*
 * Completion callback of a stream status lookup. Both outcomes end in showTrackInfo, so the dialog
 * appears whether or not the page was read.
 */
package com.norvirex.haribon;

/**
 * Receives a live stream's status page and shows the track-info dialog for the stream.
 */
final class OnlineCallback {
    final Audio68335 activity;
    final AudioItem item;

    OnlineCallback(Audio68335 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The stream's figures and song title go into the dialog.
     */
    void onInfoLoaded(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * The page could not be had: the URI is remembered, so hasNewHtml skips the fetch next time,
     * and the dialog shows the item alone.
     */
    void onInfoFailed() {
        // Stored before the dialog is shown, so a repeat request for the same URI already finds
        // it.
        activity.lastBadHtml = item.getUri();
        activity.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
