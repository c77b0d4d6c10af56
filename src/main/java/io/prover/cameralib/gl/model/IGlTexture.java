/*
 * Exposes a GL texture's id, filtering and scale settings, and whether it stores float or
 * half-float data.
 */
package io.prover.cameralib.gl.model;

public interface IGlTexture {
    int getTextureId();
    void setScaleMode(int mode);
    void setDefaultMinMagFilter(int min, int mag);
    boolean isFloat();
    boolean isHalfFloat();
}
