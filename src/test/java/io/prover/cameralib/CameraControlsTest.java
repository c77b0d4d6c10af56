/*
 * Drives the Prover and crowd-filming camera controls end to end under Robolectric, covering
 * preview, recording, camera switch, disconnect and the QR overlay. Callbacks arrive from camera
 * and render threads, so each test stores them in AtomicReferences and polls with waitFor, which
 * idles the main looper between checks. The shared cameraError field collects any unexpected
 * camera error; waitFor fails on it at once, and tests assert that it stays null.
 */
package io.prover.cameralib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.gl.view.QrCodeViewGl;
import io.prover.cameralib.model.QrCodeImage;
import io.prover.cameralib.view.CameraViewCF;
import io.prover.cameralib.view.SurfacesHolderCrowdFilming;
import io.prover.host.CameraStandIn;
import io.prover.swypeid.detector.DetectionState;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.detector.IDetectorListener;
import io.prover.swypeid.util.StatCounter;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/** The camera controls as the app drives them, on the camera, recorder and screen stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraControlsTest {
    private FragmentActivity activity;
    /**
     * Set by the error listeners the tests install and read by waitFor, so an unexpected camera
     * error ends a wait early with its cause.
     */
    private final AtomicReference<Throwable> cameraError = new AtomicReference<>();

    @Before
    public void setUp() {
        CameraStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so the controls created in each
        // test already hold them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, so content views set later
        // belong to a live window.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void previewRecordAndStopLeaveAScannedVideoInDcim() {
        ICameraControlsProver2 controls = CameraSingletoneProver.getInstance().createControls(activity, activity);
        activity.setContentView(controls.getPreviewView());
        AtomicReference<Size> previewSize = new AtomicReference<>();
        AtomicReference<File> recording = new AtomicReference<>();
        AtomicReference<File> recorded = new AtomicReference<>();
        AtomicReference<Float> fps = new AtomicReference<>();
        AtomicReference<DetectionStateChange> detected = new AtomicReference<>();
        // The listeners only store values and the test thread checks them later, since the
        // callbacks fire on other threads.
        controls.setCameraErrorListener(e -> { cameraError.set(e); return true; });
        controls.setOnPreviewStartListener((size, camera) -> previewSize.set(size));
        controls.setOnRecordingStartListener((config, file) -> recording.set(file));
        controls.setOnRecordingStopListener((file, durationMs, reason) -> recorded.set(file));
        controls.setFpsListener(fps::set);
        controls.setLogger((message, level) -> { });
        controls.setDetectorListener(new IDetectorListener() {
            public void onDetectorStateUpdate(DetectionStateChange change) { detected.set(change); }
            public void onDetectorFpsUpdate(float detectorFps) { }
            public void onDetectorStart(Size videoSize, Size detectorSize, int version, String captureMode) { }
            public void onDetectorKill(StatCounter statCounter) { }
        });

        // Ownership is taken before startPreview; previewing() keeps the same order.
        controls.takeCameraOwnership();
        // With no camera given, the default camera opens, and the next check expects its id to be
        // "0".
        controls.startPreview(null, null);
        waitFor(() -> previewSize.get() != null);
        assertEquals("0", controls.getSelectedCamera().cameraId);
        assertTrue(controls.isPreviewing());
        assertTrue(controls.getPreviewView().isAvailable());

        // Flash is switched on before recording starts and checked once recording is running.
        controls.setFlashEnabled(true);
        controls.startVideoRecording();
        // Waits for all three: the recording file, a first frame rate and a first detector state,
        // which must be WaitingForCode.
        waitFor(() -> recording.get() != null && fps.get() != null && detected.get() != null);
        assertTrue(controls.isFlashOn());
        assertTrue(recording.get().exists());
        assertEquals(DetectionState.State.WaitingForCode, detected.get().state.state);

        controls.stopVideoRecording(null, true, 0, false);
        waitFor(() -> recorded.get() != null);
        // The finished video is expected directly in a folder named after the package inside
        // public DCIM, named VID_, then eight digits, an underscore, four digits and .mp4.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), activity.getPackageName());
        File video = recorded.get();
        assertEquals(dir, video.getParentFile());
        assertTrue(video.getName(), video.getName().matches("VID_\\d{8}_\\d{4}\\.mp4"));
        assertTrue(video.length() > 0);
        // Stopping the recording leaves the preview running.
        assertTrue(controls.isPreviewing());
        // Three seconds of looper time let delayed main-thread work run before checking that the
        // file was passed to the media scanner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getAbsolutePath()));
        assertNull(cameraError.get());
    }

    @Test
    public void startingThePreviewOnTheFrontCameraSwitchesToIt() {
        AtomicReference<CameraInfo> previewCamera = new AtomicReference<>();
        ICameraControlsProver2 controls = previewing(previewCamera);
        assertFalse(previewCamera.get().isFrontCamera());

        CameraInfo front = controls.getAvailableCameras().frontCameras.get(0);
        // Cleared first, so the wait below sees the restart on the front camera and not the
        // earlier start.
        previewCamera.set(null);
        controls.startPreview(front, null, null);
        waitFor(() -> previewCamera.get() != null);
        assertTrue(previewCamera.get().isFrontCamera());
        assertEquals(front, controls.getSelectedCamera());
    }

    @Test
    public void aDisconnectedCameraIsClosedSoThePreviewStartsAgain() {
        AtomicReference<CameraInfo> previewCamera = new AtomicReference<>();
        ICameraControlsProver2 controls = previewing(previewCamera);

        AtomicReference<Throwable> disconnected = new AtomicReference<>();
        // During the disconnect, errors go to a local holder instead of cameraError, so waitFor
        // does not fail on this expected error.
        controls.setCameraErrorListener(e -> { disconnected.set(e); return true; });
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        waitFor(() -> disconnected.get() != null);
        // The usual listener is restored before the restart, so any error from it fails the test.
        controls.setCameraErrorListener(e -> { cameraError.set(e); return true; });
        previewCamera.set(null);
        // After the disconnect, a new startPreview must open the camera again; the preview start
        // listener set in previewing() reports it.
        controls.startPreview(null, null);
        waitFor(() -> previewCamera.get() != null);
        assertTrue(controls.isPreviewing());
    }

    @Test
    public void crowdFilmingControlsPreviewWithTheQrOverlay() {
        CameraViewCF cameraView = new CameraViewCF(activity, activity);
        activity.setContentView(cameraView);
        ICameraControlsCrowdFilming controls = cameraView.getControls();
        AtomicReference<Size> previewSize = new AtomicReference<>();
        AtomicReference<Float> fps = new AtomicReference<>();
        controls.setCameraErrorListener(e -> { cameraError.set(e); return true; });
        controls.setOnPreviewStartListener((size, camera) -> previewSize.set(size));
        controls.setFpsListener(fps::set);
        SurfacesHolderCrowdFilming holder = CameraSingletoneCrowdFilming.getInstance().takeProcessor(activity).getSurfacesHolder();
        // The QR code is set on the holder before startPreview creates the renderer.
        holder.setQrCode(new QrCodeImage("crowd filming"));

        controls.startPreview(null, null, null, false);
        waitFor(() -> previewSize.get() != null && fps.get() != null);
        assertTrue(controls.isPreviewing());
        assertNotNull(controls.getVideoFile());
        assertNull(cameraError.get());
        // the code set before the renderer existed is handed to it
        Object renderer = ReflectionHelpers.getField(holder, "mCameraRenderer");
        assertTrue(ReflectionHelpers.<QrCodeViewGl>getField(renderer, "qrCodeView").qrCodeSet());
    }

    /** Controls that own the camera and preview on the default camera, which previewCamera holds. */
    private ICameraControlsProver2 previewing(AtomicReference<CameraInfo> previewCamera) {
        ICameraControlsProver2 controls = CameraSingletoneProver.getInstance().createControls(activity, activity);
        controls.setCameraErrorListener(e -> { cameraError.set(e); return true; });
        controls.setOnPreviewStartListener((size, camera) -> previewCamera.set(camera));
        controls.takeCameraOwnership();
        controls.startPreview(null, null);
        waitFor(() -> previewCamera.get() != null);
        return controls;
    }

    /** Runs the main looper until the condition holds; the camera and render threads run meanwhile. */
    private void waitFor(BooleanSupplier condition) {
        // A ten-second wall-clock limit, because the camera threads run in real time, which the
        // looper's clock does not measure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked on every round before the timeout, so a camera failure is reported with its
            // cause rather than as a timeout.
            if (cameraError.get() != null) throw new AssertionError(cameraError.get());
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs whatever the other threads have posted to the main looper so far; the 10 ms
            // sleep then gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure, with the interruption as its cause.
                throw new AssertionError(e);
            }
        }
    }
}
