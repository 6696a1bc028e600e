package com.beldavan.ringthonenokiajadul.terlengkap;

import java.util.Locale;

/**
 * Player times as minutes and seconds.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * 75 seconds give "1:15".
     */
    static String format(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
