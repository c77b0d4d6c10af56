/*
 * Renders each camera frame into an offscreen framebuffer, then copies it to a recorder surface
 * and/or a screen surface, fading it over a background colour and overlaying trajectory helpers
 * drawn by HelperDrawer. When capture is on, each frame is also read back through CaptureHolder
 * into an IVideoFrame and handed to the DetectorHolder. That DetectorHolder is owned by the
 * ProverRenderHandler and is fetched in initGLComponents. renderFBO_DrawTexture must run after
 * that, because it ends by waiting on the same holder. Settings arrive as messages from
 * ProverRenderHandler and are applied on the render thread between frames.
 */
package io.prover.cameralib.gl;

import android.content.Context;

import io.prover.cameralib.ISwypeDetector;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.capture.CaptureHolder;
import io.prover.cameralib.gl.lib.GlUtil;
import io.prover.cameralib.gl.prog.CameraFader;
import io.prover.cameralib.gl.prog.ProverProgramHolder;

import static android.opengl.GLES20.*;
import static io.prover.cameralib.gl.lib.GlUtil.checkGlError;

public class ProverCameraRenderer extends CameraRendererBase<ProverRenderHandler, ProverProgramHolder> {

    private Size captureSize;
    /**
     * Capture mode passed to CaptureHolder; may be lowered to 1 by setCaptureSize.
     */
    private int captureMode;
    private boolean doCapture;
    /**
     * Cleared whenever capture or recording is toggled, so the next captured frame becomes the new
     * first frame.
     */
    private boolean gotFirstFrame;
    private final IVideoFrameRecycler frameRecycler = new FrameHolder();
    private DetectorHolder detectorHolder;
    private final CaptureHolder frameCapturer;
    private final HelperDrawer helperDrawer;
    private int trajectoryMode;
    /**
     * Screen clear colour as RGB floats in 0..1; black until setBackgroundColor is called.
     */
    private float[] bgColor = {0f, 0f, 0f};

    private final CameraFader fader = new CameraFader();
    /**
     * Created lazily on the first frame that shows phase correlation, and released in deinitGL
     * only if it was created.
     */
    private PhaseCorrelateHelper phaseCorrelateHelper = null;
    private boolean showPhaseCorrelation = false;

    public ProverCameraRenderer(Context context) {
        super(context, false, true);
        // The capturer shares the frame recycler, textures and programs with this renderer, so
        // frames it produces come from the same pool that captureFrame's first-frame timestamp is
        // set on.
        frameCapturer = new CaptureHolder(frameRecycler, textures, mProgramHolder);
        setRenderMode(1);
        helperDrawer = new HelperDrawer(mProgramHolder, mCopyTask);
    }

    @Override
    protected ProverRenderHandler createRenderHandler() {
        return new ProverRenderHandler(this);
    }

    @Override
    protected ProverProgramHolder createProgramHolder() {
        return new ProverProgramHolder();
    }

    @Override
    protected void initGLComponents() {
        super.initGLComponents();
        detectorHolder = mHandler.getDetectorHolder();
        helperDrawer.init(textures);
        // Runs here as well as in the setters, so a capture size set before GL was ready still
        // gets applied.
        configureCaptureSize();
    }

    @Override
    protected boolean renderFBO_DrawTexture(long timestampNanos) {
        if (!mTextureFBO.isInitialized()) {
            // Nothing has been drawn yet, so this counts as a successful frame.
            return true;
        }

        // Both flags start true, so an output that is skipped this frame does not fail the result.
        renderRecorderOk = true;
        renderSurfaceOk = true;
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        if (renderToRecorder || mScreenOutput != null) {

            // update mTextureFBO from camera /////////////////////
            mTextureFBO.bindAsTarget();
            draw(); // fill mTextureFBO with camera texture
            mTextureFBO.unbindAsTarget();
            checkGlError("Done read texture from camera", false);

            mTextureFBO.bindAsReadSource();
            // Must run while mTextureFBO is bound as read source, since the capturer reads the
            // frame from it; it returns null when capture is off.
            IVideoFrame frame = captureFrame(timestampNanos);

            if (renderToRecorder && mRecordSurface != null) {
                mRecordSurface.makeCurrent();
                // Nearest filtering copies pixels one to one into the recorder, with no smoothing.
                mTextureFBO.setScaleMode(GL_NEAREST);
                mCopyTask.draw(mTextureFBO);
                mRecordSurface.setPresentationTime(timestampNanos);
                renderRecorderOk = mRecordSurface.swapBuffers();
                checkGlError("Done render to recorder", false);
            }
            if (mScreenOutput != null && mScreenOutput.isInitialised()) {
                mScreenOutput.makeCurrent();
                // The clear alpha is 1 minus the camera alpha, and the blend below reads it back
                // as destination alpha.
                glClearColor(bgColor[0], bgColor[1], bgColor[2], 1 - fader.getCameraAlpha());
                glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT);

                if (showPhaseCorrelation && frame != null) {
                    if (phaseCorrelateHelper == null) {
                        phaseCorrelateHelper = new PhaseCorrelateHelper(mProgramHolder, textures);
                    }
                    phaseCorrelateHelper.phaseCorrelate(frame);
                    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
                    phaseCorrelateHelper.draw(previewMatrixHolder.getMatrix());
                } else {
                    // The result is src*(1-dstA) + dst*dstA, with dstA = 1 - cameraAlpha, so it
                    // equals camera*cameraAlpha + background*(1-cameraAlpha); for cameraAlpha 0.25
                    // that is 25% camera and 75% background.
                    glBlendFunc(GL_ONE_MINUS_DST_ALPHA, GL_DST_ALPHA);
                    mCopyTask.draw(mTextureFBO, previewMatrixHolder.getMatrix());
                }

                // The timestamp is passed in milliseconds, e.g. 2,500,000,000 ns becomes 2500.
                helperDrawer.draw(mEglCore, trajectoryMode, timestampNanos / 1000000);

                renderSurfaceOk = mScreenOutput.swapBuffers();
                checkGlError("Done render to screen", false);
            }
            mTextureFBO.unbindAsReadSource();
        }



        checkGlError("Done draw texture", false);
        boolean swapSuccess = renderRecorderOk && renderSurfaceOk;
        // Called only after both outputs are swapped, and regardless of whether capture ran this
        // frame.
        detectorHolder.waitDetectionDone();
        return swapSuccess;
    }

    @Override
    public void draw() {
        checkGlError("start", true);
        // Red with zero alpha is what the FBO keeps if the programs are not yet initialised and no
        // camera copy happens.
        glClearColor(1, 0, 0, 0);
        glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT); // clear color and depth buffers
        if (mProgramHolder.isInitialised()) {
            mCopyTask.draw(cameraTexture);
        }
        checkGlError("draw", true);
    }

    private IVideoFrame captureFrame(long timestampNanos) {
        IVideoFrame videoFrame;
        if (doCapture && frameCapturer != null) {
            if (!gotFirstFrame) {
                gotFirstFrame = true;
                frameRecycler.setFirstFrameTimestamp(timestampNanos);
                frameCapturer.onFirstFrame();
            }
            // Blending is off while reading the frame so the capture is not mixed with existing
            // content, then turned back on for the screen pass.
            glDisable(GL_BLEND);
            videoFrame = frameCapturer.captureFrame(mTextureFBO, timestampNanos);
            if (videoFrame != null) {
                // Only non-null frames reach the detector; a null from the capturer skips
                // detection for this frame.
                detectorHolder.processFrame(videoFrame);
            }
            glEnable(GL_BLEND);
            return videoFrame;
        } else {
            return null;
        }
    }

    @Override
    protected void deinitGL() {
        if (frameCapturer != null) {
            frameCapturer.release();
        }
        helperDrawer.release();
        if (phaseCorrelateHelper != null) {
            phaseCorrelateHelper.release();
        }
        // The detector is told capture stopped before the base class tears down GL.
        detectorHolder.setDoCapture(false, null);
        super.deinitGL();
    }

    @Override
    public void setRenderToRecorder(boolean doRecording) {
        super.setRenderToRecorder(doRecording);
        // Starting or stopping recording restarts first-frame timing for capture.
        gotFirstFrame = false;
    }

    public ProverCameraRenderer setCaptureSize(Size size, int captureMode) {
        this.captureMode = captureMode;
        captureSize = size;
        // PACKED mode needs a width divisible by 4, otherwise fall back to mode 1
        if (captureMode == ISwypeDetector.PreferredCaptureMode.PACKED && captureSize.width % 4 != 0) {
            // For example a width of 1282 gives 1282 % 4 = 2, so mode 1 is used.
            ProverCameraRenderer.this.captureMode = 1;
        }
        configureCaptureSize();
        return this;
    }

    /**
     * Does nothing until both the capture size and the video size are known; it is called from
     * every path that sets either one, so the order they arrive in does not matter.
     */
    private void configureCaptureSize() {
        if (captureSize != null) {
            if (mVideoSize == null) {
                return;
            }
            frameCapturer.setCaptureMode(captureMode, mEglCore);
            frameCapturer.configure(captureSize, mVideoSize);
        }
    }

    public void addStateHelper(IDetectorInfo detectorInfo) {
        if (trajectoryMode != 0) {
            helperDrawer.addState(detectorInfo);
        }
        // The info is recycled right after addState returns, and also when the trajectory mode is
        // 0 and it is never drawn.
        detectorInfo.recycle();
    }

    @Override
    protected void updateScreenTextureSize(int width, int height) {
        super.updateScreenTextureSize(width, height);
        helperDrawer.setScreenTextureSize(width, height);

    }

    void setTrajectoryMode(int trajectory, boolean showYellowCircles) {
        this.trajectoryMode = trajectory;
        helperDrawer.setShowYellowCircles(showYellowCircles);
    }

    void setDoCapture(boolean doCapture) {
        // The capturer is configured on start and told onDone on stop, and then the detector
        // receives the mode the capturer actually uses, which may differ from the requested one.
        this.doCapture = doCapture;
        gotFirstFrame = false;
        if (doCapture) {
            configureCaptureSize();
        } else {
            frameCapturer.onDone();
        }
        detectorHolder.setDoCapture(doCapture, frameCapturer.getCaptureMode());
    }

    void setInvertTrajectory(boolean invertX, boolean invertY) {
        helperDrawer.setInvertTrajectory(invertX, invertY);
    }

    public void setFadeCamera(boolean fade) {
        fader.setFade(fade);
    }

    public ProverCameraRenderer setAlpha(float alpha) {
        fader.setDesiredAlpha(alpha);
        return this;
    }

    public ProverCameraRenderer setBackgroundColor(int clearColorRGB) {
        bgColor = GlUtil.floatColor3fv(clearColorRGB);
        return this;
    }

    public void resetDetectorHelper() {
        helperDrawer.reset();
    }

    @Override
    public void setVideoSize(Size size) {
        super.setVideoSize(size);
        configureCaptureSize();
    }
}
