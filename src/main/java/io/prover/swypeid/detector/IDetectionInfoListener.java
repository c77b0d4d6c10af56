package io.prover.swypeid.detector;

/**
 * A callback that receives a filled DetectionInfo from the detector.
 */
public interface IDetectionInfoListener {
    void onGotDetectionInfo(DetectionInfo detectorHelper);
}
