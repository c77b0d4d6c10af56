package io.prover.common.util;

import android.os.SystemClock;

/**
 * Runs the wrapped action at most once per interval: a run() that comes within the interval after
 * the last accepted one is dropped, so a burst of taps starts the action only once.
 */
public class Throttle implements Runnable {

    static final int DEFAULT_INTERVAL_MS = 500;

    private final Runnable action;
    private final int intervalMs;
    private long lastRunAt = Long.MIN_VALUE;

    public Throttle(Runnable action) {
        this(DEFAULT_INTERVAL_MS, action);
    }

    Throttle(int intervalMs, Runnable action) {
        this.intervalMs = intervalMs;
        this.action = action;
    }

    @Override
    public void run() {
        if (accept()) {
            action.run();
        }
    }

    /**
     * True, and the interval restarts, when the last accepted call is at least the interval ago.
     */
    boolean accept() {
        long now = SystemClock.uptimeMillis();
        if (lastRunAt != Long.MIN_VALUE && now - lastRunAt < intervalMs) {
            return false;
        }
        lastRunAt = now;
        return true;
    }
}
