package io.prover.swypeid.detector;

import android.os.Handler;
import android.os.Looper;

import io.prover.cameralib.camera2.Size;
import io.prover.swypeid.model.SwypeIdMission;
import io.prover.swypeid.util.StatCounter;

/**
 * Forwards detector callbacks to a SwypeIdMission. Each callback is posted to the main-thread
 * Handler, so the mission is touched only on the UI thread and updates run later, in the order
 * they were posted.
 */
public class MissionDetectorListener implements IDetectorListener {
    protected final SwypeIdMission mission;
    /**
     * Bound to the main looper whatever thread builds this listener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MissionDetectorListener(SwypeIdMission mission) {
        this.mission = mission;
    }

    @Override
    public void onDetectorStateUpdate(DetectionStateChange detectionState) {
        handler.post(() -> mission.detector.notifyDetectionStateChanged(detectionState));
    }

    @Override
    public void onDetectorFpsUpdate(float fps) {
        handler.post(() -> mission.detector.onDetectorFpsUpdate(fps));
    }

    @Override
    public void onDetectorStart(
            Size videoSize,
            Size detectorSize,
            int swypeHelperVersion,
            String captureMode) {

        // Both values are set inside one posted task, so they apply together; videoSize and
        // detectorSize are not used.
        handler.post(() -> {
            mission.setSwypeVersion(swypeHelperVersion);
            mission.setCaptureMode(captureMode);
        });
    }

    @Override
    public void onDetectorKill(StatCounter statCounter) {
        handler.post(() -> mission.detector.onDetectorKill(statCounter));
    }
}
