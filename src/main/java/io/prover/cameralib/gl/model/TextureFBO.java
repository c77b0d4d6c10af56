package io.prover.cameralib.gl.model;

import android.opengl.GLES20;
import android.opengl.GLES30;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.lib.GlUtil;
import io.prover.cameralib.gl.lib.WindowSurface;

import java.nio.ByteBuffer;

/**
 * A 2D texture with a framebuffer drawing into it (and optionally a depth buffer). Sizing it again
 * keeps the framebuffer and reallocates the storage.
 */
public class TextureFBO extends Texture implements IFrameBufferObject {
    public Size size;
    private int fbo;
    private int depthBuffer;

    public TextureFBO(int texId) {
        super(GLES20.GL_TEXTURE_2D);
        this.texId = texId;
    }

    public TextureFBO(GlTextures textures) {
        super(textures, GLES20.GL_TEXTURE_2D);
    }

    /**
     * @param components 3 for RGB, 4 for RGBA
     */
    public void initForSize(Size size, int components) {
        init(size.width, size.height, components, false);
    }

    public void initForSize(int width, int height, int components) {
        init(width, height, components, false);
    }

    public void initForSizeWithDepth(Size size, int components) {
        init(size.width, size.height, components, true);
    }

    private void init(int width, int height, int components, boolean withDepth) {
        if (fbo == 0) {
            int[] names = new int[1];
            GLES20.glGenFramebuffers(1, names, 0);
            fbo = names[0];
        }
        setTextureData(components, width, height, null, GLES20.GL_LINEAR);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
        if (withDepth) {
            if (depthBuffer == 0) {
                int[] names = new int[1];
                GLES20.glGenRenderbuffers(1, names, 0);
                depthBuffer = names[0];
            }
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        }
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer not complete: 0x" + Integer.toHexString(status));
        }
        size = new Size(width, height);
        GlUtil.checkGlError("TextureFBO init " + size, true);
    }

    public boolean isInitialized() {
        return fbo != 0 && size != null;
    }

    @Override
    public void bindAsTarget() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glViewport(0, 0, size.width, size.height);
    }

    @Override
    public void unbindAsTarget() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Makes this framebuffer the source of blits (GLES 3).
     */
    public void bindAsReadSource() {
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, fbo);
    }

    public void unbindAsReadSource() {
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, 0);
    }

    /**
     * Copies the picture, scaled to width x height, into the surface, which becomes current (GLES 3).
     */
    public void blitBltToSurface(WindowSurface surface, int width, int height) {
        surface.makeCurrent();
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, fbo);
        GLES30.glBlitFramebuffer(0, 0, size.width, size.height, 0, 0, width, height,
                GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_LINEAR);
        GlUtil.checkGlError("blitBltToSurface", false);
    }

    /**
     * Reads the whole picture into the buffer, in the given format and type.
     */
    public void read(ByteBuffer buffer, int format, int type) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
        GLES20.glReadPixels(0, 0, size.width, size.height, format, type, buffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void generateMipMap() {
        bind();
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }

    /**
     * Deletes the framebuffer and depth buffer; the texture id goes back with its GlTextures.
     */
    public void release() {
        if (fbo != 0) GLES20.glDeleteFramebuffers(1, new int[]{fbo}, 0);
        if (depthBuffer != 0) GLES20.glDeleteRenderbuffers(1, new int[]{depthBuffer}, 0);
        fbo = 0;
        depthBuffer = 0;
        size = null;
    }
}
