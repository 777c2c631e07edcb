/*
 * Routes a download for one track back to its owning screen. A result goes to
 * Audio503176.showTrackInfo with that track. The message from two particular error types is kept
 * in owner.lastHtml, and other errors are dropped.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

final class AudioDownloadCallback
                implements Downloader.DownloadListener {

    final Audio503176 owner;
    final AudioItem   item;

    AudioDownloadCallback(Audio503176 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void onResult(AudioResult result) {
        Audio503176.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String message, int errorType) {
        if (errorType == -3 || errorType == -1) {
            // remember the message for these error types
            owner.lastHtml = message;
        }
    }

}
