/*
 * Holds a crowd-filming renderer's first-frame callback and QR code in fields, so values set
 * before the renderer exists are applied when createRenderer builds it. Values set after that are
 * also forwarded to the live renderer.
 */
package io.prover.cameralib.view;

import android.content.Context;

import io.prover.cameralib.gl.CrowdFilmingCameraRenderer;
import io.prover.cameralib.gl.CrowdFilmingRenderHandler;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.model.QrCodeImage;
import io.prover.cameralib.model.command.CameraCommandProcessor;

public class SurfacesHolderCrowdFilming extends SurfacesHolderBase<CrowdFilmingCameraRenderer> {
    private CrowdFilmingCameraRenderer.FirstFrameCallback firstFrameCallback;
    private QrCodeImage qrCode;

    public SurfacesHolderCrowdFilming(Context context, CameraCommandProcessor cameraCommandProcessor) {
        super(context, cameraCommandProcessor);
    }

    /**
     * The code is always stored, and a renderer created later gets it. It reaches the renderer's
     * handler only when a renderer already exists.
     */
    public void setQrCode(QrCodeImage qrCodeImage) {
        this.qrCode = qrCodeImage;
        if(mCameraRenderer != null) {
            mCameraRenderer.getRenderHandler().sendSetQrCode(qrCodeImage);
        }
    }

    @Override
    protected CrowdFilmingCameraRenderer createRenderer(Context context, CameraSessionConfig mSessionConfig) {
        // The stored fields are passed as they are, so either is still null if its setter was not
        // called before the renderer was built.
        return new CrowdFilmingCameraRenderer(context)
            .setFirstFrameCallback(firstFrameCallback)
            .setQrCode(qrCode);
    }

    public void setFirstFrameCallback(CrowdFilmingCameraRenderer.FirstFrameCallback firstFrameCallback) {
        this.firstFrameCallback = firstFrameCallback;
        // Without this forward, a callback changed after creation would only reach the next
        // renderer built.
        if(mCameraRenderer != null) {
            mCameraRenderer.setFirstFrameCallback(firstFrameCallback);
        }
    }

    @Override
    public CrowdFilmingRenderHandler renderHandler() {
        // The cast holds only if the base returns a CrowdFilmingRenderHandler; any other handler
        // type throws ClassCastException here.
        return (CrowdFilmingRenderHandler) super.renderHandler();
    }
}
