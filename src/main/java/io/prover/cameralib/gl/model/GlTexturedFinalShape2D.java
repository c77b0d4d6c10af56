/*
 * Holds a fixed triangle mesh in Java arrays and copies it into direct, native-order buffers that
 * OpenGL reads from client memory. init must run before bindCoordinates or draw, because it
 * creates the buffers those calls pass to GLES20. bindCoordinates attaches texture coordinates and
 * positions to a program's attribute handles, and draw then issues one indexed triangle draw over
 * drawOrder.
 */
package io.prover.cameralib.gl.model;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Describes a 2D final OpenGL shape built from {@link #drawOrder}, {@link #vertices} and {@link #textureCoords}.
 */
public class GlTexturedFinalShape2D implements IGlTexturedShape2D {
    public FloatBuffer textureBuffer;
    public FloatBuffer vertexBuffer;
    private ShortBuffer drawListBuffer;
    private final short[] drawOrder; // order to draw vertices, can handle 65k vertices
    private final float[] vertices;
    private final float[] textureCoords;

    public GlTexturedFinalShape2D(
            short[] drawOrder,
            float[] vertices,
            float[] textureCoords
    ) {
        this.drawOrder = drawOrder;
        this.vertices = vertices;
        this.textureCoords = textureCoords;
    }

    /**
     * GLES20 reads client arrays from native memory, so each buffer is direct and in native byte
     * order. Each put is followed by position(0) so that GL reads from the start.
     */
    public void init() {
        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2); // short is 2 bytes, so "* 2"
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);

        // Floats take 4 bytes, so six vertices of two coordinates each (12 floats) give a 48-byte
        // buffer.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        ByteBuffer bb2 = ByteBuffer.allocateDirect(textureCoords.length * 4);
        bb2.order(ByteOrder.nativeOrder());
        textureBuffer = bb2.asFloatBuffer();
        textureBuffer.put(textureCoords);
        textureBuffer.position(0);
    }

    @Override
    public void bindCoordinates(int textureCoordinateHandle, int positionHandle) {
        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
        // Texture coordinates are read as four floats per vertex, tightly packed (stride 0), so
        // textureCoords needs four entries for every vertex position.
        GLES20.glVertexAttribPointer(
                textureCoordinateHandle,
                4,
                GLES20.GL_FLOAT,
                false,
                0,
                textureBuffer
        );

        GLES20.glEnableVertexAttribArray(positionHandle);
        // Positions are two floats per vertex with an explicit 8-byte stride, matching the x,y
        // pairs in vertices.
        GLES20.glVertexAttribPointer(positionHandle, 2,
                GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer);
    }

    @Override
    public void draw() {
        // The count is indices, not triangles: six indices draw two triangles.
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
    }
}
