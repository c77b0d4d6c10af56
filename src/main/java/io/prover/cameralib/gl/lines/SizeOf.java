/*
 * Byte sizes of GL data types, used to size index buffers; glType maps the three unsigned index
 * types to their widths and throws for any other type.
 */
package io.prover.cameralib.gl.lines;

import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.GL_UNSIGNED_INT;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT;

public class SizeOf {
    public static final int FLOAT = 4;
    public static final int SHORT = 2;
    public static final int INT = 4;

    public static int glType(int glType) {
        switch (glType) {
            case GL_UNSIGNED_INT:
                return INT;
            case GL_UNSIGNED_SHORT:
                return SHORT;
            case GL_UNSIGNED_BYTE:
                return 1;
            default:
                throw new UnsupportedOperationException("Not implemented");
        }
    }
}
