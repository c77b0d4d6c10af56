/*
 * Shares one CameraCommandProcessor for Prover camera controls through a lazily created
 * process-wide singleton. The processor is built on the first take, and each later take refreshes
 * a timestamp. After controls are released, a delayed main-thread check compares that timestamp
 * with the release moment and destroys the processor only when it has stayed unused.
 */
package io.prover.cameralib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;

import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.common.util.ErrorReporter;

public class CameraSingletoneProver implements ICameraSingletone<SurfaceHolderProver> {
    private static CameraSingletoneProver instance;

    public static CameraSingletoneProver getInstance() {
        // The class-level lock guarantees a single instance even when several threads call this
        // first.
        synchronized (CameraSingletoneProver.class) {
            if (instance == null) {
                instance = new CameraSingletoneProver();
            }
            return instance;
        }
    }

    /**
     * Passes this singleton into the controls so they can take the processor and report when they
     * let it go.
     */
    public ICameraControlsProver2 createControls(Activity activity, LifecycleOwner lifecycleOwner) {
        return new CameraControlsProver(this, activity, lifecycleOwner);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraCommandProcessor<SurfaceHolderProver> processor;
    private long lastTimeProcessorTaken;

    @Override
    public CameraCommandProcessor<SurfaceHolderProver> takeProcessor(Context context) {
        synchronized (this) {
            if (processor == null) {
                // The lambda captures the context of the first call, so every SurfaceHolderProver
                // the processor creates uses that context until the processor is destroyed and
                // rebuilt.
                processor = new CameraCommandProcessor<>((r, p) -> new SurfaceHolderProver(context, p));
            }
            // Refreshing the stamp on every take keeps a pending release check from destroying a
            // processor that is in use again.
            lastTimeProcessorTaken = System.currentTimeMillis();
            return processor;
        }
    }

    @Override
    public void onControlsReleased() {
        long takenTime = System.currentTimeMillis();
        // Five seconds after release, the processor is destroyed only if getControls() is null and
        // the last take is strictly older than the release time. A newer take cancels the release.
        handler.postDelayed(() -> {
            synchronized (this) {
                if (processor != null && processor.getControls() == null) {
                    if (lastTimeProcessorTaken < takenTime) {
                        ErrorReporter.log("releasing camera processor");
                        Log.d(Const.TAG, "releasing camera processor");
                        processor.destroy();
                        processor = null;
                    } else if (lastTimeProcessorTaken == takenTime) {
                        // An equal timestamp is ambiguous, so the release is retried with a fresh
                        // timestamp rather than destroying the processor or keeping it for good.
                        onControlsReleased();
                    }
                }
            }
        }, 5000);
    }
}
