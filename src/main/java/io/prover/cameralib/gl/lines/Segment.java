/*
 * Holds one segment from p1 to p2 with derived vectors: the difference vector, its unit direction,
 * the left unit normal (−y, x), and that normal scaled by half the line width. recycle hands the
 * instance back to its recycler, if it has one.
 */
package io.prover.cameralib.gl.lines;

public class Segment {
    /**
     * start point of the segment
     */
    final Vector2d p1 = new Vector2d();
    /**
     * end point of the segment
     */
    final Vector2d p2 = new Vector2d();

    final Vector2d vec = new Vector2d();
    final Vector2d vecNorm = new Vector2d();
    final Vector2d normal = new Vector2d();
    /**
     * normal multiplied by halfwidth
     */
    final Vector2d wNormal = new Vector2d();
    /**
     * length of the segment
     */
    float len;

    private final SegmentRecycler recycler;

    public Segment(SegmentRecycler recycler) {
        this.recycler = recycler;
    }

    public void setByPoints(float p1x, float p1y, float p2x, float p2y, float halfWidth) {
        p1.set(p1x, p1y);
        p2.set(p2x, p2y);

        vec.set(p2x - p1x, p2y - p1y);

        fillExtendedData(halfWidth);
    }

    /**
     * p2 is p1 plus the shift (dx, dy).
     */
    public void setByShift(float p1x, float p1y, float dx, float dy, float halfWidth) {
        p1.set(p1x, p1y);
        p2.set(p1x + dx, p1y + dy);

        vec.set(dx, dy);

        fillExtendedData(halfWidth);
    }

    /**
     * A length of 1e-9 or less gives all-zero derived vectors instead of dividing by zero.
     * Example: vec (3, 4) with halfWidth 0.5 gives len 5, vecNorm (0.6, 0.8), normal (−0.8, 0.6)
     * and wNormal (−0.4, 0.3).
     */
    private void fillExtendedData(float halfWidth) {
        this.len = (float) Math.hypot(vec.x, vec.y);
        if (len > 1e-9f) {
            vecNorm.set(vec.x / len, vec.y / len);
            normal.set(-vecNorm.y, vecNorm.x);
            wNormal.set(normal.x * halfWidth, normal.y * halfWidth);
        } else {
            vecNorm.set(0, 0);
            normal.set(0, 0);
            wNormal.set(0, 0);
        }
    }

    void recycle() {
        if (recycler != null) recycler.recycle(this);
    }
}
