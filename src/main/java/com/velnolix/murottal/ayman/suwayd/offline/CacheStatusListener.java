/*
 * Callback interface for status changes, keyed by the cached URI.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * Told each time the status of a cached URI changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
