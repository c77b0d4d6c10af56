/*
 * A bounded pool of DetectionInfo objects. obtain reuses a queued instance or creates a new one
 * sized for circlePointsAmount points. recycle returns an instance; when the queue is full, offer
 * drops it and it is left to the garbage collector.
 */
package io.prover.swypeid.detector;

import java.util.concurrent.ArrayBlockingQueue;

public class DetectorStateHelperRecycler {
    private final ArrayBlockingQueue<DetectionInfo> queue;
    private final int circlePointsAmount;

    public DetectorStateHelperRecycler(int queueSize, int circlePointsAmount) {
        queue = new ArrayBlockingQueue<>(queueSize);
        this.circlePointsAmount = circlePointsAmount;
    }

    public DetectionInfo obtain() {
        DetectionInfo res = queue.poll();
        return res == null ? new DetectionInfo(circlePointsAmount, this) : res;
    }

    public void recycle(DetectionInfo detectorStateHelper) {
        queue.offer(detectorStateHelper);
    }
}
