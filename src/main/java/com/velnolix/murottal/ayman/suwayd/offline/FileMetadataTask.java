/*
 * Reads a track's title, album, artist and year on a MetadataTask worker thread and passes them to
 * a TagListener on the main thread. read picks how MediaMetadataRetriever opens the source from
 * the string's scheme, and readTags pulls the four tags. deliverResult spreads the array into the
 * listener's four arguments, and any exception from opening or reading goes to deliverError
 * instead.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a track from a local file path (or file: URI) or from an http(s) URL.
 */
public class FileMetadataTask extends MetadataTask<String, String[]> {

    private final TagListener listener;

    public FileMetadataTask(TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] read(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = uri.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", StreamMetadataTask.USER_AGENT);
                retriever.setDataSource(uri, headers);
            } else if (lower.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } finally {
            // Released on every path, including when setDataSource throws, so the native retriever
            // never outlives the call.
            retriever.release();
        }
    }

    /**
     * The title, album, artist and year tags, in that order; a missing tag is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    @Override
    protected void deliverResult(String[] tags) {
        // Indexes follow readTags' order: 0 title, 1 album, 2 artist, 3 year.
        listener.onResult(tags[0], tags[1], tags[2], tags[3]);
    }

    @Override
    protected void deliverError(Exception exception) {
        listener.onError(exception);
    }
}
