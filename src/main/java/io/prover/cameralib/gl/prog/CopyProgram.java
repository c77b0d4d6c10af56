package io.prover.cameralib.gl.prog;

import android.content.Context;
import android.opengl.GLES20;

import io.prover.cameralib.gl.model.IGlTexture;
import io.prover.cameralib.gl.model.IGlTexturedShape2D;

/**
 * Copies a 2D texture onto a shape of the current framebuffer or surface.
 */
public class CopyProgram extends GlProgram {
    protected String FRAGMENT_SHADER = "android_cflib/copy.frag.glsl";
    protected String VERTEX_SHADER = "android_cflib/copy.vert.glsl";

    private int textureLocation;
    private int texCoordinateLocation;
    private int positionLocation;

    @Override
    public void load(Context context, int glVersion) {
        load(context, VERTEX_SHADER, FRAGMENT_SHADER);
        textureLocation = GLES20.glGetUniformLocation(programName, "s_texture");
        texCoordinateLocation = GLES20.glGetAttribLocation(programName, "texCoordinate");
        positionLocation = GLES20.glGetAttribLocation(programName, "position");
    }

    @Override
    public void unbind() {
        GLES20.glDisableVertexAttribArray(texCoordinateLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void draw(IGlTexture texture, IGlTexturedShape2D shape) {
        GLES20.glUseProgram(programName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glUniform1i(textureLocation, 0);
        shape.bindCoordinates(texCoordinateLocation, positionLocation);
        shape.draw();
        unbind();
    }
}
