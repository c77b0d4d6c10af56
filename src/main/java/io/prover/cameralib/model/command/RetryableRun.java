/*
 * Runs a task that may throw. After each failure it re-posts the task on a handler with a fixed
 * delay, until the task succeeds or the retry budget runs out. It then finishes or fails the
 * supplied promise. cancel stops any further attempt, including one already queued.
 */
package io.prover.cameralib.model.command;

import android.os.Handler;
import android.util.Log;

public class RetryableRun
{
    private final Handler handler;
    private final long delay;
    private final CommandPromise promise;
    private final IExceptionRunnable runnable;

    private int retryCount;
    private boolean cancelled;
    private boolean doneOk;

    public RetryableRun(Handler handler, CommandPromise promise, int retryCount, long delay, IExceptionRunnable runnable) {
        this.retryCount = retryCount;
        this.runnable = runnable;
        this.delay = delay;
        this.promise = promise;
        this.handler = handler;
    }

    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
    }

    public void run() {
        synchronized (this) {
            if (cancelled) {
                return;
            }
        }
        try {
            runnable.run();
        } catch (Exception e) {
            Log.e("CameraCommand", "Retryable run got exception ", e);
            boolean post = false;
            synchronized (this) {
                if (cancelled) {
                    return;
                }

                // The budget counts extra attempts. With retryCount 4, failures 1 to 4 re-post the
                // task and the fifth fails the promise, five runs in all.
                if (--retryCount >= 0) {
                    post = true;
                }
            }
            if (post) {
                handler.postDelayed(this::run, delay);
            } else {
                promise.notifyError(e);
            }
            return;
        }
        // doneOk tells a caller that ran the first attempt synchronously whether the promise is
        // already finished.
        doneOk = true;
        promise.notifyDone();
    }

    public boolean isDoneOk() {
        return doneOk;
    }
}
