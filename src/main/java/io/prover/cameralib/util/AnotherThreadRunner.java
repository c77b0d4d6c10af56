/*
 * Lets a caller hand a task to a Handler's looper thread and wait for it, with a done flag guarded
 * by this object's monitor and set by the posted block.
 */
package io.prover.cameralib.util;

import android.os.Handler;

// Runs the task on the handler's thread and blocks the caller until it has finished.
public class AnotherThreadRunner {
    private final Runnable runnable;
    private final Handler targetHandler;

    private boolean done = false;

    public AnotherThreadRunner(Handler targetHandler, Runnable runnable) {
        this.targetHandler = targetHandler;
        this.runnable = runnable;
    }

    public void runAndWaitForDone() {
        // When the caller already is the looper thread, the task runs inline, because posting and
        // then blocking would stop that thread from ever handling the post.
        if (Thread.currentThread().equals(targetHandler.getLooper().getThread())) {
            run();
            return;
        }
        synchronized (this) {
            done = false;
        }
        targetHandler.post(() -> {
            run();
            synchronized (AnotherThreadRunner.this) {
                done = true;
                AnotherThreadRunner.this.notifyAll();
            }
        });
        synchronized (this) {
            // Waiting in a loop covers spurious wakeups, and an interrupt is swallowed, so the
            // caller keeps waiting until done is set.
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) { }
            }
        }
    }

    /**
     * Subclasses can override this, and a null runnable makes it a no-op.
     */
    protected void run() {
        if (this.runnable != null)
            this.runnable.run();
    }
}
