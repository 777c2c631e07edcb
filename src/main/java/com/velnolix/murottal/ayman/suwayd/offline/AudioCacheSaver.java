/*
 * Writes the map registered with AudioCacheService for a filename to app-private storage on the
 * IntentService worker thread, and broadcasts the outcome locally. Each start first puts the
 * service in the foreground with a low-importance notification; AudioCacheUpdater does the same
 * through startForegroundNotice. writeMap, which the updater also uses, serialises the map under
 * the map's lock and writes it under FILE_LOCK through a temporary file.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to that app-private file, and broadcasts
 * SAVED, CANCELLED (the service went before the write) or ERROR with the filename. It is
 * started as a foreground service, so it shows a notification on the audio_cache channel.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.sampledev.murottal.ayman.suwayd.offline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Differs from AudioCacheUpdater's id, so both services can be in the foreground at once, each
     * with its own notification.
     */
    private static final int NOTIFICATION_ID = 0x0ac5;

    /**
     * Held while a map file is written, by this saver and by AudioCacheUpdater.
     */
    static final Object FILE_LOCK = new Object();

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly. So it
        // is done here, on the main thread, for every start, before the intent waits its turn in
        // the queue.
        startForegroundNotice(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) : null;
        // ERROR is also the answer when no map is registered under filename.
        String result = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // The destroyed check comes first, so a service going away answers CANCELLED even when a
        // map exists.
        if (destroyed) {
            result = BROADCAST_CANCELLED;
        } else if (map != null) {
            try {
                writeMap(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // true removes the notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes map as the app-private file filename: to a temporary file first, then renamed, so
     * a reader never sees half a file.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before FILE_LOCK is taken, so the map's lock and FILE_LOCK are never
        // held together.
        byte[] bytes = map.toJson().getBytes("UTF-8");
        // FILE_LOCK keeps the two writers, this saver and AudioCacheUpdater, from sharing the
        // ".tmp" file. For "cache.json", the bytes go to "cache.json.tmp", which then replaces
        // "cache.json".
        synchronized (FILE_LOCK) {
            String tempName = filename + ".tmp";
            OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            File target = context.getFileStreamPath(filename);
            if (!context.getFileStreamPath(tempName).renameTo(target))
                throw new IOException("Unable to write " + target);
        }
    }

    /**
     * Puts service in the foreground with a quiet notification on the audio_cache channel.
     */
    static void startForegroundNotice(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once; versions before O have no channels, and
            // NotificationCompat ignores the id there.
            if (manager != null && manager.getNotificationChannel(AudioCacheService.notificationChannelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(AudioCacheService.notificationChannelId,
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        Notification note = new NotificationCompat.Builder(service, AudioCacheService.notificationChannelId)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(id, note);
    }
}
