/*
 * Binds an IVideoOutput to an EGL window surface. A Surface is preferred, and a SurfaceTexture is
 * the fallback. If the output provides neither, no window surface is made and isInitialised stays
 * false. Width and height always come from the output, and presentation times are passed to both
 * the window surface and the output.
 */
package io.prover.cameralib.gl;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import io.prover.cameralib.gl.lib.EglCore;
import io.prover.cameralib.gl.lib.EglSurfaceBase;
import io.prover.cameralib.gl.lib.WindowSurface;
import io.prover.cameralib.model.IVideoOutput;
import io.prover.common.util.ErrorReporter;

public class GlVideoOutput {
    public final IVideoOutput output;

    private WindowSurface mWindowSurface;

    public GlVideoOutput(IVideoOutput output) {
        this.output = output;
    }

    public void init(EglCore eglCore) {
        Surface surface = output.getSurface();
        // The SurfaceTexture is used only when getSurface returns null. When both are null,
        // mWindowSurface stays null.
        if (surface != null) {
            mWindowSurface = new WindowSurface(eglCore, surface, true);
            mWindowSurface.setSize(output.getWidth(), output.getHeight());
        } else {
            SurfaceTexture surfaceTexture = output.getSurfaceTexture();
            if (surfaceTexture != null) {
                mWindowSurface = new WindowSurface(eglCore, surfaceTexture);
                // Sets the texture's default buffer size so its buffers match the output's
                // dimensions.
                surfaceTexture.setDefaultBufferSize(output.getWidth(), output.getHeight());
                mWindowSurface.setSize(output.getWidth(), output.getHeight());
            }
        }
        if (mWindowSurface != null) {
            ErrorReporter.log("Initialised video output: " + output.getId());
            Log.d(CameraRendererBase.TAG, "Initialised video output: " + output.getId());
        }
    }

    /**
     * Like swapBuffers and makeCurrentReadFrom, this assumes init produced a window surface;
     * isInitialised reports whether it did.
     */
    public void makeCurrent() {
        mWindowSurface.makeCurrent();
        mWindowSurface.setViewport(output.getWidth(), output.getHeight());
    }

    public void makeCurrentReadFrom(EglSurfaceBase eglSurfaceBase) {
        mWindowSurface.makeCurrentReadFrom(eglSurfaceBase);
    }

    /**
     * A second call does nothing, because the field is nulled. The logged Exception records the
     * stack trace of the caller that released the output.
     */
    public void release() {
        if (mWindowSurface != null) {
            mWindowSurface.release();
            mWindowSurface = null;
            Log.d(CameraRendererBase.TAG, "Released video output: " + output.getId(), new Exception());
        }
    }

    public boolean swapBuffers() {
        return mWindowSurface.swapBuffers();
    }

    public void setPresentationTime(long presentationTime) {
        if (mWindowSurface != null) {
            mWindowSurface.setPresentationTime(presentationTime);
        }
        // The output receives the time even when no window surface exists.
        output.setPresentationTime(presentationTime);
    }

    public int getWidth() {
        return output.getWidth();
    }

    public int getHeight() {
        return output.getHeight();
    }

    public WindowSurface getEglSurface() {
        return mWindowSurface;
    }

    public boolean isInitialised() {
        return mWindowSurface != null;
    }
}
