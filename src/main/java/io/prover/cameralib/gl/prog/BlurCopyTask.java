/*
 * Runs BlurCopyProgram over a rect from TexturedRect.fullScreen(). It draws either into the
 * currently bound target or into a given framebuffer object. init must run before the first draw
 * so the rect this task owns is prepared.
 */
package io.prover.cameralib.gl.prog;

import io.prover.cameralib.gl.model.IFrameBufferObject;
import io.prover.cameralib.gl.model.IGlTexture;
import io.prover.cameralib.gl.model.ITexturedTask;
import io.prover.cameralib.gl.model.TexturedRect;

/***
 * Utility class for executing {@link BlurCopyProgram} for 2d blur initial draw call
 */
public class BlurCopyTask implements ITexturedTask {
    private final ProverProgramHolder programHolder;
    private TexturedRect texturedRect = TexturedRect.fullScreen();

    public BlurCopyTask(ProverProgramHolder programHolder) {
        this.programHolder = programHolder;
    }

    public void init() {
        texturedRect.init();
    }

    @Override
    public void draw(IGlTexture texture) {
        // The program comes from the shared holder, so it must already be loaded there.
        programHolder.blurCopyProgram.draw(texture, texturedRect);
    }

    public void draw(IGlTexture texture, IFrameBufferObject frameBuffer) {
        // The framebuffer is bound as target only around this one draw and is unbound right after
        // it.
        frameBuffer.bindAsTarget();
        draw(texture);
        frameBuffer.unbindAsTarget();
    }
}
