/*
 * Runs one read on a background thread and routes its outcome back on the main thread.
 * doInBackground calls the subclass's read with the first source and keeps any exception in error.
 * onPostExecute then calls exactly one of deliverError or deliverResult. Subclasses supply only
 * read and the two deliver methods, and the base class keeps the threading and the error field.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.os.AsyncTask;

/**
 * Reads a track's metadata on a worker thread and hands the result, or the exception that stopped
 * the read, to the subclass's listener on the main thread. A cancelled task calls back nothing.
 */
public abstract class MetadataTask<Source, Result> extends AsyncTask<Source, Void, Result> {

    /** Receives the status of a live stream. */
    public interface StreamListener {
        void onResult(AudioResult result);

        void onError(Exception exception);
    }

    /** Receives the tags of a file; a missing tag is null. */
    public interface TagListener {
        void onResult(String title, String album, String artist, String year);

        void onError(Exception exception);
    }

    /**
     * Set only by doInBackground; a read that returns null without throwing still goes to
     * deliverResult with a null result.
     */
    private Exception error;

    @Override
    protected final Result doInBackground(Source... sources) {
        try {
            // Only the first source is read and extra arguments are ignored; a missing one becomes
            // an error delivered like any other.
            if (sources == null || sources.length == 0 || sources[0] == null) {
                throw new IllegalArgumentException("Nothing to read");
            }
            return read(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (isCancelled()) {
            return;
        }
        if (error != null) {
            deliverError(error);
        } else {
            deliverResult(result);
        }
    }

    /** Runs on the worker thread. */
    protected abstract Result read(Source source) throws Exception;

    protected abstract void deliverResult(Result result);

    protected abstract void deliverError(Exception exception);
}
