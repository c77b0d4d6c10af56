/*
 * One-shot result holder that a command returns to the processor. Completion or an error is
 * recorded under the object's lock and handed to the registered callback on the response handler's
 * thread, which is the main looper when no handler is given. Attaching a callback after the result
 * is recorded delivers it immediately or through the handler, so attaching and completing may
 * happen in either order. cleanupCallbacks drops both callbacks once the processor has handled the
 * result.
 */
package io.prover.cameralib.model.command;

import android.os.Handler;
import android.os.Looper;

public class CommandPromise {
    private final Handler responseHandler;
    private boolean done;
    private OnErrorCallback onErrorCallback;
    private OnDoneCallback onDoneCallback;
    private Exception error;

    public CommandPromise(Handler responseHandler) {
        this.responseHandler = responseHandler != null ? responseHandler : new Handler(Looper.getMainLooper());
    }

    public final void onDone(OnDoneCallback callback) {
        final boolean done;
        synchronized (this) {
            // The done callback fires only for success; a recorded error also sets done but does
            // not trigger it.
            done = this.done && this.error == null;
            onDoneCallback = callback;
        }

        if (callback != null && done) {
            // On the response thread the callback runs directly; from any other thread it is
            // posted.
            if (Thread.currentThread() == responseHandler.getLooper().getThread()) {
                callback.onDone(CommandPromise.this);
            } else {
                responseHandler.post(() -> {
                    callback.onDone(CommandPromise.this);
                });
            }
        }
    }

    public final void onError(OnErrorCallback callback) {
        final Exception error;
        synchronized (this) {
            onErrorCallback = callback;
            error = this.error;
        }
        if (callback != null && error != null) {
            if (Thread.currentThread() == responseHandler.getLooper().getThread()) {
                callback.onError(CommandPromise.this, error);
            } else {
                responseHandler.post(() -> {
                    callback.onError(CommandPromise.this, error);
                });
            }
        }
    }

    public final void notifyDone() {
        // A call from another thread is moved to the response thread, so the state change and the
        // callback both happen there.
        if (Thread.currentThread() != responseHandler.getLooper().getThread()) {
            responseHandler.post(this::doNotifyDone);
        }
        else {
            doNotifyDone();
        }
    }

    public final void notifyError(final Exception error) {
        if (Thread.currentThread() != responseHandler.getLooper().getThread()) {
            responseHandler.post(() -> doNotifyError(error));
        }
        else {
            doNotifyError(error);
        }
    }

    protected void doNotifyDone() {
        final OnDoneCallback onDoneCallback;
        synchronized (this) {
            done = true;
            // A later notifyDone clears an earlier error, so a done callback attached afterwards
            // still fires.
            error = null;
            onDoneCallback = this.onDoneCallback;
        }
        // The callback is called outside the lock, using the value captured inside it.
        if (onDoneCallback != null) {
            onDoneCallback.onDone(CommandPromise.this);
        }
    }

    protected void doNotifyError(Exception error) {
        final OnErrorCallback onErrorCallback;
        synchronized (this) {
            done = true;
            this.error = error;
            onErrorCallback = this.onErrorCallback;
        }
        if (onErrorCallback != null) {
            onErrorCallback.onError(CommandPromise.this, error);
        }
    }

    public final void postNotifyError(Exception cameraError) {
        // Always defers by at least one handler message, even when called on the response thread,
        // so the error arrives after the current message finishes.
        responseHandler.post(() -> {
            notifyError(cameraError);
        });
    }

    /**
     * Called by the processor after it has handled the result, so any later notification finds no
     * callback.
     */
    public void cleanupCallbacks() {
        onDoneCallback = null;
        onErrorCallback = null;
    }

    public interface OnDoneCallback {
        void onDone(CommandPromise runCamera);
    }

    public interface OnErrorCallback {
        void onError(CommandPromise runCamera, Exception error);
    }
}
