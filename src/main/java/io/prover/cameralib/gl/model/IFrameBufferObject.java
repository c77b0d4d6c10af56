package io.prover.cameralib.gl.model;

/**
 * A framebuffer that draws can be directed into.
 */
public interface IFrameBufferObject {
    /** Binds the framebuffer and sets the viewport to its size. */
    void bindAsTarget();

    /** Binds the default framebuffer again. */
    void unbindAsTarget();
}
