/*
 * A single-method callback, so an anonymous class or small adapter can implement it.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * Receives the info looked up for a track; null when none was found.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
