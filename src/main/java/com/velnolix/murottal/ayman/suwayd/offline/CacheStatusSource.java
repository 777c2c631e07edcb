/*
 * Lookup interface that AudioService asks before it plays a remote item from a cached file.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * Answers whether a URI is held in the cache and where its file is.
 */
public interface CacheStatusSource {
    boolean isCached(String key);

    String getFilePath(String key);
}
