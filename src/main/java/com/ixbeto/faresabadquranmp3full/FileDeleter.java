/*
 * One-shot AsyncTask that deletes the first path it is given and passes the delete result to its
 * listener.
 */
package com.ixbeto.faresabadquranmp3full;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to its listener on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Returns false when the file is missing or can't be removed; any paths after the first
        // are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
