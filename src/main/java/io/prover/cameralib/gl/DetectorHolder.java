/*
 * Owns at most one DetectorThread and starts, restarts or stops it as the video size, detector
 * size and capture flag change. Frame calls come in pairs: processFrame hands a frame to the
 * thread, and waitDetectionDone blocks until the thread is done with it. DetectorStatsCollector
 * records the start, each frame and the finish. Every other call is forwarded to the current
 * thread, or dropped when no thread is running.
 */
package io.prover.cameralib.gl;

import android.content.Context;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.stats.DetectorStatsCollector;
import io.prover.common.model.ILogger;
import io.prover.swypeid.detector.IDetectionInfoListener;
import io.prover.swypeid.detector.IDetectorListener;
import io.prover.swypeid.model.ISwypeCode;

class DetectorHolder {
    private final IDetectionInfoListener infoListener;
    private final DetectorStatsCollector statsCollector;

    private Size videoSize;
    private Size detectorSize;
    private String captureMode;
    private boolean doCapture;
    private IDetectorListener detectorListener;
    private ILogger logger;
    private DetectorThread detectorThread;
    /**
     * Set by processFrame and cleared by waitDetectionDone. A wait with no preceding frame
     * therefore skips both the blocking call and the frame-done stats.
     */
    private boolean processingFrame;

    DetectorHolder(Context context, IDetectionInfoListener infoListener) {
        this.infoListener = infoListener;
        this.statsCollector = new DetectorStatsCollector(context);
    }

    /**
     * Does nothing until logger, listener, videoSize and detectorSize are all non-null. Only
     * setVideoSize, setDetectorSize and setDoCapture(true) retry the start, so setting the logger
     * or listener last does not start the detector by itself.
     */
    private void startDetector() {
        if (logger == null) {
            return;
        }
        if (detectorListener == null) {
            return;
        }
        if (videoSize == null) {
            return;
        }
        if (detectorSize == null) {
            return;
        }

        synchronized (this) {
            if (detectorThread != null) {
                // Example: the thread runs at one detector size and a different size arrives.
                // terminate cancels the thread and nulls the field, so the branch below builds a
                // replacement at the new size.
                if (!detectorSize.equals(detectorThread.getSize())) {
                    terminate();
                }
            }
            // A thread that has already exited is also replaced. A change to videoSize alone, with
            // a live thread, only reports the start again and does not restart the thread.
            if (detectorThread == null || !detectorThread.isAlive()) {
                statsCollector.onDetectorStart(detectorSize);
                detectorThread = new DetectorThread(logger, detectorListener, infoListener, videoSize, detectorSize, captureMode);
                detectorThread.start();
            } else {
                // Detector already running: just report the start to the listener
                detectorListener.onDetectorStart(videoSize, detectorSize, 2, captureMode);
            }
        }
    }

    void setVideoSize(Size videoSize) {
        this.videoSize = videoSize;
        if (doCapture) {
            startDetector();
        }
    }

    void setDetectorSize(Size detectorSize) {
        this.detectorSize = detectorSize;

        if (doCapture) {
            startDetector();
        }
    }

    void setDoCapture(boolean doCapture, String captureMode) {
        this.doCapture = doCapture;
        this.captureMode = captureMode;
        if (doCapture) {
            startDetector();
        } else {
            terminate();
        }
    }

    void resetDetector(boolean resetStats) {
        // The field is read once into a local, so a terminate that nulls it between the check and
        // the call cannot cause a NullPointerException.
        DetectorThread detectorThread = this.detectorThread;
        if (detectorThread != null) {
            detectorThread.resetDetector(resetStats);
        }
    }

    void setSwypeCode(ISwypeCode swypeCode) {
        DetectorThread detectorThread = this.detectorThread;
        if (detectorThread != null) {
            detectorThread.setSwypeCode(swypeCode);
        }
    }

    void addNextSwypeStep(int index, int finger) {
        DetectorThread detectorThread = this.detectorThread;
        if (detectorThread != null) {
            detectorThread.addNextSwypeStep(index, finger);
        }
    }

    void setDetectorListener(IDetectorListener detectorListener) {
        this.detectorListener = detectorListener;
    }

    void setLogger(ILogger logger) {
        this.logger = logger;
    }

    void processFrame(IVideoFrame frame) {
        // With no running thread, the frame is dropped, no stats are recorded, and processingFrame
        // stays false.
        if (detectorThread != null) {
            statsCollector.onDetectorFrameStart();
            processingFrame = true;
            detectorThread.processFrame(frame);
        }
    }

    void waitDetectionDone() {
        DetectorThread detectorThread = this.detectorThread;
        if (detectorThread != null && processingFrame) {
            processingFrame = false;
            detectorThread.waitDetectionDone();
            statsCollector.onDetectorFrameDone();
        }
    }

    /**
     * cancel only signals the thread and does not wait for it to exit. Nulling the field here
     * makes later forwarded calls no-ops, and it makes the next startDetector create a new thread.
     */
    private void terminate() {
        DetectorThread detectorThread = this.detectorThread;
        if (detectorThread != null) {
            detectorThread.cancel();
            this.detectorThread = null;
            statsCollector.onDetectorFinished();
        }
    }

    void setCaptureFrames(int captures) {
        DetectorThread detectorThread = this.detectorThread;
        if (detectorThread != null) {
            detectorThread.setCaptureFrames(captures);
        }
    }

}
