package io.prover.cameralib.gl.model;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * The external texture the camera streams into, with the SurfaceTexture's transform turned by the
 * screen rotation, so frames are read upright for the screen's orientation.
 */
public class CameraTexture implements IGlTexture {
    public SurfaceTexture mCameraInputTexture;
    private int texId;
    private int screenRotation;
    private final float[] surfaceTransform = new float[16];
    private final float[] rotation = new float[16];
    private final float[] transform = new float[16];

    public CameraTexture() {
        Matrix.setIdentityM(transform, 0);
    }

    /**
     * Needs the GL context current; frames are reported to the listener on the calling thread's
     * looper.
     */
    public void init(GlTextures textures, SurfaceTexture.OnFrameAvailableListener listener) {
        texId = textures.getNextTexture();
        setScaleMode(0);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        mCameraInputTexture = new SurfaceTexture(texId);
        mCameraInputTexture.setOnFrameAvailableListener(listener);
    }

    public void deInit() {
        if (mCameraInputTexture != null) {
            mCameraInputTexture.setOnFrameAvailableListener(null);
            mCameraInputTexture.release();
            mCameraInputTexture = null;
        }
    }

    /**
     * @param screenRotation display rotation in degrees
     */
    public void setScreenRotation(int screenRotation) {
        this.screenRotation = screenRotation;
    }

    /**
     * Latches the newest camera frame and its transform.
     */
    public void updateTextureToLatestFrame() {
        mCameraInputTexture.updateTexImage();
        Matrix.setIdentityM(surfaceTransform, 0);
        mCameraInputTexture.getTransformMatrix(surfaceTransform);
        Matrix.setIdentityM(rotation, 0);
        Matrix.translateM(rotation, 0, 0.5f, 0.5f, 0);
        Matrix.rotateM(rotation, 0, screenRotation, 0, 0, 1);
        Matrix.translateM(rotation, 0, -0.5f, -0.5f, 0);
        Matrix.multiplyMM(transform, 0, surfaceTransform, 0, rotation, 0);
    }

    /**
     * Texture coordinate transform of the latest frame.
     */
    public float[] getTransformMatrix() {
        return transform;
    }

    @Override
    public int getTextureId() {
        return texId;
    }

    /**
     * External textures take no mipmaps: 0 and the linear modes filter linearly, others nearest.
     */
    @Override
    public void setScaleMode(int mode) {
        int filter = mode == 0 || mode == GLES20.GL_LINEAR ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        setDefaultMinMagFilter(filter, filter);
    }

    @Override
    public void setDefaultMinMagFilter(int min, int mag) {
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, min);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, mag);
    }

    @Override
    public boolean isFloat() {
        return false;
    }

    @Override
    public boolean isHalfFloat() {
        return false;
    }
}
