/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread, in the
 * foreground like AudioCacheSaver. When AudioCacheService has a map registered for the filename,
 * that map is updated, so listeners and later saves see the change. Otherwise the file is read
 * through AudioCacheLoader.readMap. The result is written through AudioCacheSaver.writeMap, which
 * holds FILE_LOCK.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a map file other than the current one: action SET_DOWNLOADED
 * marks KEY cached and DOWNLOADED with PATH's file in the file AUDIO_CACHE_FILENAME (and in its
 * map, when one is registered), then answers SAVED with the request's extras (KEY, PATH and the
 * autoplay ones), CANCELLED (the service went first) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sampledev.murottal.ayman.suwayd.offline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.sampledev.murottal.ayman.suwayd.offline.extra.KEY";
    public static final String EXTRA_PATH = "com.sampledev.murottal.ayman.suwayd.offline.extra.PATH";

    private static final int NOTIFICATION_ID = 0x0ac6;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundNotice(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and a null intent get no reply at all.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        // A service going away answers CANCELLED before the extras are even checked.
        if (destroyed) {
            result = BROADCAST_CANCELLED;
        } else if (isEmpty(filename) || isEmpty(key) || isEmpty(path)) {
            result = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readMap(this, filename);
                    } catch (FileNotFoundException e) {
                        // When there is no file yet, the first download for that file starts a new
                        // map, and writeMap creates the file.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the name is kept: "/x/audio_cache/ab12.mp3" is stored as "ab12.mp3", and
                // getPath later rebuilds the full path from getCachePath.
                map.setFilename(key, new File(path).getName());
                // Each setter tells the map's statusListener about its change. The status is set
                // last, so by the time DOWNLOADED is reported, the file name and cached flag are
                // already in place.
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeMap(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = intent.getExtras();
        // All request extras are echoed back, so receivers get KEY, PATH and any others, also on
        // ERROR and CANCELLED.
        if (extras != null)
            reply.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Null and "" count alike.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.length() <= 0;
    }
}
