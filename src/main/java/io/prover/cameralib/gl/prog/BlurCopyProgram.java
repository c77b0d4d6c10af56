/*
 * Draws a source texture onto whatever render target is bound, using the blur-copy shader pair, as
 * the first pass of a blur. load compiles the shaders and caches the sampler and attribute
 * locations. draw then binds the program, puts the texture on unit 0 and binds the shape's
 * coordinates. The shape issues the draw call, and unbind takes that state down again. Any draw
 * must come after load, because bind reads the cached locations.
 */
package io.prover.cameralib.gl.prog;

import android.content.Context;
import android.opengl.GLES20;

import io.prover.cameralib.gl.model.IGlTexture;
import io.prover.cameralib.gl.model.IGlTexturedShape2D;

import java.nio.Buffer;

/***
 * Initial pass of a blur: draws the source texture onto the destination buffer.
 */
public class BlurCopyProgram extends GlProgram {
    protected String FRAGMENT_SHADER = "prover/blur_copy.frag.glsl";
    protected String VERTEX_SHADER = "prover/blur_copy.vert.glsl";

    private int textureLocation;
    private int texCoordinateLocation;
    private int positionLocation;

    public BlurCopyProgram() {
    }

    @Override
    public void load(Context context, int positionHandle) {
        load(context, VERTEX_SHADER, FRAGMENT_SHADER);
        // These lookups read programName, so they must follow the shader load above; a name the
        // shaders lack gives -1.
        textureLocation = GLES20.glGetUniformLocation(programName, "s_texture");
        texCoordinateLocation = GLES20.glGetAttribLocation(programName, "texCoordinate");
        positionLocation = GLES20.glGetAttribLocation(programName, "position");
    }

    private void bind(int textureId, Buffer texCoordinateBuffer, Buffer positionBuffer) {
        GLES20.glUseProgram(programName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler is pointed at unit 0 to match the GL_TEXTURE0 unit activated two lines up.
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glEnableVertexAttribArray(texCoordinateLocation);
        GLES20.glVertexAttribPointer(texCoordinateLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordinateBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, positionBuffer);
    }

    private void bind(IGlTexture texture, IGlTexturedShape2D shape) {
        GLES20.glUseProgram(programName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glUniform1i(textureLocation, 0);
        // The shape enables and feeds both attributes itself, using the locations cached in load.
        shape.bindCoordinates(texCoordinateLocation, positionLocation);
    }

    @Override
    public void unbind() {
        // Disables the two attributes that bind enabled and clears the program and texture
        // bindings, so later GL calls don't draw with this program's state.
        GLES20.glDisableVertexAttribArray(texCoordinateLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Each call is a complete bind, draw and unbind cycle, so draws through different programs can
     * be mixed freely between calls.
     */
    public void draw(IGlTexture texture, IGlTexturedShape2D shape) {
        bind(texture, shape);
        shape.draw();
        unbind();
    }
}
