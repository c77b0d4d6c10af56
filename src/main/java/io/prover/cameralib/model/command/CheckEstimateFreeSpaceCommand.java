/*
 * While recording, reads the recording estimate from the render handler's recorder target, passes
 * it to the controls' estimate listener, and either stops recording or asks the controls to post
 * this same command again after a delay. The delay shrinks as the estimated remaining time drops,
 * so the check repeats while recording goes on. It always finishes inside doCommand by returning
 * null.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.ICameraControls2;
import io.prover.cameralib.gl.RenderHandler;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.RecordingEstimate;
import io.prover.cameralib.view.SurfacesHolderBase;

public class CheckEstimateFreeSpaceCommand<S extends SurfacesHolderBase> extends CameraCommand<S> {

    public CheckEstimateFreeSpaceCommand(CameraControls<S> controls) {
        super(controls);
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor<S> processor) throws Exception {
        if (controls == null) return null;

        // When not recording nothing is posted again, so the repeating check ends here.
        if (processor.getSurfacesHolder().isRecording()) {
            RenderHandler renderHandler = processor.getSurfacesHolder().renderHandler();
            if (renderHandler == null) {
                return null;
            }
            IVideoFileOutput videoRecorderOutput = renderHandler.getRecorderTarget();
            if (videoRecorderOutput == null) {
                return null;
            }
            RecordingEstimate estimate = videoRecorderOutput.getRecordingEstimate();
            if (estimate == null) {
                // No estimate is available yet, so the check is tried again after 1000 ms.
                controls.postCheckEstimate(this, 1000);
                return null;
            }
            final float freeTime = estimate.estimatedAvailableTimeToRecordSec;
            controls.notifyEstimateListener(estimate);

            logd("free space estimate: " + estimate.toString());
            // Time is in seconds, delays in ms: 3 s left stops recording with OUT_OF_FREE_SPACE
            // and posts no further check; 8 s gives 1000; 45 s gives 10 000; 200 s gives 60 000;
            // 600 s gives 30 000.
            if (freeTime < 5) {
                controls.stopVideoRecording(null, true, ICameraControls2.StopReason.OUT_OF_FREE_SPACE, false);
            } else if (freeTime < 10) {
                controls.postCheckEstimate(this, 1 * 1000);
            } else if (freeTime < 60) {
                controls.postCheckEstimate(this, 10 * 1000);
            }  else if (freeTime < 60 * 5) {
                controls.postCheckEstimate(this, 60 * 1000);
            }else {
                controls.postCheckEstimate(this, 60 * 1000 / 2);
            }
        }

        return null;
    }
}
