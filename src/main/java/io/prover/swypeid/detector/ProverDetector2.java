/*
 * Wraps a native swipe-code detector behind a handle stored in the base class. init creates the
 * native detector once and records the frame size it expects. setSwype and addNextStep then load
 * the expected code into it. detectFrame passes each frame's luminance plane to native code, which
 * writes status into resultBuf and shape coordinates into coordinatesBuf. detectionDone2 then
 * turns those buffers into state and listener updates. Until init runs, and again after release,
 * the native calls are skipped, because every entry point checks that the handle is non-zero.
 */
package io.prover.swypeid.detector;

import android.util.Log;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.common.model.ILogger;
import io.prover.swypeid.model.ISwypeCode;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Locale;

public class ProverDetector2 extends ProverDetectorBase {

    static {
        // Both libraries load when the class is first used, before any native method can run; if
        // either is missing, class initialisation fails.
        System.loadLibrary("native-lib");
        System.loadLibrary("opencv_java3");
    }
    protected long nativeHandler2 = 0;
    private static final boolean DO_COMPARE_TEST = false;
    private ISwypeCode swypeCode;

    public ProverDetector2(ILogger logger, IDetectorListener detectorListener, IDetectionInfoListener detectionInfoListener) {
        super(logger, detectorListener, detectionInfoListener);
    }

    public void init(Size frameSize, Size detectorSize, String detectorName) {
        // Only the first init, or the first after release, creates a native detector and sets
        // detectorSize; a repeated init keeps the existing handle and size but still notifies the
        // listener.
        if (nativeHandler == 0) {
            this.detectorSize = detectorSize;
            nativeHandler = initGameSwype(frameSize.ratio, detectorSize.width, detectorSize.height);
        }
        detectorListener.onDetectorStart(frameSize, detectorSize, 2, detectorName);
    }

    @Override
    public synchronized void release() {
        // The base release quits the frame capturer first; zeroing both handles afterwards makes
        // later reset, setSwype and detectFrame calls skip native code.
        super.release();
        if (nativeHandler != 0) {
            releaseNativeHandler(nativeHandler);
            nativeHandler = 0;
            nativeHandler2 = 0;
        }
    }

    public void resetDetector(boolean forceReset) {
        if (nativeHandler != 0) {
            // Delegates to the native overload and does nothing while no handle exists.
            resetDetector(nativeHandler, forceReset);
        }
    }

    public synchronized void setSwype(ISwypeCode swypeCode) {
        this.swypeCode = swypeCode;
        // The code is stored even without a handle, but it reaches the native detector only when a
        // handle already exists; a later init does not resend it.
        if (nativeHandler != 0) {
            if (swypeCode.isFixedLengthSwype()) {
                // A fixed-length code replaces the detector's state with a hard reset and is sent
                // whole as a string.
                resetDetector(nativeHandler, true);
                setSwype(nativeHandler, this.swypeCode.getCodeV2());
            } else
            {
                resetDetector(nativeHandler, true);
                // Other codes get a hard reset and only their first two steps, indexes 0 and 1,
                // each a direction and a duration; later steps must be pushed through addNextStep.
                addNextStep(nativeHandler, this.swypeCode.getDirectionAtIndex(0), this.swypeCode.getDurationForIndex(0));
                addNextStep(nativeHandler, this.swypeCode.getDirectionAtIndex(1), this.swypeCode.getDurationForIndex(1));
            }
        }
    }

    public void addNextStep(int dir, int dur) {
        if (nativeHandler != 0) {
            addNextStep(nativeHandler, dir, dur);
        }
    }

    public void detectFrame(IVideoFrame videoFrame) {
        if (detectorSize == null) {
            return;
        }
        // The native side is sized at init, so a frame of another size is rejected; for example, a
        // 320x240 detector given a 640x480 frame throws.
        if (videoFrame.getWidth() != detectorSize.width || videoFrame.getHeight() != detectorSize.height) {
            throw new RuntimeException(String.format(Locale.US, "Frame size do not match: detector: %dx%d, frame: %dx%d", detectorSize.width, detectorSize.height, videoFrame.getWidth(), videoFrame.getHeight()));
        }
        int time = 0;
        // captureFrame decrements the counter, so setCaptureFrames(3) saves the next three frames.
        if (captureFrames > 0)  {
            captureFrame(videoFrame);
        }
        if (nativeHandler != 0) {
            long start = System.currentTimeMillis();
            final ByteBuffer buf = videoFrame.getBuffer();
            // The size passed is width times height, the luminance plane's byte count (320x240
            // gives 76800). The frame timestamp fills the rotationHeading parameter, and no data
            // buffer is supplied.
            detectFrameLuminance(nativeHandler, buf, videoFrame.getWidth() * videoFrame.getHeight(), videoFrame.getPixelStride(), videoFrame.getTimestamp(), resultBuf, coordinatesBuf, null);
            // Wall-clock milliseconds spent in the native call; it stays 0 when no handle exists.
            time = (int) (System.currentTimeMillis() - start);
        }
        // Runs even without a handle, so the buffers then still hold their previous contents. The
        // cast keeps only the low 32 bits of the timestamp.
        detectionDone2((int) videoFrame.getTimestamp(), time);
    }

    private void logDetection(IVideoFrame videoFrame, int time) {
        // Logs frame size, buffer limit, the first three detectionResult values, four coordinate
        // floats and elapsed time, both on screen and in logcat.
        String desc = String.format(Locale.getDefault(), "Detector: %dx%d=%d, %d,%d,%d, %.3f,%.3f, sh: %+.3f,%+.3f %d ms",
                videoFrame.getWidth(),
                videoFrame.getHeight(),
                videoFrame.getBuffer().limit(),
                detectionResult[0],
                detectionResult[1],
                detectionResult[2],
                coordinatesBuf.get(0),
                coordinatesBuf.get(1),
                coordinatesBuf.get(2),
                coordinatesBuf.get(3),
                time);
        logger.addToScreenLog(desc, Log.DEBUG);
        Log.d("swypeId", desc);
    }

    /**
     * Returns an opaque native handle; the Java side treats 0 as meaning no detector.
     */
    private native long initGameSwype(float ratio, int width, int height);
    private native long initOldSwype(float ratio, int width, int height);

    private native void setSwypeOld(long detector, String swype);
    private native void setFirstSwypeStep(long detector, int nextStepDir, int nextStepDuration);

    private native void resetDetector(long detector, boolean hard);
    private native void releaseNativeHandler(long detector);
    private native void releaseOldNativeHandler(long detector);

    private native void setSwype(long detector, String swype);
    private native void addNextStep(long detector, int range, int duration);

    /**
     * The native code writes its results into statusBuf and shapeCoord, which detectionDone2 reads
     * back as resultBuf and coordinatesBuf.
     */
    private native void detectFrameLuminance(long detector, ByteBuffer buf, int buffer_size, int stride, long rotationHeading, ByteBuffer statusBuf, FloatBuffer shapeCoord, ByteBuffer dataBuf);
    private native void detectFrameLuminanceTest(long detector, long detector2, ByteBuffer buf, int width, int height, int stride, long rotationHeading, ByteBuffer statusBuf, FloatBuffer shapeCoord);

}
