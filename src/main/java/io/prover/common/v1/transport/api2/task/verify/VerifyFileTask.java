/*
 * Runs the check of one file as six numbered steps: runStep starts a step and reports its end
 * through the StepCallback. Each step stores its output in the shared VerifyTaskData through a
 * saver run inside callback.done, and later steps read it. The hash feeds the solver and the start
 * request, and the session token from step 4 feeds the upload and the result query. A known
 * verification id skips straight to the result query, and cancelAfterSendFile can halt the task
 * right after the upload.
 */
package io.prover.common.v1.transport.api2.task.verify;

import android.content.Context;
import android.os.AsyncTask;

import io.prover.common.model.IOpenable;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.util.Base64;
import io.prover.common.util.FileHashCalculator;
import io.prover.common.util.ICancellable;
import io.prover.common.v1.model.task.Task;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.hashcash.HashCashSolver;
import io.prover.common.v1.transport.api2.verification.request.UploadVerificationFileRequest;

import java.io.IOException;

/**
 * Checks a file with the server: 1 hashes it, 2 gets a hashcash task, 3 solves it for the file's
 * hash, 4 starts a verification session, 5 uploads the file, 6 gets the result. Given the
 * verification id of a session whose file was sent, it only asks for the result.
 */
public class VerifyFileTask extends Task<VerifyTaskData, VerifyFileTask> {
    /**
     * Step 5 is the upload, so five steps done means the file has reached the server; the
     * constructor skip and cancelAfterSendFile both rely on this.
     */
    private static final int STEP_FILE_SENT = 5;

    private final ProverTransport transport;
    private final IOpenable file;
    /**
     * No-op defaults let runStep call these hooks without null checks when the caller sets none.
     */
    private UploadVerificationFileRequest.UploadProgressListener uploadProgressListener = (f, sent, size) -> { };
    private Runnable checkingVerification = () -> { };
    /**
     * Set by cancelAfterSendFile while the upload has not finished; shouldContinueAfter reads it
     * once step 5 ends.
     */
    private boolean stopAfterFileSent;

    public VerifyFileTask(Context context, IOpenable file, String verificationIdOrNull) {
        super(new VerifyTaskData(), 6);
        this.transport = ProverTransport.getInstance(context);
        this.file = file;
        if (verificationIdOrNull != null) {
            // sessionToken is the only field the result step reads, so a known id is enough to
            // skip steps 1 to 5.
            data.sessionToken = verificationIdOrNull;
            skipSteps(STEP_FILE_SENT);
        }
    }

    public VerifyFileTask onUploadProgress(UploadVerificationFileRequest.UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    /**
     * Run each time the task asks the server for the result.
     */
    public VerifyFileTask checkingVerification(Runnable runnable) {
        checkingVerification = runnable;
        return this;
    }

    @Override
    public VerifyFileTask start() {
        // Clears a stop request left from an earlier run, so a restarted task goes on past the
        // upload.
        stopAfterFileSent = false;
        return super.start();
    }

    /**
     * Lets an upload under way finish, then stops; stops at once if the file was sent.
     */
    public void cancelAfterSendFile() {
        // Example: with 5 steps done the upload is over, so cancel() stops the result query at
        // once; with 3 done only the flag is set and the task halts after step 5.
        if (getStepsDone() >= STEP_FILE_SENT) {
            cancel();
        } else {
            stopAfterFileSent = true;
        }
    }

    @Override
    protected boolean shouldContinueAfter(int step) {
        // Returns false only after step 5 with a stop pending, leaving the file on the server and
        // the session token in data.
        return step != STEP_FILE_SENT || !stopAfterFileSent;
    }

    @Override
    protected void onReset() {
        // Clears every gathered field, so a rerun does not reuse an old hash, solution or session.
        data.fileHash = null;
        data.hashCashTask = null;
        data.hashCash = null;
        data.sessionToken = null;
        data.verificationResult = null;
    }

    @Override
    protected ICancellable runStep(int step, StepCallback callback) {
        switch (step) {
            case 1:
                // Hashing runs on the shared background pool; its result is saved only inside
                // callback.done.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    try {
                        String hash = Base64.encodeBase64(new FileHashCalculator(file).calculateHash());
                        callback.done(() -> data.fileHash = hash);
                    } catch (IOException e) {
                        // A file that cannot be read is reported with true, whereas network
                        // IOExceptions in listener pass false.
                        callback.error(e, true);
                    }
                });
                // The hashing cannot be stopped once queued; the no-op only satisfies the
                // ICancellable return.
                return () -> { };
            case 2:
                // The method reference is bound to the request that getHashCashTask returns now,
                // so cancelling the step cancels that request.
                return transport.getHashCashTask(listener(callback, task -> data.hashCashTask = task))::cancel;
            case 3:
                // Solves the step 2 task against the step 1 hash; the answer is stored for step 4.
                return new HashCashSolver(
                        (question, hashCash) -> callback.done(() -> data.hashCash = hashCash),
                        e -> callback.error(e, true))
                        .solve(data.hashCashTask, data.fileHash);
            case 4:
                return transport.startVerification(data.fileHash, data.hashCash,
                        listener(callback, id -> data.sessionToken = id))::cancel;
            case STEP_FILE_SENT:
                // The upload's value is discarded; only its success moves the task on to the
                // result query.
                return transport.uploadVerificationFile(data.sessionToken, file, uploadProgressListener,
                        listener(callback, sent -> { }))::cancel;
            default:
                // Reached for step 6, the last one; the hook runs before each result request,
                // including after a resume.
                checkingVerification.run();
                return transport.getVerificationResult(data.sessionToken,
                        listener(callback, result -> data.verificationResult = result))::cancel;
        }
    }

    private interface Saver<T> {
        void save(T value);
    }

    /**
     * A lost connection is a soft error (trying again may do); a refusal is a hard one.
     */
    private static <T> INetworkRequestListener<T> listener(StepCallback callback, Saver<T> saver) {
        // An IOException gives false as the second argument of error, and any other failure gives
        // true; the value is stored only when done runs the saver.
        return new INetworkRequestListener.Builder<T>()
                .done((request, value) -> callback.done(() -> saver.save(value)))
                .error((request, e) -> callback.error(e, !(e instanceof IOException)))
                .build();
    }
}
