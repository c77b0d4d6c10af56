package io.prover.swypeid;

import static io.prover.swypeid.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.auth.AuthActivity;
import io.prover.common.v1.auth.AuthPage;
import io.prover.common.v1.auth.AuthPageType;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.host.CameraStandIn;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.game.GameActivity;
import io.prover.swypeid.geopos.LiveGeoData;
import io.prover.swypeid.geopos.LocationProviderByIP;
import io.prover.swypeid.model.SwypeIdMission;
import io.prover.swypeid.settings.SwypeWalletAndPreferencesActivity;
import io.prover.swypeid.templates.fragment.SelectTemplateFragment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen on the camera stand-ins and the local server, for a signed-in user (10 PF; a
 * proof costs 0.5 PF) who has allowed the camera, the microphone, the storage and the location.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fine and coarse location, granted together in setUp and denied together in the location
     * test.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private BackendServer server;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Resolved once per test instance; setUp then makes its parent the external storage directory.
     */
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString(ProverTransport.PREF_SERVER_URL, server.url())
                .putString(LocationProviderByIP.PREF_URL, server.url() + "/json").commit();
        CameraStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, LOCATION[0], LOCATION[1]);
        // room for recordings (4 GB), and DCIM inside the external storage, as on a phone
        ShadowStatFs.registerStats(new File(dcim, app.getPackageName()), 1_000_000, 1_000_000, 1_000_000);
        // With the external storage set to DCIM's parent, DCIM lies inside it, as on a phone.
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        AtomicReference<Session> session = new AtomicReference<>();
        // Signs in through the shared ProverTransport instance; the listener stores the session
        // the server returns.
        ProverTransport.getInstance(app).signIn("ann@example.com", "secret",
                new INetworkRequestListener.Builder<Session>().done((r, s) -> session.set(s)).build());
        // Blocks until the sign-in reply arrives, because the screens under test expect a
        // signed-in user.
        waitFor(() -> session.get() != null);
    }

    /** The activities stay (see RecordProofTest): the camera processor is shared. */
    @After
    public void tearDown() {
        // Only the server is stopped.
        server.stop();
    }

    @Test
    public void recordShowsTheCodeAndPostsTheHashWithItsHintsAndSnackbars() {
        // a size kept from before that the phone's encoder can't record (its camera offers 4K)
        prefs.edit().putInt("resX0", 3840).putInt("resY0", 2160).commit();
        // setup() takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwypeIdMission mission = main.swypeIdModel.mission;
        View screen = main.getWindow().getDecorView();
        // The fallback message names the stored size as 2160x3840 and the recording size falls
        // back to 1080x1920.
        waitFor(() -> find(screen, "Failed to prepare the recorder for 2160x3840, recording at 1080x1920 instead") != null);
        // The fallback must also be stored as camera "0"'s preferred size, and accounting must be
        // ready, before recording is tried.
        waitFor(() -> main.swypeIdModel.accounting.isReadyForMainTask() && "1080x1920".equals(mission.preferences.getPreferredSize("0").toString()));
        assertTrue(mission.camera.getPreviewView().isAvailable());
        // The balance appears only after the account data arrives, so it is polled.
        waitFor(() -> "10 PF".equals(text(main, R.id.balanceStatus)));
        assertEquals("A proof costs 0.5 PF", text(main, R.id.offer));

        // record: a code is ordered and shown over the preview, the recording starts
        Object swype = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "cameraControlsHolder"), "swypeViewHolder");
        // Private fields are read by name, so renaming them in the screen's holders breaks this
        // test.
        View center = ReflectionHelpers.getField(swype, "centerView");
        View target = ReflectionHelpers.getField(swype, "targetView");
        main.findViewById(R.id.recordButton).performClick();
        waitFor(() -> mission.isRecording() && center.isShown() && target.isShown());
        waitFor(() -> find(screen, "Move the phone in a small circle to start the swype code") != null);
        // The price offer is hidden while recording.
        assertFalse(main.findViewById(R.id.offer).isShown());

        // a long press on flash captures the next ten detector frames
        main.findViewById(R.id.switchFlashButton).performLongClick();
        File captures = new File(dcim, "ProverCapture");
        // list() is null until the folder exists, hence the null check before counting the ten
        // captures.
        waitFor(() -> captures.list() != null && captures.list().length == 10);
        // a long press on record shows the detector's readings, another hides them
        TextView defects = ReflectionHelpers.getField(swype, "defectView");
        main.findViewById(R.id.recordButton).performLongClick();
        // The first long press shows the view, and its text fills in once readings arrive.
        waitFor(() -> defects.isShown() && defects.getText().length() > 0);
        main.findViewById(R.id.recordButton).performLongClick();
        // The second long press hides it at once, so no wait is needed.
        assertFalse(defects.isShown());

        // the user follows the code, as the detector reports it, and stops
        MainScreen.followTheCode(mission, 6);
        waitFor(() -> find(screen, "Swype code done! Go on filming") != null);
        main.findViewById(R.id.recordButton).performClick();

        // the file is saved (the snackbar opens it), hashed and posted: 0.5 PF are taken
        waitFor(() -> !mission.isRecording() && find(screen, "Open") != null);
        File video = null;
        // The saved file is found by matching each file in the app's DCIM folder against the
        // "Video saved: path" snackbar text; if none matches, the assertion message lists the
        // folder.
        for (File file : new File(dcim, app.getPackageName()).listFiles()) {
            if (find(screen, "Video saved: " + file.getPath()) != null) {
                video = file;
            }
        }
        assertNotNull(java.util.Arrays.toString(new File(dcim, app.getPackageName()).listFiles()), video);
        find(screen, "Open").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The view intent carries a content URI from the app's provider ending in the file name,
        // not a file path.
        assertEquals("content://io.prover.swypeid.provider/videos/" + video.getName(), open.getData().toString());
        assertEquals("video/mp4", open.getType());
        waitFor(() -> find(screen, "The video's hash is registered") != null);
        // 10 PF less the 0.5 PF proof price leaves 9.5 PF.
        waitFor(() -> "9.5 PF".equals(text(main, R.id.balanceStatus)));
        assertTrue(main.findViewById(R.id.offer).isShown());
        // The code view is gone after the recording ends.
        assertFalse(center.isShown());
    }

    @Test
    public void aRecordingStoppedAfterThreeSecondsWithoutTheCodeShowsItIsNotProved() {
        MainActivity main = MainScreen.open().get();
        SwypeIdMission mission = main.swypeIdModel.mission;
        View screen = main.getWindow().getDecorView();
        main.findViewById(R.id.recordButton).performClick();
        waitFor(() -> mission.isRecording());
        // The deadline is fixed once, so waitFor polls until three real seconds have passed since
        // recording started.
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
        main.findViewById(R.id.recordButton).performClick();
        // Stopping without the code opens a dialog; "Do not assure" is the choice taken here.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Do not assure") != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Do not assure").performClick();
        waitFor(() -> find(screen, "The swype code was not followed, so the video is not proved. Swipe this away.") != null);
    }

    @Test
    public void trajectoryHintCameraFlashHelpLogAndTheOtherScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwypeIdMission mission = main.swypeIdModel.mission;
        View screen = main.getWindow().getDecorView();

        // half a second on, the trajectory hint: "don't show again" is kept
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The hint is an androidx AlertDialog, so its positive button can be fetched.
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(hint.getWindow().getDecorView(), "Swype code trajectory"));
        // The checkbox is clicked before the positive button, and the preference is checked after
        // the dialog has closed.
        find(hint.getWindow().getDecorView(), "Don't show again").performClick();
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hint.isShowing());
        assertTrue(prefs.getBoolean(Const.KEY_DONT_SHOW_TRAJECTORY_HINT_ALERT, false));

        // switch camera: the front one has no flash; and back
        View flash = main.findViewById(R.id.switchFlashButton);
        // Camera "0" must be ready with its flash enabled before switching.
        waitFor(() -> main.swypeIdModel.accounting.isReadyForMainTask() && flash.isEnabled());
        main.findViewById(R.id.switchCameraButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The switching message is already shown after a single idle.
        assertNotNull(find(screen, "Switching the camera…"));
        // Camera "1" has no flash, so the flash button turns disabled.
        waitFor(() -> "1".equals(mission.camera.getSelectedCamera().cameraId) && !flash.isEnabled());
        // Lets one second of posted main-looper work run before switching back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.switchCameraButton).performClick();
        waitFor(() -> "0".equals(mission.camera.getSelectedCamera().cameraId) && flash.isEnabled());
        flash.performClick();
        waitFor(() -> mission.camera.isFlashEnabled());

        // info opens Help; a long press shows the on-screen log, another hides it
        main.findViewById(R.id.infoButton).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), help.getComponent().getClassName());
        // Help opens as a page of AuthActivity, passed as a serialized AuthPage extra.
        assertEquals(AuthPageType.Help, ((AuthPage) help.getSerializableExtra(AuthActivity.EXTRA_PAGE)).type);
        ViewGroup root = main.findViewById(R.id.contentRoot);
        View log = null;
        // The on-screen log is taken as the ScrollView child of contentRoot; if there are several,
        // the last one is kept.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ScrollView) log = root.getChildAt(i);
        }
        assertFalse(log.isShown());
        main.findViewById(R.id.infoButton).performLongClick();
        assertTrue(log.isShown());
        main.findViewById(R.id.infoButton).performLongClick();
        assertFalse(log.isShown());

        // the game, the wallet and settings, the templates
        main.findViewById(R.id.gameButton).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.settingsBtn).performClick();
        Intent wallet = shadowOf(main).getNextStartedActivity();
        assertEquals(SwypeWalletAndPreferencesActivity.class.getName(), wallet.getComponent().getClassName());
        // Settings opens the wallet activity at page 2.
        assertEquals(2, wallet.getIntExtra("page", -1));
        main.findViewById(R.id.showTemplatesButton2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The templates fragment is added under its class name as the tag.
        assertNotNull(main.getFragmentManager().findFragmentByTag(SelectTemplateFragment.class.getName()));
    }

    @Test
    public void locationIsAskedASecondAfterResume_aGrantAddsTheGeotag_aDenialTurnsGeotaggingOff() {
        // Location is denied first so that the screen asks for it.
        shadowOf(app).denyPermissions(LOCATION);
        // the clock is read rather than counted: other threads may move it on as well (SystemClock.sleep)
        long start = SystemClock.uptimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 30 times, 100 ms of looper time apiece, and allows the request as soon as it
        // appears.
        for (int i = 0; !AppLauncher.answerPermissions(main, true); i++) {
            assertTrue("not asked", i < 30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The request must not come earlier than one second after the activity was built.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);
        // the phone's position comes (process-wide: in this JVM location services may have started
        // in an earlier test's application)
        LiveGeoData.INSTANCE.postValue(new GeoTag(52.52, 13.405, GeoTag.GeoType.GPS));
        waitFor(() -> geotag(main) != null);
        assertEquals(52.52, geotag(main).latitude, 1e-6);

        // the user takes the permission back, and denies it when the screen asks again
        shadowOf(app).denyPermissions(LOCATION);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1.1 s of looper time passes the one-second delay before the permission request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Returns true only because a request was pending; the user denies it.
        assertTrue(AppLauncher.answerPermissions(again, false));
        // The read defaults to true, so the wait ends only once the denial has written false.
        waitFor(() -> !prefs.getBoolean("addGeotag", true));
        assertFalse(again.swypeIdModel.mission.preferences.isAddGeotag());
        // The position is still held process-wide; the geotag is null only because geotagging is
        // now off.
        assertNotNull(LiveGeoData.INSTANCE.getValue());
        assertNull(geotag(again));
    }

    /** The geotag that goes with an order. */
    private static GeoTag geotag(MainActivity main) {
        // getGeoTag is private, so it is called by name.
        return ReflectionHelpers.callInstanceMethod(main.swypeIdModel.mission, "getGeoTag");
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The shown text view with this text, or null. */
    private static View find(View view, String text) {
        // Only shown text views match, and only on the whole text.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                // The first match in depth-first order wins.
                if (found != null) return found;
            }
        }
        return null;
    }
}
