/*
 * Wraps a SurfaceTexture as an EGL window surface and tracks its size and aspect ratio. Unlike
 * GlSurfaceOutput, init does not apply the stored size. Instead, makeCurrent re-applies it after
 * binding the surface, and release binds the surface before releasing it. Methods that use the
 * window surface need init to have run first.
 */
package io.prover.cameralib.gl;

import android.graphics.SurfaceTexture;

import io.prover.cameralib.gl.lib.EglCore;
import io.prover.cameralib.gl.lib.EglSurfaceBase;
import io.prover.cameralib.gl.lib.WindowSurface;

public class GlSurfaceTextureOutput {
    private final SurfaceTexture mSurfaceTexture;

    private int width;
    private int height;
    private float mSurfaceAspectRatio;
    private WindowSurface mWindowSurface;

    public GlSurfaceTextureOutput(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
        mSurfaceAspectRatio = 1f;
    }

    public void init(EglCore eglCore) {
        mWindowSurface = new WindowSurface(eglCore, mSurfaceTexture);
    }

    public void makeCurrent() {
        mWindowSurface.makeCurrent();
        // Re-applies the stored size each time the surface becomes current, including a size that
        // was set before init.
        setSize(width, height);
    }

    public void setViewport() {
        mWindowSurface.setViewport();
    }

    public void release() {
        mWindowSurface.makeCurrent();
        mWindowSurface.release();
    }

    public boolean swapBuffers() {
        return mWindowSurface.swapBuffers();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (mWindowSurface != null) {
            mWindowSurface.setSize(width, height);
        }
        // Example: 1920 by 1080 gives about 1.778. Because this is float division, a zero height
        // gives Infinity, or NaN for 0/0, instead of throwing.
        mSurfaceAspectRatio = ((float) width) / height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void makeCurrentReadFrom(EglSurfaceBase eglSurfaceBase) {
        mWindowSurface.makeCurrentReadFrom(eglSurfaceBase);
    }

    public WindowSurface getEglSurface() {
        return mWindowSurface;
    }

}
