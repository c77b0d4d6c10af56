/*
 * Runs the pack-to-luminance GL program over a quad covering the whole viewport, either into
 * whatever target is already bound or into a given framebuffer. init must run once before any draw
 * so the quad is ready. The shared program holder must already be loaded.
 */
package io.prover.cameralib.gl.prog;

import io.prover.cameralib.gl.model.IFrameBufferObject;
import io.prover.cameralib.gl.model.IGlTexture;
import io.prover.cameralib.gl.model.TexturedRect;

/**
 * Class that makes all relative operations to pack to LUMINANCE texture
 * NOT THREAD-SAFE!!!
 */
public class PackToLuminanceTask {

    private TexturedRect texturedRect = new TexturedRect(-1, -1, 1, 1 );
    private final ProverProgramHolder programHolder;

    public PackToLuminanceTask(ProverProgramHolder programHolder) {
        this.programHolder = programHolder;
    }


    public void init() {
        texturedRect.init();
    }


    public void draw(IGlTexture sourceTexture, int frameNumber) {
        programHolder.packToLuminanceProgram.draw(sourceTexture, texturedRect, frameNumber);

    }

    public void draw(IGlTexture sourceTexture, IFrameBufferObject destFbo, int frameNumber) {
        // Binding before and unbinding after keeps the draw confined to destFbo and restores the
        // default target.
        destFbo.bindAsTarget();
        draw(sourceTexture, frameNumber);
        destFbo.unbindAsTarget();
    }
}
