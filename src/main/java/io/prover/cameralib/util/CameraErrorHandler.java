package io.prover.cameralib.util;

import android.os.Handler;
import android.os.Looper;

import io.prover.cameralib.ICameraErrorListener;

public class CameraErrorHandler implements ICameraErrorListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean notifiedOfError = false;
    private volatile ICameraErrorListener parentListener2;

    private final ICameraErrorListener parentListener1;

    public CameraErrorHandler(ICameraErrorListener listener) {
        this.parentListener1 = listener;
    }

    @Override
    public boolean onCameraError(Throwable error) {
        boolean _notifiedOfError;
        ICameraErrorListener listener2 = parentListener2;
        synchronized (this) {
            _notifiedOfError = notifiedOfError;
            notifiedOfError = true;
        }

        // The second listener hears only the first error since the last reset(). The first
        // listener hears every error. Both are called on the main thread.
        if (!_notifiedOfError && listener2 != null) {
            handler.post(() -> listener2.onCameraError(error));
        }
        handler.post(() -> parentListener1.onCameraError(error));
        return true;
    }

    public void setListener(ICameraErrorListener listener) {
        this.parentListener2 = listener;
    }

    public synchronized void reset() {
        notifiedOfError = false;
    }
}
