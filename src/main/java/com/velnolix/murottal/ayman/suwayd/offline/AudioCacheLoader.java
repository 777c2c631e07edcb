/*
 * Runs on the IntentService worker thread, one request at a time. It reads the JSON map file named
 * in the intent, registers the map with AudioCacheService unless the service is being destroyed,
 * and broadcasts the outcome locally. readMap is also used by AudioCacheUpdater to read a map
 * without registering it.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private map file EXTRA_FILENAME, registers what it read with
 * AudioCacheService.registerMap, and answers LOADED, FILE_NOT_FOUND, CANCELLED (the service
 * went before the map was registered) or ERROR with the filename and MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_MERGE_AND_DELETE = "com.sampledev.murottal.ayman.suwayd.offline.extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() <= 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = readMap(this, filename);
                // Checked after the read, which may be slow, so a map read while the service was
                // going away is never registered.
                if (destroyed) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | JSONException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        // The reply always carries the filename, null or empty included, so a receiver can tell
        // which request it answers.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is not used here; it is only echoed back, and is false when the request
        // lacked it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Reads the app-private map file filename; FileNotFoundException when there is none.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // A missing file and a directory both count as not found.
        if (!file.isFile())
            throw new FileNotFoundException(file.getPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // The whole file is buffered and decoded as UTF-8, matching how AudioCacheSaver writes it;
        // the map gets no delete listener.
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"), null);
    }
}
