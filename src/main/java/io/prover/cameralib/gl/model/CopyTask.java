/*
 * Draws a texture onto a full-screen textured rectangle, using programs from the shared
 * ProgramHolder. It can draw to the current target, into a framebuffer, or through a transform
 * matrix. init must prepare the rectangle before any draw.
 */
package io.prover.cameralib.gl.model;

import io.prover.cameralib.gl.prog.ProgramHolder;

public class CopyTask implements ITexturedTask {

    private TexturedRect texturedRect = TexturedRect.fullScreen();

    private final ProgramHolder programHolder;

    public CopyTask(ProgramHolder programHolder) {
        this.programHolder = programHolder;
    }

    public void init() {
        texturedRect.init();
    }

    @Override
    public void draw(IGlTexture glTexture) {
        // Camera textures go through readCameraProgram, and any other texture uses drawTexture.
        if (glTexture instanceof CameraTexture) {
            programHolder.readCameraProgram.draw((CameraTexture) glTexture, texturedRect);
        } else {
            programHolder.drawTexture.draw(glTexture, texturedRect);
        }
    }

    public void draw(
            IGlTexture glTexture,
            final IFrameBufferObject frameBuffer
    ) {
        // Binding brackets this single draw, so the framebuffer is a target only while this
        // texture is drawn.
        frameBuffer.bindAsTarget();
        draw(glTexture);
        frameBuffer.unbindAsTarget();
    }

    public void draw(IGlTexture glTexture, float[] matrix) {
        programHolder.drawTextureScaled.draw(glTexture, texturedRect, matrix);
    }
}
