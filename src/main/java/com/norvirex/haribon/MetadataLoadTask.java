/*
 * Reads tag metadata from an asset file descriptor on a background thread and passes a
 * MetadataResult to a callback on the UI thread. doInBackground hands its params to
 * extractMetadata, which fills a MetadataBuilder from MediaMetadataRetriever. It returns
 * MetadataResult.empty() when the first descriptor is null or reading fails. Cancelling clears the
 * callback, and onPostExecute also checks isCancelled, so a cancelled task delivers nothing.
 */
package com.norvirex.haribon;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoadTask extends AsyncTask implements TaskCallback {
    private MetadataCallback callback;

    private static MetadataResult extractMetadata(AssetFileDescriptor... fds) {
        try {
            // Only the first descriptor is read. An empty array throws
            // ArrayIndexOutOfBoundsException, which the outer catch passes on unchanged.
            if (fds[0] != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    AssetFileDescriptor fd = fds[0];
                    // Offset and length limit reading to the descriptor's region of the underlying
                    // file rather than the whole file.
                    retriever.setDataSource(
                            fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    // Artist falls back to album artist when it is null.
                    return new MetadataBuilder()
                            .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                            .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                    ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                    : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                            .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                            .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                            .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                            .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
                } catch (IllegalArgumentException e) {
                    // A bad data source or a failed extraction is printed, then the method falls
                    // through to the empty result after release.
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on both the success return and the failure paths, so the retriever is
                    // always freed once created.
                    retriever.release();
                }
            }
            return MetadataResult.empty();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The cast works only if the params array itself is an AssetFileDescriptor[]; an Object[]
        // holding descriptors would throw ClassCastException.
        return extractMetadata((AssetFileDescriptor[]) params);
    }

    @Override
    protected final void onCancelled() {
        callback = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        MetadataResult res = (MetadataResult) result;
        // A cancelled task delivers nothing, even if its callback is still set.
        if (isCancelled()) return;
        if (callback != null) {
            callback.onMetadataLoaded(res);
        }
    }

    public MetadataLoadTask(MetadataCallback callback) {
        this.callback = callback;
    }

    // Rethrows checked exceptions (e.g. from release()) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
