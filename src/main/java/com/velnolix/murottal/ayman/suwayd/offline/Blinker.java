/*
 * Repeats a tick on the main thread at a set interval for as long as the running flag stays set.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every interval on the main thread while running. The owner starts it by posting
 * runnable and setting running, and stops it by removing runnable and clearing running.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between ticks.
     */
    public long interval = 500;
    public boolean running;
    /**
     * Runs the tick, then posts itself again while running.
     */
    public final Runnable runnable;

    public Blinker(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Checked after the tick, so a tick that clears running is the last one; a new
                // interval takes effect from the next post.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
