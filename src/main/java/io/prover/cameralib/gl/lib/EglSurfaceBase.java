package io.prover.cameralib.gl.lib;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * An EGL surface of an EglCore, with the size it was given.
 */
public class EglSurfaceBase {
    protected final EglCore eglCore;
    protected EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    protected int width = -1;
    protected int height = -1;

    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /**
     * Draws to this surface while reading from the other one.
     */
    public void makeCurrentReadFrom(EglSurfaceBase readSurface) {
        eglCore.makeCurrent(eglSurface, readSurface.eglSurface);
    }

    /**
     * @return false when the frame could not be posted, e.g. the surface's consumer is gone
     */
    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(eglSurface);
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
        width = height = -1;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setViewport() {
        setViewport(width, height);
    }

    public void setViewport(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }
}
