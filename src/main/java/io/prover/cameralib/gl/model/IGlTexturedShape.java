/*
 * A shape that binds its coordinates to shader attribute handles and then draws itself.
 */
package io.prover.cameralib.gl.model;

public interface IGlTexturedShape {
    void bindCoordinates(int textureCoordinateHandle, int positionHandle);
    void draw();
}
