/*
 * Handles the release of an old video output. Only recorder outputs are handled, and the work
 * moves to the camera thread: the output's own released callback is told, then the controls, then
 * the output is cancelled and the recorder holder is told it was released. Any other output type
 * is ignored.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.gl.IVideoOutputReleasedCallback;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.IVideoRecorderReleasedCallback;
import io.prover.cameralib.model.VideoRecorderHolder;
import io.prover.cameralib.model.VideoRecorderOutput;
import io.prover.cameralib.view.SurfacesHolderBase;

public class OldOutputReleasedHandler<S extends SurfacesHolderBase> implements IVideoOutputReleasedCallback {
    private final CameraCommandProcessor<S> processor;
    private final CameraControls<S> controls;

    public OldOutputReleasedHandler(CameraCommandProcessor<S> processor, CameraControls<S> controls) {
        this.processor = processor;
        this.controls = controls;
    }

    @Override
    public void onRecorderReleased(IVideoFileOutput renderTarget) {
        if (renderTarget instanceof VideoRecorderOutput) {
            processor.workerHandler.post(() -> {
                IVideoRecorderReleasedCallback callback = renderTarget.getReleasedCallback();
                if (callback != null) {
                    callback.onVideoRecorderReleased(renderTarget, 4, 0);
                }
                // Compared by identity so controls that are also the output's callback are not
                // told twice.
                if (callback != controls) {
                    controls.onVideoRecorderReleased(renderTarget, 4, 0);
                }
                renderTarget.cancel();
                VideoRecorderHolder videoRecorderHolder = processor.getVideoRecorderHolder();
                videoRecorderHolder.onRecordTargetReleased(renderTarget);
            });
        }
    }
}
