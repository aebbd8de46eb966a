/*
 * Formats a count of seconds as a clock-style duration.
 */
package com.nk.hdmusic.music_android_util;

import java.util.Locale;

public class Util {

    /** "m:ss", or "h:mm:ss" from an hour on: 75 gives "1:15", 3725 gives "1:02:05". */
    public static String secondsToTimeString(long seconds) {
        long hours = seconds / 3600;
        // This is the remainder after whole hours, in minutes: 3725 % 3600 = 125, and 125 / 60 =
        // 2.
        long minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
