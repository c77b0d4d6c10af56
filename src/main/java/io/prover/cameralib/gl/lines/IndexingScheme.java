/*
 * Describes how each stored value expands into vertices and draw indices. getIntIndices repeats
 * the indices template once per value, offset by value number times vertexesPerValue, then appends
 * extraIndices once, offset past the last value. The static factories return fixed templates, and
 * the short and byte variants narrow the int result by casting.
 */
package io.prover.cameralib.gl.lines;

public class IndexingScheme {
    public final int verticesPerValue;
    public final int indicesPerValue;
    public final int extraIndicesAmount;
    final int[] indices;
    final int[] extraIndices;

    public IndexingScheme(int verticesPerValue, int[] indices,int[] extraIndices) {
        this.verticesPerValue = verticesPerValue;
        this.indicesPerValue = indices.length;
        this.extraIndicesAmount = extraIndices.length;
        this.indices=indices;
        this.extraIndices = extraIndices;
    }

    // Fan around vertex 0 over N surrounding vertices
    public static IndexingScheme triangleFans(int N) {
        // Array size for N surrounding vertices; N = 4 gives 2*3 + 4 = 10 entries, filled as
        // 0,0,1,2,0,3,4,0 and then finished with 1,1 by the two lines below.
        int[] indices = new int[N / 2 * 3 + (N % 2 == 0 ? 4 : 5)];

        int idx = 0;
        indices[idx++] = 0;
        int i = 1;
        while (idx < indices.length) {
            indices[idx++] = 0;
            if (idx >= indices.length) break;
            indices[idx++] = i++;
            indices[idx++] = i++;
        }

        indices[indices.length-2] = 1; // Last second point is direct neighbour
        indices[indices.length-1] = 1; // Last point is direct neighbour

        // One centre vertex plus the N around it.
        return new IndexingScheme(N+1, indices, new int[]{});
    }

    /**
     * The template reaches index 7, beyond the 5 vertices of one value, so it refers to vertices
     * of the following value.
     */
    public static IndexingScheme v1() {
        return new IndexingScheme(5, new int[]{
                1, 4, 2,
                0, 3, 5,
                2, 7, 4,
                6
        }, new int[]{});
    }

    public static IndexingScheme v2() {
        return new IndexingScheme(5, new int[]{
                1, 4, 2,
                2, 0, 3,

                3,
                4, 5, 6,
                6 // Extra

        }, new int[]{});
    }

    public static IndexingScheme v21() {
        return new IndexingScheme(5, new int[]{
                1, 4, 2,
                2, 0, 3,

                3,
                3,  // Extra
                5,
                4, 6, 6 // Extra
        }, new int[]{});
    }

    public static IndexingScheme simple(){
        return new IndexingScheme(5, new int[]{
                3,
                4,
                5,
                6, 6,8
        }, new int[]{});
    }

    public static IndexingScheme lines(){
        // One index per value plus one trailing index that points to the first vertex after the
        // last value.
        return new IndexingScheme(1, new int[]{
                0
        }, new int[]{0});
    }

    public static IndexingScheme centerDots(){
        return new IndexingScheme(1, new int[]{
                0
        }, new int[]{});
    }

    public int getIndexAmount(int valuesAmount){
        // For example, lines() with 10 values gives 10*1 + 1 = 11 indices.
        return valuesAmount * indicesPerValue+extraIndicesAmount;
    }

    public int[] getIntIndices(int valuesAmount,int vertexesPerValue){
        int indicesAmount=getIndexAmount(valuesAmount);
        int[] v=new int[indicesAmount];
        int loopLength=valuesAmount;
        for (int m=0;m<loopLength;m++){
            int offset=indicesPerValue*m;
            // Uses the vertexesPerValue argument, not the scheme's own verticesPerValue field.
            int vo=m*vertexesPerValue;
            for (int i=0;i<indicesPerValue;i++){
                v[offset+i]=indices[i]+vo;
            }
        }
        if (extraIndicesAmount>0) {
            int offset=indicesPerValue*loopLength;
            int vo = loopLength*vertexesPerValue;
            for (int i = 0; i < extraIndicesAmount; i++) {
                v[offset + i] = extraIndices[i] + vo;
            }
        }
        return v;
    }
    public short[] getShortIndices(int valuesAmount,int vertexesPerValue){
        int[]intIndices=getIntIndices(valuesAmount,vertexesPerValue);
        short[]shortIndices=new short[intIndices.length];
        for (int i=0;i<intIndices.length;i++){
            // The cast keeps the low 16 bits; 70000 becomes 4464.
            shortIndices[i]=(short)intIndices[i];
        }
        return shortIndices;
    }
    public byte[] getByteIndices(int valuesAmount,int vertexesPerValue){
        int[]intIndices=getIntIndices(valuesAmount,vertexesPerValue);
        byte[]shortIndices=new byte[intIndices.length];
        for (int i=0;i<intIndices.length;i++){
            // The cast keeps the low 8 bits; 300 becomes 44.
            shortIndices[i]=(byte)intIndices[i];
        }
        return shortIndices;
    }
}
