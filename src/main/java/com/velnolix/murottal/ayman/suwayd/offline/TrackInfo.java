/*
 * Plain public fields with no checks; any of them may be null.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * The artist, album and year looked up for a track.
 */
final class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
