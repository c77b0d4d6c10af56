/*
 * Exception whose message carries a process-wide, increasing number, so each open attempt gets its
 * own label.
 */
package io.prover.cameralib.camera2;

import java.util.concurrent.atomic.AtomicInteger;

public class OpenCameraInfoException extends Exception {
    private static final AtomicInteger counter = new AtomicInteger(0);
    public OpenCameraInfoException() {
        super("OpenCamera info " + counter.incrementAndGet());
    }
}
