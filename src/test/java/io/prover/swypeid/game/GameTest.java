/*
 * Plays the game screen under Robolectric against the server that MainScreen.signIn starts. setUp
 * sends one infinite-swype result of 9 steps and waits for the reply, so the server holds a best
 * game before any test runs. Each test reaches GameActivity and picks a game by its page title
 * with play. It then feeds detector transitions with feed, which hands them to a fresh
 * MissionDetectorListener on the mission and runs the main looper. The assertions read the
 * mission's state, its GameStatsCache results, the texts on screen and what the server stored.
 */
package io.prover.swypeid.game;

import static io.prover.swypeid.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameGetResultResponce;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.MainActivity;
import io.prover.swypeid.MainScreen;
import io.prover.swypeid.R;
import io.prover.swypeid.detector.DetectionState;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.detector.MissionDetectorListener;
import io.prover.swypeid.game.model.GameMission;
import io.prover.swypeid.game.model.GameMission.GameState;
import io.prover.swypeid.game.model.GameRootModel;
import io.prover.swypeid.game.model.GameStatsCache;
import io.prover.swypeid.model.ISwypeCode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game screen on the camera stand-ins and the local server; the detector's results are fed as
 * its native side reports them. The signed-in user has played infinite swype before: 9 swypes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Sign-in starts the server and leaves a signed-in session that the transport calls below
        // rely on.
        server = MainScreen.signIn();
        app = RuntimeEnvironment.getApplication();
        AtomicReference<Object> sent = new AtomicReference<>();
        // The reply is captured only to learn that the result reached the server; the null
        // argument is passed as is.
        ProverTransport.getInstance(app).sendGameResult(new GameData(GameMode.InfiniteLengthSwype, 9, 30000), null,
                new INetworkRequestListener.Builder<Object>().done((r, reply) -> sent.set(reply)).build());
        // Blocks until the reply arrives, so each test starts with 9 as the stored best.
        waitFor(() -> sent.get() != null);
    }

    /** The activities stay (see RecordProofTest): the camera processor is shared. */
    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fromTheMainScreenAnInfiniteGameEndsOnAMissWithItsPlaceAndIsShared() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.gameButton).performClick();
        // Robolectric records the started intent instead of starting the activity, so the game
        // activity is built from that intent by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        GameMission mission = play(game, "Infinite swype");
        assertEquals(GameMode.InfiniteLengthSwype, mission.getGameMode());
        // the stored best game shows at the bottom
        waitFor(() -> "9".equals(text(game, R.id.steps)));

        // 2 swypes in 4.25 s
        threeStepsThenAMiss(mission);
        View share = game.findViewById(R.id.shareButton);
        waitFor(() -> share.getVisibility() == View.VISIBLE);
        assertEquals(GameState.FINISHED_SWYPE_CODE, mission.getGameState());
        assertEquals("2 swypes", text(game, R.id.result));
        assertEquals("Your result", text(game, R.id.resultLabel));
        assertEquals("2", text(game, R.id.worldResult));
        GameStatsCache.GameResults results = mission.gameStats.getCurrentResults(GameMode.InfiniteLengthSwype);
        assertEquals(2, results.current.getStepCount());
        // The fed states put the first step at 1000 ms and the miss at 5250 ms, and 5250 - 1000 =
        // 4250 ms is the 4.25 s asserted.
        assertEquals(4.25f, results.current.getGameTime(), 0.001f);
        assertEquals(9, results.best.getStepCount());
        // Two swypes do not beat the stored 9, so this is no record and the best stays at 9.
        assertFalse(results.isNewRecord);

        share.performClick();
        // The started intent wraps the send intent in EXTRA_INTENT; the image it shares is served
        // by the app's provider from the cache file checked below.
        Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://io.prover.swypeid.provider/cache/sharable_image.jpg", image.toString());
        // The file must have content, not merely exist.
        assertTrue(new File(app.getExternalCacheDir(), "sharable_image.jpg").length() > 0);

        // play again: the result goes, the best game shows again
        View stats = game.findViewById(R.id.prevGameResultsContainer);
        // The previous results stay hidden while a finished game's result is shown.
        assertFalse(stats.isShown());
        game.findViewById(R.id.tryAgainButton).performClick();
        // Waits for all three conditions at once, because the state, the stats and the result view
        // change in separate steps.
        waitFor(() -> mission.getGameState() == GameState.WAIT_FOR_CODE && stats.isShown()
                && game.findViewById(R.id.result).getVisibility() == View.GONE);
        assertEquals("9", text(game, R.id.steps));
    }

    @Test
    public void aMissedFixedCodeFailsUnsentAndStartsAgain_aDoneOneIsTimedAndPlaced() {
        // Started without an intent, unlike the first test; play chooses the mode.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameMission mission = play(game, "Speed swype");
        // The circle is lost at step 1 of the code, which fails the game.
        feed(mission, state(DetectionState.State.WaitingForCircle, 0, 0),
                state(DetectionState.State.WaitingToStartSwypeCode, 0, 500),
                state(DetectionState.State.DetectingSwypeCode, 1, 1000),
                state(DetectionState.State.WaitingForCircle, 1, 1500));
        waitFor(() -> mission.getGameState() == GameState.FAILED_SWYPE_CODE);
        // the sad face comes and goes, and a new code is set
        waitFor(() -> mission.getGameState() == GameState.WAIT_FOR_CODE);
        AtomicReference<IGameGetResultResponce> stored = new AtomicReference<>();
        // Asking the server for fixed-length results shows whether the failed game was sent.
        ProverTransport.getInstance(app).getGameResult(GameMode.FixLengthSwype,
                new INetworkRequestListener.Builder<Object>().done((r, reply) -> stored.set((IGameGetResultResponce) reply)).build());
        waitFor(() -> stored.get() != null);
        // No previous result means the failed game was never sent to the server.
        assertNull(stored.get().getPreviousResult());

        // the whole code of 8 steps, 4.25 s from its first step: the first such game anywhere
        feed(mission, state(DetectionState.State.WaitingForCircle, 0, 0),
                state(DetectionState.State.WaitingToStartSwypeCode, 0, 500),
                state(DetectionState.State.DetectingSwypeCode, 1, 1000),
                state(DetectionState.State.DetectingSwypeCode, 8, 4000),
                state(DetectionState.State.SwypeCodeDone, 8, 5250));
        waitFor(() -> game.findViewById(R.id.shareButton).getVisibility() == View.VISIBLE);
        // The code is done at 5250 ms and its first step came at 1000 ms, so 4250 ms gives the
        // "4.25 s" shown.
        assertEquals("4.25 s", text(game, R.id.result));
        assertEquals("New world record!", text(game, R.id.recordLabel));
        assertEquals(-1, mission.gameStats.getCurrentResults(GameMode.FixLengthSwype).current.getStepCount());
    }

    @Test
    public void anInfiniteGameKeepsGrowingAfterTheCameraIsSwitched() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameMission mission = play(game, "Infinite swype");
        AtomicReference<ISwypeCode> code = new AtomicReference<>();
        // Records each code the detector sets; the camera switch sets a new one, which ends the
        // wait below.
        mission.detector.swypeCodeSet.add((swypeCode, actualCode, startIndex) -> code.set(swypeCode));
        game.findViewById(R.id.switchCameraButton).performClick();
        waitFor(() -> code.get() != null);
        threeStepsThenAMiss(mission);
        // the code set after the switch grew from 2 steps to 4 as its steps were followed
        assertEquals(4, code.get().length());
    }

    /** Waits for the game selector, and presses play on the page with the title given. */
    private static GameMission play(GameActivity game, String title) {
        // rootModel is private, so reflection reads it to reach the mission.
        GameMission mission = ReflectionHelpers.<GameRootModel>getField(game, "rootModel").mission;
        waitFor(() -> mission.getGameState() == GameState.WAIT_GAME_MODE);
        ViewPager pager = game.findViewById(R.id.gameTypePager);
        // Only the pages the ViewPager has created are its children, so the titled page must be
        // among them. If no title matches, nothing is pressed and the last wait is never met.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.titleView)).getText().toString())) {
                page.findViewById(R.id.playButton).performClick();
            }
        }
        waitFor(() -> mission.getGameState() == GameState.WAIT_FOR_CODE);
        return mission;
    }

    /** A circle, three steps of an infinite code (it grows at its end), then the circle is lost. */
    private static void threeStepsThenAMiss(GameMission mission) {
        feed(mission, state(DetectionState.State.WaitingForCircle, 0, 0),
                state(DetectionState.State.WaitingToStartSwypeCode, 0, 500),
                state(DetectionState.State.DetectingSwypeCode, 1, 1000),
                state(DetectionState.State.DetectingSwypeCode, 2, 2000),
                state(DetectionState.State.DetectingSwypeCode, 3, 3000),
                state(DetectionState.State.WaitingForCircle, 3, 5250));
    }

    /** The detector's results from its start on, as the native side reports them. */
    private static void feed(GameMission mission, DetectionState... states) {
        // A new listener on each call means every feed starts from WaitingForCode, whatever
        // earlier feeds reported.
        MissionDetectorListener detector = new MissionDetectorListener(mission);
        DetectionState old = state(DetectionState.State.WaitingForCode, 0, 0);
        for (DetectionState state : states) {
            // Each change carries the previous state as its old one, chaining the reports one
            // after another.
            detector.onDetectorStateUpdate(new DetectionStateChange(old, state, 1));
            old = state;
        }
        // Runs the main-thread work the listener posted, so the caller checks the result only
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DetectionState state(DetectionState.State state, int index, int timestampMs) {
        // Packs the state's ordinal, the step index and two zeros into the array DetectionState
        // reads, so reordering DetectionState.State changes what is fed here.
        return new DetectionState(new int[]{state.ordinal(), index, 0, 0}, null, timestampMs);
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
