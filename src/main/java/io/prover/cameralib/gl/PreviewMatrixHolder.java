/*
 * Keeps a scale matrix that maps video onto the preview by comparing their aspect ratios. Each
 * setter recomputes it, and it stays identity until both sizes are known. getMatrix returns the
 * same array each time, so holders see later updates.
 */
package io.prover.cameralib.gl;

import android.opengl.Matrix;

import io.prover.cameralib.camera2.Size;

public class PreviewMatrixHolder {
    private final float[] matrix = new float[16];
    private int cameraScaleMode = 1;
    private Size videoSize;
    private Size previewSize;
    private float xScale = 1f, yScale = 1f;

    public PreviewMatrixHolder() {
        Matrix.setIdentityM(matrix, 0);
    }

    public void setVideoSize(Size videoSize) {
        this.videoSize = videoSize;
        updateMatrix();
    }

    public void setCameraScaleMode(int cameraScaleMode) {
        this.cameraScaleMode = cameraScaleMode;
        updateMatrix();
    }

    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
        updateMatrix();
    }

    private void updateMatrix() {
        if (videoSize == null || previewSize == null)
            return;
        float aspectRatio = videoSize.ratio;
        float screenAspectRatio = previewSize.ratio;
        xScale = yScale = 1.f;

        // mode 0 fits the whole video inside the preview, otherwise the preview is filled
        final boolean mainAspectFit = cameraScaleMode == 0;

        // Only one axis is scaled. With a video ratio of 2.0 and a preview ratio of 1.5, fit sets
        // yScale to 0.75, while fill sets xScale to about 1.33.
        if (mainAspectFit) {
            if (aspectRatio > screenAspectRatio) {
                yScale = screenAspectRatio / aspectRatio;
            } else {
                xScale = aspectRatio / screenAspectRatio;
            }
        } else {
            if (aspectRatio > screenAspectRatio) {
                xScale = aspectRatio / screenAspectRatio;
            } else {
                yScale = screenAspectRatio / aspectRatio;
            }
        }

        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, xScale, yScale, 1f);
    }

    public float[] getMatrix() {
        return matrix;
    }
}
