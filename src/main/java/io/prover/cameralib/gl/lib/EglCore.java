/*
 * Sets up EGL for one thread. The constructor connects to the default display, tries a GLES 3
 * context when asked and otherwise falls back to GLES 2, keeping the config that context was made
 * with. Window and pbuffer surfaces are made with that same config, then bound, swapped and
 * destroyed through this class. release unbinds everything and ends the display connection.
 */
package io.prover.cameralib.gl.lib;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * EGL display, config and context of one render thread. Surfaces made from it share its context.
 */
public class EglCore {
    private static final String TAG = "EglCore";
    /** The config must be usable for a MediaRecorder / MediaCodec input surface. */
    public static final int FLAG_RECORDABLE = 1;
    /** Ask for GLES 3 first, falling back to GLES 2. */
    public static final int FLAG_TRY_GLES3 = 2;
    /**
     * An attribute key added to the config request, with value 1, only under FLAG_RECORDABLE.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    /**
     * Starts as EGL_NO_CONTEXT so the constructor can tell whether an attempt succeeded.
     */
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private int glVersion;

    public EglCore(EGLContext sharedContext, int flags) {
        // A null shared context means the new context shares with none.
        if (sharedContext == null) sharedContext = EGL14.EGL_NO_CONTEXT;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Writes the major and minor version into version, which nothing reads afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        if ((flags & FLAG_TRY_GLES3) != 0) {
            createContext(sharedContext, flags, 3);
        }
        // Reached when GLES 3 was not asked for, or when that attempt left no context.
        if (context == EGL14.EGL_NO_CONTEXT || context == null) {
            createContext(sharedContext, flags, 2);
        }
        if (context == EGL14.EGL_NO_CONTEXT || context == null) {
            throw new RuntimeException("Unable to create EGL context");
        }
        int[] values = new int[1];
        // Asks for the client version of the context actually made. If the query fails, the
        // version set in createContext stays.
        if (EGL14.eglQueryContext(display, context, EGL14.EGL_CONTEXT_CLIENT_VERSION, values, 0)) {
            glVersion = values[0];
        }
        Log.d(TAG, "EGLContext created, client version " + glVersion);
    }

    private void createContext(EGLContext sharedContext, int flags, int version) {
        int renderableType = version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        // Requests 8 bits per channel and a 16-bit depth buffer. Without FLAG_RECORDABLE the slot
        // holds EGL_NONE, which ends the list there, so the 1 after it is never read.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Takes only the first matching config. On failure it returns with all fields untouched,
        // leaving the fallback to the constructor.
        if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] == 0) {
            Log.w(TAG, "unable to find an RGBA8888 config for GLES " + version);
            return;
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE};
        EGLContext created = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttribs, 0);
        // Fields change only on success, so a failed GLES 3 attempt leaves context at
        // EGL_NO_CONTEXT for the GLES 2 try.
        if (EGL14.eglGetError() == EGL14.EGL_SUCCESS && created != null) {
            config = configs[0];
            context = created;
            glVersion = version;
        }
    }

    public int getGlVersion() {
        return glVersion;
    }

    /**
     * surface is a window object EGL accepts, such as a Surface or SurfaceTexture.
     */
    EGLSurface createWindowSurface(Object surface) {
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
        GlUtil.checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) throw new RuntimeException("surface was null");
        return eglSurface;
    }

    EGLSurface createOffscreenSurface(int width, int height) {
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
        GlUtil.checkEglError("eglCreatePbufferSurface");
        if (eglSurface == null) throw new RuntimeException("surface was null");
        return eglSurface;
    }

    void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }

    /**
     * Draws and reads on the surface; EGL_NO_SURFACE binds the context alone.
     */
    public void makeCurrent(EGLSurface eglSurface) {
        makeCurrent(eglSurface, eglSurface);
    }

    void makeCurrent(EGLSurface drawSurface, EGLSurface readSurface) {
        if (!EGL14.eglMakeCurrent(display, drawSurface, readSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Returns EGL's result without throwing, so the caller decides what a failed swap means.
     */
    boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    /**
     * The timestamp, in nanoseconds, is attached to the next buffer swapped on this surface.
     */
    void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    /**
     * Unbinds and destroys the context; the core can't be used afterwards.
     */
    public void release() {
        // A repeated call skips the EGL teardown, because display is EGL_NO_DISPLAY by then.
        if (display != EGL14.EGL_NO_DISPLAY && display != null) {
            // Unbinds the context from this thread before destroying it and terminating the
            // display.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }
}
