/*
 * One-shot completion signal: then stores a single Runnable or runs it immediately if done() has
 * already been called. done marks completion and runs any stored Runnable. Both run the Runnable
 * outside the lock, on the calling thread.
 */
package io.prover.cameralib.util;

public class Promise {
    private Runnable then;
    private boolean done;

    public Promise then(Runnable then) {
        boolean runNow = false;
        synchronized (this) {
            if (done) {
                // already finished; run immediately
                runNow = true;
            } else {
                // Replaces any earlier pending Runnable, so only the last one registered before
                // done runs.
                this.then = then;
            }
        }
        if (runNow) {
            then.run();
        }
        return this;
    }

    /**
     * Calling done again re-runs the stored Runnable.
     */
    public void done() {
        Runnable then;
        synchronized (this) {
            done = true;
            then = this.then;
        }
        if (then != null) {
            then.run();
        }
    }
}
