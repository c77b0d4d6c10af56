package io.prover.swypeid.detector;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * One detector result, decoded from the native result buffers.
 * <p>
 * message: 1 low contrast, 3 timeout.
 * <p>
 * Int array layout: [0] state, [1] index, [2] message, [3] time to fail in ms, [4] circle
 * coordinate floats + 6 (read by the detector).
 * <p>
 * Byte buffer layout, native order, 4 bytes each: ints 0 state, 1 index, 2 message, 3 time to
 * fail in ms, 7 circle coordinate floats (read by the detector); floats 8 peak value, 9 noise,
 * 10 luminance, 11 contrast.
 * <p>
 * A state value outside State decodes as WaitingForCode, so all-zero buffers give WaitingForCode.
 * The coordinates (shift, defect, circle) stay in the coordinates buffer, which DetectionInfo reads.
 */
public class DetectionState {
    public enum State {
        WaitingForCode, WaitingForCircle, WaitingToStartSwypeCode, DetectingSwypeCode, SwypeCodeDone
    }

    public final State state;
    public final int index;
    public final int timestamp;
    public final int message;
    public final int timeToFailMs;
    public final float peakValue;
    public final float noise;
    public final float luminance;
    public final float contrast;

    public DetectionState(int[] result, FloatBuffer coordinates, int timestamp) {
        this.state = decodeState(result[0]);
        this.index = result[1];
        this.message = result[2];
        this.timeToFailMs = result[3];
        this.timestamp = timestamp;
        this.peakValue = 0;
        this.noise = 0;
        this.luminance = 0;
        this.contrast = 0;
    }

    public DetectionState(ByteBuffer result, FloatBuffer coordinates, int timestamp) {
        this.state = decodeState(result.getInt(0));
        this.index = result.getInt(4);
        this.message = result.getInt(2 * 4);
        this.timeToFailMs = result.getInt(3 * 4);
        this.timestamp = timestamp;
        this.peakValue = result.getFloat(8 * 4);
        this.noise = result.getFloat(9 * 4);
        this.luminance = result.getFloat(10 * 4);
        this.contrast = result.getFloat(11 * 4);
    }

    private static State decodeState(int value) {
        State[] states = State.values();
        return value > 0 && value < states.length ? states[value] : State.WaitingForCode;
    }

    @Override
    public String toString() {
        return "DetectionState{" + state +
                ", index=" + index +
                ", timestamp=" + timestamp +
                ", message=" + message +
                ", timeToFailMs=" + timeToFailMs +
                '}';
    }
}
