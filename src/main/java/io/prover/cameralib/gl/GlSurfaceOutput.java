/*
 * Wraps an Android Surface as an EGL window surface. The size can be set before init; init creates
 * the WindowSurface on the given EglCore and applies the stored size. Every method except setSize,
 * setPresentationTime and the getters uses the window surface, so those must be called after init.
 */
package io.prover.cameralib.gl;

import android.view.Surface;

import io.prover.cameralib.gl.lib.EglCore;
import io.prover.cameralib.gl.lib.EglSurfaceBase;
import io.prover.cameralib.gl.lib.WindowSurface;

public class GlSurfaceOutput {
    private final Surface mSurface;

    private int width;
    private int height;
    private WindowSurface mWindowSurface;

    public GlSurfaceOutput(Surface surface) {
        mSurface = surface;
    }

    public void init(EglCore eglCore) {
        mWindowSurface = new WindowSurface(eglCore, mSurface, true);
        // Applies a size stored before init. Until init, setSize only records the values.
        setSize(width, height);
    }

    public void makeCurrent() {
        // The viewport is reset each time the surface is made current, so it follows the latest
        // setSize.
        mWindowSurface.makeCurrent();
        mWindowSurface.setViewport();
    }

    public void makeCurrentReadFrom(EglSurfaceBase eglSurfaceBase) {
        mWindowSurface.makeCurrentReadFrom(eglSurfaceBase);
    }

    public void release() {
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
    }

    public void setViewport() {
        mWindowSurface.setViewport();
    }

    public void setPresentationTime(long presentationTime) {
        if (mWindowSurface != null) {
            mWindowSurface.setPresentationTime(presentationTime);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public WindowSurface getEglSurface() {
        return mWindowSurface;
    }

}
