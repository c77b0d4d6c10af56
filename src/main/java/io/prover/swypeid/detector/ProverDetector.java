package io.prover.swypeid.detector;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.IVideoFrame;
import io.prover.common.model.ILogger;
import io.prover.swypeid.model.ISwypeCode;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A JNI wrapper around the native swype detector. A nonzero nativeHandler means a live native
 * instance; 0 means it has not been created yet or has been released. The lifecycle is init, then
 * setSwype, then any number of detectFrame calls, then release. Each frame's results are written
 * into detectionResult and coordinatesBuf from the base class before detectionDone is called.
 */
public class ProverDetector extends ProverDetectorBase {
    private ISwypeCode swypeCode;

    static {
        // Loaded once when the class initialises, native-lib first, so the native methods resolve
        // before any instance exists.
        System.loadLibrary("native-lib");
        System.loadLibrary("opencv_java3");
    }

    ProverDetector(
            ILogger logger,
            IDetectorListener detectorListener,
            IDetectionInfoListener detectionInfoListener) {

        super(logger, detectorListener, detectionInfoListener);
    }

    public void init(Size videoSize, Size detectorSize) {
        // The handle is created only once; later calls keep the first sizes but still notify the
        // listener again.
        if (nativeHandler == 0) {
            nativeHandler = initSwype(videoSize.ratio, detectorSize.width, detectorSize.height);
            this.detectorSize = detectorSize;
        }
        // The listener gets the native helper version and a null capture mode.
        detectorListener.onDetectorStart(videoSize, detectorSize, getSwypeHelperVersion(nativeHandler), null);
    }

    /**
     * Synchronized together with release, so the handle cannot be freed while the code is being
     * sent to it.
     */
    public synchronized void setSwype(ISwypeCode swypeCode) {
        this.swypeCode = swypeCode;
        updateSwype();
    }

    private void updateSwype() {
        // When no handle exists yet, the code is only stored here.
        if (nativeHandler != 0) {
            setSwype(nativeHandler, swypeCode.getCodeV2());
        }
    }

    @Override
    public synchronized void release() {
        // Resetting to 0 makes repeat calls no-ops and makes detectFrame skip the native call.
        if (nativeHandler != 0) {
            releaseNativeHandler(nativeHandler);
            nativeHandler = 0;
        }
    }

    public void detectFrame(IVideoFrame frame) {
        int detectionTime;
        int width = frame.getWidth();
        int height = frame.getHeight();

        if (nativeHandler != 0) {
            // Wall-clock milliseconds spent in the native call make up the reported detection
            // time.
            long p = System.currentTimeMillis();
            ByteBuffer buffer = frame.getBuffer();
            detectFrameLuminance3(
                    nativeHandler,
                    buffer,
                    width,
                    height,
                    frame.getPixelStride(),
                    frame.getTimestamp(),
                    detectionResult,
                    coordinatesBuf
            );

            detectionTime = (int) (System.currentTimeMillis() - p);
        } else {
            // With no handle, detectionDone still runs, with a time of 0.
            detectionTime = 0;
        }

        // The frame timestamp is narrowed to int before it is passed on.
        detectionDone((int) frame.getTimestamp(), detectionTime);
    }

    private native long initSwype(float ratio, int width, int height);

    private native void setSwype(long nativeHandler, String swypeCode);

    private native int getSwypeHelperVersion(long nativeHandler);

    private native void releaseNativeHandler(long nativeHandler);

    private native void detectFrameLuminance3(
            long nativeHandler,
            ByteBuffer buf0,
            int width,
            int height,
            int pixelStride,
            long timeStamp,
            int[] detectionResult,
            FloatBuffer coordinatesBuf);
}
