/*
 * Repeats an action every 500 ms on the looper thread that built the Handler, rescheduling itself
 * after each run until stopped.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.os.Handler;

/**
 * Runs a tick twice a second between start() and stop().
 */
final class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler();
    private final Runnable tick;

    BlinkHelper(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Clearing first keeps repeated start calls from running two chains; the first run comes
        // after 500 ms, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
