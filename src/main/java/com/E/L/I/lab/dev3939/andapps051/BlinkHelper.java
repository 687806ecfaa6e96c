/*
 * Drives a repeating callback on the main thread: repeat runs the caller's tick and then posts
 * itself again after BLINK_INTERVAL, so ticks keep coming 500 ms apart until stop removes the
 * pending post.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_INTERVAL ms between start and stop; the screens flip
 * a label's visibility in it to make it blink.
 */
public class BlinkHelper {

    private static final long BLINK_INTERVAL = 500;

    /**
     * Bound to the main looper, so tick runs on the main thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable repeat = new Runnable() {
        @Override
        public final void run() {
            tick.run();
            handler.postDelayed(this, BLINK_INTERVAL);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Ticks at once (on the main thread) and then every BLINK_INTERVAL ms. Starting again restarts
     * the cycle.
     */
    public void start() {
        // Without this removal a second start would leave two self-posting chains running, and the
        // label would tick twice as often.
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
