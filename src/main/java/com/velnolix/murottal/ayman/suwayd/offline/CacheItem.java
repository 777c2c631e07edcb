/*
 * Plain record of one cached URI's file, completeness, status and position, where empty() returns
 * a new default instance on each call.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * What the cache knows of one URI: the file it was saved as (a name inside the cache folder),
 * whether that file holds the whole download, its status, and the stored playback position.
 */
public class CacheItem {

    /**
     * Download and playback statuses of a cached URI.
     */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * A fresh item holds "" here, never null.
     */
    public String fileName = "";
    public boolean cached;
    public Status status = Status.NONE;
    /**
     * Playback position in milliseconds.
     */
    public int progress;

    /**
     * A fresh item: no file, not cached, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
