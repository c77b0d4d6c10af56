/*
 * Extends the base renderer so a QR code image is drawn over every camera frame. It also posts a
 * one-time callback to the main thread when the first frame arrives during a recording. The QR
 * view is sized to the recorder output and initialised with the shared textures during GL setup,
 * resized when the recorder target changes, and drawn after the camera image so it sits on top.
 * Setting renderToRecorder re-arms the first-frame callback for the next recording.
 */
package io.prover.cameralib.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;

import io.prover.cameralib.gl.prog.ProgramHolder;
import io.prover.cameralib.gl.view.QrCodeViewGl;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.QrCodeImage;

/**
 * Renders camera pictures with a QR code overlaid over them
 */
public class CrowdFilmingCameraRenderer extends CameraRendererBase<CrowdFilmingRenderHandler, ProgramHolder> {

    private QrCodeViewGl qrCodeView = new QrCodeViewGl();

    public CrowdFilmingCameraRenderer(Context context) {
        super(context, true, false);
    }

    @Override
    protected CrowdFilmingRenderHandler createRenderHandler() {
        return new CrowdFilmingRenderHandler(this);
    }

    @Override
    protected ProgramHolder createProgramHolder() {
        return new ProgramHolder();
    }

    /**
     * Runs on the render thread after the base has created the textures. The QR view is sized from
     * the recorder only if one exists at this point; otherwise setRecorderTarget sizes it later.
     */
    protected void initGLComponents() {
        super.initGLComponents();
        if (mRecordSurface != null) {
            qrCodeView.setSize(mRecordSurface.output.getWidth(), mRecordSurface.output.getHeight());
        }
        qrCodeView.init(textures);
    }

    /**
     * Set on the first frame that arrives while renderToRecorder is true, and cleared by
     * setRenderToRecorder, so the callback fires once per recording.
     */
    private boolean firstFrameCallbackCalled;

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        if (!firstFrameCallbackCalled && renderToRecorder) {
            firstFrameCallbackCalled = true;
            if (firstFrameCallback != null) {
                // The callback field is read again on the main thread, so a callback cleared in
                // the meantime is skipped. The reported time is when the posted runnable runs, not
                // when the frame arrived.
                mainThHandler.post(() -> {
                    FirstFrameCallback callback = firstFrameCallback;
                    if (callback != null) {
                        callback.onGotFirstFrame(System.currentTimeMillis());
                    }
                });
            }
        }
        super.onFrameAvailable(surfaceTexture);
    }

    /**
     * The base draw runs first, so the QR code is drawn over the camera image in whichever target
     * the current render path has bound.
     */
    public void draw() {
        super.draw();
        if (qrCodeView.qrCodeSet()) {
            qrCodeView.draw(mProgramHolder.drawTexture);
        }
    }

    public CrowdFilmingCameraRenderer setQrCode(QrCodeImage qrCodeImage) {
        qrCodeView.setQrCode(qrCodeImage);
        // The texture is loaded here only on the render thread, where the GL context is current;
        // from any other thread only the image is handed to the view.
        if (Thread.currentThread().equals(this)) {
            qrCodeView.loadQrCodeTexture();
        }
        return this;
    }

    public void setRenderToRecorder(boolean renderToRecorder){
        super.setRenderToRecorder(renderToRecorder);
        firstFrameCallbackCalled = false; // report firstFrame ready for next recording (after a stop)
    }

    @Override
    public CameraRendererBase setRecorderTarget(IVideoFileOutput target, IVideoOutputReleasedCallback onOutputReleased) {
        super.setRecorderTarget(target, onOutputReleased);
        // Without a GL context the size is not set here; initGLComponents takes it from the
        // recorder surface instead.
        if(target != null && mEglCore != null) {
            qrCodeView.setSize(target.getWidth(), target.getHeight());
        }
        return this;
    }

    public interface FirstFrameCallback {
        void onGotFirstFrame(long tMillis);

    }

    /**
     * Volatile because it is set from any thread and read both on the render thread and in the
     * runnable posted to the main thread.
     */
    private volatile FirstFrameCallback firstFrameCallback;

    /**
     * @param callback - called on the main thread when the first frame arrives while rendering to the recorder
     * @return this renderer
     */
    public CrowdFilmingCameraRenderer setFirstFrameCallback(final FirstFrameCallback callback) {
        this.firstFrameCallback = callback;
        return this;
    }
}
