/*
 * Runs a listener on the main thread at a fixed period until stopped. start and stop share the
 * running flag and the single tick Runnable, so start first cancels any pending tick before
 * posting the new one.
 */
package com.velvalia.app02hd;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating ticker: once started, its listener's onTick runs on the main thread every period
 * until stop. Starting it again restarts it with the new period.
 */
public class CountdownTimer {

    public interface CountdownListener {
        void onTick();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CountdownListener listener;
    private long periodMs;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                // Re-posts before calling the listener, so if onTick calls stop, that stop removes
                // the tick just posted and no further tick runs.
                handler.postDelayed(this, periodMs);
                listener.onTick();
            }
        }
    };

    public CountdownTimer(CountdownListener listener) {
        this.listener = listener;
    }

    public void start(long periodMs) {
        stop();
        this.periodMs = periodMs;
        running = true;
        handler.postDelayed(tick, periodMs);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
