package io.prover.cameralib.gl.model;

import android.opengl.GLES20;

import java.util.Arrays;

/**
 * Texture ids generated for one GL context and handed out one by one; all are deleted on release.
 */
public class GlTextures {
    private static final int BATCH = 16;
    private int[] ids = new int[0];
    private int used;

    /**
     * Generates a first batch of ids; needs the GL context current.
     */
    public void init() {
        release();
        generate();
    }

    public int getNextTexture() {
        if (used == ids.length) generate();
        return ids[used++];
    }

    private void generate() {
        int[] more = new int[BATCH];
        GLES20.glGenTextures(BATCH, more, 0);
        int old = ids.length;
        ids = Arrays.copyOf(ids, old + BATCH);
        System.arraycopy(more, 0, ids, old, BATCH);
    }

    public void release() {
        if (ids.length > 0) {
            GLES20.glDeleteTextures(ids.length, ids, 0);
        }
        ids = new int[0];
        used = 0;
    }
}
