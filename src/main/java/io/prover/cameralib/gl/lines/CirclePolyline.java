/*
 * A Polyline built from interleaved x,y pairs. fill mirrors the axes as requested, adds each point
 * with a time that grows by 0.025 s per point, then calls updateBuf and records the largest extent
 * from the origin along either axis. draw shifts the line in Y in proportion to the time elapsed
 * since fill, then delegates to Polyline.draw.
 */
package io.prover.cameralib.gl.lines;

public class CirclePolyline extends Polyline {
    private static final float TIME_SHIFT_PER_POINT = 0.025f;
    private static final float CIRCLE_VISIBLE_TIME = 0f;
    private float startTimeSec;
    private float maxDistanceFromCenter;

    public CirclePolyline(SegmentRecycler recycler, int vertexCount, AAFadedPolylineProgram prog) {
        super(recycler, vertexCount, prog);
        setFadeWidth(3f);
    }

    public void fill(float[] values, int pointCount, float startTimeSec, boolean flipX, boolean flipY) {
        this.startTimeSec=startTimeSec;
        float minX=0f;
        float maxX=0f;
        float minY=0f;
        float maxY=0f;
        int idx=0;
        for (int j = 0; j < pointCount; j++) {
            // x is negated when flipX is false and kept when it is true; y is negated only when
            // flipY is true.
            float x = flipX ? values[idx++] : -values[idx++];
            float y = flipY ? -values[idx++] : values[idx++];
            // The bounds start at 0, so the origin is always inside them; for example, points with
            // x between 1 and 3 still give minX 0.
            minX=Math.min(x,minX);
            maxX=Math.max(x,maxX);
            minY=Math.min(y,minY);
            maxY=Math.max(y,maxY);
            addByPosition(x,y,startTimeSec+CIRCLE_VISIBLE_TIME+j* TIME_SHIFT_PER_POINT);
        }
        updateBuf();
        // This is the largest absolute coordinate, not a Euclidean distance: points (-4, 1) and
        // (2, 3) give 4.
        maxDistanceFromCenter=Math.max(Math.max(-minX,maxX),Math.max(-minY,maxY));
    }

    public float getMaxDistanceFromCenter(){
        return maxDistanceFromCenter;
    }

    @Override
    public boolean draw(float timeSec) {
        programParameters.setTranslate(0f,(timeSec-startTimeSec)*0.2f);
        return super.draw(timeSec);
    }
}
