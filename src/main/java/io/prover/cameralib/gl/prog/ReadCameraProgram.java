/*
 * Loads a shader pair for the camera's external OES texture and looks up its uniform and attribute
 * handles once. Each draw call then binds the program, sets the frame's texture matrix and binds
 * the texture to unit 0. It then lets the shape feed its coordinates and draw, and unbind resets
 * the GL state. load must run with a GL context current before draw, because draw uses the handles
 * it looked up.
 */
package io.prover.cameralib.gl.prog;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import io.prover.cameralib.gl.model.CameraTexture;
import io.prover.cameralib.gl.model.IGlTexturedShape2D;

/**
 * Draws the camera's external texture onto a shape, through the frame's texture transform.
 */
public class ReadCameraProgram extends GlProgram {
    protected String FRAGMENT_SHADER = "android_cflib/read_camera.frag.glsl";
    protected String VERTEX_SHADER = "android_cflib/read_camera.vert.glsl";

    private int textureLocation;
    private int texCoordinateLocation;
    private int positionLocation;
    private int texMatrixLocation;

    @Override
    public void load(Context context, int glVersion) {
        load(context, VERTEX_SHADER, FRAGMENT_SHADER);
        textureLocation = GLES20.glGetUniformLocation(programName, "s_texture");
        texMatrixLocation = GLES20.glGetUniformLocation(programName, "texMatrix");
        texCoordinateLocation = GLES20.glGetAttribLocation(programName, "texCoordinate");
        positionLocation = GLES20.glGetAttribLocation(programName, "position");
    }

    @Override
    public void unbind() {
        GLES20.glDisableVertexAttribArray(texCoordinateLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    public void draw(CameraTexture texture, IGlTexturedShape2D shape) {
        GLES20.glUseProgram(programName);
        // Read from the texture on every draw rather than cached, so each frame's own transform is
        // used.
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texture.getTransformMatrix(), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.getTextureId());
        // The sampler reads unit 0, matching the glActiveTexture call above.
        GLES20.glUniform1i(textureLocation, 0);
        shape.bindCoordinates(texCoordinateLocation, positionLocation);
        shape.draw();
        unbind();
    }
}
