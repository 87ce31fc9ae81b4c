package com.pelralor.lagu.lagu.persebaya;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, to make a view blink.
 */
public class BlinkHelper {

    private static final long INTERVAL_MILLIS = 500;

    /**
     * The main looper makes the task run on the main thread, whichever thread made the helper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Each tick posts the next one, so the chain runs until stop removes the pending tick.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking; a second start while running changes nothing.
     */
    public void start() {
        // Without this guard a second start would add a second chain and blink twice as fast.
        if (!running) {
            running = true;
            // The first tick runs at once; the rest come every INTERVAL_MILLIS.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
