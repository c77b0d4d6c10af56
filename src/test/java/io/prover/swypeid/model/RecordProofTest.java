/*
 * Tests the camera screen's model assembled as MainActivity assembles it, on a local
 * BackendServer. setUp points the transport and the IP location lookup at the server, installs the
 * camera, grants permissions and signs in. It then builds a bare AppCompatActivity, creates
 * SwypeIdRootModel on it, attaches CameraViewHolder2 and the listeners, and runs the lifecycle
 * until the mission is READY and accounting is ready. The fields collect what the listeners
 * report, and tests clear them before the part they check. The tests cover a confirmed recording
 * from post to check, an order refused on a short balance, recordings whose code was not followed,
 * and a retried post.
 */
package io.prover.swypeid.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import io.prover.common.model.OpenableFile;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.util.FileHashCalculator;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.exception.ServerErrorException;
import io.prover.common.v1.transport.api2.orders.response.FileHashOrder;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.v1.transport.model.Coins;
import io.prover.host.CameraStandIn;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.R;
import io.prover.swypeid.MainScreen;
import io.prover.swypeid.gallery.check.UploadAndCheckActivity;
import io.prover.swypeid.gallery.check.UploadAndCheckActivityTest;
import io.prover.swypeid.gallery.check.VerificationDetailsActivity;
import io.prover.swypeid.geopos.LocationProviderByIP;
import io.prover.swypeid.greendao.model.VideoFileData;
import io.prover.swypeid.viewholder.CameraViewHolder2;
import io.prover.swypeid.viewholder.ErrorHandler;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The camera screen's model as MainActivity makes it, on the camera stand-ins and the local server:
 * a signed-in user (10 PF) records; the swype code proof costs 0.5 PF.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordProofTest {
    /**
     * With 6 decimals, 500 000 units are 0.5; the 9 500 000 left later is 10 - 0.5.
     */
    private static final Coins PRICE = new Coins(BigInteger.valueOf(500_000), 6);

    private BackendServer server;
    private ActivityController<AppCompatActivity> controller;
    private SwypeIdRootModel model;
    private SwypeIdMission mission;
    /**
     * Every state the mission reports, in order; tests clear the list to see only what comes
     * after.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Latest recording-stop info; cleared before each recording that a test waits on.
     */
    private final AtomicReference<StopVideoRecordingInfo> stopped = new AtomicReference<>();
    /**
     * posted holds the latest hash order reply and postings holds every one, so a test can count
     * that only one was made.
     */
    private final AtomicReference<FileHashOrder> posted = new AtomicReference<>();
    private final List<FileHashOrder> postings = new ArrayList<>();
    /**
     * The last exception from a failed order request; it is reset to null before a test checks
     * that no order follows.
     */
    private final AtomicReference<Exception> orderFailure = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // as on a phone: DCIM lies in external storage, where the check screen finds the videos
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        // commit() writes synchronously, so the transport and the IP location lookup find the
        // local server's URL when first used; the lookup goes to the /json path.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url())
                .putString(LocationProviderByIP.PREF_URL, server.url() + "/json").commit();
        CameraStandIn.install();
        // Permissions are granted up front, so opening the camera and recorder meets no permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicReference<Object> session = new AtomicReference<>();
        ProverTransport.getInstance(app).signIn("ann@example.com", "secret",
                new INetworkRequestListener.Builder<io.prover.common.transport.base.Session>().done((r, s) -> session.set(s)).build());
        // Sign-in finishes before the model exists, so the model starts with a signed-in session.
        waitFor(() -> session.get() != null);

        // as MainActivity.onCreate: the model, the preview in its container, then the lifecycle
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        // get() returns the activity before create, which lets the theme be set before the
        // activity builds its views.
        AppCompatActivity activity = controller.get();
        activity.setTheme(R.style.AppTheme_NoActionBar);
        controller.create();
        // The model is created after create() and is given the activity in both roles.
        model = SwypeIdRootModel.create(activity, activity);
        mission = model.mission;
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        new CameraViewHolder2(container, activity, model);
        // As a lifecycle observer, the model follows the start and resume that come next.
        activity.getLifecycle().addObserver(model);
        // All listeners are added before start() and resume(), so the states and events from those
        // calls on are caught.
        mission.onControllerStateListener.add((old, state) -> states.add(state));
        mission.camera.onRecordingStop.add(stopped::set);
        model.transport.onPostFileOrderComplete.add((reply, file, hash) -> {
            posted.set(reply);
            postings.add(reply);
        });
        model.transport.onOrderRequestFailed.add((type, status, data, e) -> orderFailure.set(e));
        controller.start().resume();
        // Both must hold: the mission is READY and accounting is ready for its main task.
        waitFor(() -> states.contains(SwypeIdMission.STATE_READY) && model.accounting.isReadyForMainTask());
    }

    /**
     * The activity stays: stopping it mid-test would leave the shared camera processor closing a
     * camera whose answer never comes, and the next test's controls take the camera over anyway.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recordFollowTheCodeStopAndPostTheHash() throws Exception {
        mission.startRecording();
        waitFor(() -> states.contains(SwypeIdMission.STATE_RECORDING));
        assertTrue(mission.isRecording());

        // the detector, as the native side reports it: circle found, the steps followed, done
        MainScreen.followTheCode(mission, 6);
        // Recording is finished only once the detector confirms the video, and the order below is
        // asserted as confirmed.
        waitFor(() -> mission.detector.isVideoConfirmed());

        mission.requestFinishRecording(false, false);
        waitFor(() -> posted.get() != null);
        StopVideoRecordingInfo info = stopped.get();
        assertTrue(info.isVideoConfirmed);
        assertTrue(info.isSendingVideo);
        assertTrue(info.file.length() > 0);
        // A followed code gives a confirmed order charged at PRICE.
        assertTrue(posted.get().confirmed);
        assertEquals(PRICE, posted.get().price);

        // the balance drops by the price, and the database row tells of the recording and its hash
        Coins left = new Coins(BigInteger.valueOf(9_500_000), 6);
        waitFor(() -> model.accounting.balance.getValue() != null && left.equals(model.accounting.balance.getValue().getCoins()));
        VideoFileDataKeeper keeper = new VideoFileDataKeeper();
        // The row is written after the post, so the wait is for its hash-placed flag and not just
        // for the row.
        waitFor(() -> {
            VideoFileData row = keeper.findFileSync(info.file);
            return row != null && row.getHashConfirmedPlaced();
        });
        VideoFileData row = keeper.findFileSync(info.file);
        assertTrue(row.getSwypeDone());
        assertTrue(row.getHashSent());
        assertEquals(info.swypeCode, row.getSwypeCode());
        assertEquals(posted.get().order.offer.offerId(), row.getOfferId());
        // The stored hash must equal one computed afresh from the recorded file.
        assertArrayEquals(new FileHashCalculator(new OpenableFile(info.file)).calculateHash(), row.getHashBytes());

        // the user checks the video (ShowVideoActivity's menu): its hash is in the blockchain, the
        // swype code is recognized, and the details tell the code
        UploadAndCheckActivity checking = UploadAndCheckActivityTest.check(info.file);
        ViewPager pager = checking.findViewById(R.id.resultsPager);
        waitFor(() -> pager.getVisibility() == View.VISIBLE);
        assertEquals("Found", ((TextView) pager.findViewById(R.id.fileHashStatus)).getText().toString());
        assertEquals("Recognized", ((TextView) pager.findViewById(R.id.swypeCodeStatus)).getText().toString());
        assertEquals("Details", ((TextView) checking.findViewById(R.id.detailsButton)).getText().toString());
        checking.findViewById(R.id.detailsButton).performClick();
        Intent details = shadowOf(checking).getNextStartedActivity();
        assertEquals(VerificationDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The result reaches the details activity as a Serializable extra, and its swype code must
        // be the one recorded.
        VerificationResultReply result = (VerificationResultReply) details.getSerializableExtra("result");
        assertEquals(info.swypeCode, result.swypeSearch.swypeCode);
        // Built only to show that the details screen sets up on this real result.
        Robolectric.buildActivity(VerificationDetailsActivity.class, details).setup();
    }

    @Test
    public void anOrderTheBalanceNoLongerCoversIsRefusedAndNoMoreIsOrdered() {
        // elsewhere the user sends 9.6 PF away (and 0.05 PF fee): 0.35 PF are left
        AtomicReference<Object> sent = new AtomicReference<>();
        model.transport.transport.doMoneyTransfer("0xabc", null, BigInteger.valueOf(9_600_000),
                new INetworkRequestListener.Builder<io.prover.common.v1.transport.model.IWithdrawTokensReply>().done((r, reply) -> sent.set(reply)).build());
        // Waits for the transfer's reply, so the server balance is already low before recording
        // starts.
        waitFor(() -> sent.get() != null);
        mission.startRecording();
        // 10 - 9.6 - 0.05 = 0.35 is below the 0.5 price, so the order is refused with a server
        // error.
        waitFor(() -> orderFailure.get() != null);
        assertTrue(orderFailure.get() instanceof ServerErrorException);
        assertEquals("Not enough funds", orderFailure.get().getMessage());
        // Waits until the recorder has settled and accounting has read the low balance.
        waitFor(() -> !mission.isStartingStoppingRecorder() && !model.accounting.isBalanceEnoughForMainTask());
        assertFalse(mission.isRecording());

        // the balance was read again: pressing record orders nothing now
        orderFailure.set(null);
        states.clear();
        mission.startRecording();
        // idle is used rather than waitFor because the point is that nothing happens within a
        // second.
        idle(1000);
        // No new state and no failure show that no order was sent, while the swype code offer is
        // still known.
        assertTrue(states.isEmpty());
        assertEquals(null, orderFailure.get());
        assertNotNull(model.accounting.offers.getSwypeCodeOffer());
        assertEquals(OrderType.SwypeFull, model.accounting.offers.getSwypeCodeOffer().orderType());
    }

    @Test
    public void aVideoWhoseCodeWasNotFollowedIsPostedOnlyWhenSentAsItIs() {
        // the user chose "do not assure": the video is kept, its hash is not posted
        recordWithoutFollowingTheCode(false);
        // The video is neither confirmed nor sent, yet the file is kept and has content.
        assertFalse(stopped.get().isVideoConfirmed);
        assertFalse(stopped.get().isSendingVideo);
        assertTrue(stopped.get().file.length() > 0);
        File kept = stopped.get().file;

        // "send as is": posted, and registered as not confirmed
        recordWithoutFollowingTheCode(true);
        assertTrue(stopped.get().isSendingVideo);
        waitFor(() -> posted.get() != null);
        assertFalse(posted.get().confirmed);
        // Half a second more lets any second posting show up; postings holding one means the first
        // video was never posted.
        idle(500);
        assertEquals(1, postings.size());

        // the kept video is checked: its hash is not found, though the other one was posted
        UploadAndCheckActivity checking = UploadAndCheckActivityTest.check(kept);
        waitFor(() -> UploadAndCheckActivityTest.statusText(checking).equals("The file's hash was not found."));
    }

    @Test
    public void aHashThePostingOfWhichFailedIsSentAgainByTheDialogsRetry() {
        // as MainActivity: failures reach the user as dialogs; the server goes out of reach while recording
        new ErrorHandler(controller.get(), model);
        mission.startRecording();
        waitFor(() -> states.contains(SwypeIdMission.STATE_RECORDING));
        // Pointing the transport at a port with no server makes the hash post fail.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ProverTransport.PREF_SERVER_URL, "http://localhost:1").commit();
        // The code is not followed, so the hash is posted only because of this flag.
        mission.setPostHashNoSwype(true);
        mission.requestFinishRecording(false, false);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Failed to send the video hash.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No order went through while the server was out of reach.
        assertEquals(null, posted.get());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url()).commit();
        // The URL is restored first, so the resend from the positive button reaches the live
        // server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> posted.get() != null);
        assertFalse(posted.get().confirmed);
        Coins left = new Coins(BigInteger.valueOf(9_500_000), 6);
        // The balance ends at 9.5, one price below the 10 the user started with.
        waitFor(() -> left.equals(model.accounting.balance.getValue().getCoins()));
    }

    private void recordWithoutFollowingTheCode(boolean sendAsIs) {
        // Clearing first lets the waits below see only this recording's stop and states.
        stopped.set(null);
        states.clear();
        mission.startRecording();
        waitFor(() -> states.contains(SwypeIdMission.STATE_RECORDING));
        // The flag is set between start and finish, before the stop decides whether to post.
        mission.setPostHashNoSwype(sendAsIs);
        mission.requestFinishRecording(false, false);
        // Waits for both the stop info and the return to READY, so the next recording can start.
        waitFor(() -> stopped.get() != null && states.contains(SwypeIdMission.STATE_READY));
    }

    private void idle(long ms) {
        // Runs the main looper for the given wall-clock time with no condition, pausing 10 ms
        // between passes.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /** Runs the main looper until the condition holds; the camera, render and network threads run meanwhile. */
    private static void waitFor(BooleanSupplier condition) {
        // The condition is tested before any wait, so one that already holds returns at once;
        // after 15 s the assertion fails with "timed out".
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than cutting the wait short.
            throw new AssertionError(e);
        }
    }
}
