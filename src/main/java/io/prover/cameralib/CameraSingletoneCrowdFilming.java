/*
 * Lazily creates one process-wide holder that shares a single CameraCommandProcessor among
 * crowd-filming controls. takeProcessor creates the processor on first use and stamps the time of
 * each take. onControlsReleased schedules a check on the main looper five seconds later that
 * destroys the processor only if no controls hold it and nobody took it after the release. The
 * processor field and the take time are shared and only touched under the instance lock.
 */
package io.prover.cameralib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;

import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.view.CameraViewCF;
import io.prover.cameralib.view.SurfacesHolderCrowdFilming;
import io.prover.common.util.ErrorReporter;

public class CameraSingletoneCrowdFilming implements ICameraSingletone<SurfacesHolderCrowdFilming> {
    private static CameraSingletoneCrowdFilming instance;

    public static CameraSingletoneCrowdFilming getInstance() {
        // Locking on the class object ensures that concurrent first calls create exactly one
        // instance.
        synchronized (CameraSingletoneCrowdFilming.class) {
            if (instance == null) {
                instance = new CameraSingletoneCrowdFilming();
            }
            return instance;
        }
    }

    /**
     * The controls receive this singleton so they can take the shared processor and later report
     * their release through onControlsReleased.
     */
    public ICameraControlsCrowdFilming createControls(Activity activity, LifecycleOwner lifecycleOwner, CameraViewCF textureView) {
        return new CameraControlsCrowdfilming(this, activity, lifecycleOwner, textureView);

    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraCommandProcessor<SurfacesHolderCrowdFilming> processor;
    private long lastTimeProcessorTaken;

    @Override
    public CameraCommandProcessor<SurfacesHolderCrowdFilming> takeProcessor(Context context) {
        synchronized (this) {
            if (processor == null) {
                // The surface-holder factory captures the context of the first take. Later takes
                // reuse the same processor whatever context they pass, until the processor is
                // destroyed.
                processor = new CameraCommandProcessor<>((r, p) -> new SurfacesHolderCrowdFilming(context, p));
            }
            // This stamp is what the delayed release check compares against, so every take,
            // including one that reuses the processor, postpones destruction.
            lastTimeProcessorTaken = System.currentTimeMillis();
            return processor;
        }
    }

    @Override
    public void onControlsReleased() {
        long takenTime = System.currentTimeMillis();
        // The check inside runs five seconds later. If the last take came before the release
        // moment, the processor is destroyed and cleared, so the next take builds a fresh one. If
        // a take came later, the processor is kept. For example, a release at t=1000 followed by a
        // take at t=3000 leaves it alive.
        handler.postDelayed(() -> {
            synchronized (this) {
                if (processor != null && processor.getControls() == null) {
                    if (lastTimeProcessorTaken < takenTime) {
                        ErrorReporter.log("releasing camera processor");
                        Log.d(Const.TAG, "releasing camera processor");
                        processor.destroy();
                        processor = null;
                    } else if (lastTimeProcessorTaken == takenTime) {
                        // A take in the same millisecond as the release cannot be ordered against
                        // it, so the check is scheduled again with a new release time.
                        onControlsReleased();
                    }
                }
            }
        }, 5000);
    }
}
