/*
 * Surfaces the camera preview draws into. Callers check availability, configure the preview for a
 * size, and read the preview and renderer input textures. The listener reports readiness and
 * destruction.
 */
package io.prover.swypeid.viewholder;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import io.prover.cameralib.camera2.Size;

public interface ISurfacesHolder {

    interface SurfacesHolderListener {
        void onSurfaceDestroyed();
        void onReady();
    }

    void onResume(Activity activity);
    boolean isAvailable();

    SurfaceTexture getPreviewSurfaceTexture();
    SurfaceTexture getRendererInputTexture();
    Size getPreviewSurfaceSize();

    void configurePreview(Activity activity, Size previewSize);

    void setPreviewSize(Size previewSize);
}
