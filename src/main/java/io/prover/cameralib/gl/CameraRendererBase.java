/*
 * Runs a dedicated thread with its own Looper and EGL context that receives camera frames from a
 * SurfaceTexture and draws each one into up to two outputs, a recorder surface and a screen
 * surface. run prepares the looper, creates the render handler, sets up GL through initGL and
 * initGLComponents, signals readiness, loops, and tears GL down once the loop ends. Each
 * onFrameAvailable call picks one of four render paths from the render mode and the GL resources
 * that exist, counts failed buffer swaps, and reports frame rate to the main thread. Subclasses
 * supply the program holder and render handler, and may extend draw and GL setup.
 */
package io.prover.cameralib.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.prover.cameralib.ICameraControls2;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.lib.EglCore;
import io.prover.cameralib.gl.lib.GlUtil;
import io.prover.cameralib.gl.lib.OffscreenSurface;
import io.prover.cameralib.gl.model.CameraTexture;
import io.prover.cameralib.gl.model.CopyTask;
import io.prover.cameralib.gl.model.GlTextures;
import io.prover.cameralib.gl.model.TextureFBO;
import io.prover.cameralib.gl.prog.ProgramHolder;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.IVideoOutput;
import io.prover.cameralib.util.FrameRateCounter;
import io.prover.common.util.ErrorReporter;

public abstract class CameraRendererBase<T extends RenderHandler, P extends ProgramHolder> extends Thread implements SurfaceTexture.OnFrameAvailableListener, ICameraRenderer<T> {
    private static final String THREAD_NAME = "CameraRendererThread";
    protected static final String TAG = CameraRendererBase.class.getSimpleName();

    /**
     * Use Frame Buffer Object to render camera input into
     */
    private static final boolean USE_FBO = true;

    /**
     * Use secondary Surface when rendering
     */
    private static final boolean USE_OFFSCREEN_SURFACE = false;

    /**
     * Created in initGL on the render thread and released in deinitGL; stays null until the thread
     * has started, which setRecorderTarget and setScreenTarget check before doing any GL work.
     */
    protected EglCore mEglCore;

    protected final Handler mainThHandler = new Handler(Looper.getMainLooper());
    protected final GlTextures textures = new GlTextures();
    protected final CameraTexture cameraTexture = new CameraTexture();

    /**
     * Holds GPU processing logic
     */
    protected final P mProgramHolder;

    /**
     * Size of the recorded video
     */
    protected Size mVideoSize;

    /**
     * Wrapper for GL Surface of the recorder output.
     * Will also hold GL Context to render into
     */
    protected GlVideoOutput mRecordSurface;

    /**
     * Wrapper for GL Surface for screen output. Shared GL context with mRecorderSurface (library will pick first non-null)
     */
    protected GlVideoOutput mScreenOutput;

    /**
     * Optionally when onFrame got, render camera texture into this offreen surface and then blit into recorder and screen output surfaces
     */
    protected TextureFBO mTextureFBO;
    private OffscreenSurface offscreenSurface;

    /**
     * Holds how to render camera texture into draw/screen surface
     */
    protected final PreviewMatrixHolder previewMatrixHolder = new PreviewMatrixHolder();

    /**
     * Copies camera frame from one texture into the other texture or screen
     */
    protected final CopyTask mCopyTask;

    /**
     * Messages processor (holds thread interface to which can be posted from other threads to intercat with render)
     */
    protected T mHandler;

    /**
     * Frame rate counter for reporting FPS to the listener
     */
    private final FrameRateCounter frameRateCounter = new FrameRateCounter(120, 10);

    /**
     * Listeners of events from renderer (frame rate update, onReady and onFinished callbacks)
     */
    private ICameraControls2.FpsListener fpsListener;
    private OnRendererReadyListener onRendererReadyListener;
    private OnRendererFinishedListener onRendererFinishedListener;

    /**
     * Adjusts SurfaceTexture timestamps before they become recorder presentation times;
     * setCameraTimebase configures it.
     */
    private final TimestampFixer timestampFixer = new TimestampFixer();

    /**
     * Reset to true at the start of every render path and set from swapBuffers, so after each
     * frame they tell onFrameAvailable which output failed.
     */
    protected boolean renderRecorderOk = true, renderSurfaceOk = true; // last render result
    /**
     * Even with a recorder surface present, frames go to it only while this is true; it is cleared
     * whenever the recorder surface is dropped.
     */
    protected boolean renderToRecorder = false;
    private int renderMode = RENDER_MODE_DRAW_TEXTURE;

    /**
     * Volatile because isReady and waitToStart read it from other threads, while run sets it on
     * the render thread.
     */
    private volatile boolean ready = false;
    private Throwable coughtException;
    private boolean shutdownRequested;
    private boolean logRenderTime;
    /**
     * Counts failed swaps on outputs that report themselves ready; once it passes 24, the render
     * loop is shut down.
     */
    protected int badFrameCount = 0;
    protected Context mContext;

    public CameraRendererBase(final Context context, boolean enableOffscreenSurface, boolean withDepth) {
        // The static flag is false, so the argument alone decides whether offscreen surface
        // rendering is allowed; initGLComponents still requires GLES 3 or higher.
        this.enableOffscreenSurfaceRendering = USE_OFFSCREEN_SURFACE | enableOffscreenSurface;
        this.withDepth = withDepth;
        setName(THREAD_NAME);

        // createProgramHolder is called from this base constructor, before any subclass field
        // initialisers have run, so implementations must not depend on subclass fields.
        mProgramHolder = createProgramHolder();
        mCopyTask = new CopyTask(mProgramHolder);
        mContext = context;
    }

    /**
     * Runs on the render thread. The recorder surface, if any, is made current first; a recorder
     * that fails to initialise is dropped through setRecorderTarget(null, null). Otherwise the
     * screen surface is made current, and with neither one the context is made current with no
     * surface, so that initGLComponents always has a current context.
     */
    public void initGL() {
        boolean init = false;
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
        if (mRecordSurface != null) {
            mRecordSurface.init(mEglCore);
            if (mRecordSurface.isInitialised()) {
                init = true;
                mRecordSurface.makeCurrent();
            } else {
                setRecorderTarget(null, null);
            }
        }
        if (mScreenOutput != null) {
            mScreenOutput.init(mEglCore);
            if (!init) {
                mScreenOutput.makeCurrent();
                init = true;
            }
        }
        if (!init) mEglCore.makeCurrent(EGL14.EGL_NO_SURFACE);
        initGLComponents();

        // Clears the screen and gives the preview matrix the screen size before the first frame
        // arrives.
        if (mScreenOutput != null) {
            updateScreenTextureSize(mScreenOutput.getWidth(), mScreenOutput.getHeight());
        }
        GlUtil.checkGlError("init done", true);
    }

    private void onPreSetupGLComponents() {

    }

    protected void initGLComponents() {
        onPreSetupGLComponents();

        GlUtil.checkGlError("init start", true);
        mProgramHolder.load(mContext, mEglCore.getGlVersion());
        mCopyTask.init();
        textures.init();
        GlUtil.checkGlError("genTextures", true);

        cameraTexture.init(textures, this);

        // The FBO is sized from the recorder output if there is one, otherwise from mVideoSize;
        // with neither, it is created but left unsized until setRecorderTarget sizes it.
        mTextureFBO = new TextureFBO(textures.getNextTexture());
        if(mRecordSurface != null) mTextureFBO.initForSize(mRecordSurface.output.getSize(), 3);
        else if (mVideoSize != null) mTextureFBO.initForSize(mVideoSize, 3);

        if (mEglCore.getGlVersion() >= 3 && enableOffscreenSurfaceRendering) {
            offscreenSurface = new OffscreenSurface(mEglCore);
            if (mRecordSurface != null) {
                offscreenSurface.resize(mRecordSurface.output.getWidth(), mRecordSurface.output.getHeight());
            }
        }
    }

    /**
     * Must run on the render thread while the context still exists; mEglCore is released last
     * because the objects before it are released inside that context.
     */
    protected void deinitGL() {
        cameraTexture.deInit();
        mProgramHolder.release();

        if (mScreenOutput != null) mScreenOutput.release();
        if (mRecordSurface != null) mRecordSurface.release();
        if (mTextureFBO != null) mTextureFBO.release();
        if (offscreenSurface != null) offscreenSurface.release();

        textures.release();
        mEglCore.release();
    }

    protected abstract P createProgramHolder();

    protected abstract T createRenderHandler();

    /**
     * ready is set and waiters are woken under the monitor that waitToStart waits on; the ready
     * listener is then posted to the main thread rather than called on the render thread.
     */
    protected void onSetupComplete() {
        synchronized (this) {
            ready = true;
            notifyAll();
        }
        if (onRendererReadyListener != null) {
            mainThHandler.post(onRendererReadyListener::onRendererReady);
        }
    }

    /**
     * The screen rotation is handed to the camera texture before the thread starts, so it is
     * already in place when run sets up GL.
     */
    public synchronized CameraRendererBase start(int screenRotation) {
        cameraTexture.setScreenRotation(screenRotation);
        super.start();
        return this;
    }

    @Override
    public void run() {
        // Looper.prepare must come before createRenderHandler and before Looper.loop. The loop
        // then runs until shutdown quits it or an exception escapes from a message or callback.
        Looper.prepare();
        mHandler = createRenderHandler();

        initGL();

        onSetupComplete();

        coughtException = null;
        try {
            Looper.loop();
        } catch (Throwable e) {
            Log.e(TAG, "got renderer exception", e);
            ErrorReporter.reportError(e);
            coughtException = e;
        }
        // Cleared before deinitGL, so isReady and isRecording report false while GL resources are
        // being released.
        ready = false;
        deinitGL();

        Thread.UncaughtExceptionHandler eh = getUncaughtExceptionHandler();
        if (eh != null && coughtException != null) eh.uncaughtException(CameraRendererBase.this, coughtException);

        // The finished listener is called on the render thread, under this object's lock, after
        // all GL resources are gone.
        synchronized (this) {
            if (onRendererFinishedListener != null) onRendererFinishedListener.onRendererFinished();
        }
    }

    /**
     * Request shutdown on render thread
     */
    protected void shutdown() {
        // Looper.myLooper() returns the looper of the calling thread, so this method only stops
        // rendering when it runs on the render thread; quitSafely lets messages already due be
        // handled first.
        shutdownRequested = true;
        Looper.myLooper().quitSafely();
    }

    @Override
    public void waitToStart() {
        synchronized (this) {
            while (!ready && isAlive()) try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void waitToStop() {
        try {
            if (!isAlive()) return;
            join();
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // With no output at all, the method returns before the camera texture is updated or any
        // frames are counted.
        if (mRecordSurface == null && mScreenOutput == null) return; // notihng to render into
        long begin = System.currentTimeMillis();

        // Holding the lock makes frame rendering exclusive with setRenderMode, setFpsListener and
        // isRecording, which lock the same monitor.
        synchronized (this) {
            cameraTexture.updateTextureToLatestFrame();
            long timestamp = timestampFixer.fix(surfaceTexture.getTimestamp());

            boolean rendered;
            // Each mode falls back to the plain double draw when its resource is missing. BLIT
            // needs the FBO and GLES 3, DRAW_TEXTURE needs the FBO, and OFFSCREEN_BUFFER needs the
            // offscreen surface; any other mode value also uses the double draw.
            if (renderMode == RENDER_MODE_BLIT && mTextureFBO != null && mEglCore.getGlVersion() >= 3) {
                rendered = renderFBO_BLIT(timestamp);
            } else if (renderMode == RENDER_MODE_DRAW_TEXTURE && mTextureFBO != null) {
                rendered = renderFBO_DrawTexture(timestamp);
            } else if (renderMode == RENDER_MODE_OFFSCREEN_BUFFER && offscreenSurface != null) {
                rendered = renderOffscreenBuffer(timestamp);
            } else {
                rendered = renderDoubleDraw(timestamp);
            }
            // Failures count only for outputs that still report ready, so swaps that fail while an
            // output is being torn down are ignored. If both outputs fail every frame, the count
            // reaches 24 after 12 frames and 25 on the 13th, which triggers shutdown.
            if (!rendered) {
                if (!renderRecorderOk && mRecordSurface != null && mRecordSurface.output.isReady()) {
                    Log.e(TAG, "renderer swapBuffers failed: mRecordSurface");
                    ErrorReporter.log("renderer swapBuffers: mRecordSurface");
                    badFrameCount++;
                    if (badFrameCount > 24) {
                        shutdown();
                    }
                }
                if (!renderSurfaceOk && mScreenOutput != null && mScreenOutput.output.isReady()) {
                    Log.e(TAG, "renderer swapBuffers failed: mScreenOutput");
                    ErrorReporter.log("renderer swapBuffers: mScreenOutput");
                    badFrameCount++;
                    if (badFrameCount > 24) {
                        shutdown();
                    }
                }
                Log.e(TAG, "swapBuffers failed");
            }
        }

        long end = System.currentTimeMillis();
        if (logRenderTime) Log.d(TAG, "frame render took: " + (end - begin) + "; GL version: " + mEglCore.getGlVersion());

        // A negative value from the counter means no new rate to report. The listener is read into
        // a local so the posted runnable uses the listener seen on the render thread, even if it
        // is replaced later.
        float fps = frameRateCounter.addFrame();
        ICameraControls2.FpsListener listener = fpsListener;
        if (fps >= 0 && listener != null) mainThHandler.post(() -> listener.onFpsUpdate(fps));
    }


    /**
     * Fallback path: the whole scene is drawn once for each output, with that output's surface
     * made current. Only the recorder gets a presentation time.
     */
    private boolean renderDoubleDraw(final long timestamp) {
        renderRecorderOk = true;
        renderSurfaceOk = true;
        if (renderToRecorder && mRecordSurface != null) {
            mRecordSurface.makeCurrent();
            draw();
            mRecordSurface.setPresentationTime(timestamp);
            renderRecorderOk = mRecordSurface.swapBuffers();
        }
        if (mScreenOutput != null) {
            mScreenOutput.makeCurrent();
            draw();
            renderSurfaceOk = mScreenOutput.swapBuffers();
        }
        return renderRecorderOk && renderSurfaceOk;
    }

    /**
     * The scene is drawn once into the offscreen surface, which is then blitted into each output.
     * Nothing is drawn when there is neither an active recorder nor a screen.
     */
    private boolean renderOffscreenBuffer(final long timestamp) {

        renderRecorderOk = true;
        renderSurfaceOk = true;

        // renderToRecorder alone can start the draw even when mRecordSurface is null; the recorder
        // step below checks for null separately.
        if (renderToRecorder || mScreenOutput != null) {
            offscreenSurface.makeCurrent();
            offscreenSurface.setViewport();
            draw();
        }
        if (renderToRecorder && mRecordSurface != null) {
            offscreenSurface.blitToSurface(mRecordSurface.getEglSurface());
            mRecordSurface.setPresentationTime(timestamp);
            renderRecorderOk = mRecordSurface.swapBuffers();
        }

        if (mScreenOutput != null) {
            offscreenSurface.blitToSurface(mScreenOutput.getEglSurface());
            renderSurfaceOk = mScreenOutput.swapBuffers();
        }

        return renderRecorderOk && renderSurfaceOk;

    }

    /**
     * The scene is drawn once into the FBO, which is then bound as the read source and blitted
     * into each output at that output's own width and height.
     */
    private boolean renderFBO_BLIT(final long timestamp) {
        renderRecorderOk = true;
        renderSurfaceOk = true;

        if (renderToRecorder || mScreenOutput != null) {
            mTextureFBO.bindAsTarget();
            draw();
            mTextureFBO.unbindAsTarget(); // TODO: do we need this before bindAsReadSource()?
            mTextureFBO.bindAsReadSource();

            if (renderToRecorder && mRecordSurface != null) {
                mTextureFBO.blitBltToSurface(mRecordSurface.getEglSurface(), mRecordSurface.output.getWidth(), mRecordSurface.output.getHeight());
                mRecordSurface.setPresentationTime(timestamp);
                renderRecorderOk = mRecordSurface.swapBuffers();
            }
            if (mScreenOutput != null) {
                mTextureFBO.blitBltToSurface(mScreenOutput.getEglSurface(), mScreenOutput.output.getWidth(), mScreenOutput.output.getHeight());
                renderSurfaceOk = mScreenOutput.swapBuffers();
            }

            mTextureFBO.unbindAsReadSource();
        }

        return renderRecorderOk && renderSurfaceOk;

    }

    /**
     * The scene is drawn once into the FBO, and its texture is then copied into each output with
     * the copy task. The recorder gets a plain copy, while the screen copy uses the preview matrix
     * built from screen size, video size and scale mode.
     */
    protected boolean renderFBO_DrawTexture(final long timestamp) {
        renderRecorderOk = true;
        renderSurfaceOk = true;

        if (renderToRecorder || mScreenOutput != null) {
            mTextureFBO.bindAsTarget();
            draw();
            mTextureFBO.unbindAsTarget();
            mTextureFBO.bindAsReadSource();

            if (renderToRecorder && mRecordSurface != null) {
                mRecordSurface.makeCurrent();
                mCopyTask.draw(mTextureFBO);
                mRecordSurface.setPresentationTime(timestamp);
                renderRecorderOk = mRecordSurface.swapBuffers();
            }
            if (mScreenOutput != null) {
                mScreenOutput.makeCurrent();
                mCopyTask.draw(mTextureFBO, previewMatrixHolder.getMatrix());
                renderSurfaceOk = mScreenOutput.swapBuffers();
            }
            mTextureFBO.unbindAsReadSource();
        }

        GlUtil.checkGlError("Done draw texture", false);
        return renderRecorderOk && renderSurfaceOk;
    }

    /**
     * Clears the current target and draws the camera texture once the programs are loaded; the
     * overlay in the subclass builds on this.
     */
    protected void draw() {
        GlUtil.checkGlError("start", true);

        GLES20.glClearColor(1, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mProgramHolder.isInitialised()) {
            mCopyTask.draw(cameraTexture);
        }
        GlUtil.checkGlError("draw", true);
    }

    /**
     * Camera frames are delivered into this SurfaceTexture; it is only valid once initGLComponents
     * has initialised the camera texture.
     */
    public SurfaceTexture getInputTexture() {
        return cameraTexture.mCameraInputTexture;
    }

    /**
     * Returns null until run has created the handler on the render thread; waitToStart ensures it
     * has been created.
     */
    public T getRenderHandler() {
        return mHandler;
    }

    public CameraRendererBase setOnRendererReadyListener(OnRendererReadyListener onRendererReadyListener) {
        this.onRendererReadyListener = onRendererReadyListener;
        return this;
    }

    public ICameraRenderer setOnRendererFinishedListener(OnRendererFinishedListener onRendererFinishedListener) {
        this.onRendererFinishedListener = onRendererFinishedListener;
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    public void setRenderToRecorder(boolean renderToRecorder) {
        this.renderToRecorder = renderToRecorder;
    }

    public CameraRendererBase setLogRenderTime(boolean logRenderTime) {
        this.logRenderTime = logRenderTime;
        return this;
    }

    /**
     * Render camera frame into an FBO, then blit it into the output targets (needs GLES 3)
     */
    private static final int RENDER_MODE_BLIT = 0;

    /**
     * Render camera frame into an FBO, then draw its texture into each output target with the copy task
     */
    private static final int RENDER_MODE_DRAW_TEXTURE = 1;

    /**
     * Render camera frame into an offscreen surface, then blit it into each output target
     */
    private static final int RENDER_MODE_OFFSCREEN_BUFFER = 2;


    /**
     * Reads mEglCore, so it must be called after initGL has created it. Asking for BLIT on GLES
     * below 3 stores DRAW_TEXTURE instead.
     */
    public CameraRendererBase setRenderMode(int mode) {
        synchronized (this) {
            if (mode == RENDER_MODE_BLIT && mEglCore.getGlVersion() < 3) renderMode = RENDER_MODE_DRAW_TEXTURE;
            else renderMode = mode;
            return this;
        }
    }

    public CameraRendererBase setFpsListener(ICameraControls2.FpsListener fpsListener) {
        synchronized (this) {
            this.fpsListener = fpsListener;
            return this;
        }
    }

    /**
     * Passing the current target again does nothing. Otherwise the old recorder surface is
     * released and its output passed to the callback, which gets null when there was no old
     * surface. A ready target is wrapped and, if GL already exists, initialised and made current,
     * with the FBO and offscreen surface resized to it. A target that is not ready throws after
     * the old one has already been dropped.
     */
    public CameraRendererBase setRecorderTarget(IVideoFileOutput target, IVideoOutputReleasedCallback onOutputReleased) {
        if(mRecordSurface != null) {
            if(mRecordSurface.output == target) return this;
            mRecordSurface.release();
            IVideoOutput releasedOutput = mRecordSurface.output;
            mRecordSurface = null;
            renderToRecorder = false;
            if (onOutputReleased != null) {
                onOutputReleased.onRecorderReleased((IVideoFileOutput) releasedOutput);
            }
        }else if(onOutputReleased != null){
            onOutputReleased.onRecorderReleased(null);
        }
        // renderToRecorder is never set here, so frames reach a new target only after
        // setRenderToRecorder(true).
        if (target != null && target.isReady()) {
            mRecordSurface = new GlVideoOutput(target);
            if(mEglCore != null){
                mRecordSurface.init(mEglCore);
                mRecordSurface.makeCurrent();

                if(mTextureFBO != null) mTextureFBO.initForSize(target.getSize(), 3);
                if(offscreenSurface != null) offscreenSurface.resize(target.getWidth(), target.getHeight());
            }
            setVideoSize(target.getSize());
        }else if(target != null){
            throw new RuntimeException("Error: target not ready");
        }else {
            renderToRecorder = false;
            mRecordSurface = null;
        }
        return this;
    }

    /**
     * Passing the current screen target again only refreshes its size. Otherwise the old screen is
     * cleared to transparent black and swapped, so its last frame no longer shows, and then
     * released. A new target is initialised at once only if GL already exists; otherwise initGL
     * initialises it.
     */
    public CameraRendererBase setScreenTarget(IVideoOutput screenTarget){
        if(mScreenOutput != null){
            if(mScreenOutput.output == screenTarget) {
                updateScreenTextureSize(screenTarget.getWidth(), screenTarget.getHeight());
                return this;
            }
            try {
                mScreenOutput.makeCurrent();
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                mScreenOutput.swapBuffers();

                GlUtil.checkGlError("clear -- swap buffers", false);
            }catch (Exception e){
                Log.w(TAG, "setScreenTarget: ", e);
            }
            mScreenOutput.release();
        }
        if(screenTarget != null ){
            mScreenOutput = new GlVideoOutput(screenTarget);
            if(mEglCore != null) {
                mScreenOutput.init(mEglCore);
                updateScreenTextureSize(screenTarget.getWidth(), screenTarget.getHeight());
            }
        }else{
            mScreenOutput = null;
        }
        return this;
    }

    void setCameraTimebase(int timebase) {
        timestampFixer.init(timebase);
    }

    void setScreenRotation(int screenRotation) {
        cameraTexture.setScreenRotation(screenRotation);
    }

    /**
     * The screen is cleared only once its GL surface is initialised, but the preview size is
     * always stored, so a size given before GL setup still affects the first frame.
     */
    protected void updateScreenTextureSize(int width, int height) {
        if (mScreenOutput != null && mScreenOutput.isInitialised()) {
            mScreenOutput.makeCurrent();
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mScreenOutput.swapBuffers();

            GlUtil.checkGlError("updateScreenTextureSize_clear: " + width + "x" + height, false);
        }
        previewMatrixHolder.setPreviewSize(new Size(width, height));
    }

    /**
     * Reports true only while the render loop is set up and frames are being sent to the recorder.
     */
    public boolean isRecording(){
        synchronized (this){
            return ready && renderToRecorder;
        }
    }

    public void setCameraScaleMode(int cameraScaleMode) {
        this.previewMatrixHolder.setCameraScaleMode(cameraScaleMode);
    }

    /**
     * Returns the current recorder output, or null if there is none
     */
    IVideoFileOutput getRecorderTarget() {
        // The cast holds because setRecorderTarget is the only place mRecordSurface is assigned,
        // always wrapping an IVideoFileOutput.
        if (mRecordSurface == null) return null;
        return (IVideoFileOutput) mRecordSurface.output;
    }

    private final boolean enableOffscreenSurfaceRendering;
    private final boolean withDepth;

    /**
     * mVideoSize sizes the FBO in initGLComponents when there is no recorder, and the preview
     * matrix uses the same size to fit the frame to the screen.
     */
    public void setVideoSize(Size videoSize) {
        mVideoSize = videoSize;
        previewMatrixHolder.setVideoSize(videoSize);
        mVideoSize = videoSize;
    }
}
