package io.prover.swypeid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.host.CameraStandIn;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.detector.DetectionState;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.detector.MissionDetectorListener;
import io.prover.swypeid.geopos.LocationProviderByIP;
import io.prover.swypeid.model.SwypeIdMission;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen of a signed-in user (ann@example.com, 10 PF) on the camera stand-ins and the
 * local server, as GameTest and RecordProofTest set it up. Tests leave the activity open (the
 * camera processor is shared) and stop the server.
 */
public final class MainScreen {
    private MainScreen() {
    }

    /** Starts the local server, points the app at it, gives the cameras and signs in. */
    public static BackendServer signIn() throws IOException {
        BackendServer server = BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url())
                .putString(LocationProviderByIP.PREF_URL, server.url() + "/json").commit();
        // as on a phone: DCIM lies in external storage, which has room for a long recording
        File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        CameraStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicReference<Session> session = new AtomicReference<>();
        ProverTransport.getInstance(app).signIn("ann@example.com", "secret",
                new INetworkRequestListener.Builder<Session>().done((r, s) -> session.set(s)).build());
        waitFor(() -> session.get() != null);
        return server;
    }

    /** Opens the main screen and waits until the mission is ready (the camera previews) and the balance and offers are read. */
    public static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> ReflectionHelpers.<Integer>getField(mission(main), "state") == SwypeIdMission.STATE_READY
                && main.swypeIdModel.accounting.isReadyForMainTask());
        return controller;
    }

    /**
     * The detector, as the native side reports it: the circle is found, the steps are followed and
     * the code is done at step doneIndex. Returns the listener, for later reports.
     */
    public static MissionDetectorListener followTheCode(SwypeIdMission mission, int doneIndex) {
        MissionDetectorListener detector = new MissionDetectorListener(mission);
        DetectionState circle = state(DetectionState.State.WaitingForCircle, 0);
        DetectionState ready = state(DetectionState.State.WaitingToStartSwypeCode, 0);
        DetectionState step = state(DetectionState.State.DetectingSwypeCode, 1);
        DetectionState done = state(DetectionState.State.SwypeCodeDone, doneIndex);
        detector.onDetectorStateUpdate(new DetectionStateChange(circle, ready, 1));
        detector.onDetectorStateUpdate(new DetectionStateChange(ready, step, 1));
        detector.onDetectorStateUpdate(new DetectionStateChange(step, done, 1));
        return detector;
    }

    /** A detector state at a step, as the native side reports it. */
    public static DetectionState state(DetectionState.State state, int index) {
        return new DetectionState(new int[]{state.ordinal(), index, 0, 0}, null, 0);
    }

    public static SwypeIdMission mission(MainActivity main) {
        return main.swypeIdModel.mission;
    }

    /** Runs the main looper, its clock too (animations, delays), until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
