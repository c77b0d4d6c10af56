/*
 * Holds the state shared by detector subclasses and turns each frame's native output into listener
 * events. A subclass fills the direct buffers during detection and then calls detectionDone or
 * detectionDone2. These build a DetectionState, report the change from the previous state, pass
 * recycled DetectionInfo objects while the state is not WaitingForCode, and forward frame-rate
 * updates. The class also creates a frame capturer lazily and counts down the requested captures.
 */
package io.prover.swypeid.detector;

import android.util.Log;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.common.model.ILogger;
import io.prover.swypeid.util.FrameCapturer;
import io.prover.cameralib.util.FrameRateCounter;
import io.prover.swypeid.util.StatCounter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

public class ProverDetectorBase {
    /**
     * Direct buffers in native byte order let native code write through a pointer while Java reads
     * the same values; 992 bytes hold 248 floats.
     */
    protected final FloatBuffer coordinatesBuf = ByteBuffer.allocateDirect(992).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Holds 32 ints (128 bytes); detectionDone2 reads state from it, including the int at byte
     * offset 28.
     */
    protected final ByteBuffer resultBuf = ByteBuffer.allocateDirect(32 * 4).order(ByteOrder.nativeOrder());
    protected final DetectorStateHelperRecycler helperRecycler = new DetectorStateHelperRecycler(6, 65);
    /**
     * The seven-int result array read by detectionDone, in contrast to resultBuf used by
     * detectionDone2.
     */
    protected final int[] detectionResult = new int[7];
    protected final FrameRateCounter fpsCounter = new FrameRateCounter(60, 3);
    protected final StatCounter detectionTimesStats = new StatCounter();
    protected final ILogger logger;
    protected final IDetectorListener detectorListener;
    private final IDetectionInfoListener detectionInfoListener;
    private FrameCapturer frameCapturer;
    protected long nativeHandler = 0;
    /**
     * The number of upcoming frames still to be captured; detection captures only while it is
     * positive.
     */
    protected int captureFrames = 0;
    protected DetectionState detectionState;
    protected Size detectorSize;

    public ProverDetectorBase(ILogger logger, IDetectorListener detectorListener, IDetectionInfoListener detectionInfoListener) {
        this.logger = logger;
        this.detectorListener = detectorListener;
        this.detectionInfoListener = detectionInfoListener;
    }

    protected void detectionDone(int timestamp, int processingTime) {
        // Only times above 2 ms enter the statistics, so a frame with no native call (time 0) does
        // not pull the figures down.
        if (processingTime > 2) {
            detectionTimesStats.add(processingTime);
        }
        if (detectionState == null) {
            // The first frame only sets the state; each later frame reports the old and new states
            // together with the processing time.
            detectionState = new DetectionState(detectionResult, coordinatesBuf, timestamp);
        } else {
            DetectionState oldState = detectionState;
            DetectionState newState = new DetectionState(detectionResult, coordinatesBuf, timestamp);
            detectionState = newState;
            detectorListener.onDetectorStateUpdate(new DetectionStateChange(oldState, newState, processingTime));
        }
        if (detectionState.state != DetectionState.State.WaitingForCode)
        {
            final DetectionInfo detectionInfo = helperRecycler.obtain();
            // For example, detectionResult[4] = 10 gives a length of 4, while 6 or less gives 0.
            int stateLen = detectionResult[4] > 6 ? detectionResult[4] - 6 : 0;
            detectionInfo.fill(coordinatesBuf, stateLen , detectionState);
            detectionInfoListener.onGotDetectionInfo(detectionInfo);
        }

        final float fpsResult = fpsCounter.addFrame();
        // Only non-negative results from the counter are forwarded as a frame-rate update.
        if (fpsResult >= 0) {
            detectorListener.onDetectorFpsUpdate(fpsResult);
        }
    }

    /**
     * Follows the same flow as detectionDone but reads state from resultBuf rather than
     * detectionResult.
     */
    protected void detectionDone2(int timestamp, int processingTime) {
        if (processingTime > 2) {
            detectionTimesStats.add(processingTime);
        }
        if (detectionState == null) {
            detectionState = new DetectionState(resultBuf, coordinatesBuf, timestamp);
        } else {
            DetectionState oldState = detectionState;
            DetectionState newState = new DetectionState(resultBuf, coordinatesBuf, timestamp);
            detectionState = newState;
            detectorListener.onDetectorStateUpdate(new DetectionStateChange(oldState, newState, processingTime));
        }
        if (detectionState.state != DetectionState.State.WaitingForCode)
        {
            final DetectionInfo detectionInfo = helperRecycler.obtain();
            // Unlike detectionDone, the length is the eighth int, at byte offset 28, taken as is
            // with no subtraction.
            int stateLen = resultBuf.getInt(7 * 4);
            detectionInfo.fill(coordinatesBuf, stateLen , detectionState);
            detectionInfoListener.onGotDetectionInfo(detectionInfo);
        }

        final float fpsResult = fpsCounter.addFrame();
        if (fpsResult >= 0) {
            detectorListener.onDetectorFpsUpdate(fpsResult);
        }
    }

    private void logCircle(DetectionInfo detectionInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("Detector: Circle: ");
        float[] c = detectionInfo.getCirclePointCoordinates();
        // Coordinates are interleaved: point i has x at 2i and y at 2i+1, so three points use six
        // floats.
        for (int i = 0; i < detectionInfo.circlePointsAmount; ++i) {
            float x = c[i * 2];
            float y = c[i * 2 + 1];
            sb.append(String.format(Locale.US, "%+.2f,%+.2f; ", x, y));
        }
        Log.d("swypeId", sb.toString());
    }

    public StatCounter getDetectionTimesStats() {
        return detectionTimesStats;
    }

    protected void captureFrame(IVideoFrame videoFrame) {
        FrameCapturer local = this.frameCapturer;
        if (local == null) {
            // Double-checked creation under the instance lock, so callers that race on the first
            // capture end up sharing one capturer.
            synchronized (this) {
                local = this.frameCapturer;
                if (local == null) {
                    this.frameCapturer = local = new FrameCapturer(logger);
                }
            }
        }
        local.captureFrame(videoFrame);
        // Decremented after each capture; detectFrame stops capturing once it reaches 0.
        --captureFrames;
    }

    public void setCaptureFrames(int captureFrames) {
        this.captureFrames = captureFrames;
    }

    protected synchronized void release() {
        // Quits the capturer only if a capture ever created one.
        if (frameCapturer != null) {
            frameCapturer.quit();
        }
    }
}
