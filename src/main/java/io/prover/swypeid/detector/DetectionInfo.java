/*
 * Holds one detector result read from a FloatBuffer. Shift sits at indices 2–3, defect at 4–5, and
 * circle x,y pairs start at index 6. Instances are pooled through DetectorStateHelperRecycler, so
 * fill overwrites an object in place and recycle hands it back for reuse.
 */
package io.prover.swypeid.detector;

import android.graphics.PointF;

import io.prover.cameralib.gl.IDetectorInfo;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class DetectionInfo implements IDetectorInfo {
    private final PointF shift = new PointF();
    private final PointF defect = new PointF();
    int circlePointsAmount;
    // x, y pairs
    private final float[] circleSegmentCoordinates;
    private boolean isGoodCircle = false;

    private final DetectorStateHelperRecycler recycler;

    /**
     * The array holds twice the point count. fill copies coordinatesAmount floats into it, so
     * coordinatesAmount must not exceed this length or the bulk get throws.
     */
    public DetectionInfo(int alwaysCircleSegmentAmount, DetectorStateHelperRecycler recycler) {
        // two coordinates per point
        this.circleSegmentCoordinates = new float[alwaysCircleSegmentAmount * 2];
        this.recycler = recycler;
    }

    /**
     * The absolute gets at 2–5 leave the buffer position untouched; the position is then set
     * explicitly to 6 before the bulk copy.
     */
    public void fill(FloatBuffer buffer, int coordinatesAmount, DetectionState detectorState) {
        shift.x = buffer.get(2);
        shift.y = buffer.get(3);
        defect.x = buffer.get(4);
        defect.y = buffer.get(5);
        circlePointsAmount = coordinatesAmount / 2;

        // Coordinates are copied only for more than 10 points. For example, coordinatesAmount 20
        // gives 10 points, so nothing is copied, the array keeps its earlier contents and the
        // circle is not good.
        if (circlePointsAmount > 10) {
            ((Buffer) buffer).position(6);
            buffer.get(circleSegmentCoordinates, 0, coordinatesAmount);
            // Even with enough points, the circle counts as good only while the detector is in
            // WaitingToStartSwypeCode.
            isGoodCircle = detectorState.state == DetectionState.State.WaitingToStartSwypeCode;
        } else {
            isGoodCircle = false;
        }
    }

    @Override
    public PointF getShift() {
        return shift;
    }

    @Override
    public boolean isGoodCircle() {
        return isGoodCircle;
    }

    @Override
    public PointF getDefect() {
        return defect;
    }

    @Override
    public int getCirclePointsAmount() {
        return circlePointsAmount;
    }

    @Override
    public float[] getCirclePointCoordinates() {
        // Returns the internal array itself; only the first getCirclePointsAmount() pairs belong
        // to the current fill, and the contents change when the object is recycled and refilled.
        return circleSegmentCoordinates;
    }

    @Override
    public void recycle() {
        // After this call the object may be handed out again by obtain and overwritten, so callers
        // must not keep using it.
        recycler.recycle(this);
    }
}
