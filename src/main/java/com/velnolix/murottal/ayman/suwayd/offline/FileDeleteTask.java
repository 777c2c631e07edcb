/*
 * Deletes the given paths on a background thread and reports one combined result to an optional
 * listener on the main thread.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener whether every one went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Null or empty paths are skipped and leave the result unchanged.
            if (path == null || path.length() <= 0)
                continue;
            File file = new File(path);
            // A file already gone counts as deleted.
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no listener the result is dropped.
        if (listener != null)
            listener.onResult(success);
    }
}
