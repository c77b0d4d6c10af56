package io.prover.swypeid.model;

import android.os.Handler;
import android.util.Log;

import io.prover.common.model.ILogger;
import io.prover.common.model.ListenerList1;
import io.prover.common.model.ListenerList3;
import io.prover.swypeid.detector.DetectionState;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.util.StatCounter;

import java.util.Locale;

/**
 * The mission's side of the swype detector: hands it the code to follow and turns its results (on
 * the main thread) into events. detectionState hears every result, latestStateChanged only a
 * change of the detector's state or step, or null when the state is reset.
 */
public class SwypeIdDetector {

    public interface OnDetectorLatestStateChangedListener {
        void onDetectorLatestStateChanged(DetectionStateChange change);
    }

    public interface OnDetectionStateChangedListener {
        void onDetectionStateChanged(DetectionStateChange change);
    }

    public interface OnSwypeCodeSetListener {
        /**
         * @param code       the code shown to the user
         * @param actualCode the code the detector follows (the shown one mirrored on a front camera)
         * @param startIndex the step detection starts at
         */
        void onSwypeCodeSet(ISwypeCode code, ISwypeCode actualCode, Integer startIndex);
    }

    public final ListenerList1<OnDetectorLatestStateChangedListener, DetectionStateChange> latestStateChanged;
    public final ListenerList1<OnDetectionStateChangedListener, DetectionStateChange> detectionState;
    public final ListenerList3<OnSwypeCodeSetListener, ISwypeCode, ISwypeCode, Integer> swypeCodeSet;

    private final Camera2Model camera;
    private final ILogger logger;
    private final Runnable onFpsUpdate;
    private DetectionStateChange latestState;
    private ISwypeCode code;
    private ISwypeCode actualCode;
    private boolean videoConfirmed;
    private float fps;

    SwypeIdDetector(Handler handler, Camera2Model camera, ILogger logger, Runnable onFpsUpdate) {
        this.camera = camera;
        this.logger = logger;
        this.onFpsUpdate = onFpsUpdate;
        latestStateChanged = new ListenerList1<>(handler, OnDetectorLatestStateChangedListener::onDetectorLatestStateChanged);
        detectionState = new ListenerList1<>(handler, OnDetectionStateChangedListener::onDetectionStateChanged);
        swypeCodeSet = new ListenerList3<>(handler, OnSwypeCodeSetListener::onSwypeCodeSet);
    }

    /**
     * A completed code confirms the video until the next code is set.
     */
    public void notifyDetectionStateChanged(DetectionStateChange change) {
        if (change.event == DetectionStateChange.Event.CompletedSwypeCode && code != null) {
            videoConfirmed = true;
        }
        if (change.event != DetectionStateChange.Event.None) {
            logger.addToScreenLog("detector: " + change, Log.DEBUG);
        }
        detectionState.postNotifyEvent(change);
        if (latestState == null || latestState.state.state != change.state.state
                || latestState.state.index != change.state.index) {
            latestStateChanged.postNotifyEvent(change);
        }
        latestState = change;
    }

    public void onDetectorFpsUpdate(float fps) {
        this.fps = fps;
        onFpsUpdate.run();
    }

    public void onDetectorKill(StatCounter statCounter) {
        if (statCounter.getCount() > 0) {
            logger.addToScreenLog(String.format(Locale.US, "detector stopped: %d frames, %d..%d ms, avg %.1f ms",
                    statCounter.getCount(), statCounter.min(), statCounter.max(), statCounter.avg()), Log.INFO);
        }
    }

    /**
     * The detector captures the next frames it sees (to files, for analysis).
     */
    public void setCaptureFrames(int frames) {
        camera.storeFrames(frames);
    }

    public boolean isVideoConfirmed() {
        return videoConfirmed;
    }

    public void resetLatestState() {
        latestState = null;
        latestStateChanged.postNotifyEvent(null);
    }

    /**
     * The detector's latest state, or null before its first result and after a reset.
     */
    public DetectionState.State getLatestState() {
        return latestState == null ? null : latestState.state.state;
    }

    public void setSwypeCode(ISwypeCode code, ISwypeCode actualCode, int startIndex) {
        this.code = code;
        this.actualCode = actualCode;
        videoConfirmed = false;
        camera.setSwypeCode(actualCode);
        swypeCodeSet.postNotifyEvent(code, actualCode, startIndex);
    }

    /**
     * The detector is handed the current code again, e.g. after it was restarted.
     */
    void resendSwypeCode() {
        if (code != null) {
            camera.setSwypeCode(actualCode);
        }
    }

    /**
     * Clears the code, so no video counts as confirmed.
     */
    void clearSwypeCode() {
        code = null;
        actualCode = null;
        videoConfirmed = false;
    }

    /**
     * Hands the detector one more step of a growing code.
     */
    public void addStepToDetector(ISwypeCode code, int index) {
        camera.addSwypeCodeStep(code.getDirectionAtIndex(index), code.getDurationForIndex(index));
    }

    ISwypeCode getSwypeCode() {
        return code;
    }

    float getFps() {
        return fps;
    }
}
