/*
 * Reads the saved play mode from the default shared preferences, where it is kept by PlayMode name
 * under KEY_PLAY_MODE.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {

    static final String KEY_PLAY_MODE = "play_mode";

    private PodcastPreferences() {
    }

    /**
     * The saved play mode; STREAM when none or an unknown one is saved.
     */
    public static PlayMode getPlayMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayMode.STREAM.name());
        try {
            // A stored name that matches no constant makes valueOf throw, and the catch falls back
            // to STREAM.
            return PlayMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayMode.STREAM;
        }
    }
}
