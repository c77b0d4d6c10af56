/*
 * Anything that supplies its transform matrix as a float array.
 */
package io.prover.cameralib.gl.model;

public interface IGlTransformable {
    float[] getTransformMatrix();
}
