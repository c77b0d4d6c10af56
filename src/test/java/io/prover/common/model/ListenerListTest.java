/*
 * Checks that ListenerList2Int delivers a two-int event through its Handler. postNotifyEvent only
 * queues the call, and idling the main looper then runs it for each added listener in the order
 * they were added. The method reference passed to the constructor is what calls each listener with
 * the two values.
 */
package io.prover.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListenerListTest {

    /**
     * A two-int listener type local to the test, in the shape ListenerList2Int dispatches.
     */
    interface OnStateChanged {
        void onStateChanged(int state, int previous);
    }

    @Test
    public void eventsArePostedThroughTheHandlerToEveryListenerInOrder() {
        ListenerList2Int<OnStateChanged> list = new ListenerList2Int<>(
                new Handler(Looper.getMainLooper()), OnStateChanged::onStateChanged);
        List<String> heard = new ArrayList<>();
        list.add((state, previous) -> heard.add("a " + state + "<-" + previous));
        list.add((state, previous) -> heard.add("b " + state + "<-" + previous));

        list.postNotifyEvent(6, 3);
        // Nothing has been heard yet, because the event waits in the main looper's queue until the
        // looper is idled.
        assertTrue(heard.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a 6<-3", "b 6<-3"), heard);
    }
}
