/*
 * Forwards camera errors through the main looper to a fixed listener and to a swappable one. A
 * flag shared by onCameraError and reset() decides whether the swappable listener is called.
 */
package io.prover.cameralib.util;

import android.os.Handler;
import android.os.Looper;

import io.prover.cameralib.ICameraErrorListener;

public class CameraErrorHandler implements ICameraErrorListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean notifiedOfError = false;
    private volatile ICameraErrorListener firstErrorListener;

    private final ICameraErrorListener errorListener;

    public CameraErrorHandler(ICameraErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public boolean onCameraError(Throwable error) {
        boolean alreadyNotified;
        // The listener is read once, so the posted lambda uses the same reference that was checked
        // even if setListener runs meanwhile.
        ICameraErrorListener firstErrorListener = this.firstErrorListener;
        // Reading and setting the flag together under the lock means two concurrent errors cannot
        // both see false. reset() locks the same monitor.
        synchronized (this) {
            alreadyNotified = notifiedOfError;
            notifiedOfError = true;
        }

        // firstErrorListener hears only the first error since the last reset(). errorListener
        // hears every error. Both are called on the main thread.
        if (!alreadyNotified && firstErrorListener != null) {
            handler.post(() -> firstErrorListener.onCameraError(error));
        }
        handler.post(() -> errorListener.onCameraError(error));
        return true;
    }

    public void setListener(ICameraErrorListener listener) {
        this.firstErrorListener = listener;
    }

    public synchronized void reset() {
        notifiedOfError = false;
    }
}
