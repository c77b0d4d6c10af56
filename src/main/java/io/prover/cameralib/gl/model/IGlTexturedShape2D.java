package io.prover.cameralib.gl.model;

/**
 * Marker for 2D textured OpenGL shapes.
 */
public interface IGlTexturedShape2D extends IGlTexturedShape {
}
