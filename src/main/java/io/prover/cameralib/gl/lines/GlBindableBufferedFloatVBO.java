/*
 * Keeps a CPU copy of a VBO's contents and tracks the range of vertices changed since the last
 * upload. setValue and copy edit the copy and widen that range, and flush uploads only the range,
 * in one fillData call. getAt reads the CPU copy, so it reflects edits that have not been flushed
 * yet.
 */
package io.prover.cameralib.gl.lines;

public class GlBindableBufferedFloatVBO extends GlBindableFloatVBO {
    /**
     * Inclusive bounds of the changed vertices; flush treats -1 as nothing pending.
     */
    private int firstDirtyPos;
    private int lastDirtyPos;
    private final float[] buffer;


    public GlBindableBufferedFloatVBO(int valuesPerVertex,int vertexCount) {
        super(valuesPerVertex,vertexCount);
        buffer=new float[valuesPerVertex*vertexCount];
    }
    public void setValue(int pos, float... values){
        if (firstDirtyPos==-1||firstDirtyPos>pos){
            firstDirtyPos=pos;
        }
        if (lastDirtyPos==-1|| lastDirtyPos <pos){
            lastDirtyPos=pos;
        }
        int arrayBeginPos = valuesPerVertex * pos;
        for (int i=0;i<valuesPerVertex;i++) {
            // Reads valuesPerVertex floats from values, so a shorter argument list throws.
            buffer[arrayBeginPos + i] = values[i];
        }
    }
    public void flush(){
        if (firstDirtyPos==-1){
            return;
        }
        // The range is inclusive: changes at vertices 4 through 7 upload 4 vertices starting at
        // vertex 4.
        fillData(firstDirtyPos,buffer,firstDirtyPos,lastDirtyPos-firstDirtyPos+1);
        firstDirtyPos=lastDirtyPos=-1;
    }

    // equal to HW glCopyBufferSubData
    public void copy(int from,int to,int size){
        // System.arraycopy handles overlapping ranges, so shifting vertices inside the same array
        // works in either direction.
        System.arraycopy(buffer,from*valuesPerVertex,buffer,to*valuesPerVertex,size*valuesPerVertex);
        if (firstDirtyPos==-1||firstDirtyPos>to){
            firstDirtyPos=to;
        }
        // A size of 0 still marks the target vertex as changed, because of Math.max(size, 1).
        int lastPos = to + Math.max(size, 1) - 1;
        if (lastDirtyPos ==-1|| lastDirtyPos <lastPos){
            lastDirtyPos=lastPos;
        }
    }

    public float getAt(int posVertex,int posValue){
        return buffer[posVertex*valuesPerVertex+posValue];
    }
}
