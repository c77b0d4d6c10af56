package io.prover.swypeid;

import static io.prover.swypeid.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.prover.host.CameraStandIn;
import io.prover.swypeid.detector.DetectionState;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.detector.MissionDetectorListener;
import io.prover.swypeid.game.model.GameMission;
import io.prover.swypeid.game.model.GameRootModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The training screen on the camera stand-ins; nothing goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class TrainSwypeCodeActivityTest {

    @Test
    public void trainingStartsWithTheFirstCodeThenRandomOnesWithTheTrainingSteps() {
        Application app = RuntimeEnvironment.getApplication();
        CameraStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only create() runs here, so the code listener below is in place before start, resume and
        // visible run.
        ActivityController<TrainSwypeCodeActivity> controller = Robolectric.buildActivity(TrainSwypeCodeActivity.class).create();
        GameMission mission = ReflectionHelpers.<GameRootModel>getField(controller.get(), "swypeIdModel").mission;
        List<String> codes = new ArrayList<>();
        // Each code set is appended, so the first element is the first code and the last element
        // the newest.
        mission.detector.swypeCodeSet.add((code, actualCode, startIndex) -> codes.add(code.getCode()));
        controller.start().resume().visible();
        TrainSwypeCodeActivity activity = controller.get();

        waitFor(() -> !codes.isEmpty());
        assertEquals("*12345678", codes.get(0));
        ViewPager steps = activity.findViewById(R.id.template_pager);
        waitFor(() -> steps.getAdapter() != null && steps.isShown());
        assertEquals(3, steps.getAdapter().getCount());

        // done: the restart button brings a random code
        MissionDetectorListener detector = MainScreen.followTheCode(mission, 8);
        // followTheCode reports the circle, the start, step one, then done at index 8, the length
        // of *12345678; the mission should then reach FINISHED_SWYPE_CODE.
        waitFor(() -> mission.getGameState() == GameMission.GameState.FINISHED_SWYPE_CODE);
        // the frames still on their way (the stand-in detector reports WaitingForCode) have come;
        // the detector stays at done
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        DetectionState done = MainScreen.state(DetectionState.State.SwypeCodeDone, 8);
        // A change from done to done reports the final state once more after those frames, again
        // at index 8.
        detector.onDetectorStateUpdate(new DetectionStateChange(done, done, 1));
        View restart = activity.findViewById(R.id.buttonRestart);
        waitFor(restart::isShown);
        assertEquals("Restart", ((TextView) restart).getText().toString());
        // The pager shows its last page, index 2 of the three steps.
        assertEquals(2, steps.getCurrentItem());
        // the detector's events are posted: let them all arrive before the restart
        shadowOf(Looper.getMainLooper()).idle();
        // After the click, wait for a code other than the first; it must be a star and eight
        // digits from 1 to 8, and the mission must be waiting for that code.
        restart.performClick();
        waitFor(() -> !codes.get(codes.size() - 1).equals("*12345678"));
        String next = codes.get(codes.size() - 1);
        assertTrue(next, next.matches("\\*[1-8]{8}"));
        assertEquals(GameMission.GameState.WAIT_FOR_CODE, mission.getGameState());
    }
}
