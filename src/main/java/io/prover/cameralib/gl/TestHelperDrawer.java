/*
 * Test variant of HelperDrawer that animates two fixed polylines in place of detector
 * trajectories. init seeds each line with four shifted points. doDraw then adds a spiral point to
 * both lines at most once per 0.01 of t, drawing the first as solid and the second as transparent
 * into the helper framebuffer. Both lines share the base class segment recycler and the polyline
 * program, and they are initialised, resized and released together with the base drawer.
 */
package io.prover.cameralib.gl;

import io.prover.cameralib.gl.lib.EglCore;
import io.prover.cameralib.gl.lines.Polyline;
import io.prover.cameralib.gl.model.GlTextures;
import io.prover.cameralib.gl.model.ITexturedTask;
import io.prover.cameralib.gl.prog.ProverProgramHolder;

public class TestHelperDrawer extends HelperDrawer {

    private Polyline polyline;
    private Polyline polyline2;
    private float lastAddedTime = 0;
    private float angle = 0;
    private float spiralDirection = 1;

    public TestHelperDrawer(ProverProgramHolder programHolder, ITexturedTask copyTask) {
        super(programHolder, copyTask);
        polyline = new Polyline(segmentRecycler, 140, programHolder.polylineProgram);
        polyline2 = new Polyline(segmentRecycler, 140, programHolder.polylineProgram);
        // Only the second line gets a red-to-green gradient.
        polyline2.programParameters.setGradientColor(0xffff0000, 0xff00ff00, 2f, 0f);
    }

    @Override
    public void init(GlTextures textures) {
        super.init(textures);
        polyline.init();
        polyline2.init();
        polyline.addByShift(-0.3f, -0.3f, 1);
        polyline.addByShift(0, 0.3f, 2);
        polyline.addByShift(0.3f, 0f, 3);
        polyline.addByShift(0.1f, 0.1f, 4);
        // The buffer is refreshed after the batch of points so the GPU copy matches.
        polyline.updateBuf();

        polyline2.addByShift(-0.3f, -0f, 1);
        polyline2.addByShift(0, 0.3f, 2);
        polyline2.addByShift(0.3f, 0f, 3);
        polyline2.addByShift(0.1f, 0.1f, 4);
        polyline2.updateBuf();
    }

    @Override
    public void setScreenAspectRatio(float aspectRatio) {
        super.setScreenAspectRatio(aspectRatio);
        polyline.programParameters.setScreenAspectRatio(aspectRatio, 1f);
        polyline2.programParameters.setScreenAspectRatio(aspectRatio, 1f);
    }

    @Override
    public void release() {
        super.release();
        polyline.release();
        polyline2.release();
    }

    @Override
    protected void doDraw(EglCore eglCore, int trajectoryMode, float t) {
        // Throttles point insertion: a point is added only once t has moved more than 0.01 past
        // the last addition.
        if (lastAddedTime + 0.01f < t) {
            lastAddedTime = t;
            testAddSpiral(t);

        }

        // The first line is flushed as solid before the second is drawn, so the second is flushed
        // separately as transparent.
        drawLines(helperFBO, t, polyline);
        flushSolid(helperFBO);
        drawLines(helperFBO, t, polyline2);
        flushTransparent(helperFBO);
    }


    private void testAddRandom(long timeNanos) {
        // Offsets fall in the range -0.15 to 0.15 on each axis.
        float x = (float) (Math.random() * 0.3 - 0.15);
        float y = (float) (Math.random() * 0.3 - 0.15);
        polyline.addByShift(x, y, timeNanos / (float) 1000 + 1);
        polyline.updateBuf();
    }

    private void testAddRotate() {
        // Advances one degree per call, wrapping at 360, and replaces each line's last point so
        // the end sweeps a circle of radius 0.3; the second line is mirrored in x.
        angle = (angle + 1f) % 360;
        float x = 0.3f * (float) Math.cos(angle/180f * Math.PI);
        float y = 0.3f * (float) Math.sin(angle/180f * Math.PI);
        polyline.removeLast(1);
        polyline.addByShift(x, y, 10);
        polyline.updateBuf();
        polyline2.removeLast(1);
        polyline2.addByShift(-x, y, 10);
        polyline2.updateBuf();
    }

    private void testAddSpiral(float t) {
        angle += 7f * spiralDirection;
        double R_p_deg = -1f * angle / 180f * Math.PI * spiralDirection;
        float k = 0.05f;
        // The radius grows with angle: 0.05 per full turn, so it reaches 1 at 7200 degrees, after
        // which the spiral winds back in.
        float R = angle / 360f * k;
        if (R >= 1) {
            spiralDirection = -1;
        } else if (R <= 0) {
            R = 0;
            spiralDirection = 1;
        }
        float x = R * (float) Math.cos(R_p_deg);
        float y = R * (float) Math.sin(R_p_deg);
        polyline.addByPosition(x, y, t + 4);
        polyline.updateBuf();
        // The second point is mirrored in x and shifted down by 0.3, so the two spirals do not
        // overlap.
        polyline2.addByPosition(-x, y - 0.3f, t + 2);
        polyline2.updateBuf();
    }
}
