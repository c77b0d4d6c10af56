/*
 * Detector result that addState reads: a shift, circle point coordinates with their count, and a
 * good-circle flag.
 */
package io.prover.cameralib.gl;

import android.graphics.PointF;

public interface IDetectorInfo {
    void recycle();

    PointF getShift();

    float[] getCirclePointCoordinates();

    int getCirclePointsAmount();

    PointF getDefect();

    boolean isGoodCircle();
}
