/*
 * Keeps the in-memory map of cached audio items for one cache file and coordinates the services
 * that save, load, download and update it, reporting each outcome as a local broadcast of this
 * class's own actions. Commands arrive as onStartCommand actions or as direct calls on the bound
 * instance, and inner receivers turn the helper services' local broadcasts back into map changes
 * and outgoing broadcasts. State is shared among them: the current map and its file name, a static
 * registry of maps keyed by file name, the names of the save and load in flight, a count of active
 * downloads and a set of pending download URIs. Starting a download moves the service to the
 * foreground. When the count returns to zero, unsaved changes are saved and the foreground
 * notification is removed.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started and bound service. The inner receivers are non-static, so they read and write
 * this instance's fields directly.
 */
public class AudioCacheService extends Service implements CacheStatusSource {

    /**
     * Actions accepted by onStartCommand. ACTION_START returns at once, so it only gets the
     * service running.
     */
    public static final String ACTION_START = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.action.DELETE";

    /**
     * Actions this service sends through LocalBroadcastManager, each with category DEFAULT.
     */
    public static final String ACTION_SAVED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_LOADED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.broadcast.LOADED";
    public static final String ACTION_DOWNLOADED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_STATUS_CHANGE = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_DELETED = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.broadcast.DELETED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_ERROR = "com.sampledev.murottal.ayman.suwayd.offline.AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared with callers and helper services. Which value EXTRA_FILE carries depends
     * on the broadcast: a key, a message or an empty string.
     */
    public static final String EXTRA_STATUS = "com.sampledev.murottal.ayman.suwayd.offline.extra.STATUS";
    public static final String EXTRA_FILE = "com.sampledev.murottal.ayman.suwayd.offline.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.sampledev.murottal.ayman.suwayd.offline.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.sampledev.murottal.ayman.suwayd.offline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILENAME = "com.sampledev.murottal.ayman.suwayd.offline.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.sampledev.murottal.ayman.suwayd.offline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.sampledev.murottal.ayman.suwayd.offline.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.sampledev.murottal.ayman.suwayd.offline.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.sampledev.murottal.ayman.suwayd.offline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.sampledev.murottal.ayman.suwayd.offline.extra.AUTOPLAY_INTENT";

    /**
     * Preference file for not-found markers, each stored under the prefix plus a file name, for
     * example "a.map" becomes key "notfound_a.map".
     */
    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    private static final String PREFERENCE_NOT_FOUND = "notfound_";

    /**
     * Used both to create the channel on API 26 and later and to build the download notification.
     */
    protected static final String notificationChannelId = "audio_cache";

    /**
     * Handles results from the saver service. All three branches keep the same order: ignore the
     * result if it is not for the file in savingFilename, report it, clear savingFilename, then
     * start any load queued in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save most recently started by startSaver is acted on. A result for any
                // other name, or one with no name, is dropped.
                if (filename == null || (!filename.equals(savingFilename)))
                    return;
                // Recording the save time makes hasUnsavedChanges false until a later status
                // change stamps lastChangeTime past it.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                // Clearing the name lets startSaver accept the same file again and lets
                // releaseCache drop that file's map.
                savingFilename = "";
                // A queued load starts only after the save has ended, and the queue is emptied so
                // the load is not started twice.
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    startLoader(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
            else if ("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The same name check as for SAVED, so a cancel for another file changes nothing.
                if (filename == null || (!filename.equals(savingFilename)))
                    return;
                broadcastCancelled(filename);
                savingFilename = "";
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    startLoader(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
            else if ("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The error broadcast that follows carries no file name or message.
                if (filename == null || (!filename.equals(savingFilename)))
                    return;
                broadcastError();
                savingFilename = "";
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    startLoader(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from the loader service. A LOADED flagged MERGE_AND_DELETE folds another
     * file's map into the current one and drops that file. A plain LOADED is acted on only for the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0)
                    return;
                // The flag marks a load of a file other than the current one whose contents are to
                // be absorbed rather than selected.
                boolean deleteFile = intent.getBooleanExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.MERGE_AND_DELETE", false);
                if (deleteFile) {
                    // merge the loaded map into the current one, then drop the loaded file
                    if (!filename.equals(currentFilename) && getMap(filename) != null) {
                        // The loaded map is looked up in the static registry under its own file
                        // name. It gets this service's listeners so later deletes and status
                        // changes reach its broadcasts.
                        AudioCacheMap map = getMap(filename);
                        map.deleteListener = mapListener;
                        map.statusListener = statusListener;
                        // merge is called on the loaded map with the current map as its argument.
                        // The loaded map then becomes current, so the combined result lives in the
                        // loaded map's object.
                        if (map != audioCacheMap && audioCacheMap != null) {
                            map.merge(audioCacheMap);
                        }
                        audioCacheMap = map;
                        // The merged map is registered under currentFilename, so later saves of
                        // the current file write it. Its old entry under filename is removed
                        // below.
                        registerMap(currentFilename, audioCacheMap);
                        File file = getFileStreamPath(filename);
                        String filePath = file.getAbsolutePath();
                        // The file is deleted asynchronously and the result is ignored. A file
                        // that is already gone is skipped.
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                }
                            });
                            deleteTask.execute(filePath);
                        }
                        // Marking the file as not found makes isMarkedNotFound report true for it
                        // from now on.
                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && audioCaches != null) {
                            audioCaches.remove(filename);
                        }
                        // Stamping the change time makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it under the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFilename)) {
                    // With replace set, selectCache switches to the registered map for this file
                    // and merges the previous in-memory map into it if the two differ. If no map
                    // is registered, it starts another load instead.
                    selectCache(filename, true);
                    if (filename.equals(pendingLoadFilename))
                        pendingLoadFilename = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Only this path clears loadingFilename after a load succeeds. The merge path
                    // leaves it unchanged.
                    loadingFilename = "";
                }
            }
            else if ("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel counts only for the load in flight. Otherwise it is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteFile = intent.getBooleanExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is recorded so isMarkedNotFound reports it
                // later. For the load in flight, an error is broadcast instead.
                if (deleteFile) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteFile = intent.getBooleanExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported. Errors from other loads count only if
                // they are for the load in flight.
                if (!deleteFile && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each carries the cache file name that was current when
     * downloadFile started the download. A URI is acted on when that name is still current or when
     * the current map tracks the URI. DOWNLOADED also hands foreign-file downloads to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.AUDIO_CACHE_FILENAME");
            // The comparison uses currentFilename as it is now. If the cache was switched after
            // the download started, the download counts as foreign.
            boolean isCurrentFilename = filename != null && filename.equals(currentFilename);

            if ("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
               String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // A download for another cache file that the current map does not track is
                // ignored.
                if (!isCurrentFilename && !audioCacheMap.isTracked(fromUri))
                    return;
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Marks the URI as pending so its terminal broadcast may lower activeDownloads.
                // The set holds each URI once, so repeats do nothing.
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            
            if ("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // A tracked URI is updated in the current map even when the download belongs to
                // another cache file. In that case the updater branch below also runs.
                if (isCurrentFilename || audioCacheMap.isTracked(fromUri)) {
                    audioCacheMap.setCached(fromUri, true);
                    audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        // Autoplay is delegated to the caller's PendingIntent. If it was
                        // cancelled, the exception is swallowed and nothing plays.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // This must be computed before the URI is removed below, because removal would
                    // make isPendingDownload return false.
                    boolean canDecreaseActiveCount = isCurrentFilename || isPendingDownload(fromUri);
                    // The set is reset to null once empty. addPendingDownload and
                    // isPendingDownload both accept null.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // For example, with two downloads started activeDownloads is 2. The first
                    // DOWNLOADED lowers it to 1 and the foreground stays. The second lowers it to
                    // 0, which saves any changes and removes the notification.
                    if (canDecreaseActiveCount) {
                        --activeDownloads;
                        // Clamping to zero keeps the count from going negative if more terminal
                        // broadcasts arrive than downloads were counted.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                if (!isCurrentFilename) {
                    // Filename is different to the "current" filename
                    // so use the AudioCacheUpdater to add this downloaded
                    // file to the cache.
                    if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        // Sends an explicit intent to the AudioCacheUpdater service. All extras of
                        // the download broadcast, such as autoplay, are copied first, then the
                        // cache file name, key and path are set explicitly.
                        Intent updateIntent = new Intent("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.KEY", fromUri);
                        updateIntent.putExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.PATH", toPath);
                        
                        // ContextCompat uses startForegroundService on API 26 and later and
                        // startService below that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if ("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isCurrentFilename && !audioCacheMap.isTracked(fromUri))
                    return;

                long downloadedBytes = intent.getLongExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.TOTAL_BYTES", 0);

                String fname = "";
                String pathname = intent.getStringExtra(EXTRA_TO_PATH);
                if (pathname != null) {
                    // Shows only the last path segment. For example "/x/cache/abc.mp3" gives
                    // "abc.mp3". A backslash is tried when there is no slash, and a path with
                    // neither separator is shown whole.
                    int pos = pathname.lastIndexOf('/');
                    if (pos < 0) {
                        pos = pathname.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        fname = pathname.substring(pos + 1);
                    } else {
                        fname = pathname;
                    }
                }

                // The builder is shared, so this content text remains until downloadFile resets
                // it. Posting under the foreground notification id replaces that notification.
                Notification note = getNotificationBuilder().setContentText(fname)
                        .setProgress((int) totalBytes, (int) downloadedBytes, false).build();

                notificationManager.notify(R.id.audio_download_notification, note);
            }
            else if ("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isCurrentFilename && !audioCacheMap.isTracked(fromUri))
                    return;

                audioCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                // Unlike DOWNLOADED, the URI is removed from the pending set only when the count
                // can be lowered.
                boolean canDecreaseActiveCount = isCurrentFilename || isPendingDownload(fromUri);
                if (canDecreaseActiveCount) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isCurrentFilename && !audioCacheMap.isTracked(fromUri))
                    return;

                audioCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                
                // A supplied message is forwarded under EXTRA_FILE. Without a message, the
                // broadcast carries no detail.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(ACTION_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_FILE, message);
                    localBroadcastManager.sendBroadcast(errorIntent);
                }
                else
                    broadcastError();

                // Same bookkeeping as for a cancel: if this download was counted, it leaves the
                // pending set and lowers activeDownloads, and at zero the service saves and leaves
                // the foreground.
                boolean canDecreaseActiveCount = isCurrentFilename || isPendingDownload(fromUri);
                if (canDecreaseActiveCount) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file,
     * identified by the download URI in the KEY extra. The count is lowered only for URIs still in
     * pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.PATH");

                // Autoplay is handled here as well, because the copied extras carry the original
                // request's flags.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A URI already removed by the DOWNLOADED handler is no longer pending here, so
                // the count is not lowered twice for one download.
                boolean canDecreaseActiveCount = isPendingDownload(key);
                if (canDecreaseActiveCount) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    // DOWNLOADED is broadcast even when the key is not pending, so listeners hear
                    // about every completed update.
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // A cancelled update only lowers the count. The map and listeners are not told.
                boolean canDecreaseActiveCount = isPendingDownload(key);
                if (canDecreaseActiveCount) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // An updater error sends no broadcast and only releases the pending entry and
                // count.
                boolean canDecreaseActiveCount = isPendingDownload(key);
                if (canDecreaseActiveCount) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Kept so that onCreate registers each receiver once and onDestroy can unregister it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file whose map is audioCacheMap. selectCache sets it, and it is empty
     * until then.
     */
    String currentFilename = "";
    /**
     * A load to start after the current save ends. Empty means none.
     */
    private String pendingLoadFilename = "";
    /**
     * The save in flight, or empty. It guards startSaver against duplicates and releaseCache
     * against dropping a map being saved.
     */
    private String savingFilename;
    /**
     * The load in flight, or empty. Loader results for any other name are ignored.
     */
    private String loadingFilename;
    /**
     * Millisecond stamps compared by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Downloads counted by downloadFile and not yet finished. The foreground lasts while this is
     * above zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in progress, or null when there are none.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;

    /**
     * Optional extra listener, told after each status change has been broadcast.
     */
    private CacheStatusListener listener;

    /**
     * Turns map deletions into DELETED broadcasts or an error message that names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Instance initializers run in textual order, so mapListener is already set here.
     * statusListener is attached in onCreate.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(mapListener);

    /**
     * Stamps lastChangeTime on every status change, which is what makes saveIfChanged write. It
     * then broadcasts STATUS_CHANGE and informs listener.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status cacheStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastChangedStatus(key, cacheStatus);
            if (listener != null)
                listener.onStatusChanged(key, cacheStatus);
        }
    };

    /**
     * Static, so maps outlive a service instance and anyone can reach them through getMap. It is
     * created on first registration.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    public AudioCacheService() {
    }

    /**
     * The null checks on the receivers mean each filter is registered at most once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        NetworkChecker.init(this);
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or EMPTY sentinel map so the handlers below always have a real map.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(mapListener);
        }
        audioCacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.broadcast.ERROR");
            // An intent matches only if each of its categories is in the filter, so senders may
            // add DEFAULT or leave categories out.
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.sampledev.murottal.ayman.suwayd.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * The action checks are independent ifs, so each intent runs only the branch for its action.
     * START_NOT_STICKY means a killed service is not restarted just to redeliver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current file. If both are empty, startSaver ignores
            // the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }

        if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // The same fallback applies here. An empty name is ignored by startLoader.
            startLoader(filename);
        }

        if (ACTION_DOWNLOAD.equals(action)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }

        if (ACTION_DELETE.equals(action)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }

   /**
    * Saves the current map under the current file name only when hasUnsavedChanges is true.
    */
   private void saveIfChanged() {
       if (!hasUnsavedChanges())
           return;
       startSaver(currentFilename, audioCacheMap);
   }

    final void saveCache(String filename) {
        startSaver(filename, audioCacheMap);
    }

    /**
     * The map is registered under the file name, and the intent carries only the name. A save
     * already running for the same name is not restarted. A different name replaces
     * savingFilename, so results for the earlier save then fail the receiver's name check.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                saverIntent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;

                // Started through startForegroundService on API 26 and later, like the updater.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Starts the loader unless the same file is already loading, and removes it from the queue if
     * it was waiting there. An empty or null name is ignored.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;

                startService(loaderIntent);

                if (filename.equals(pendingLoadFilename))
                    pendingLoadFilename = "";
            }
        }
    }

    /**
     * Drops the map registered under filename, unless a save of that file is in flight.
     */
    final void releaseCache(String filename) {
        if (filename != null && !filename.equals(savingFilename))
            registerMap(filename, null);
    }

    /**
     * Passing a null map removes the entry. An empty or null file name is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (audioCaches == null)
            audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
        if (map != null)
            audioCaches.put(filename, map);
        else
            audioCaches.remove(filename);
    }

    /**
     * Returns null when the name is empty or null, when nothing has been registered yet, or when
     * the file has no map.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() <= 0 || audioCaches == null)
            return null;
        return audioCaches.get(filename);
    }

    /**
     * Makes the named file current. With no registered map, a fresh empty map is installed and
     * registered, and a load is started to fill it. Otherwise the registered map takes over, and
     * with replace set the previous current map is merged into it first.
     */
    final void selectCache(String filename, boolean replace) {
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            audioCacheMap = new AudioCacheMap(mapListener);
            audioCacheMap.statusListener = statusListener;
            registerMap(filename, audioCacheMap);
            startLoader(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

            if (replace) {
                if (audioCacheMap != null && map != audioCacheMap) {
                    map.merge(audioCacheMap);
                }
            }

            audioCacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * For example, a change at 1000 and a save at 900 give true. A save completing at 1200 gives
     * false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Creates the set on first use, after it has been reset to null.
     */
    private void addPendingDownload(String fromUri) {
        Set<String> set = pendingDownloads;
        if (set == null) {
            set = new ArraySet<>();
            pendingDownloads = set;
        }
        set.add(fromUri);
    }

    /**
     * Tolerates a null set and a null URI, returning false for both.
     */
    final boolean isPendingDownload(String fromUri) {
        Set<String> set = pendingDownloads;
        return (set != null && fromUri != null && set.contains(fromUri));
    }

    /**
     * A download without overwrite or autoplay.
     */
    public final boolean downloadCache(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Built once and reused. Callers set content text and progress on the shared builder before
     * each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * started. Returns false when there is no map, the URI is empty, or NetworkChecker reports no
     * network.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri))
            return true;

        if (audioCacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // A cached entry whose file has gone missing falls through and is downloaded again.
        if (!overwrite && audioCacheMap.isCached(fromUri)) {
            String path = audioCacheMap.getPath(fromUri);
            File fileCheck = new File(path);
            if (fileCheck.exists()) {
                audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);

                Intent intent = new Intent();
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, path);
                localBroadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        if (NetworkChecker.isAvailable()) {
            audioCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            // Creates the cache directory if needed. Its result is not checked.
            new File(audioCacheMap.getCachePath()).mkdirs();

            // The target name is recorded in the map before the intent is built, so getPath below
            // returns the new location.
            String filename = audioCacheMap.createFilename(fromUri);
            audioCacheMap.setFilename(fromUri, filename);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, audioCacheMap.getPath(fromUri));
            intent.putExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Records which cache file this download belongs to. The receiver compares this name
            // to currentFilename when results arrive.
            intent.putExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

            // The downloader is always told not to overwrite, whatever value the caller passed.
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> contentTypes = new ArrayList<>();
            contentTypes.add("text/html");
            intent.putStringArrayListExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.UNACCEPTABLE_MIME_TYPES", contentTypes);
            // Counted and in the foreground only once a download is really started, so every
            // count is lowered by that download's terminal broadcast.
            Notification note = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each started download raises the count once. Calling startForeground again reposts
            // the same notification id.
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, note);
            startService(intent);

            // Marks the URI pending after the start, so a second request for it returns true
            // early.
            addPendingDownload(fromUri);

            return true;
        }

        return false;
    }

    /**
     * Returns false when there is no map, the URI is empty, or the item is not cached.
     */
    public final boolean deleteCache(final String fromUri) {
        if (audioCacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // Deletion runs only when the item is cached. It then returns true even if no path is
        // stored.
        if (audioCacheMap.isCached(fromUri)) {
            final String filePath = audioCacheMap.getPath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // An existing file is deleted asynchronously. On success the map is updated and
                // DELETED is broadcast. On failure an error naming the path is broadcast.
                if(file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                audioCacheMap.setCached(fromUri, false);
                                audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                }
                else {
                    // A missing file only updates the map and sends no DELETED broadcast.
                    audioCacheMap.setCached(fromUri, false);
                    audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Unregisters every receiver before saving, so this instance does not handle the result of
     * this final save. Detaching the listeners stops an old map from calling into a destroyed
     * service, and the map stays reachable through the registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new binder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * These accessors return defaults once onDestroy has cleared the map: an empty item, false or
     * an empty path.
     */
    public final CacheItem getCacheItem(String key) {
        return (audioCacheMap != null ? audioCacheMap.getItem(key) : CacheItem.empty());
    }

    public final boolean isStatusTracked(String key) {
        return (audioCacheMap != null ? audioCacheMap.isTracked(key) : false);
    }

    public final boolean isCached(String key) {
        return (audioCacheMap != null ? audioCacheMap.isCached(key) : false);
    }

    public final void setFlag(String key, boolean on) {
        if (audioCacheMap != null)
            audioCacheMap.setCached(key, on);
    }

    public final void setProgress(String key, int position) {
        if (audioCacheMap != null)
            audioCacheMap.setProgress(key, position);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (audioCacheMap != null)
            audioCacheMap.setStatus(key, status);
    }

    public final String getFilePath(String key) {
        return (audioCacheMap != null ? audioCacheMap.getPath(key) : "");
    }

    /**
     * The status goes out by its enum name, for listeners to turn back into a CacheItem.Status.
     */
    void broadcastChangedStatus(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the DOWNLOADING handler with the URI and target path.
     */
    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both the downloader and updater receivers, so listeners get one kind of event
     * whichever route finished the download.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ACTION_ERROR without a message or file, with EXTRA_FILE set to an empty string.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, this puts the message under EXTRA_ERROR_MESSAGE and the
     * URI under EXTRA_FILE.
     */
    void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores true under the prefixed key with apply, so the write finishes in the background. Null
     * or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(PREFERENCE_NOT_FOUND+filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns false for an empty name or an unmarked file, and true only after markNotFound has
     * stored the key.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() <= 0)
            return result;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            result = prefs.getBoolean(PREFERENCE_NOT_FOUND+filename, false);
        return result;
    }
}
