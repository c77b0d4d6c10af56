/*
 * A vertex array held in client memory: a direct FloatBuffer in native byte order that bind hands
 * straight to glVertexAttribPointer, with no GL buffer object. init, release and unbind have
 * nothing to manage, so they do nothing. fillData overwrites vertices in place, and the next bind
 * picks the new values up.
 */
package io.prover.cameralib.gl.lines;

import android.opengl.GLES20;

import io.prover.cameralib.gl.model.IGlBindableData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlBindableFloatBuffer implements IGlBindableData{
    public final FloatBuffer data;
    private final int valuesPerVertex;

    public GlBindableFloatBuffer(int valuesPerVertex, float[] vertices) {
        // The vertex count is length / valuesPerVertex, rounded down; with 7 floats at 2 per
        // vertex the capacity is 6, and put would overflow the buffer.
        this(valuesPerVertex,vertices.length/valuesPerVertex);
        data.position(0);
        data.put(vertices);
        data.position(0);
    }

    public GlBindableFloatBuffer(int valuesPerVertex,int vertexCount) {
        data = ByteBuffer.allocateDirect(vertexCount * valuesPerVertex * SizeOf.FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.valuesPerVertex = valuesPerVertex;
    }

    @Override
    public void init() {

    }

    @Override
    public void release() {

    }
    @Override
    public void bind(int attribLocation){
        bind(attribLocation,0);
    }
    @Override
    public void bind(int attribLocation,int vertexOffset) {
        if (attribLocation==-1){
            return;
        }
        GLES20.glEnableVertexAttribArray(attribLocation);
        // The pointer starts at the buffer's current position; vertexOffset 3 at 2 values per
        // vertex starts at float 6.
        data.position(vertexOffset*valuesPerVertex);
        GLES20.glVertexAttribPointer(attribLocation, valuesPerVertex, GLES20.GL_FLOAT, false, valuesPerVertex * SizeOf.FLOAT, data);
    }

    @Override
    public void unbind() {

    }

    @Override
    public void fillData(int offsetVertex, float[] newData, int dataVertexOffset, int newVertexesCount) {
        // Offsets are in vertices and are scaled to floats here; put advances the position, and
        // bind resets it.
        data.position(offsetVertex*valuesPerVertex);
        data.put(newData,dataVertexOffset*valuesPerVertex,newVertexesCount*valuesPerVertex);
    }
}
