package com.norvirex.haribon;

import android.os.AsyncTask;

/**
 * SKELETON: issue E writes it.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return Boolean.FALSE;
    }
}
