package io.prover.cameralib.gl.lib;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLES30;

/**
 * A pbuffer surface to draw a frame once and blit it to window surfaces (GLES 3).
 */
public class OffscreenSurface extends EglSurfaceBase {

    /**
     * Starts at 1x1 until resize gives the real size.
     */
    public OffscreenSurface(EglCore eglCore) {
        super(eglCore);
        resize(1, 1);
    }

    /**
     * Makes a new pbuffer of the size; its content is lost.
     */
    public void resize(int width, int height) {
        if (width == this.width && height == this.height) return;
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(eglSurface);
        }
        eglSurface = eglCore.createOffscreenSurface(width, height);
        setSize(width, height);
    }

    /**
     * Copies this surface's picture, scaled, into the target, which becomes current.
     */
    public void blitToSurface(WindowSurface target) {
        target.makeCurrentReadFrom(this);
        GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0, target.getWidth(), target.getHeight(),
                GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_LINEAR);
        GlUtil.checkGlError("blitToSurface", false);
    }
}
