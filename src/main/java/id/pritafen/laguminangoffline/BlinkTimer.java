/*
 * Repeats a task on the main thread until stopped. The tick reposts itself only while running is
 * set, so stop() ends the chain twice over: it clears the flag and removes the queued tick. The
 * first run comes one interval after start(), not at once.
 */
package id.pritafen.laguminangoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts the ticks; does nothing while already running.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes 500 ms after start, and every later run 500 ms after the
            // previous one.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the tick cancels the already queued run. Clearing the flag also stops a tick
        // that is running at this moment from posting again.
        handler.removeCallbacks(tick);
    }
}
