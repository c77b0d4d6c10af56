/*
 * Keeps a ring of up to maxPoints points in two vertex buffers and draws them as line segments
 * with round joints. addByShift and addByPosition build a Segment from the previous end point to
 * the new one. addSegment then writes five line vertices per point through setLineCoordinates and
 * a 21-vertex fan through setCirclePoint, and moves the start, end and amount window. The line
 * buffer has one spare slot, and on wrap its last point is copied to slot 0. init must run before
 * draw, and prevSegment carries the last segment from one add to the next.
 */
package io.prover.cameralib.gl.lines;

import static android.opengl.GLES20.*;

/**
 * A polyline drawn as anti-aliased line segments with a round joint (a circle) at every point.
 * Every vertex carries its time, so the line fades out over {@link #setFadeWidth(float)} seconds.
 */
public class Polyline {
    public static final int LINE_VERTICES_PER_POINT = 5;
    public static final int CIRCLE_VERTICES_PER_POINT = 21;
    public static final int COORDINATES_PER_VERTEX = 4;

    /**
     * Holds the fade and translate values: draw sets the fade and passes these to program.bind,
     * and positionToEnd sets the translate.
     */
    public final AAFadedPolylineProgramParameters programParameters = new AAFadedPolylineProgramParameters();

    /**
     * the buffer is comprised of points shifted by the segment normal,
     * every vertex stores (x, y, direction, time)
     *
     * @see #LINE_VERTICES_PER_POINT
     */
    private final GlBindableBufferedFloatVBO polyCoordinates;
    private final ValuesIndices polylineIndices;
    private final GlBindableBufferedFloatVBO circlesCoordinates;
    private final ValuesIndices circleIndices;

    private final float[] temp = new float[4];

    /**
     * Rim offsets are halfWidth times sin and cos of i·π/10, which is 20 steps of 18°; for i = 5,
     * cos is about 0 and sin equals halfWidth.
     */
    private final float[] sinTable;
    private final float[] cosTable;

    private final SegmentRecycler recycler;
    /**
     * The line buffer has maxPoints + 1 slots; the extra slot is the one copied to slot 0 when end
     * wraps.
     */
    private final int realPointAmount;
    public final int maxPoints;

    /**
     * start is the oldest visible point, end is the slot of the newest point, and amount is how
     * many points are held, at most maxPoints.
     */
    private int start = 0;
    private int end = 0;
    private int amount = 0;

    private Segment prevSegment = null;
    private float halfWidth = 0.1f;
    private final AAFadedPolylineProgram program;
    private float visibleUntilSec = 0;
    private float fadeWidth = 1f;

    public Polyline(SegmentRecycler recycler, int pointsInLine, AAFadedPolylineProgram program) {
        this.recycler = recycler;
        this.program = program;

        maxPoints = pointsInLine;

        // Example: pointsInLine 100 gives 101 line slots of 5 vertices (505) and 100 circle slots
        // of 21 vertices (2100).
        this.realPointAmount = pointsInLine + 1;
        this.polyCoordinates = new GlBindableBufferedFloatVBO(COORDINATES_PER_VERTEX, realPointAmount * LINE_VERTICES_PER_POINT);
        this.polylineIndices = new ValuesIndices(IndexingScheme.v1(), realPointAmount, LINE_VERTICES_PER_POINT);

        this.circlesCoordinates = new GlBindableBufferedFloatVBO(COORDINATES_PER_VERTEX, pointsInLine * CIRCLE_VERTICES_PER_POINT);
        // 1 center + 20 rim vertices, 18 degrees apart
        this.circleIndices = new ValuesIndices(IndexingScheme.triangleFans(20), pointsInLine, CIRCLE_VERTICES_PER_POINT);

        sinTable = new float[20];
        cosTable = new float[20];
        for (int i = 0; i < sinTable.length; i++) {
            cosTable[i] = (float) (halfWidth * Math.cos(Math.PI / 10 * i));
            sinTable[i] = (float) (halfWidth * Math.sin(Math.PI / 10 * i));
        }
    }

    /**
     * Only vertices and segments written after this call use the new width; existing vertices keep
     * their old offsets.
     */
    public void setLineWidth(float width) {
        halfWidth = width / 2;

        for (int i = 0; i < sinTable.length; i++) {
            cosTable[i] = (float) (halfWidth * Math.cos(Math.PI / 10 * i));
            sinTable[i] = (float) (halfWidth * Math.sin(Math.PI / 10 * i));
        }
    }

    /**
     * Creates the GL buffers, so it needs a current GL context and must run before draw.
     */
    public void init() {
        polylineIndices.init();
        circleIndices.init();
        polyCoordinates.init();
        circlesCoordinates.init();
    }

    /**
     * Deletes the GL buffers and empties the window; with amount 0, draw returns false until new
     * points arrive, and the last segment goes back to its recycler.
     */
    public void release() {
        polylineIndices.release();
        circleIndices.release();
        polyCoordinates.release();
        circlesCoordinates.release();

        start = end - 1;
        amount = 0;
        if (prevSegment != null) {
            prevSegment.recycle();
            prevSegment = null;
        }
    }

    /**
     * Shifts the drawing so the newest point p2 sits at the origin; does nothing while no segment
     * exists, for example after only one point.
     */
    public void positionToEnd() {
        if (prevSegment != null) {
            programParameters.setTranslate(-prevSegment.p2.x, -prevSegment.p2.y);
        }
    }

    public boolean draw(float curTime) {
        if (amount < 2) {
            // less than required for lines and for circles
            return false;
        }

        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LEQUAL);

        glEnable(GL_BLEND);
        // keep only alpha and discard color in points
        glBlendFuncSeparate(GL_SRC_ALPHA, GL_ZERO, GL_SRC_ALPHA, GL_ZERO);

        draw(start, end, curTime);

        // Depth testing is switched off again, but blending stays enabled.
        glDisable(GL_DEPTH_TEST);

        return true;
    }

    /**
     * Draws the line segments and the circles between two positions
     *
     * @param startPos zero based, limited by {@link #start} and {@link #end}
     * @param endPos   zero based
     * @return true if drawn
     */
    public boolean draw(int startPos, int endPos, float curTime) {
        // Line ranges (first, count): when not wrapped, one call from startPos with endPos −
        // startPos; when wrapped, one call from 0 with endPos and one from startPos to maxPoints.
        // With maxPoints 10, start 7 and end 3, that gives (0, 3) and (7, 3).
        if (amount < 2 || startPos == endPos) {
            // less than required for lines and for circles
            return false;
        }

        programParameters.setFade(curTime, fadeWidth);

        glLineWidth(2f);

        {
            this.program.bind(this.programParameters);

            if (startPos < endPos) {
                program.draw(startPos, endPos - startPos, polyCoordinates, polylineIndices);
            } else {
                program.draw(0, endPos, polyCoordinates, polylineIndices);
                program.draw(startPos, maxPoints - startPos, polyCoordinates, polylineIndices);
            }

            polyCoordinates.unbind();
        }

        // Circles have only maxPoints slots, so end is taken modulo maxPoints, and each range adds
        // 1 to include the circle at the end point; start 2 and end 5 give circles 2 to 5, four in
        // all.
        int end = endPos % maxPoints;
        if (startPos < end) {
            program.draw(startPos, end - startPos + 1, circlesCoordinates, circleIndices);
        } else {
            program.draw(startPos, maxPoints - startPos, circlesCoordinates, circleIndices);
            program.draw(0, end + 1, circlesCoordinates, circleIndices);
        }
        program.unbind(circlesCoordinates);
        return true;
    }

    /**
     * Treats (x, y) as an offset from the newest point. The first point after an empty state gets
     * only a circle and a centered vertex group. Without a previous segment, the start point is
     * read back from the center vertex of slot end.
     */
    public void addByShift(float x, float y, float time) {
        visibleUntilSec = time + fadeWidth;

        if (amount == 0) {
            setFirstPoint(x, y, time);
        } else {
            Segment s = recycler.get();
            if (prevSegment == null) {
                getCoordinateAtPos(end, temp, 0);
                s.setByShift(temp[0], temp[1], x, y, halfWidth);
            } else {
                s.setByShift(prevSegment.p2.x, prevSegment.p2.y, x, y, halfWidth);
            }

            addSegment(s, time);
        }
    }

    public void addByPosition(float x, float y, float time) {
        visibleUntilSec = time + fadeWidth;

        if (amount == 0) {
            setFirstPoint(x, y, time);
        } else {
            Segment s = recycler.get();
            if (prevSegment == null) {
                getCoordinateAtPos(end, temp, 0);
                s.setByPoints(temp[0], temp[1], x, y, halfWidth);
            } else {
                s.setByPoints(prevSegment.p2.x, prevSegment.p2.y, x, y, halfWidth);
            }

            addSegment(s, time);
        }
    }

    /**
     * Advances end. When end reaches realPointAmount, the line buffer is flushed, the last slot is
     * copied to slot 0, and the new point goes into slot 1 with slot 0 as its start. With
     * maxPoints 4, end 4 becomes 5 and wraps, giving oldPointSeq 0, end 1 and circle slot 1. Once
     * amount reaches maxPoints, start moves on to drop the oldest point.
     */
    private void addSegment(Segment s, float curTime) {
        int oldPointSeq = end++;
        if (end >= realPointAmount) {
            polyCoordinates.flush();

            // wrap around: the last point becomes the first one
            polyCoordinates.copy((realPointAmount - 1) * LINE_VERTICES_PER_POINT, 0, LINE_VERTICES_PER_POINT);
            end = 1;
            oldPointSeq = 0;
        }
        setLineCoordinates(oldPointSeq, end, s, curTime);
        setCirclePoint(end % maxPoints, s.p2.x, s.p2.y, curTime);

        // The replaced segment returns to the pool, while the new one stays held here.
        if (prevSegment != null) {
            prevSegment.recycle();
        }
        prevSegment = s;

        if (amount < maxPoints) {
            amount++;
        } else {
            start = (start + 1) % maxPoints;
        }
    }

    /**
     * Flushes both vertex buffers; addSegment flushes only the line buffer, and only when it
     * wraps.
     */
    public void updateBuf() {
        polyCoordinates.flush();
        circlesCoordinates.flush();
    }

    /**
     * Drops the newest points. Removing amount or more resets the window. Otherwise end moves
     * back, wrapping below 0 through maxPoints, and prevSegment is rebuilt from the center
     * vertices of the new end and the slot before it, so the next add continues from there.
     * Example: end 5 minus 2 gives end 3, reading vertices 17 and 12.
     */
    public void removeLast(int amountToRemove) {
        if (amountToRemove >= amount) {
            amount = 0;
            end = 0;
            start = 0;
            prevSegment = null;
        } else {
            amount -= amountToRemove;
            if (end > amountToRemove) {
                end -= amountToRemove;
            } else {
                end = maxPoints - (amountToRemove - end);
            }

            int lastEndIndex = end * LINE_VERTICES_PER_POINT + 2;
            // Adding realPointAmount keeps the slot non-negative; when end is 0, this picks the
            // last slot.
            int prevEndIndex = ((end - 1 + realPointAmount) % realPointAmount) * LINE_VERTICES_PER_POINT + 2;

            float p1x = polyCoordinates.getAt(prevEndIndex, 0);
            float p1y = polyCoordinates.getAt(prevEndIndex, 1);

            float p2x = polyCoordinates.getAt(lastEndIndex, 0);
            float p2y = polyCoordinates.getAt(lastEndIndex, 1);

            if (prevSegment == null) prevSegment = recycler.get();
            prevSegment.setByPoints(p1x, p1y, p2x, p2y, halfWidth);
        }
    }

    /**
     * Reads the center vertex of a slot: pos 3 reads vertex 17.
     */
    private void getCoordinateAtPos(int pos, float[] dst, int dstOffset) {
        // middle of the line
        int realPos = pos * LINE_VERTICES_PER_POINT + 2;

        dst[dstOffset] = polyCoordinates.getAt(realPos, 0);
        dst[dstOffset + 1] = polyCoordinates.getAt(realPos, 1);
    }

    /**
     * @param x center of the circle
     * @param y center of the circle
     */
    private void setFirstPoint(float x, float y, float pointAge) {
        // Resets the window to one point in slot 0: a circle plus five line vertices that all sit
        // on the point with zero offset, with the center flagged by direction 1. prevSegment is
        // left as it is.
        start = 0;
        amount = 1;
        end = 0;
        setCirclePoint(0, x, y, pointAge);
        setPoint(0, x, 0, y, 0, 0, pointAge);
        setPoint(1, x, 0, y, 0, 0, pointAge);
        setPoint(2, x, 0, y, 0, 1, pointAge);
        setPoint(3, x, 0, y, 0, 0, pointAge);
        setPoint(4, x, 0, y, 0, 0, pointAge);
    }

    /**
     * Each slot ends up holding the incoming segment's end shifted by ±wNormal (vertices 0 and 1),
     * the point itself (2), and the outgoing segment's start shifted by ±wNormal (3 and 4).
     */
    private void setLineCoordinates(int startPos, int endPos, Segment segment, float pointAge) {
        int pos = endPos * LINE_VERTICES_PER_POINT;

        // the vertices of endPos are placed around the segment end point p2
        final float cx = segment.p2.x, cy = segment.p2.y;
        final float nx = segment.wNormal.x, ny = segment.wNormal.y;
        setPoint(pos++, cx, nx, cy, ny, 0, pointAge);
        setPoint(pos++, cx, -nx, cy, -ny, 0, pointAge);
        setPoint(pos++, cx, 0, cy, 0, 1, pointAge);
        setPoint(pos++, cx, 0, cy, 0, 0, pointAge);
        // Vertices 3 and 4 start at p2 and are overwritten when the next segment is added.
        setPoint(pos++, cx, 0, cy, 0, 0, pointAge);

        // the last two vertices of startPos are the segment start point p1 shifted by the normal
        setPoint(startPos * LINE_VERTICES_PER_POINT + 3, segment.p1.x, nx, segment.p1.y, ny, 0, pointAge);
        setPoint(startPos * LINE_VERTICES_PER_POINT + 4, segment.p1.x, -nx, segment.p1.y, -ny, 0, pointAge);
    }

    /**
     * position *= 21 turns a slot into its first vertex: slot 2 fills vertices 42 to 62, first the
     * center with direction 1, then 20 rim vertices with direction 0.
     */
    private void setCirclePoint(int position, float cx, float cy, float pointAge) {
        setCirclePointCoordinates(position *= CIRCLE_VERTICES_PER_POINT, cx, 0, cy, 0, 1, pointAge);
        position++;
        for (int i = 0; i < cosTable.length; i++) {
            setCirclePointCoordinates(position++, cx, cosTable[i], cy, sinTable[i], 0, pointAge);
        }
    }

    private void setPoint(int item, float px, float dx, float py, float dy, float dir, float pointAge) {
        polyCoordinates.setValue(item, px + dx, py + dy, dir, pointAge);
    }

    private void setCirclePointCoordinates(int item, float px, float dx, float py, float dy, float dir, float pointAge) {
        circlesCoordinates.setValue(item, px + dx, py + dy, dir, pointAge);
    }

    public void setFadeWidth(float seconds) {
        fadeWidth = seconds;
    }

    /**
     * The check is strict; with nothing added, visibleUntilSec is 0, so any time of 0 or more
     * reports false.
     */
    public boolean isStillVisible(float timeSec) {
        return timeSec < visibleUntilSec;
    }

}
