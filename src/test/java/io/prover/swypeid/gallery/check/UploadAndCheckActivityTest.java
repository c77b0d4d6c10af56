/*
 * Runs the check screen under Robolectric against a local BackendServer whose URL is written into
 * the default shared preferences. setUp roots the shadowed external storage at the parent of DCIM
 * and creates a folder named after the package inside DCIM. Each test writes a pseudo-random clip
 * there and opens the check activity on its content Uri. The first test stops the server to force
 * a connection failure, restarts it and retries, then reads the stored result back with the server
 * gone; the second rewrites the clip and expects a fresh result rather than a cached one. check
 * and statusText are public and static so RecordProofTest can drive the same screen.
 */
package io.prover.swypeid.gallery.check;

import static io.prover.common.v1.transport.api2.task.verify.VerifyFileTaskTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.R;
import io.prover.swypeid.SwypeIdApplication;
import io.prover.swypeid.gallery.VideoFile;
import io.prover.swypeid.greendao.model.VideoFileData;
import io.prover.swypeid.model.VideoFileDataKeeper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** UploadAndCheckActivity as ShowVideoActivity starts it, over videos in DCIM/io.prover.swypeid. */
@RunWith(RobolectricTestRunner.class)
public class UploadAndCheckActivityTest {
    /**
     * Replaced when a test restarts the server, so tearDown stops whichever instance the field
     * holds last.
     */
    private BackendServer server;
    private SwypeIdApplication app;
    private File dir;

    @Before
    public void setUp() throws IOException {
        app = SwypeIdApplication.getApp();
        // The server is started before pointAtServer because the URL written there is read from
        // this instance.
        server = BackendServer.start();
        pointAtServer();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Making DCIM's parent the external storage root puts the clips inside external storage,
        // where the check screen looks for videos.
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        dir = new File(dcim, app.getPackageName());
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void failedStepIsRetriedThenNothingFoundIsStoredAndShownAgain() throws Exception {
        File clip = video("clip.mp4");
        // The server is down before the activity starts, so its first step fails: the bottom
        // button turns into "Retry" and the status tells of the lost connection.
        server.stop();
        UploadAndCheckActivity activity = check(clip);
        TextView bottomButton = activity.findViewById(R.id.bottomButton);
        await(() -> "Retry".contentEquals(bottomButton.getText()));
        assertTrue(statusText(activity).contains("No connection to the server"));

        // A new instance is started, so its URL is written again before the retry reads it.
        server = BackendServer.start();
        pointAtServer();
        bottomButton.performClick();
        await(() -> statusText(activity).equals("The file's hash was not found."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryButton).getVisibility());

        // The result was stored: with the server gone, a later check shows it again.
        await(() -> stored(clip) != null && stored(clip).getVerificationResult() != null);
        // With no server running, the second activity can only show the not-found text from the
        // row stored above.
        server.stop();
        UploadAndCheckActivity again = check(clip);
        await(() -> statusText(again).equals("The file's hash was not found."));
    }

    @Test
    public void storedResultOfAnotherFileIsNotReused() throws Exception {
        File clip = video("clip.mp4");
        UploadAndCheckActivity activity = check(clip);
        await(() -> statusText(activity).equals("The file's hash was not found."));
        await(() -> stored(clip) != null && stored(clip).getVerificationResult() != null);

        // The file changed since (same path): it is checked anew, and the server knows no more of it.
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        // The digest of the new bytes is registered, so the server itself answers the fresh check
        // of the changed file.
        server.registerHash(MessageDigest.getInstance("SHA-256").digest(new byte[]{1, 2, 3}), null, 0, false);
        UploadAndCheckActivity again = check(clip);
        ViewPager pager = again.findViewById(R.id.resultsPager);
        await(() -> pager.getVisibility() == View.VISIBLE);
        // A gone cached row means the shown result came from the server and not from the row
        // stored for the old content.
        assertEquals(View.GONE, pager.findViewById(R.id.resultCachedRow).getVisibility());
    }

    /**
     * Builds the intent with the clip's content Uri from VideoFile. setup() takes the activity
     * through create, start and resume, so the check has begun by the time this returns.
     */
    public static UploadAndCheckActivity check(File file) {
        // The intent ShowVideoActivity builds for its checkFile menu item.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UploadAndCheckActivity.class).setData(new VideoFile(file, app).getUri());
        return Robolectric.buildActivity(UploadAndCheckActivity.class, intent).setup().get();
    }

    /**
     * commit() writes synchronously, so the URL is in place before the next activity or retry
     * reads it.
     */
    private void pointAtServer() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url()).commit();
    }

    private VideoFileData stored(File file) {
        // Returns null while no row exists for the file yet, which is why the waits test for null
        // before reading the result.
        return new VideoFileDataKeeper().findFileSync(file);
    }

    private File video(String name) throws IOException {
        byte[] bytes = new byte[200_000];
        // Seeding with the name's hash gives the same 200 000 bytes for a given name on every run,
        // so the clip's hash stays stable.
        new Random(name.hashCode()).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String text(View root, int id) {
        // The view with the given id must be a TextView, or the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String statusText(UploadAndCheckActivity activity) {
        // Joins both status lines with no separator, so a message is matched whole even when it is
        // split across the two views; two empty lines give "".
        return text(activity.findViewById(R.id.root), R.id.statusText) + text(activity.findViewById(R.id.root), R.id.statusText2);
    }
}
