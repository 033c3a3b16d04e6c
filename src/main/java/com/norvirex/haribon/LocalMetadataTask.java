/*
 * Runs MediaMetadataRetriever on one file path in the background and hands the built
 * MetadataResult to a MetadataCallback on the main thread. onCancelled drops the callback
 * reference, which onPostExecute checks before delivering.
 */
package com.norvirex.haribon;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of a file on the device off the main thread, as MetadataLoadTask does for a
 * bundled track. The callback gets the result on the main thread; a cancelled task never reports
 * back.
 */
final class LocalMetadataTask extends AsyncTask<String, Void, MetadataResult> implements TaskCallback {
    /**
     * Not final, because onCancelled clears it, so a cancelled task no longer holds the callback
     * or its activity.
     */
    private MetadataCallback callback;

    LocalMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    /**
     * A file that can't be read gives an empty result. The keys are MediaMetadataRetriever
     * constants; artist falls back to album artist.
     */
    @Override
    protected MetadataResult doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException for a path it can't open, and the
            // catch turns that into the empty result.
            retriever.setDataSource(paths[0]);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Each value is the raw tag string or null; a file with no artist tag but an album
            // artist of X reports artist X.
            return new MetadataBuilder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .artist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
        } catch (RuntimeException e) {
            return MetadataResult.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // release() declares IOException on newer platforms; the tags are read by now.
            }
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        if (isCancelled() || callback == null) {
            return;
        }
        // Runs on the main thread, so the callback may touch the activity's dialogs directly.
        callback.onMetadataLoaded(result);
    }
}
