/*
 * AsyncTask that deletes the one path it is given and calls back only on success.
 */
package com.norvirex.haribon;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread; its callback hears of a deletion that succeeded.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false when the file is missing or can't
        // be removed.
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (deleted.booleanValue()) {
            callback.onDeleted();
        }
    }
}
