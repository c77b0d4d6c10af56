/*
 * Extends the base render handler with Prover-specific commands for capture size, trajectory
 * display, fading and the swipe detector. Public methods run on any thread and only enqueue
 * messages. handleMessage later runs on the handler's looper. There it applies each message to the
 * renderer, to the DetectorHolder, or to both, and passes unknown codes to the base class. The
 * DetectorHolder is created here with postDetectorInfo as its callback, so detection results
 * re-enter this same queue and reach the renderer's helper drawer through MSG_POST_DETECTION_INFO.
 * Any exception raised while handling is logged and reported instead of propagating.
 */
package io.prover.cameralib.gl;

import android.os.Message;
import android.util.Log;

import io.prover.cameralib.camera2.Size;
import io.prover.common.model.ILogger;
import io.prover.common.util.ErrorReporter;
import io.prover.swypeid.detector.IDetectorListener;
import io.prover.swypeid.model.ISwypeCode;

public class ProverRenderHandler extends RenderHandler<ProverCameraRenderer> {

    /**
     * Codes continue from the base class, which uses 0 to 8; they must not overlap, or the base
     * command would never be reached.
     */
    private static final int MSG_CAPTURE_SIZE = 9;
    private static final int MSG_VIDEO_SIZE = 10; // out video size
    private static final int MSG_POST_DETECTION_INFO = 11;
    private static final int MSG_SET_TRAJECTORY_MODE = 12;
    private static final int MSG_SET_STATE = 13;
    private static final int MSG_INVERT_TRAJECTORY = 14;
    private static final int MSG_SET_FADE = 15;
    private static final int MSG_SET_ALPHA = 16;
    private static final int MSG_SET_BACKGROUND_COLOR = 17;
    private static final int MSG_RESET_DETECTOR = 18;
    private static final int MSG_SET_SWYPE_CODE = 19;
    private static final int MSG_ADD_NEXT_SWYPE_STEP = 20;
    private static final int MSG_SET_DETECTOR_LISTENER = 21;
    private static final int MSG_SET_LOGGER = 22;
    private static final int MSG_SET_CAPTURE_FRAMES = 23;

    /**
     * Created once per handler and shared with the renderer through getDetectorHolder.
     */
    private final DetectorHolder detectorHolder;

    public ProverRenderHandler(ProverCameraRenderer cameraRenderer) {
        super(cameraRenderer);
        // Results from the detector are posted back as messages rather than handled directly, so
        // they reach the renderer on its own thread.
        detectorHolder = new DetectorHolder(cameraRenderer.mContext, this::postDetectorInfo);
    }

    public void setCaptureSize(Size maxSize, int captureMode) {
        // The capture mode travels in arg1 and the size in obj; both the renderer and the detector
        // receive the same size.
        sendMessage(obtainMessage(MSG_CAPTURE_SIZE, captureMode, 0, maxSize));
    }

    public void setVideoSize(Size videoSize) {
        sendMessage(obtainMessage(MSG_VIDEO_SIZE, videoSize));
    }

    public void postDetectorInfo(IDetectorInfo detectorInfo) {
        sendMessage(obtainMessage(MSG_POST_DETECTION_INFO, detectorInfo));
    }

    public void sendSetTrajectoryMode(int trajectoryMode, boolean showYellowCircles) {
        // Booleans are encoded as 1 or 0 in the integer arguments and decoded with == 1.
        sendMessage(obtainMessage(MSG_SET_TRAJECTORY_MODE, trajectoryMode, showYellowCircles ? 1 : 0));
    }

    public void sendSetState(boolean renderToRecorder, boolean doCapture) {
        sendMessage(obtainMessage(MSG_SET_STATE, renderToRecorder ? 1 : 0, doCapture ? 1 : 0));
    }

    public void setInvertTrajectory(boolean invertX, boolean invertY) {
        sendMessage(obtainMessage(MSG_INVERT_TRAJECTORY, invertX ? 1 : 0, invertY ? 1 : 0));
    }

    public void setFadeCamera(boolean fade) {
        sendMessage(obtainMessage(MSG_SET_FADE, fade ? 1 : 0, 0));
    }

    public void setAlpha(float cameraAlpha) {
        // The float is boxed into obj and unboxed as Float in handleMessage.
        sendMessage(obtainMessage(MSG_SET_ALPHA, cameraAlpha));
    }

    public void setBackgroundColor(int clearColorRgb) {
        sendMessage(obtainMessage(MSG_SET_BACKGROUND_COLOR, clearColorRgb, 0));
    }

    public void postResetDetector(boolean hard) {
        sendMessage(obtainMessage(MSG_RESET_DETECTOR, hard ? 1 : 0, 0));
    }

    public void postSetSwypeCode(ISwypeCode swypeCode) {
        sendMessage(obtainMessage(MSG_SET_SWYPE_CODE, swypeCode));
    }

    public void addNextSwypeStep(int stepNumber, int detectionMode) {
        sendMessage(obtainMessage(MSG_ADD_NEXT_SWYPE_STEP, stepNumber, detectionMode));
    }

    public void setDetectorListener(IDetectorListener detectorListener) {
        sendMessage(obtainMessage(MSG_SET_DETECTOR_LISTENER, detectorListener));
    }

    public void setLogger(ILogger logger) {
        sendMessage(obtainMessage(MSG_SET_LOGGER, logger));
    }

    public void setCaptureDetectorFrames(int captureFrames) {
        sendMessage(obtainMessage(MSG_SET_CAPTURE_FRAMES, captureFrames, 0));
    }

    @Override
    protected void handleMessage(ProverCameraRenderer renderer, Message msg) {
        try {
            switch (msg.what) {
            // Each handled case returns, so only codes not listed here fall through to the base
            // class.
            case MSG_CAPTURE_SIZE:
                renderer.setCaptureSize((Size) msg.obj, msg.arg1);
                detectorHolder.setDetectorSize((Size) msg.obj);
                return;
            case MSG_VIDEO_SIZE:
                renderer.setVideoSize((Size) msg.obj);
                detectorHolder.setVideoSize((Size) msg.obj);
                return;
            case MSG_POST_DETECTION_INFO:
                renderer.addStateHelper((IDetectorInfo) msg.obj);
                return;
            case MSG_SET_TRAJECTORY_MODE:
                renderer.setTrajectoryMode(msg.arg1, msg.arg2 == 1);
                return;
            case MSG_SET_STATE:
                // Recording is applied before capture; both calls reset the renderer's first-frame
                // flag.
                renderer.setRenderToRecorder(msg.arg1 == 1);
                renderer.setDoCapture(msg.arg2 == 1);
                return;
            case MSG_INVERT_TRAJECTORY:
                renderer.setInvertTrajectory(msg.arg1 == 1, msg.arg2 == 1);
                return;
            case MSG_SET_FADE:
                renderer.setFadeCamera(msg.arg1 == 1);
                return;
            case MSG_SET_ALPHA:
                renderer.setAlpha((Float) msg.obj);
                return;
            case MSG_SET_BACKGROUND_COLOR:
                renderer.setBackgroundColor(msg.arg1);
                return;
            case MSG_RESET_DETECTOR:
                detectorHolder.resetDetector(msg.arg1 == 1);
                return;
            case MSG_SET_SWYPE_CODE:
                detectorHolder.setSwypeCode((ISwypeCode) msg.obj);
                // A new swipe code also clears the helper drawer, so trajectory drawn for the old
                // code is dropped.
                renderer.resetDetectorHelper();
                return;
            case MSG_ADD_NEXT_SWYPE_STEP:
                detectorHolder.addNextSwypeStep(msg.arg1, msg.arg2);
                return;
            case MSG_SET_DETECTOR_LISTENER:
                detectorHolder.setDetectorListener((IDetectorListener) msg.obj);
                return;
            case MSG_SET_LOGGER:
                detectorHolder.setLogger((ILogger) msg.obj);
                return;
            case MSG_SET_CAPTURE_FRAMES:
                detectorHolder.setCaptureFrames(msg.arg1);
                return;
            }
            // The base class throws for any code it does not know; the catch below turns that into
            // a log entry and an error report.
            super.handleMessage(renderer, msg);
        } catch (Exception e) {
            Log.e("RenderHandler", "handleMessage: ", e);
            ErrorReporter.log("RenderHandler", e);
            ErrorReporter.reportError(e);
        }
    }

    /**
     * Package-private; the renderer calls this in initGLComponents to share the holder.
     */
    DetectorHolder getDetectorHolder() {
        return detectorHolder;
    }
}
