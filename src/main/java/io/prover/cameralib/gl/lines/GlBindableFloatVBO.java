/*
 * Owns a GL buffer object sized for vertexCount vertices. init allocates the storage without
 * contents. fillData uploads vertices in chunks through a 512-byte staging buffer (128 floats),
 * and fillZero clears the whole store the same way. bind points an attribute at a byte offset
 * inside the buffer object. Each upload binds GL_ARRAY_BUFFER and resets it to 0 afterwards.
 */
package io.prover.cameralib.gl.lines;

import android.opengl.GLES20;

import io.prover.cameralib.gl.model.IGlBindableData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlBindableFloatVBO implements IGlBindableData {
    /**
     * The staging area for uploads: 512 bytes hold 128 floats, which caps the size of each
     * glBufferSubData call.
     */
    private final FloatBuffer buffer=ByteBuffer.allocateDirect(512).order(ByteOrder.nativeOrder()).asFloatBuffer();
    protected final int valuesPerVertex;
    private final int bytesPerVertex;
    int vboName;
    /**
     * True while the staging buffer holds only zeros; fillData clears it because it writes vertex
     * data into the staging buffer.
     */
    boolean isBufferNew=true;
    public final int vertexCount;
    public GlBindableFloatVBO(int valuesPerVertex,int vertexCount){
        this.valuesPerVertex=valuesPerVertex;
        this.vertexCount=vertexCount;
        this.bytesPerVertex =valuesPerVertex*SizeOf.FLOAT;
    }

    @Override
    public void init() {
        int[] vboNames=new int[1];
        GLES20.glGenBuffers(1, vboNames, 0);
        init(vboNames[0]);
    }
    public void init(int vboName){
        this.vboName=vboName;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboName);
        // Passing null reserves the full size with undefined contents; fillData or fillZero must
        // write it before use.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, valuesPerVertex * vertexCount * SizeOf.FLOAT, null, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
    @Override
    public void release(){
        GLES20.glDeleteBuffers(1,new int[]{vboName},0);
        vboName=0;
    }
    @Override
    public void bind(int attribPointer){
        bind(attribPointer,0);
    }
    @Override
    public void bind(int attribPointer, int vertexOffset){
        if (attribPointer==-1){
            return;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboName);
        GLES20.glEnableVertexAttribArray(attribPointer);
        // The final argument is a byte offset into the bound VBO: vertexOffset 10 at 3 floats per
        // vertex starts at byte 120.
        GLES20.glVertexAttribPointer(attribPointer, valuesPerVertex, GLES20.GL_FLOAT, false, bytesPerVertex,vertexOffset*bytesPerVertex);
    }
    @Override
    public void unbind(){
        // Only the buffer binding is cleared; the attribute array stays enabled until the
        // program's unbind disables it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
    @Override
    public void fillData(int offsetVertex, float[] newData, int dataVertexOffset, int newVertexesCount) {
        isBufferNew=false;
        int dataOffsetFloats = valuesPerVertex * offsetVertex;
        int dataVertexOffsetFloats = valuesPerVertex * dataVertexOffset;
        int newDataSize = valuesPerVertex * newVertexesCount;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboName);
        // Splits the upload into staging-sized pieces; 300 floats go up as 128, 128 and 44.
        while(newDataSize > 0) {
            int currentDataSize=Math.min(newDataSize,buffer.limit());
            buffer.position(0);
            buffer.put(newData, dataVertexOffsetFloats,currentDataSize);
            buffer.position(0);
            // The offset is kept in floats and turned into bytes here.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, dataOffsetFloats*SizeOf.FLOAT, currentDataSize*SizeOf.FLOAT, buffer);
            newDataSize-=currentDataSize;
            dataOffsetFloats+=currentDataSize;
            dataVertexOffsetFloats+=currentDataSize;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
    public void fillZero(){
        // Zeros the staging buffer only when fillData has dirtied it: four puts of capacity/4
        // floats (32 each) cover all 128.
        if (!isBufferNew) {
            isBufferNew=true;
            buffer.position(0);
            final float[] d=new float[buffer.capacity()/4];
            buffer.put(d).put(d).put(d).put(d);
        }
        int newDataSize = valuesPerVertex * vertexCount;
        int dataOffsetFloats=0;
        buffer.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboName);
        while(newDataSize > 0) {
            // Every chunk uploads the same zeroed staging buffer, so no per-chunk fill is needed.
            int currentDataSize=Math.min(newDataSize,buffer.limit());
            buffer.position(0);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, dataOffsetFloats*SizeOf.FLOAT, currentDataSize*SizeOf.FLOAT, buffer);
            newDataSize-=currentDataSize;
            dataOffsetFloats+=currentDataSize;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
