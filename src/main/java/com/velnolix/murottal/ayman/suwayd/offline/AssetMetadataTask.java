/*
 * Opens an asset's descriptor in a MediaMetadataRetriever, reads the tags with
 * FileMetadataTask.readTags, and hands the first four entries to the TagListener, or passes any
 * failure to it.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets; the descriptor is closed afterwards.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final TagListener listener;

    public AssetMetadataTask(TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] read(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into the package file, so the offset and length pick out
            // the one asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileMetadataTask.readTags(retriever);
        } finally {
            // Both calls run on success and on failure, so neither the retriever nor the
            // descriptor outlives the read.
            retriever.release();
            close(fd);
        }
    }

    /** A descriptor that fails to close does not undo the tags already read. */
    private static void close(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException e) {
            Log.w("AssetMetadataTask", "Unable to close " + fd, e);
        }
    }

    @Override
    protected void deliverResult(String[] tags) {
        // The array needs at least four entries.
        listener.onResult(tags[0], tags[1], tags[2], tags[3]);
    }

    @Override
    protected void deliverError(Exception exception) {
        listener.onError(exception);
    }
}
