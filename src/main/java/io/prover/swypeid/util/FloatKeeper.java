/*
 * Collects floats in fixed 1000-slot arrays added on demand, so growth never copies earlier
 * values. It exports every stored value as one Base64 string of big-endian 4-byte floats, and
 * clear drops all segments and the count.
 */
package io.prover.swypeid.util;

import io.prover.common.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class FloatKeeper {

    public final int segmentSize = 1000;

    private final List<float[]> segments = new ArrayList<>();

    private int amount = 0;

    public void add(float value) {
        // Example: with 2500 stored, the next value goes to segment 2, slot 500. Amount rises by
        // one per call, so at most one new segment is ever needed.
        int segmentIdx = amount / segmentSize;
        int positionWithinSegmentIdx = amount % segmentSize;

        if (segments.size() <= segmentIdx) {
            segments.add(new float[segmentSize]);
        }

        segments.get(segmentIdx)[positionWithinSegmentIdx] = value;

        amount++;
    }

    public int getAmount() {
        return amount;
    }

    public int getSegmentSize() {
        return segmentSize;
    }

    public void clear() {
        segments.clear();
        amount = 0;
    }

    public String getBase64() {

        if(amount == 0)
            return "";

        // creating a byte buffer with big endian byte order (first byte pair being the highest 16 bits)
        ByteBuffer b = ByteBuffer.allocate(amount * 4).order(ByteOrder.BIG_ENDIAN);
        FloatBuffer fb = b.asFloatBuffer();

        for (int i = 0; i < segments.size(); i++) {
            float[] segment = segments.get(i);

            // Only the last segment is partial: for 2500 values it copies 2500 - 2000 = 500.
            int segmentSize = i < (segments.size() - 1) ? this.segmentSize : amount - i * this.segmentSize;

            fb.put(segment, 0, segmentSize);
        }

        return Base64.encodeBase64(b.array());
    }
}
