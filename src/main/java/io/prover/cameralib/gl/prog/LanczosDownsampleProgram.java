/*
 * Runs a Lanczos downsampling shader pair over a texture into the bound target. load caches the
 * sampler, attribute and two texel-offset uniform locations. draw binds the program, the texture
 * on unit 0, both offsets and the shape's coordinates, lets the shape draw, then unbinds. Its
 * uniform and attribute names differ from the other copy programs, so its locations are not
 * interchangeable with theirs.
 */
package io.prover.cameralib.gl.prog;

import android.content.Context;
import android.opengl.GLES20;

import io.prover.cameralib.gl.model.IGlTexture;
import io.prover.cameralib.gl.model.IGlTexturedShape2D;

/**
 * Lanczos downsampling shader program; the sampling step is passed via the
 * {@code texelWidthOffset} and {@code texelHeightOffset} uniforms.
 */
public class LanczosDownsampleProgram extends GlProgram {
    protected String FRAGMENT_SHADER = "prover/lanczos_downsample.frag.glsl";
    protected String VERTEX_SHADER = "prover/lanczos_downsample.vert.glsl";

    private int textureLocation;
    private int texCoordinateLocation;
    private int positionLocation;
    private int texelWidthLocation;
    private int texelHeightLocation;

    public LanczosDownsampleProgram() {
    }

    @Override
    public void load(Context context, int positionHandle) {
        load(context, VERTEX_SHADER, FRAGMENT_SHADER);
        // These names must match the shader sources exactly; a mismatch yields location -1, and
        // the uniform calls then do nothing.
        textureLocation = GLES20.glGetUniformLocation(programName, "inputImageTexture");
        texCoordinateLocation = GLES20.glGetAttribLocation(programName, "inputTextureCoordinate");
        positionLocation = GLES20.glGetAttribLocation(programName, "position");
        texelWidthLocation = GLES20.glGetUniformLocation(programName, "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(programName, "texelHeightOffset");
    }

    /**
     * texelWidth and texelHeight reach the offset uniforms unchanged. bind is public, so a caller
     * using it directly must pair it with unbind.
     */
    public void bind(IGlTexture texture, IGlTexturedShape2D shape, float texelWidth, float texelHeight) {
        GLES20.glUseProgram(programName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        // Unit 0 pairs with the GL_TEXTURE0 unit activated above.
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glUniform1f(texelWidthLocation, texelWidth);
        GLES20.glUniform1f(texelHeightLocation, texelHeight);
        shape.bindCoordinates(texCoordinateLocation, positionLocation);
    }

    @Override
    public void unbind() {
        // Disables the attributes and the program but leaves the texture bound on unit 0.
        GLES20.glDisableVertexAttribArray(texCoordinateLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
    }

    public void draw(IGlTexture texture, IGlTexturedShape2D shape, float texelWidth, float texelHeight) {
        bind(texture, shape, texelWidth, texelHeight);
        shape.draw();
        unbind();
    }

}
