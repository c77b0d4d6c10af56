/*
 * Runs VerifyFileTask end to end against a local BackendServer. Its URL is written into the
 * default preferences before each test so the transport reaches it. A Run wires the task's
 * callbacks to record each step as "step/total", the sent byte counts, the last error and the
 * number of verification checks. await polls these values while idling Robolectric's main looper
 * so posted callbacks can run. The tests cover a full pass, a second pass of the same file,
 * resuming by session id after the upload, and a stale id that fails until reset.
 */
package io.prover.common.v1.transport.api2.task.verify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import io.prover.common.ProverApplication;
import io.prover.common.model.OpenableFile;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply.Status;
import io.prover.host.server.BackendServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** VerifyFileTask against the local server replacement, as UploadAndCheckActivity drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProverApplication.class)
public class VerifyFileTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws IOException {
        server = BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, unlike apply(), so the server URL is stored before any
        // task reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Steps, progress, errors and the result of one task. */
    private static class Run {
        /**
         * Each entry is "step/total", with total shown as "done" when the task reports
         * Integer.MAX_VALUE, which marks the final step.
         */
        final List<String> steps = new ArrayList<>();
        final List<Long> sent = new ArrayList<>();
        VerifyTaskData data;
        Exception error;
        int checks;

        /**
         * Every callback writes into this Run, so one Run must be used for one task only;
         * checkingVerification just counts how often the result was checked.
         */
        VerifyFileTask task(Context context, File file, String verificationId) {
            return new VerifyFileTask(context, new OpenableFile(file), verificationId)
                    .onStepDone((data, step, total) -> {
                        // For example, step 6 reported with total Integer.MAX_VALUE becomes
                        // "6/done", which is the string awaitResult waits for.
                        steps.add(step + "/" + (total == Integer.MAX_VALUE ? "done" : total));
                        // Only the latest data is kept; awaitResult reads the verification result
                        // from it after the final step.
                        this.data = data;
                    })
                    .onError((task, e, hard) -> error = e)
                    .onUploadProgress((openable, sent, size) -> this.sent.add(sent))
                    .checkingVerification(() -> checks++);
        }

        VerificationResultReply awaitResult() {
            // Stops on either an error or the final step, so a failure ends the wait early and
            // assertNull reports it instead of a timeout.
            await(() -> error != null || steps.contains("6/done"));
            assertNull(error);
            return data.getVerificationResult();
        }
    }

    @Test
    public void stepsReportProgressAndTheServerRemembersAHashItWasShown() throws Exception {
        File clip = video("clip.mp4", 300_000);
        Run first = new Run();
        first.task(context, clip, null).start();
        VerificationResultReply nothing = first.awaitResult();
        // Five numbered steps out of 6, then the final step marked done.
        assertEquals(List.of("1/6", "2/6", "3/6", "4/6", "5/6", "6/done"), first.steps);
        // The last progress value equals the file length, so the whole file was reported as sent.
        assertEquals(Long.valueOf(clip.length()), first.sent.get(first.sent.size() - 1));
        assertEquals(1, first.checks);
        assertEquals(Status.NothingFound, nothing.status);
        // The hash the app calculates is the one the server finds in the file.
        assertArrayEquals(sha256(clip), nothing.getFileHashBytes());
        assertFalse(nothing.isAllFine());

        // Same file again; the server now answers KnownHash because the first run showed it this
        // hash.
        Run again = new Run();
        again.task(context, clip, null).start();
        assertEquals(Status.KnownHash, again.awaitResult().status);
    }

    @Test
    public void sentFileResumesWithItsIdAndAStaleIdFailsUntilReset() throws Exception {
        File file = video("clip.mp4", 5000);
        Run sending = new Run();
        VerifyFileTask task = sending.task(context, file, null);
        // As on a pause: the upload ends, and the task waits for start() to ask for the result.
        task.start().cancelAfterSendFile();
        await(() -> sending.steps.contains("5/6"));
        // A further 200 ms of idling gives a late sixth step the chance to appear before the count
        // is checked.
        idleFor(200);
        assertEquals(5, sending.steps.size());
        // The session token from step 5 is what a later task uses to fetch the result without
        // uploading again.
        String id = sending.data.getSessionToken();

        Run resumed = new Run();
        resumed.task(context, file, id).start();
        assertEquals(Status.NothingFound, resumed.awaitResult().status);
        // Given the id, the new task reports only the final step.
        assertEquals(List.of("6/done"), resumed.steps);

        // A second start() on the paused task goes on to fetch its result.
        task.start();
        assertEquals(Status.NothingFound, sending.awaitResult().status);

        Run stale = new Run();
        VerifyFileTask staleTask = stale.task(context, file, "no-such-id").start();
        await(() -> stale.error != null);
        // An id the server does not know ends in an error whose message is "No such verification".
        assertEquals("No such verification", ErrorHelper.getErrorMessage(stale.error, context));
        // Cleared so that awaitResult waits for a new outcome instead of stopping at once on the
        // old error.
        stale.error = null;
        staleTask.reset();
        staleTask.start();
        // After reset() the same task succeeds, and the hash is already known because this file
        // was sent earlier in the test.
        assertEquals(Status.KnownHash, stale.awaitResult().status);
    }

    private File video(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding from the name makes the contents repeatable for a given name and size.
        new Random(name.hashCode()).nextBytes(bytes);
        File file = tmp.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] sha256(File file) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
    }

    /**
     * Waits in real time with no condition, idling the main looper every 5 ms so posted work keeps
     * running.
     */
    private static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static void await(BooleanSupplier done) {
        // Each wait is limited to 20 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // await declares no checked exceptions, so an interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
