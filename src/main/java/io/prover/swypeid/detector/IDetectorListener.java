package io.prover.swypeid.detector;

import io.prover.cameralib.camera2.Size;
import io.prover.swypeid.util.StatCounter;

/**
 * Callbacks through which a detector reports state changes, its frame rate, its start parameters
 * and its statistics when it is killed.
 */
public interface IDetectorListener {
    void onDetectorStateUpdate(DetectionStateChange detectionState);

    void onDetectorFpsUpdate(float fps);

    void onDetectorStart(Size videoSize, Size detectorSize, int swypeHelperVersion, String captureMode);

    void onDetectorKill(StatCounter statCounter);
}
