/*
 * Render target for video frames, exposing its size, id, readiness, drawing surfaces and per-frame
 * presentation time.
 */
package io.prover.cameralib.model;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import io.prover.cameralib.camera2.Size;

public interface IVideoOutput {
    int getWidth();
    int getHeight();
    SurfaceTexture getSurfaceTexture();
    Surface getSurface();
    boolean isReady();
    String getId();
    Size getSize();

    void setPresentationTime(long presentationTimeNs);
}
