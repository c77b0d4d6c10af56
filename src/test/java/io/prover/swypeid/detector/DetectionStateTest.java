/*
 * Checks how DetectionState decodes the detector's results, given either as a direct native-order
 * ByteBuffer or as an int array. It checks which event DetectionStateChange derives from pairs of
 * states and indexes. It also checks that FrameRateCounter returns a rate only on every third
 * frame and -1 otherwise.
 */
package io.prover.swypeid.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.prover.cameralib.util.FrameRateCounter;
import io.prover.swypeid.detector.DetectionState.State;
import io.prover.swypeid.detector.DetectionStateChange.Event;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Decoding of the detector's result buffers, the events between states, the frame rate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DetectionStateTest {
    /**
     * Coordinate buffer handed to each state; nothing here reads it back.
     */
    private final FloatBuffer coordinates = FloatBuffer.allocate(248);

    @Test
    public void resultBuffersDecodeAndZeroMeansWaitingForCode() {
        // 32 four-byte slots in native order, zero-filled; all zeros decode to WaitingForCode, and
        // so does a zeroed array of seven ints.
        ByteBuffer result = ByteBuffer.allocateDirect(32 * 4).order(ByteOrder.nativeOrder());
        assertEquals(State.WaitingForCode, new DetectionState(result, coordinates, 0).state);
        assertEquals(State.WaitingForCode, new DetectionState(new int[7], coordinates, 0).state);

        // Byte offsets set state 3 (DetectingSwypeCode) at 0, index 2 at 4, message 3 at 8, time
        // to fail 1500 ms at 12 and luminance 0.5 at 40; the third constructor argument, 77,
        // becomes the timestamp.
        result.putInt(0, 3).putInt(4, 2).putInt(8, 3).putInt(12, 1500).putFloat(40, 0.5f);
        DetectionState state = new DetectionState(result, coordinates, 77);
        assertEquals(State.DetectingSwypeCode, state.state);
        assertEquals(2, state.index);
        assertEquals(3, state.message);
        assertEquals(1500, state.timeToFailMs);
        assertEquals(0.5f, state.luminance, 0);
        assertEquals(77, state.timestamp);
        // A state value of 9 also decodes to WaitingForCode.
        assertEquals(State.WaitingForCode, new DetectionState(new int[]{9, 0, 0, 0, 0, 0, 0}, coordinates, 0).state);
    }

    @Test
    public void stateStepsGiveTheirEvents() {
        // Circle to waiting-to-start is CircleDetected; moving into or along DetectingSwypeCode
        // with a new index is NextSwypeCodeIndex; no change is None; falling back to
        // WaitingForCircle is FailedSwypeCode; reaching SwypeCodeDone is CompletedSwypeCode.
        assertEquals(Event.CircleDetected, event(State.WaitingForCircle, 0, State.WaitingToStartSwypeCode, 0));
        assertEquals(Event.NextSwypeCodeIndex, event(State.WaitingToStartSwypeCode, 0, State.DetectingSwypeCode, 1));
        assertEquals(Event.NextSwypeCodeIndex, event(State.DetectingSwypeCode, 1, State.DetectingSwypeCode, 2));
        assertEquals(Event.None, event(State.DetectingSwypeCode, 2, State.DetectingSwypeCode, 2));
        assertEquals(Event.FailedSwypeCode, event(State.DetectingSwypeCode, 2, State.WaitingForCircle, 0));
        assertEquals(Event.CompletedSwypeCode, event(State.DetectingSwypeCode, 4, State.SwypeCodeDone, 4));
        assertEquals(Event.None, event(State.WaitingForCode, 0, State.WaitingForCode, 0));
    }

    @Test
    public void frameRateIsGivenEveryNthFrame() throws InterruptedException {
        // Built with 60 and 3: the first two frames return -1 and the third returns a rate,
        // loosely bounded to 5..100 since the two 20 ms sleeps can overrun; the fourth frame
        // starts a new count and returns -1.
        FrameRateCounter counter = new FrameRateCounter(60, 3);
        assertEquals(-1, counter.addFrame(), 0);
        Thread.sleep(20);
        assertEquals(-1, counter.addFrame(), 0);
        Thread.sleep(20);
        float fps = counter.addFrame();
        assertTrue(String.valueOf(fps), fps > 5 && fps < 100);
        assertEquals(-1, counter.addFrame(), 0);
    }

    /**
     * Builds both states from seven-int arrays holding only ordinal and index, with timestamps 0
     * and 1, and returns the event the change derives.
     */
    private Event event(State from, int fromIndex, State to, int toIndex) {
        DetectionState old = new DetectionState(new int[]{from.ordinal(), fromIndex, 0, 0, 0, 0, 0}, coordinates, 0);
        DetectionState now = new DetectionState(new int[]{to.ordinal(), toIndex, 0, 0, 0, 0, 0}, coordinates, 1);
        return new DetectionStateChange(old, now, 5).event;
    }
}
