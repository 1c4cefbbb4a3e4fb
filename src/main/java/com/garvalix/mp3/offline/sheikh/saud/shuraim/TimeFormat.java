/*
 * Splits a millisecond count into whole hours, minutes and seconds, dropping any fraction of a
 * second.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import java.util.Locale;

/** Formats a playback time for the time labels: "m:ss", or "h:mm:ss" from one hour. */
public final class TimeFormat {

    public static String format(int ms) {
        // For example, 3,725,000 ms is 3725 s, which gives 1 h, 2 min and 5 s, printed as
        // "1:02:05"; 65,000 ms gives "1:05".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
