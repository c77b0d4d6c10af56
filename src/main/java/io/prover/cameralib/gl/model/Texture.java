package io.prover.cameralib.gl.model;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * A GL texture of one target, with the min/mag filter it returns to on setScaleMode(0).
 */
public class Texture implements IGlTexture {
    public int texId;
    protected final int target;
    protected GlTextures textures;
    private int defaultMinFilter = GLES20.GL_LINEAR;
    private int defaultMagFilter = GLES20.GL_LINEAR;

    public Texture(int target) {
        this.target = target;
    }

    public Texture(GlTextures textures, int target) {
        this.target = target;
        this.textures = textures;
        this.texId = textures.getNextTexture();
    }

    public void bind() {
        GLES20.glBindTexture(target, texId);
    }

    /**
     * Uploads width x height pixels of 1 (alpha), 3 (RGB) or 4 (RGBA) bytes and sets both
     * filters; the texture stays bound.
     */
    public void setTextureData(int components, int width, int height, ByteBuffer data, int filter) {
        int format = components == 1 ? GLES20.GL_ALPHA : components == 3 ? GLES20.GL_RGB : GLES20.GL_RGBA;
        bind();
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(target, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, data);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        setDefaultMinMagFilter(filter, filter);
    }

    @Override
    public int getTextureId() {
        return texId;
    }

    /**
     * Sets the min filter to mode (and the mag filter to its non-mipmap kind); 0 restores the
     * default filters. Leaves the texture bound.
     */
    @Override
    public void setScaleMode(int mode) {
        int min = mode == 0 ? defaultMinFilter : mode;
        int mag = mode == 0 ? defaultMagFilter
                : (mode == GLES20.GL_NEAREST || mode == GLES20.GL_NEAREST_MIPMAP_NEAREST || mode == GLES20.GL_NEAREST_MIPMAP_LINEAR)
                ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
        bind();
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, min);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, mag);
    }

    @Override
    public void setDefaultMinMagFilter(int min, int mag) {
        defaultMinFilter = min;
        defaultMagFilter = mag;
        setScaleMode(0);
    }

    @Override
    public boolean isFloat() {
        return false;
    }

    @Override
    public boolean isHalfFloat() {
        return false;
    }
}
