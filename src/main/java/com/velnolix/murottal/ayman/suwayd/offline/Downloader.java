/*
 * Non-instantiable holder for the package-private callback that receives a stream status result or
 * an error.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * Holds the listener type that a stream status download reports to.
 */
final class Downloader {

    private Downloader() {
    }

    /** Receives a download's result, or its error message and type. */
    interface DownloadListener {
        void onResult(AudioResult result);

        void onError(String message, int errorType);
    }
}
