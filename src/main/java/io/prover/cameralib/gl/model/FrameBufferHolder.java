/*
 * Creates and deletes a set of offscreen framebuffers, each backed by its own RGB texture of one
 * shared size, so textures can be rendered into and then sampled. init calls GLES20, so it needs a
 * current GL context. deinit frees both sets of names and clears the arrays, and isInitialised
 * reads that state.
 */
package io.prover.cameralib.gl.model;

import android.opengl.GLES20;

import io.prover.cameralib.camera2.Size;

public class FrameBufferHolder {

    public int[] fboNames;
    public int[] textureNames;
    public Size size;

    public void init(int buffersCount, Size size) {
        this.size = size;
        fboNames = new int[buffersCount];
        textureNames = new int[buffersCount];
        GLES20.glGenFramebuffers(buffersCount, fboNames, 0);
        GLES20.glGenTextures(buffersCount, textureNames, 0);
        for (int i = 0; i < buffersCount; ++i) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboNames[i]);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureNames[i]);
            // Null pixel data allocates width by height storage without uploading anything, and
            // nearest filtering keeps texel values unblended when sampled.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, size.width, size.height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureNames[i], 0);
            // Unbinding after each pair leaves the default framebuffer and no texture bound once
            // init returns.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    public void deinit() {
        if (null != fboNames) {
            GLES20.glDeleteFramebuffers(fboNames.length, fboNames, 0);
        }
        if (null != textureNames) {
            GLES20.glDeleteTextures(textureNames.length, textureNames, 0);
        }
        fboNames = null;
        textureNames = null;
    }

    /**
     * Only fboNames is checked, which works because init sets both arrays and deinit nulls both
     * together.
     */
    boolean isInitialised() {
        return fboNames != null;
    }
}
