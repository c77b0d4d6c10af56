/*
 * A frame of pixel data in a ByteBuffer, with its dimensions, pixel stride and timestamp, and a
 * way to recycle it.
 */
package io.prover.cameralib.gl;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface IVideoFrame {
    ByteBuffer getBuffer();

    void recycle();

    int getPixelStride();

    int getWidth();

    int getHeight();

    long getTimestamp();

    void setTimestampMs(long timestamp);

    Bitmap createBitmap();
}
