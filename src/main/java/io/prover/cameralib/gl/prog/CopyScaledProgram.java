/*
 * Copies a texture onto the bound target, transforming its vertices with a caller-supplied 4x4
 * matrix. load caches the sampler, attribute and matrix uniform locations. draw binds the program,
 * the matrix, the texture on unit 0 and the shape's coordinates, lets the shape issue the draw,
 * and then unbinds. Any draw must follow load.
 */
package io.prover.cameralib.gl.prog;

import android.content.Context;
import android.opengl.GLES20;

import io.prover.cameralib.gl.model.IGlTexture;
import io.prover.cameralib.gl.model.IGlTexturedShape2D;

/**
 * Utility class program for copying texture to framebuffer or backbuffer,
 * applying a custom scale transform.
 */
public class CopyScaledProgram extends GlProgram {
    protected String FRAGMENT_SHADER = "android_cflib/copy_scaled.frag.glsl";
    protected String VERTEX_SHADER = "android_cflib/copy_scaled.vert.glsl";

    private int textureLocation;
    private int texCoordinateLocation;
    private int positionLocation;
    private int transformLocation;

    public CopyScaledProgram() {
    }

    @Override
    public void load(Context context, int positionHandle) {
        // The lookups below read programName, so they come after the shader load.
        load(context, VERTEX_SHADER, FRAGMENT_SHADER);
        textureLocation = GLES20.glGetUniformLocation(programName, "s_texture");
        texCoordinateLocation = GLES20.glGetAttribLocation(programName, "texCoordinate");
        positionLocation = GLES20.glGetAttribLocation(programName, "position");
        transformLocation = GLES20.glGetUniformLocation(programName, "scaleTransform");
    }

    private void bind(IGlTexture texture, IGlTexturedShape2D shape, float[] transform) {
        GLES20.glUseProgram(programName);
        // Needs at least 16 floats in transform from offset 0, read column-major. The program must
        // already be in use for the uniform to land on it.
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, transform, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glUniform1i(textureLocation, 0);
        // The shape enables and points both attributes using the locations cached in load.
        shape.bindCoordinates(texCoordinateLocation, positionLocation);
    }

    @Override
    public void unbind() {
        // Reverses bind: disables the attributes, then drops the program and the texture binding.
        GLES20.glDisableVertexAttribArray(texCoordinateLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void draw(IGlTexture texture, IGlTexturedShape2D shape, float[] transform) {
        bind(texture, shape, transform);
        shape.draw();
        unbind();
    }

}
