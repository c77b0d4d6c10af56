/*
 * Runs a ProverDetector2 on its own maximum-priority thread, fed by a bounded queue of up to 16
 * tasks. Callers enqueue frames, swype codes and Runnables that wrap detector calls. run()
 * initialises the detector and then handles the tasks in order until cancel clears shouldRun; it
 * then releases the detector and posts the detection-time stats to the listener on the main
 * looper. processFrame and waitDetectionDone share the processingFrame flag under sync, so a
 * caller can block until the current frame is finished.
 */
package io.prover.cameralib.gl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.prover.cameralib.camera2.Size;
import io.prover.common.model.ILogger;
import io.prover.swypeid.detector.IDetectionInfoListener;
import io.prover.swypeid.detector.IDetectorListener;
import io.prover.swypeid.detector.ProverDetector2;
import io.prover.swypeid.model.ISwypeCode;
import io.prover.swypeid.util.StatCounter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class DetectorThread extends Thread {
    private final ProverDetector2 detector2;
    /**
     * Checked only at the top of the loop, so a task that has already been taken still runs to
     * completion after cancel.
     */
    private final AtomicBoolean shouldRun = new AtomicBoolean(true);
    private final Object sync = new Object();
    private ArrayBlockingQueue<Object> taskQueue;
    private boolean processingFrame = false;
    private final Size videoSize;
    private final String captureMode;
    private final Size detectorSize;
    private final IDetectorListener listener;

    /**
     * Used only to give each thread a numbered name, such as DetectorThread1 and then
     * DetectorThread2.
     */
    private static volatile int COUNTER;

    DetectorThread(ILogger logger, IDetectorListener listener,
                   IDetectionInfoListener infoListener, Size videoSize, Size detectorSize, String captureMode) {
        super("DetectorThread" + (++COUNTER));

        // With a capacity of 16, put blocks the caller while the queue is full, and offer returns
        // false and drops the task.
        taskQueue = new ArrayBlockingQueue<>(16);

        this.videoSize = videoSize;
        this.captureMode = captureMode;
        this.detectorSize = detectorSize;
        setPriority(Thread.MAX_PRIORITY);
        detector2 = new ProverDetector2(
                logger,
                listener,
                infoListener);
        this.listener = listener;
    }

    @Override
    public void run() {
        // init, every queued task, and the final stats read and release all run on this thread, so
        // detector2 is used only from here.
        detector2.init(videoSize, detectorSize, captureMode);

        while (shouldRun.get()) {
            Object task;
            try {
                task = taskQueue.take();
            } catch (InterruptedException e) {
                // The interrupt from cancel lands here. continue goes back to the shouldRun check,
                // which then ends the loop.
                continue;
            }

            if (task instanceof IVideoFrame) {
                detector2.detectFrame((IVideoFrame) task);
                ((IVideoFrame) task).recycle();
                // The flag is cleared only after detection and recycling, so a caller woken in
                // waitDetectionDone can reuse the frame.
                synchronized (sync) {
                    processingFrame = false;
                    sync.notifyAll();
                }
            } else if (task instanceof Runnable) {
                ((Runnable) task).run();
            } else if (task instanceof ISwypeCode) {
                detector2.setSwype((ISwypeCode) task);
            }
        }

        // The stats are read before release and then delivered to the listener on the main thread.
        StatCounter detectionTimesStats = detector2.getDetectionTimesStats();
        detector2.release();

        new Handler(Looper.getMainLooper()).post(() -> listener.onDetectorKill(detectionTimesStats));
    }

    void resetDetector(boolean resetStats) {
        try {
            taskQueue.put((Runnable) () -> detector2.resetDetector(resetStats));
        } catch (InterruptedException e) {
            Log.e(CameraRendererBase.TAG, "resetDetector: ", e);
        }
    }

    void setSwypeCode(ISwypeCode swypeCode) {
        try {
            taskQueue.put(swypeCode);
        } catch (InterruptedException e) {
            Log.e(CameraRendererBase.TAG, "setSwypeCode: ", e);
        }
    }

    void addNextSwypeStep(int i, int finger) {
        try {
            taskQueue.put((Runnable) () -> detector2.addNextStep(i, finger));
        } catch (InterruptedException e) {
            Log.e(CameraRendererBase.TAG, "resetDetector: ", e);
        }
    }

    /**
     * Returns at once when no frame is pending. An interrupt is logged and the wait continues
     * until the flag clears.
     */
    void waitDetectionDone() {
        synchronized (sync) {
            while (processingFrame) {
                try {
                    sync.wait();
                } catch (InterruptedException e) {
                    Log.e(CameraRendererBase.TAG, "waitDetectionDone: ", e);
                }
            }
        }
    }

    /**
     * Does not wait for the thread to exit. A task already in progress finishes first.
     */
    void cancel() {
        shouldRun.set(false);
        interrupt();
    }

    void processFrame(IVideoFrame frame) {
        // The flag is set before the frame is queued, so a waitDetectionDone that follows at once
        // cannot miss the frame.
        synchronized (sync) {
            processingFrame = true;
        }
        taskQueue.offer(frame);
    }

    public Size getSize() {
        return detectorSize;
    }

    void setCaptureFrames(int captureFrames) {
        // Uses offer instead of put, so a full queue drops this request rather than blocking the
        // caller.
        taskQueue.offer((Runnable) () -> detector2.setCaptureFrames(captureFrames));
    }

}
