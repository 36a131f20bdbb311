package com.torvilia.nickyjamxremix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again on the main thread, every half second, from start() until stop().
 * Starting a timer that already runs changes nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
