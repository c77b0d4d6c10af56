/*
 * Collects ints in fixed 1000-slot arrays added on demand, so growth never copies earlier values.
 * It exports every stored value either as one flat array or as a Base64 string of big-endian
 * 4-byte ints. Both exports walk the segments in order and copy only the filled part of the last
 * one.
 */
package io.prover.swypeid.util;

import io.prover.common.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class IntKeeper {

    public final int segmentSize = 1000;

    private final List<int[]> segments = new ArrayList<>();

    private int amount = 0;

    public void add(int value) {
        // Example: with 1000 stored, the next value opens segment 1 at slot 0. Amount rises by one
        // per call, so segments grow at most one at a time.
        int segmentIdx = amount / segmentSize;
        int positionWithinSegmentIdx = amount % segmentSize;

        if (segments.size() <= segmentIdx) {
            segments.add(new int[segmentSize]);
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

    public int[] getIntValues() {
        if(amount == 0)
            return new int[0];

        int[] intValues = new int[amount];
        for (int i = 0; i < segments.size(); i++) {
            int[] segment = segments.get(i);
            int chunkSize = i < (segments.size() - 1) ? segmentSize : amount - i * segmentSize;
            // Segment i lands at offset i * 1000; for 1250 values the second segment copies 250
            // slots to offset 1000.
            System.arraycopy(segment, 0, intValues, i * segmentSize, chunkSize);
        }

        return intValues;
    }

    public String getBase64() {

        if(amount == 0)
            return "";

        // creating a byte buffer with big endian byte order (first byte pair being the highest 16 bits)
        ByteBuffer b = ByteBuffer.allocate(amount * Integer.BYTES).order(ByteOrder.BIG_ENDIAN);
        IntBuffer ib = b.asIntBuffer();

        for (int i = 0; i < segments.size(); i++) {
            int[] segment = segments.get(i);

            int segmentSize = i < (segments.size() - 1) ? this.segmentSize : amount - i * this.segmentSize;

            ib.put(segment, 0, segmentSize);
        }

        return Base64.encodeBase64(b.array());
    }
}
