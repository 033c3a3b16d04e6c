/*
 * Bridges a finished tag lookup to the activity. It copies the tags into the activity's track-info
 * fields, clears the lookup state, and swaps the progress dialog for the info dialog.
 */
package com.norvirex.haribon;

/**
 * Receives the tags of a bundled or local track and shows them in the track-info dialog.
 */
final class MetadataCallback {
    final Audio68335 activity;
    final AudioItem item;

    MetadataCallback(Audio68335 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The item's own title stands in when the file has none; the description is always the
     * item's. The pending lookup ends, the progress dialog goes and the track-info dialog shows.
     */
    void onMetadataLoaded(MetadataResult result) {
        String title = result.getTitle();
        // Example: a null or empty tag title on an item titled Intro shows Intro.
        activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.getTitle();
        activity.trackInfoArtist = result.getArtist();
        activity.trackInfoAlbum = result.getAlbum();
        activity.trackInfoYear = result.getYear();
        // Cleared because local tags carry no stream data.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.removeDialog(3);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
