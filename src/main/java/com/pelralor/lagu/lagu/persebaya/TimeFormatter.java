package com.pelralor.lagu.lagu.persebaya;

import java.util.Locale;

/**
 * Formats playback times for the time views.
 */
public class TimeFormatter {

    /**
     * Formats milliseconds as "m:ss"; for example 75000 gives "1:15". Negative times give "0:00".
     */
    static String format(int milliseconds) {
        // Integer division drops the leftover milliseconds, so 1999 gives "0:01" and 60000 gives
        // "1:00".
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
