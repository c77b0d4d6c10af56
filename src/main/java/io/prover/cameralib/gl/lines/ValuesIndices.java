/*
 * Builds and owns a GL element array buffer with the indices for valuesAmount values of
 * verticesPerValue vertices each, with the pattern coming from an IndexingScheme. The constructor
 * picks the narrowest unsigned index type that covers every vertex. init creates the buffer and
 * uploads the indices once with GL_STATIC_DRAW. bind and unbind only switch the element array
 * binding, so the indices stay fixed until release deletes the buffer.
 */
package io.prover.cameralib.gl.lines;

import android.opengl.GLException;

import io.prover.cameralib.gl.lib.GlUtil;
import io.prover.cameralib.gl.model.IGlBindableData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import static android.opengl.GLES20.*;

public class ValuesIndices implements IGlBindableData {
    /**
     * Pre-calculated by the scheme from valuesAmount
     */
    public final int indexAmount;
    /**
     * Type of indices, for scheme.
     * Derived from valuesAmount and verticesPerValue
     * <p>
     * Valid values are:
     * <ul>
     * <li>GL_UNSIGNED_BYTE</li>
     * <li>GL_UNSIGNED_SHORT</li>
     * <li>GL_UNSIGNED_INT</li>
     * </ul>
     */
    public final int glIndexType;
    public final int valuesAmount;
    /**
     * How much vertices does every value have
     * (important to calculate maximum index of a vertex)
     */
    public final int verticesPerValue;
    public final int indicesPerValue;
    public final int indexBytesPerValue;
    IndexingScheme scheme;
    int vboName;

    public ValuesIndices(IndexingScheme scheme, int valuesAmount, int verticesPerValue) {
        this.scheme = scheme;
        this.valuesAmount = valuesAmount;
        this.verticesPerValue = verticesPerValue;

        this.indicesPerValue = scheme.indicesPerValue;

        indexAmount = scheme.getIndexAmount(valuesAmount);

        int pointAmount = valuesAmount * verticesPerValue;
        // The limits are 255 and 65535, and the comparison is strict. Example: 10 polyline points
        // give 11 × 5 = 55 line vertices and 210 circle vertices, both bytes; 50 points give 255
        // and 1050 vertices, both shorts.
        if (pointAmount < Byte.MAX_VALUE * 2 + 1) {
            glIndexType = GL_UNSIGNED_BYTE;
        } else if (pointAmount < Short.MAX_VALUE * 2 + 1) {
            glIndexType = GL_UNSIGNED_SHORT;
        } else {
            glIndexType = GL_UNSIGNED_INT;
        }
        // Example: 6 indices per value as shorts take 12 bytes.
        this.indexBytesPerValue = scheme.indicesPerValue * SizeOf.glType(this.glIndexType);
    }

    @Override
    public void init() {
        // Needs a current GL context; the generated name is kept in vboName for bind and release.
        int[] vboNames = new int[1];
        glGenBuffers(1, vboNames, 0);
        vboName = vboNames[0];

        fillIndicesVBO();
    }


    @Override
    public void release() {
        glDeleteBuffers(1, new int[]{vboName}, 0);
    }


    @Override
    public void fillData(int pos, float[] tmpArray, int offset, int length) {
    }

    /**
     * Allocates a direct, native-order buffer of indexAmount elements of the chosen width and
     * fills it from the scheme method matching that width. It then uploads the buffer and checks
     * for a GL error, which is raised as GLException.
     */
    public void fillIndicesVBO() throws GLException {
        Buffer indexBuffer;
        int indexBufferBytes;

        switch (glIndexType) {
            case GL_UNSIGNED_BYTE: {
                indexBufferBytes = indexAmount;
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(indexBufferBytes).order(ByteOrder.nativeOrder());
                indexBuffer = byteBuffer;
                byteBuffer.put(scheme.getByteIndices(valuesAmount, verticesPerValue));
                break;
            }
            case GL_UNSIGNED_SHORT: {
                indexBufferBytes = indexAmount * SizeOf.SHORT;
                ShortBuffer shortBuffer = ByteBuffer.allocateDirect(indexBufferBytes).order(ByteOrder.nativeOrder()).asShortBuffer();
                indexBuffer = shortBuffer;
                shortBuffer.put(scheme.getShortIndices(valuesAmount, verticesPerValue));
                break;
            }
            case GL_UNSIGNED_INT: {
                indexBufferBytes = indexAmount * SizeOf.INT;
                IntBuffer intBuffer = ByteBuffer.allocateDirect(indexBufferBytes).order(ByteOrder.nativeOrder()).asIntBuffer();
                indexBuffer = intBuffer;
                intBuffer.put(scheme.getIntIndices(valuesAmount, verticesPerValue));
                break;
            }
            default:
                throw new RuntimeException("bad index type");
        }

        // put leaves the position at the end, and glBufferData reads from the current position, so
        // it is reset first.
        indexBuffer.position(0);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vboName);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexBufferBytes, indexBuffer, GL_STATIC_DRAW);
        GlUtil.checkGlError("aa line indices fill", true);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Bind the indices buffer
     */
    @Override
    public void bind(int indexAmount) {
        // Both arguments are ignored; only the buffer name is bound.
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vboName);
    }


    /**
     * Bind the indices buffer
     */
    @Override
    public void bind(int indexAmount, int offset) {
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, vboName);
    }


    @Override
    public void unbind() {
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
