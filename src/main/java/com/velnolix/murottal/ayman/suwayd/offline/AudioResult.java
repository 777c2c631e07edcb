/*
 * Value holder filled through the package-private constructor, with one shared instance returned
 * by empty() as the marker for a missing reading.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * What a live stream's server reports on its status page: whether the stream is up, the listener
 * counts, the bitrate and the song now playing.
 */
public class AudioResult {

    /**
     * All counts are zero and the title is "", and empty() always returns this same object, so a
     * reference check tells "no status" apart from a real reading that happens to be all zeros.
     */
    private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

    /** 1 while the source is connected, 0 when the stream is offline. */
    public int streamStatus;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;

    private final String songTitle;

    /**
     * currentListeners comes first and streamStatus second, unlike the field order, so callers
     * must pass them in this order.
     */
    AudioResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The song now playing, or "" when the server names none.
     */
    public String getSongTitle() {
        // A null title given to the constructor still reads as "".
        return songTitle != null ? songTitle : "";
    }

    /**
     * The one result that stands for "no status": callers compare it by reference.
     */
    public static AudioResult empty() {
        return EMPTY;
    }
}
