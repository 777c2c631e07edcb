/*
 * Turns a millisecond count into a clock-style string in whole seconds, dropping any remainder
 * under one second.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import java.util.Locale;

/**
 * Formats a play time: "0:00", "1:05", "1:01:01".
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Minutes and seconds, with hours in front when there are any; a negative time reads 0:00.
     */
    public static String format(long milliseconds) {
        // For example, 3,661,999 ms is 3661 s, which is 1 hour, 1 minute and 1 second, or
        // "1:01:01"; 65,000 ms gives "1:05".
        long seconds = Math.max(0, milliseconds) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
