/*
 * Holds the cache records keyed by source URI; each is a CacheItem with a file name, a cached
 * flag, a status and a playback position. Setters create a record on first use, and after a real
 * change they call statusListener outside the lock. createFilename derives file names from a SHA-1
 * digest of the URI. merge folds a newer map in and deletes the files it replaced. toJson and
 * fromJson give the on-disk form used by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records, one CacheItem per source URI. Files live in one folder on external storage;
 * an item keeps only its file's name. Every change to an item is told to statusListener.
 * Methods are synchronized: the service, the refresh task and the saver reach the map from
 * different threads.
 */
public class AudioCacheMap {

    /**
     * Told when merge deletes a file that another item replaced.
     */
    public interface DeleteListener {
        void onDelete(String fromUri, String path, boolean success);
    }

    /**
     * The shared placeholder for "no map"; the service swaps it for a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written as "version"; fromJson does not read it back.
     */
    private static final int FILE_VERSION = 1;

    public DeleteListener deleteListener;
    public CacheStatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The folder holding the cached files.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /**
     * A copy of the item for key, or an empty item when key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Returns a copy, so the caller can change it without touching the map or its lock.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The full path of key's file, or "" when it has no file name yet.
     */
    public String getPath(String key) {
        String fileName;
        // Only the lookup needs the lock; building the path does not.
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            fileName = item != null ? item.fileName : null;
        }
        if (fileName == null || fileName.length() <= 0)
            return "";
        return new File(getCachePath(), fileName).getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (status == null)
            return;
        CacheItem.Status changed = null;
        synchronized (this) {
            CacheItem item = track(key);
            // track adds an untracked key, so setting a status also starts tracking that key; a
            // null or empty key is ignored.
            if (item != null && item.status != status) {
                item.status = status;
                changed = status;
            }
        }
        // The listener runs after the lock is released, so a slow listener, or one that takes its
        // own locks, never holds up other threads' access to the map. When nothing changed,
        // changed stays null and the listener is not called.
        notifyChanged(key, changed);
    }

    public void setCached(String key, boolean cached) {
        CacheItem.Status changed = null;
        synchronized (this) {
            CacheItem item = track(key);
            if (item != null && item.cached != cached) {
                item.cached = cached;
                // Changes other than status report the item's current status, so the listener sees
                // the state the key is in.
                changed = item.status;
            }
        }
        notifyChanged(key, changed);
    }

    /**
     * Stores the playback position (ms) of key.
     */
    public void setProgress(String key, int progress) {
        CacheItem.Status changed = null;
        synchronized (this) {
            CacheItem item = track(key);
            if (item != null && item.progress != progress) {
                item.progress = progress;
                changed = item.status;
            }
        }
        notifyChanged(key, changed);
    }

    public void setFilename(String key, String fileName) {
        CacheItem.Status changed = null;
        synchronized (this) {
            CacheItem item = track(key);
            // A null file name is ignored rather than clearing the stored one.
            if (item != null && fileName != null && !fileName.equals(item.fileName)) {
                item.fileName = fileName;
                changed = item.status;
            }
        }
        notifyChanged(key, changed);
    }

    /**
     * A file name for key inside the cache folder: a digest of the URI (so each URI has its own)
     * and the extension of its last path segment.
     */
    public synchronized String createFilename(String key) {
        String base = digest(key);
        String extension = "";
        String path = key.replaceAll("[?#].*$", "");
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if (dot > 0 && last.length() - dot <= 6 && last.substring(dot + 1).matches("[A-Za-z0-9]+"))
            extension = last.substring(dot).toLowerCase();
        String name = base + extension;
        // If another key's item already uses the name, _1, _2 and so on are tried before the
        // extension. The key's own current name does not count, so asking again gives the same
        // name.
        for (int n = 1; isNameTakenByOther(name, key); n++)
            name = base + "_" + n + extension;
        return name;
    }

    /**
     * Folds other's items into this map; other's are the newer. A cached item here is kept
     * where other's is not cached (only its position is taken). When both hold a different
     * cached file, this map's file is deleted and deleteListener told.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        Map<String, CacheItem> incoming;
        // Other's items are copied under other's lock alone, and this map's lock is taken only
        // afterwards. The two locks are therefore never held together, so two maps merging into
        // each other cannot deadlock.
        synchronized (other) {
            incoming = new HashMap<>();
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                incoming.put(e.getKey(), copy(e.getValue()));
        }
        Map<String, String> replacedFiles = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                if (mine != null && mine.cached && !theirs.cached) {
                    mine.progress = theirs.progress;
                    continue;
                }
                // The file is deleted only when theirs names a different file; when both name the
                // same file it stays, because theirs now points at it.
                if (mine != null && mine.cached && mine.fileName.length() > 0
                        && !mine.fileName.equals(theirs.fileName))
                    replacedFiles.put(e.getKey(), new File(getCachePath(), mine.fileName).getAbsolutePath());
                items.put(e.getKey(), theirs);
            }
        }
        // Deletions start after the lock is released. deleteListener is read when each result
        // comes back, so a listener set or cleared in the meantime is the one used.
        for (final Map.Entry<String, String> e : replacedFiles.entrySet()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDelete(e.getKey(), e.getValue(), success);
                }
            }).execute(e.getValue());
        }
    }

    /**
     * The map as JSON text, as AudioCacheSaver writes it.
     */
    public synchronized String toJson() throws JSONException {
        // Layout: {"version":1,"items":[{"uri","fileName","cached","status","progress"}, ...]},
        // with status written as the enum name.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", e.getKey());
            object.put("fileName", item.fileName);
            object.put("cached", item.cached);
            object.put("status", item.status.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("version", FILE_VERSION);
        root.put("items", array);
        return root.toString();
    }

    /**
     * Reads what toJson wrote. An unknown status reads as NONE.
     */
    public static AudioCacheMap fromJson(String json, DeleteListener deleteListener) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray array = root.getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            // A missing fileName, cached, status or progress falls back to "", false, NONE or 0; a
            // missing "items" array or "uri" throws JSONException.
            item.fileName = object.optString("fileName", "");
            item.cached = object.optBoolean("cached", false);
            try {
                item.status = CacheItem.Status.valueOf(object.optString("status", "NONE"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            item.progress = object.optInt("progress", 0);
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    private CacheItem track(String key) {
        // Null or empty keys are never tracked, so every setter ignores them.
        if (key == null || key.length() <= 0)
            return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.Status status) {
        CacheStatusListener listener = statusListener;
        if (status != null && listener != null)
            listener.onStatusChanged(key, status);
    }

    private boolean isNameTakenByOther(String name, String key) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (!e.getKey().equals(key) && name.equals(e.getValue().fileName))
                return true;
        }
        return false;
    }

    private static String digest(String key) {
        try {
            // The first 10 bytes of SHA-1 give 20 hex digits; String.format keeps the leading zero
            // of small bytes.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++)
                sb.append(String.format("%02x", hash[i]));
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // If SHA-1 or UTF-8 is unavailable, the hex of the String hash code is used instead,
            // up to 8 digits.
            return Integer.toHexString(key.hashCode());
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = CacheItem.empty();
        c.fileName = item.fileName;
        c.cached = item.cached;
        c.status = item.status;
        c.progress = item.progress;
        return c;
    }
}
