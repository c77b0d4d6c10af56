/*
 * Draws a fading motion trail and detected circles as polylines into three offscreen framebuffers,
 * then blends each onto the current render target through copyTask. addState feeds detector
 * results in: each shift extends one trail polyline, and each qualifying circle becomes a new
 * CirclePolyline in one of two lists. draw turns frame timestamps into seconds since the first
 * frame, drops circles that report they are no longer visible, re-renders every non-empty layer
 * and composites it. init must run before setScreenTextureSize or draw, since both use the
 * framebuffers it creates; release frees them and all polylines.
 */
package io.prover.cameralib.gl;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLES30;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.lib.EglCore;
import io.prover.cameralib.gl.lines.CirclePolyline;
import io.prover.cameralib.gl.lines.Polyline;
import io.prover.cameralib.gl.lines.SegmentRecycler;
import io.prover.cameralib.gl.model.GlTextures;
import io.prover.cameralib.gl.model.ITexturedTask;
import io.prover.cameralib.gl.model.TextureFBO;
import io.prover.cameralib.gl.prog.ProverProgramHolder;

import java.util.ArrayList;
import java.util.List;

public class HelperDrawer {

    /**
     * Added to the current time whenever a trail point is added, so a point added at 2.0 gets 3.0.
     */
    private static final float TRAIL_VISIBLE_TIME = 1.0f;
    private static final float SCALE = 1.0f;

    /**
     * One recycler shared by the trail and by all circle polylines.
     */
    protected final SegmentRecycler segmentRecycler;
    protected final ProverProgramHolder programHolder;
    protected final ITexturedTask copyTask;
    /**
     * helperFBO holds the trail, helperFBO1 the non-good circles and helperFBO2 the good ones;
     * each is cleared and redrawn on any doDraw that has content for it.
     */
    protected TextureFBO helperFBO;
    protected TextureFBO helperFBO1;
    protected TextureFBO helperFBO2;
    /**
     * Zero means no frame has been seen yet; the first draw stores its pts here.
     */
    protected long firstTimestamp;
    protected float latestTimestampSec;
    private Polyline positionPolyline;
    private float screenAspectRatio;
    private ArrayList<CirclePolyline> circlePolylines;
    private ArrayList<CirclePolyline> goodCirclePolylines;
    private boolean invertTrajectoryX;
    private boolean invertTrajectoryY;
    private boolean showYellowCircles;

    public HelperDrawer(ProverProgramHolder programHolder, ITexturedTask copyTask) {
        segmentRecycler = new SegmentRecycler(8);
        circlePolylines = new ArrayList<>();
        goodCirclePolylines = new ArrayList<>();
        firstTimestamp = 0;
        latestTimestampSec = 0;
        this.programHolder = programHolder;
        this.copyTask = copyTask;
    }

    public void init(GlTextures textures) {
        helperFBO = new TextureFBO(textures.getNextTexture());
        // The 10x10 size is a placeholder; setScreenTextureSize reallocates all three layers at
        // the real size.
        helperFBO.initForSizeWithDepth(new Size(10, 10), 4);
        helperFBO1 = new TextureFBO(textures.getNextTexture());
        helperFBO1.initForSizeWithDepth(new Size(10, 10), 4);
        helperFBO2 = new TextureFBO(textures.getNextTexture());
        helperFBO2.initForSizeWithDepth(new Size(10, 10), 4);
    }

    public void release() {
        helperFBO.release();
        helperFBO1.release();
        helperFBO2.release();
        helperFBO = null;
        helperFBO1 = null;
        helperFBO2 = null;

        // Null when addState has not run since creation or since the last reset.
        if (positionPolyline != null)
            positionPolyline.release();
        positionPolyline = null;

        for (Polyline polyline : circlePolylines) {
            polyline.release();
        }
        circlePolylines.clear();

        for (Polyline polyline : goodCirclePolylines) {
            polyline.release();
        }
        goodCirclePolylines.clear();
    }

    /**
     * Requires init first. Resizes all three layers and pushes the new ratio to every existing
     * polyline.
     */
    public void setScreenTextureSize(int width, int height) {
        Size size = new Size(width, height);
        helperFBO.initForSizeWithDepth(size, 4);
        helperFBO1.initForSizeWithDepth(size, 4);
        helperFBO2.initForSizeWithDepth(size, 4);
        setScreenAspectRatio(size.ratio);
    }

    public void setScreenAspectRatio(float ratio) {
        screenAspectRatio = ratio;

        // Polylines created later get the ratio in addState or addCircle, so only the existing
        // ones are updated here.
        if (positionPolyline != null) {
            positionPolyline.programParameters.setScreenAspectRatio(screenAspectRatio, SCALE);
        }
        for (Polyline polyline: circlePolylines) {
            polyline.programParameters.setScreenAspectRatio(screenAspectRatio, SCALE);
        }
        for (Polyline polyline: goodCirclePolylines) {
            polyline.programParameters.setScreenAspectRatio(screenAspectRatio, SCALE);
        }
    }

    /**
     * Subtracts the first pts and divides by 1000, so a first pts of 1000 and a current pts of
     * 3500 give 2.5; doDraw and addState both use this value.
     */
    public final void draw(EglCore eglCore, int previewTextureDraw, long framePts) {
        if (firstTimestamp == 0) {
            firstTimestamp = framePts;
        }
        latestTimestampSec = (framePts - firstTimestamp) / 1000.0f;
        doDraw(eglCore, previewTextureDraw, latestTimestampSec);
    }

    /**
     * All layers are rendered before any is flushed, and the trail is flushed last, so it lands
     * over both circle layers.
     */
    protected void doDraw(EglCore eglCore, int previewTextureDraw, float timestamp) {
        boolean circleHasSomething = false;
        // removeOldPolylines may empty the list; the list overload of drawLines handles that by
        // returning false.
        if (circlePolylines.size() > 0) {
            removeOldPolylines(circlePolylines, timestamp);
            circleHasSomething = drawLines(helperFBO1, timestamp, circlePolylines);
        }
        boolean goodCircleHasSomething = false;
        if (goodCirclePolylines.size() > 0) {
            removeOldPolylines(goodCirclePolylines, timestamp);
            goodCircleHasSomething = drawLines(helperFBO2, timestamp, goodCirclePolylines);
        }
        boolean hasSomething = false;
        if (positionPolyline != null) {
            hasSomething = drawLines(helperFBO, timestamp, positionPolyline);
        }
        if (circleHasSomething) {
            flushTransparent(helperFBO1);
        }
        if (goodCircleHasSomething) {
            flushTransparent(helperFBO2);
        }
        if (hasSomething) {
            // Only the value 2 selects standard alpha blending for the trail; any other value uses
            // the transparent mode.
            if (previewTextureDraw == 2) {
                flushSolid(helperFBO);
            } else {
                flushTransparent(helperFBO);
            }
        }
    }

    /**
     * Adds RGB one-to-one and, on GL 3 or newer, keeps the larger alpha; the equation is set back
     * to add afterwards.
     */
    protected void flushSpecial(EglCore eglCore, TextureFBO fbo) {
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE);
        if (eglCore.getGlVersion() >= 3) {
            GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES30.GL_MAX);
        }

        copyTask.draw(fbo);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
    }

    protected void flushSolid(TextureFBO fbo) {
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        // Colour is blended source-over (src*a + dst*(1-a)), while alpha is summed.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        copyTask.draw(fbo);
    }

    protected void flushTransparent(TextureFBO fbo) {
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        // Each channel becomes src*srcAlpha + dst*dstAlpha, so where the destination alpha is 0
        // only the weighted layer shows.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_DST_ALPHA, GLES20.GL_SRC_ALPHA, GLES20.GL_DST_ALPHA);
        copyTask.draw(fbo);
    }

    /**
     * Clears fbo to transparent, draws each polyline at timestamp and reports whether any draw
     * returned true; every draw still runs after one has returned true.
     */
    protected boolean drawLines(final TextureFBO fbo,
                                                 final float timestamp,
                                                 final Polyline ...polylines) {
        fbo.bindAsTarget();

        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        boolean hasSomething = false;
        for (Polyline polyline : polylines) {
            if (polyline.draw(timestamp)) {
                hasSomething = true;
            }
        }
        fbo.unbindAsTarget();
        return hasSomething;
    }

    protected boolean drawLines(final TextureFBO fbo,
                                final float timestamp,
                                final List<? extends Polyline> polylines) {
        // Returns before binding, so an empty list leaves the framebuffer and its old contents
        // untouched.
        if (polylines.size() == 0) {
            return false;
        }
        fbo.bindAsTarget();

        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        boolean hasSomething = false;
        for (Polyline polyline : polylines) {
            if (polyline.draw(timestamp)) {
                hasSomething = true;
            }
        }
        fbo.unbindAsTarget();
        return hasSomething;
    }


    /**
     * Creates the trail lazily with room for 100 segments, then appends this shift.
     */
    public void addState(IDetectorInfo detectorInfo) {
        if (positionPolyline == null) {
            final int bufSegments = 100;
            positionPolyline = new Polyline(segmentRecycler, bufSegments, programHolder.polylineProgram);
            positionPolyline.setLineWidth(0.18f * SCALE);
            positionPolyline.programParameters.setGradientColor(0xFFFF0072, 0xFF6000FF, SCALE, -0.2f);
            positionPolyline.programParameters.setScreenAspectRatio(screenAspectRatio, SCALE);
            positionPolyline.init();
        }

        final PointF shift = detectorInfo.getShift();
        // Y is negated unless invertTrajectoryY is set, while X is negated only when
        // invertTrajectoryX is set; the time passed is latestTimestampSec + TRAIL_VISIBLE_TIME.
        positionPolyline.addByShift(invertTrajectoryX ? -shift.x : shift.x, invertTrajectoryY ? shift.y : -shift.y, latestTimestampSec + TRAIL_VISIBLE_TIME);
        positionPolyline.positionToEnd();
        positionPolyline.updateBuf();

        // Good circles are always added; others are added only when showYellowCircles is on. A
        // point count of zero adds nothing.
        if (detectorInfo.getCirclePointsAmount() > 0 && (detectorInfo.isGoodCircle() || showYellowCircles)) {
            addCircle(detectorInfo.getCirclePointCoordinates(),
                    detectorInfo.getCirclePointsAmount(),
                    detectorInfo.isGoodCircle());
        }
    }

    /**
     * The buffer is sized for amount + 1 points, and only non-good circles get the 0.15 width.
     */
    private void addCircle(float []coords, int amount, boolean isGood) {
        final CirclePolyline circlePolyline = new CirclePolyline(segmentRecycler,
                amount + 1, programHolder.polylineProgram);
        circlePolyline.programParameters.setColor(isGood ? 0xFF00FF00 : 0xFFFFFF00);
        circlePolyline.programParameters.setScreenAspectRatio(screenAspectRatio, SCALE);
        circlePolyline.init();
        if (!isGood) {
            circlePolyline.setLineWidth(0.15f);
        }
        circlePolyline.fill(coords, amount, latestTimestampSec, invertTrajectoryX, invertTrajectoryY);
        final float biggestWidth = circlePolyline.getMaxDistanceFromCenter();
        // Beyond a distance of 1 the scale becomes SCALE / distance, so 2.5 gives 0.4; at 1 or
        // below it stays SCALE.
        if (biggestWidth > 1f) {
            circlePolyline.programParameters.setScreenAspectRatio(screenAspectRatio, SCALE / biggestWidth);
        }
        if (isGood) {
            goodCirclePolylines.add(circlePolyline);
        } else {
            circlePolylines.add(circlePolyline);
        }
    }

    /**
     * Removes and releases each polyline that reports itself invisible at timestamp. The i-- makes
     * the loop recheck the slot the next element shifted into: removing index 0 of [a, b] leaves b
     * at 0, which is checked next.
     */
    private void removeOldPolylines(ArrayList<? extends Polyline> polylines, float timestamp) {
        for (int i = 0; i<polylines.size(); i++) {
            boolean isStillVisible = polylines.get(i).isStillVisible(timestamp);
            if (!isStillVisible) {
                polylines.remove(i).release();
                i--;
            }
        }
    }

    public void setInvertTrajectory(boolean x, boolean y) {
        invertTrajectoryX = x;
        invertTrajectoryY = y;
    }

    public void setShowYellowCircles(boolean show) {
        showYellowCircles = show;
    }

    /**
     * Drops only the trail; circles stay, and the next addState starts a fresh trail.
     */
    public void reset() {
        if (positionPolyline != null)
            positionPolyline.release();
        positionPolyline = null;
    }
}
