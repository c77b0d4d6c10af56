package io.prover.swypeid.detector;

import io.prover.swypeid.detector.DetectionState.State;

/**
 * Two consecutive detector states and the event the step between them means.
 */
public class DetectionStateChange {
    public enum Event {
        /** nothing the listeners act on */
        None,
        /** a circle was found: the code can be started */
        CircleDetected,
        /** detection moved to a new step of the swype code */
        NextSwypeCodeIndex,
        /** detection of the code stopped before it was done */
        FailedSwypeCode,
        /** every step of the code was detected */
        CompletedSwypeCode
    }

    public final DetectionState oldState;
    public final DetectionState state;
    public final Event event;
    public final int processingMs;

    public DetectionStateChange(DetectionState oldState, DetectionState state, int processingMs) {
        this.oldState = oldState;
        this.state = state;
        this.processingMs = processingMs;
        this.event = eventOf(oldState, state);
    }

    private static Event eventOf(DetectionState old, DetectionState now) {
        if (now.state == State.SwypeCodeDone)
            return old.state == State.SwypeCodeDone ? Event.None : Event.CompletedSwypeCode;
        if (now.state == State.WaitingToStartSwypeCode)
            return old.state == State.WaitingForCode || old.state == State.WaitingForCircle ? Event.CircleDetected : Event.None;
        if (now.state == State.DetectingSwypeCode)
            return old.state != State.DetectingSwypeCode || old.index != now.index ? Event.NextSwypeCodeIndex : Event.None;
        return old.state == State.DetectingSwypeCode ? Event.FailedSwypeCode : Event.None;
    }

    @Override
    public String toString() {
        return "DetectionStateChange{" + event +
                ", " + oldState +
                " -> " + state +
                ", processingMs=" + processingMs +
                '}';
    }
}
