/*
 * Contract for a camera renderer that exposes its input SurfaceTexture and RenderHandler. start
 * and the setters return the renderer so calls can chain, and nested listener types report
 * readiness, finishing and recorder target release.
 */
package io.prover.cameralib.gl;

import android.graphics.SurfaceTexture;

import io.prover.cameralib.ICameraControls2;
import io.prover.cameralib.model.IVideoOutput;

public interface ICameraRenderer<T extends RenderHandler> {

    interface OnRendererReadyListener {
        void onRendererReady();
    }

    interface OnRendererFinishedListener {
        void onRendererFinished();
    }

    void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler);

    ICameraRenderer start(int cameraRotation);

    ICameraRenderer setRenderMode(int renderMode);

    ICameraRenderer setLogRenderTime(boolean logRenderTime);

    ICameraRenderer setFpsListener(ICameraControls2.FpsListener listener);

    void waitToStart();

    void waitToStop();

    ICameraRenderer setOnRendererReadyListener(OnRendererReadyListener onRendererReadyListener);

    ICameraRenderer setOnRendererFinishedListener(OnRendererFinishedListener onRendererFinishedListener);

    SurfaceTexture getInputTexture();

    RenderHandler getRenderHandler();

    boolean isReady();

    /**
     * Passes the affected IVideoOutput with a flag telling whether it was released.
     */
    interface OnRecorderTargetReleasedListener {
        void onRecorderTargetReleased(IVideoOutput output, boolean released);
    }
}
