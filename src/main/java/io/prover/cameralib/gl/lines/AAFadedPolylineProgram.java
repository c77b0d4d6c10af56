/*
 * Wraps a GLES 2 shader program that draws anti-aliased, fading polylines. load compiles the two
 * shader assets and caches the uniform and attribute locations;
 * AAFadedPolylineProgramParameters.bind then pushes uniform values through those locations. The
 * draw methods bind vertex and index data, issue the draw calls and reset GL state through unbind.
 * The point-range draw relies on an earlier bind(params) having selected the program and set the
 * uniforms. Any location of -1, which GL returns for a name that is not active in the shader, is
 * skipped.
 */
package io.prover.cameralib.gl.lines;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLException;

import io.prover.cameralib.gl.lib.GlUtil;
import io.prover.cameralib.gl.model.IGlBindableData;
import io.prover.cameralib.gl.prog.GlProgram;

public class AAFadedPolylineProgram extends GlProgram {
    private static final boolean DRAW_LINES=false;
    /**
     * Filled by load; each location stays -1 when the shader does not use that name, and every
     * user checks for that.
     */
    public int mvpMatrixLocation;

    public int uFadeLocation;
    public int uColorStartLocation;
    public int uColorEndLocation;
    public int coordAttribute;
    public int visibilityThresholdLocation;

    public int uSolidLocation;


    public AAFadedPolylineProgram() throws GLException {
    }

    @Override
    public void load(Context context, int programResourceId)throws GLException {
        // Surfaces any GL error left by earlier code, so the check after the lookups covers only
        // this load.
        GlUtil.checkGlError("before load program",true);
        // The shader pair is loaded from these fixed asset paths, so programName is valid only
        // after this call.
        load(context, "prover/zoom_aa_faded_line.vert", "prover/zoom_aa_faded_line.frag");
        mvpMatrixLocation = GLES20.glGetUniformLocation(programName, "u_mvpMatrix");
        visibilityThresholdLocation = GLES20.glGetUniformLocation(programName, "u_visibility_threshold");

        uSolidLocation=GLES20.glGetUniformLocation(programName, "u_solid");

        uFadeLocation = GLES20.glGetUniformLocation(programName, "u_fadeout");

        uColorStartLocation = GLES20.glGetUniformLocation(programName, "u_color_start");
        uColorEndLocation = GLES20.glGetUniformLocation(programName, "u_color_end");
        coordAttribute = GLES20.glGetAttribLocation(programName, "a_position");
        GlUtil.checkGlError("load program",true);
    }

    // Non-indexed line strip
    public void draw(AAFadedPolylineProgramParameters params, IGlBindableData vertices, IGlBindableData dummyCenters, IGlBindableData dummyAux, int vertexCount) {
        // Parameters are bound before the draw call, so this draw uses their uniform values.
        GLES20.glUseProgram(programName);
        vertices.bind(coordAttribute);
        params.bind(this);
        // Draws vertexCount vertices from vertex 0 as one connected strip, using the coordinate
        // attribute just bound.
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexCount);
        vertices.unbind();
        dummyCenters.unbind();
        dummyAux.unbind();
        unbind();
    }


    /**
     * Draws values indexStart through indexEnd inclusive in two passes: a filled triangle strip
     * with u_solid 0, then a line strip over the same indices with u_solid 1.
     */
    public void draw(AAFadedPolylineProgramParameters params, IGlBindableData vertexes, ValuesIndices indices, int indexStart, int indexEnd) {
        GLES20.glUseProgram(programName);
        vertexes.bind(coordAttribute);
        params.bind(this);
        if (uSolidLocation!=-1) {
            GLES20.glUniform1f(uSolidLocation, 0f);
        }
        indices.bind(0);

        // The offset is in bytes; for example indexStart 3 with 20 bytes per value starts at byte
        // 60.
        int indexOffset = indexStart * indices.indexBytesPerValue;
        // The range is inclusive: indexStart 3 and indexEnd 5 with 10 indices per value give
        // (5-3+1)*10 = 30 indices.
        int indexCount=(indexEnd-indexStart+1)*indices.indicesPerValue;
        // A triangle strip alternates winding from triangle to triangle, so culling would drop
        // every second triangle.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, indices.glIndexType, indexOffset);
        if (uSolidLocation!=-1) {
            GLES20.glUniform1f(uSolidLocation, 1f);
        }
        GLES20.glDrawElements(GLES20.GL_LINE_STRIP, indexCount, indices.glIndexType, indexOffset);
        indices.unbind();
        vertexes.unbind();
        unbind();
    }

    // Indexed triangle strip; the program and parameters are expected to be bound already
    public void draw(int pointStart,int pointCount,IGlBindableData vertexes,ValuesIndices indices){
        // An empty or negative range returns before any buffer is bound, which leaves GL state
        // untouched.
        if (pointCount<=0){
            return;
        }
        vertexes.bind(coordAttribute);
        indices.bind(0);
        if (uSolidLocation!=-1) {
            GLES20.glUniform1f(uSolidLocation, 0f);
        }

        // Same byte arithmetic as the ranged draw, but pointCount is taken as a count rather than
        // an end index.
        int indexOffset = pointStart* indices.indexBytesPerValue;
        int indexCount=pointCount*indices.indicesPerValue;
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, indices.glIndexType, indexOffset);
    }

    /**
     * Selects the program and uploads all uniforms in fill mode, the state that the point-range
     * draw expects.
     */
    public void bind(AAFadedPolylineProgramParameters params) {
        GLES20.glUseProgram(programName);
        params.bind(this);
        if (uSolidLocation!=-1) {
            GLES20.glUniform1f(uSolidLocation, 0f);
        }
    }


    /**
     * Disables only the coordinate attribute, then clears the element buffer and program bindings;
     * the array buffer binding is left to the data objects.
     */
    @Override
    public void unbind() {
        if (coordAttribute!=-1) {
            GLES20.glDisableVertexAttribArray(coordAttribute);
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }

    public void unbind(IGlBindableData vertexes) {
        if (vertexes!=null) {
            vertexes.unbind();
        }
        unbind();
    }
}
