package io.prover.cameralib.gl.lib;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * An EGL window surface drawing into a Surface (e.g. a recorder's input) or a SurfaceTexture (e.g.
 * a TextureView's).
 */
public class WindowSurface extends EglSurfaceBase {
    private Surface surface;
    private final boolean releaseSurface;

    /**
     * @param releaseSurface release the Surface with this window surface
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);
        this.releaseSurface = false;
        eglSurface = eglCore.createWindowSurface(surfaceTexture);
    }

    @Override
    public void release() {
        super.release();
        if (surface != null && releaseSurface) {
            surface.release();
        }
        surface = null;
    }
}
