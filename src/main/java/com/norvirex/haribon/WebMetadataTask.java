package com.norvirex.haribon;

import android.os.AsyncTask;

/**
 * SKELETON: issue C writes it.
 */
final class WebMetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements TaskCallback {
    private final OnlineCallback callback;

    WebMetadataTask(OnlineCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return null;
    }
}
