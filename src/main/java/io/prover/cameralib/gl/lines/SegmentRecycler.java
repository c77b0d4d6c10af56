/*
 * A last-in, first-out pool of Segments: get reuses the most recently recycled one or creates one
 * bound to this pool, and recycle drops segments once maxSize are held.
 */
package io.prover.cameralib.gl.lines;

import java.util.ArrayDeque;

public class SegmentRecycler {
    private final ArrayDeque<Segment> queue;
    private final int maxSize;

    public SegmentRecycler(int maxSize) {
        this.maxSize = maxSize;
        this.queue = new ArrayDeque<>(maxSize);
    }

    public void recycle(Segment segment) {
        if (queue.size() < maxSize) queue.addFirst(segment);
    }

    public Segment get() {
        Segment s = queue.pollFirst();
        return s != null ? s : new Segment(this);
    }
}
