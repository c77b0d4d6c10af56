/*
 * Copies a texture onto the bound target through the copy-to-luminance shader pair, optionally
 * changing the source's minification filter first. There are two bind forms. One takes a raw
 * texture id with client-side buffers of 2D float coordinates; the other hands attribute setup to
 * a shape. draw uses the shape form, then lets the shape draw and calls unbind. unbind disables
 * both attributes and the program but leaves the texture bound.
 */
package io.prover.cameralib.gl.prog;

import android.content.Context;
import android.opengl.GLES20;

import io.prover.cameralib.gl.model.IGlTexture;
import io.prover.cameralib.gl.model.IGlTexturedShape2D;

import java.nio.Buffer;

/**
 * Shader program for copying texture to framebuffer or backbuffer, with support of optional
 * minification filter (GL_LINEAR, GL_NEAREST, etc.)
 */
public class CopyToLuminanceProgram extends GlProgram {
    protected String FRAGMENT_SHADER = "prover/copy_to_luminance.frag.glsl";
    protected String VERTEX_SHADER = "prover/copy_to_luminance.vert.glsl";

    private int textureLocation;
    private int texCoordinateLocation;
    private int positionLocation;

    public CopyToLuminanceProgram() {
    }

    @Override
    public void load(Context context, int positionHandle) {
        load(context, VERTEX_SHADER, FRAGMENT_SHADER);
        textureLocation = GLES20.glGetUniformLocation(programName, "s_texture");
        texCoordinateLocation = GLES20.glGetAttribLocation(programName, "texCoordinate");
        positionLocation = GLES20.glGetAttribLocation(programName, "position");
    }

    /**
     * Each buffer must hold tightly packed 2-float vertices; a stride of 8 is two 4-byte floats.
     */
    public void bind(int texture, Buffer texCoordinateBuffer, Buffer positionBuffer) {
        GLES20.glUseProgram(programName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The sampler is set to 0 to pair with the GL_TEXTURE0 unit made active above.
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glEnableVertexAttribArray(texCoordinateLocation);
        GLES20.glVertexAttribPointer(texCoordinateLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordinateBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, positionBuffer);
    }

    /**
     * This form leaves enabling and feeding the attributes to the shape.
     */
    public void bind(IGlTexture texture, IGlTexturedShape2D shape) {
        GLES20.glUseProgram(programName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glUniform1i(textureLocation, 0);
        shape.bindCoordinates(texCoordinateLocation, positionLocation);
    }

    @Override
    public void unbind() {
        GLES20.glDisableVertexAttribArray(texCoordinateLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
    }

    public void draw(IGlTexture texture, IGlTexturedShape2D shape, int scaleMode) {
        bind(texture, shape);
        // With scaleMode 0 the texture's filter is left alone. Any other value, for example
        // GL_NEAREST, is set on the texture bound in bind and stays on it after the draw.
        if (scaleMode != 0) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, scaleMode);
        }
        shape.draw();
        unbind();
    }

}
