/*
 * Packs a texture into luminance values of the target through the pack shader pair, giving the
 * shader a horizontal step derived from the target width. The raw-buffer bind takes a texture id
 * and 2D float buffers directly. The shape bind, used by draw, also sets the step. draw sets
 * linear filtering on the source around the shape's draw call, then unbinds. Calls must follow
 * load so the cached locations are valid.
 */
package io.prover.cameralib.gl.prog;

import android.content.Context;
import android.opengl.GLES20;

import io.prover.cameralib.gl.model.IGlTexture;
import io.prover.cameralib.gl.model.IGlTexturedShape2D;

import java.nio.Buffer;

/**
 * Shader program packing a texture into luminance values of the target.
 */
public class PackToLuminanceProgram extends GlProgram {
    protected String FRAGMENT_SHADER = "prover/pack_to_luminance.frag.glsl";
    protected String VERTEX_SHADER = "prover/pack_to_luminance.vert.glsl";

    private int textureLocation;
    private int texCoordinateLocation;
    private int positionLocation;
    private int targetHStepLocation;


    public PackToLuminanceProgram() {
    }

    @Override
    public void load(Context context, int positionHandle) {
        load(context, VERTEX_SHADER, FRAGMENT_SHADER);
        textureLocation = GLES20.glGetUniformLocation(programName, "s_texture");
        texCoordinateLocation = GLES20.glGetAttribLocation(programName, "texCoordinate");
        positionLocation = GLES20.glGetAttribLocation(programName, "position");
        // The step uniform is only set in the shape form of bind; the raw-buffer form leaves it at
        // whatever value it held last.
        targetHStepLocation = GLES20.glGetUniformLocation(programName, "hStepVec");
    }

    public void bind(int texture, Buffer texCoordinateBuffer, Buffer positionBuffer) {
        GLES20.glUseProgram(programName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glEnableVertexAttribArray(texCoordinateLocation);
        // Stride 8 is two 4-byte floats per vertex, so the buffers must be tightly packed.
        GLES20.glVertexAttribPointer(texCoordinateLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordinateBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, positionBuffer);
    }

    public void bind(IGlTexture texture, IGlTexturedShape2D shape, int targetWidth) {
        GLES20.glUseProgram(programName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glUniform1i(textureLocation, 0);
        // Example: targetWidth 256 gives 1 / 256 / 4 = 1/1024, about 0.000977. Float division
        // means a width of 0 yields Infinity instead of an exception.
        final float step = 1f / targetWidth / 4f; // divide by RGBA components size
        GLES20.glUniform1f(targetHStepLocation, step);
        shape.bindCoordinates(texCoordinateLocation, positionLocation);
    }

    @Override
    public void unbind() {
        GLES20.glDisableVertexAttribArray(texCoordinateLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
    }

    public void draw(IGlTexture texture, IGlTexturedShape2D shape, int targetWidth) {
        bind(texture, shape, targetWidth);
        // Runs after bind, so the texture is already bound on unit 0. The scale mode is set to
        // GL_LINEAR only for this draw, and 0 is passed once it is done.
        texture.setScaleMode(GLES20.GL_LINEAR);
        shape.draw();
        texture.setScaleMode(0);
        unbind();
    }
}
