/*
 * Renders an input texture into a framebuffer object through CopyToLuminanceProgram. Every draw
 * uses one rect with corners (-1,-1) and (1,1). init prepares that rect and should run before the
 * first draw.
 */
package io.prover.cameralib.gl.prog;

import io.prover.cameralib.gl.model.IFrameBufferObject;
import io.prover.cameralib.gl.model.IGlTexture;
import io.prover.cameralib.gl.model.TexturedRect;

/***
 * Simple wrapper class to draw texture on another texture while writing only first channel
 */
public class CopyToLuminanceTask {
    private final ProverProgramHolder programHolder;
    private TexturedRect texturedRect = new TexturedRect(-1, -1, 1, 1);

    public CopyToLuminanceTask(ProverProgramHolder programHolder) {
        this.programHolder = programHolder;
    }

    public void init() {
        texturedRect.init();
    }

    /**
     * scaleMode is passed straight to the program; 0 keeps the input's current minification
     * filter.
     */
    public void draw(IGlTexture inputTexture, IFrameBufferObject bufferObject, int scaleMode) {
        bufferObject.bindAsTarget();
        programHolder.copyToLuminanceProgram.draw(inputTexture, texturedRect, scaleMode);
        bufferObject.unbindAsTarget();
    }

}
