package com.velnolix.murottal.ayman.suwayd.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileMetadataTask.readTags(retriever);
        } finally {
            retriever.release();
            fd.close();
        }
    }

    @Override
    protected void deliverResult(String[] tags) {
        listener.onResult(tags[0], tags[1], tags[2], tags[3]);
    }

    @Override
    protected void deliverError(Exception exception) {
        listener.onError(exception);
    }
}
