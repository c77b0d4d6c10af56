package io.prover.swypeid.detector;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.swypeid.model.ISwypeCode;
import io.prover.swypeid.util.StatCounter;

/**
 * Operations to set up, reset, feed frames to and shut down a detector, plus queries for its video
 * and detector sizes, whether it is alive, and its detection-time statistics.
 */
public interface IDetectorHandler {
    void sendInit(ISwypeCode swypeCode);

    void sendReset(boolean wait);

    Size getDetectorSize();

    Size getVideoSize();

    boolean onFrameAvailable(IVideoFrame frame);

    void sendQuit();

    boolean isAlive();

    StatCounter getDetectionTimesStats();
}
