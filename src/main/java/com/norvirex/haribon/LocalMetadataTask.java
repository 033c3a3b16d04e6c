package com.norvirex.haribon;

import android.os.AsyncTask;

/**
 * SKELETON: issue C writes it.
 */
final class LocalMetadataTask extends AsyncTask<String, Void, MetadataResult> implements TaskCallback {
    private final MetadataCallback callback;

    LocalMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataResult doInBackground(String... paths) {
        return null;
    }
}
