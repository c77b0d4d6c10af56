/*
 * Hands each video frame to a native phase-correlation routine that writes its result into a
 * reusable direct buffer, then uploads that buffer as a GL texture that draw renders with a given
 * matrix. The native helper is created in the constructor and freed by release; after release,
 * phaseCorrelate does nothing. The static block loads native-lib and opencv_java3 before any
 * native method can run.
 */
package io.prover.cameralib.gl;

import android.opengl.GLES20;

import io.prover.cameralib.gl.model.GlTextures;
import io.prover.cameralib.gl.model.Texture;
import io.prover.cameralib.gl.prog.ProverProgramHolder;

import java.nio.ByteBuffer;

public class PhaseCorrelateHelper {
    private final ProverProgramHolder programHolder;
    /**
     * Reused on every call; the native side writes into it.
     */
    int []pos = new int[4];
    private long nativeHandler;
    private final Texture helperTexture;
    private ByteBuffer data;

    public PhaseCorrelateHelper(ProverProgramHolder programHolder, GlTextures glTextures) {
        this.programHolder = programHolder;
        nativeHandler = createCorrelatorHelper();
        helperTexture = new Texture(glTextures, GLES20.GL_TEXTURE_2D);
    }

    public void release() {
        if (nativeHandler != 0) {
            destroyCorrelatorHelper(nativeHandler);
            nativeHandler = 0;
        }
    }

    public void phaseCorrelate(IVideoFrame videoFrame) {
        if (nativeHandler == 0) return;

        // Reserves width * height * 3 / 2 bytes, so 640x480 gives 460800. The buffer is
        // reallocated only when a bigger frame arrives and is never shrunk.
        final int sizeOfData = videoFrame.getWidth() * videoFrame.getHeight() * 3 / 2;
        if (data == null || data.capacity() < sizeOfData) {
            data = ByteBuffer.allocateDirect(sizeOfData);
        }
        final ByteBuffer byteBuffer = videoFrame.getBuffer();

        buildPhaseCorrelate(nativeHandler,
                byteBuffer,
                videoFrame.getWidth(),
                videoFrame.getHeight(),
                videoFrame.getPixelStride(),
                data,
                pos);

        // the native side reports the result texture size in pos[2] and pos[3]
        final int textureWidth = pos[2],
                textureHeight = pos[3];

        // Rewinds so the upload reads from the first byte.
        data.position(0);
        helperTexture.setTextureData(1,
                textureWidth,
                textureHeight,
                data,
                GLES20.GL_LINEAR);
    }

    byte []tmp;
    /**
     * Formats bytes as width two-digit hex values per row over height rows. Negative bytes print
     * as their unsigned value, and bytes needs at least width * height entries.
     */
    private static String prepareLogTable(byte[] bytes, int width, int height) {
        StringBuilder logTable = new StringBuilder((width * 3 + 1) * height);

        int index = 0;
        for (int j=0;j<height;j++) {
            for (int i=0;i<width;i++) {
                logTable.append(String.format("%02x ", bytes[index++]));
            }
            logTable.append("\n");
        }
        return logTable.toString();
    }

    /**
     * Shows whatever the last phaseCorrelate uploaded.
     */
    public void draw(float []matrix) {
        programHolder.drawTextureScaled.draw(helperTexture, programHolder.fullscreenTexturedRectI,
                matrix);
    }

    private native long createCorrelatorHelper();
    private native void destroyCorrelatorHelper(long handler);
    private native void buildPhaseCorrelate(long handler, ByteBuffer image, int width, int height, int pixelStride,
                                            ByteBuffer data, int []pos);

    static {
        System.loadLibrary("native-lib");
        System.loadLibrary("opencv_java3");
    }
}
