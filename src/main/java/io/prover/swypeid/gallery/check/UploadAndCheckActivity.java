/*
 * Verifies one video named by the launching Intent's data Uri. onCreate builds the VideoFile and a
 * VerificationViewHolder wired to this screen's actions, then checks stored data. A saved result
 * is reused after the file is re-hashed off the main thread, a file already sent resumes with its
 * stored verification id, and anything else starts a fresh VerifyFileTask. Step callbacks record
 * progress in VideoFileDataKeeper and update the view, and the final reply is kept in result for
 * the PDF and details actions. onResume restarts the task; onPause cancels it fully when finishing
 * and otherwise calls cancelAfterSendFile.
 */
package io.prover.swypeid.gallery.check;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import io.prover.common.model.IOpenable;
import io.prover.common.util.FileHashCalculator;
import io.prover.common.v1.model.task.Task;
import io.prover.common.v1.transport.api2.task.verify.VerifyFileTask;
import io.prover.common.v1.transport.api2.task.verify.VerifyTaskData;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.swypeid.R;
import io.prover.swypeid.gallery.GalleryActivity;
import io.prover.swypeid.gallery.VideoFile;
import io.prover.swypeid.gallery.VideoSharer;
import io.prover.swypeid.greendao.model.VideoFileData;
import io.prover.swypeid.model.VideoFileDataKeeper;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

public class UploadAndCheckActivity extends Activity {

    private VideoFile videoFile;
    private VerifyFileTask task;
    private VerificationViewHolder verificationViewHolder;
    private VerificationResultReply result;
    private VideoFileDataKeeper videoDataKeeper;
    /**
     * True while the current task began with a stored verification id. The first error then
     * triggers one retry instead of an error display.
     */
    private boolean startedWithReadyVerificationId = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a data Uri the screen finishes at once.
        if (getIntent() != null && getIntent().getData() != null) {
            try {
                videoFile = new VideoFile(this, getIntent().getData());
            } catch (IOException e) {
                // A Uri that cannot be resolved to a file ends the screen before any layout is
                // set.
                finish();
                return;
            }


            setContentView(R.layout.activity_upload_and_check);


            verificationViewHolder = new VerificationViewHolder((ViewGroup) findViewById(R.id.root), videoFile)
                    .onRetry(this::doRetry)
                    .onCancelClick(this::cancelTask)
                    .onCheckAnotherClick(this::checkAnotherFile)
                    .onShare(this::doShare)
                    .onShowDetails(this::showFileDetails)
                    .onShowPdf(this::downloadPdf)
                    .setVideoFile(videoFile);
            verificationViewHolder.applyLayoutForOrientation(false);
            verificationViewHolder.onVerificationStart(false);

            videoDataKeeper = new VideoFileDataKeeper(this);

            VideoFileData fileData = videoDataKeeper.findFileSync(videoFile);
            if (fileData != null && fileData.getVerificationResult() != null) {
                // Re-hashing reads the whole file, so it runs on the thread pool rather than the
                // main thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> initialiseWithCheckedFile(videoFile, fileData));
            } else if (fileData != null && fileData.isFileSentToVerification()) {
                startTask(videoFile, fileData.getVerificationId());
                // The stored id shows the file was already sent, so the view goes straight to the
                // uploaded state.
                verificationViewHolder.onFileUploaded();
            } else {
                startTask(videoFile, null);
            }
        } else {
            finish();
        }


    }

    /**
     * Runs on a worker thread. It parses the stored JSON reply and recomputes the file hash. The
     * saved reply is shown only if the new hash matches the reply's hash and, when a hash was
     * saved, that one too. Any mismatch or exception falls through to a fresh verification posted
     * to the main thread.
     */
    private void initialiseWithCheckedFile(VideoFile videoFile, VideoFileData fileData) {
        // Both outcomes touch the view and start tasks, so they are posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            JSONObject jsonObject = new JSONObject(fileData.getVerificationResult());
            VerificationResultReply result = new VerificationResultReply(jsonObject, true);
            byte[] hashBytes = result.getFileHashBytes();
            byte[] savedHashBytes = fileData.getHashBytes();
            byte[] resultHashBytes = new FileHashCalculator(
                    this.videoFile.toOpenableFile(UploadAndCheckActivity.this))
                    .calculateHash();
            // For example, with no saved hash and a new hash equal to the reply's, the reply is
            // accepted. A null new hash always leads to re-verification.
            if (resultHashBytes != null
                    && Arrays.equals(resultHashBytes, hashBytes)
                    && (savedHashBytes == null || Arrays.equals(savedHashBytes, resultHashBytes))) {
                handler.post(() -> {
                    this.result = result;
                    verificationViewHolder.onVerificationDone(result);
                });
                return;
            }
        } catch (Exception e) {
            Log.e("proverSwypeId", "initialiseWithCheckedFile: ", e);
            
        }
        handler.post(() -> startTask(videoFile, null));
    }

    private void startTask(VideoFile videoFile, String verificationId) {
        // Set before the task is built so that onVerifyError sees it for this run.
        startedWithReadyVerificationId = verificationId != null;
        IOpenable okFile;
        try {
            okFile = videoFile.toOpenableFile(this);
        } catch (IOException e) {
            verificationViewHolder.onVerificationError(e);
            return;
        }

        task = new VerifyFileTask(this, okFile, verificationId)
                .onStepDone(this::onStepDone)
                .onError(this::onVerifyError)
                .onUploadProgress(verificationViewHolder::onFileUploadProgress)
                .checkingVerification(verificationViewHolder::blink)
                .start();
    }

    /**
     * Step 4 records the verification start with the session token, and step 5 records the file as
     * sent. Other steps act only when totalSteps equals Integer.MAX_VALUE; then the reply is saved
     * with its source, kept in result and shown.
     */
    private void onStepDone(VerifyTaskData data, int step, int totalSteps) {
        switch (step) {
            case 4: {
                videoDataKeeper.onVerificationStart(videoFile.file, data.getSessionToken());
                verificationViewHolder.onUploadStart();
                break;
            }
            case 5: {
                videoDataKeeper.onVerificationFileSent(videoFile.file, data.getSessionToken());
                verificationViewHolder.onFileUploaded();
                break;
            }
            default: {
                if (totalSteps == Integer.MAX_VALUE) {
                    String source = data.getVerificationResult().getSource();
                    videoDataKeeper.onVerificationDone(videoFile.file, source, data.getSessionToken());
                    this.result = data.getVerificationResult();
                    verificationViewHolder.onVerificationDone(data.getVerificationResult());
                }
            }
        }
    }

    /**
     * With no task, a fresh one starts without a verification id. Otherwise the existing task is
     * reset and started again.
     */
    private void doRetry() {
        verificationViewHolder.onVerificationStart(true);
        if (task == null) {
            startTask(videoFile, null);
        } else {
            task.reset();
            task.start();
        }
    }

    /**
     * Opens the reply's certificate URL with ACTION_VIEW and the PDF type. If no app can handle
     * it, a toast is shown instead of a crash.
     */
    private void downloadPdf() {
        Uri uri = Uri.parse(result.proverPdfCertificateUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/pdf");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("proverSwypeId", "openPdf: ", e);
            Toast.makeText(this, R.string.cantFindApp, Toast.LENGTH_SHORT).show();
        }
    }

    private void showFileDetails() {
        Intent intent = new Intent(this, VerificationDetailsActivity.class);
        intent.setData(videoFile.getUri());
        intent.putExtra("result", result);
        startActivity(intent);
    }

    private void doShare() {
        new VideoSharer(UploadAndCheckActivity.this)
                .share(videoFile);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing gallery screen to the front rather than
     * stacking a new one.
     */
    private void checkAnotherFile() {
        finish();
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        startActivity(intent);
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel();
        }
        finish();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        verificationViewHolder.applyLayoutForOrientation(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        verificationViewHolder.applyLayoutForOrientation(true);
        if (task != null) {
            task.start();
        }
    }

    /**
     * One automatic retry for a run that began with a stored id. The flag is cleared first, so a
     * second error is shown.
     */
    private void onVerifyError(Task task, Exception e, boolean hardError) {

        if (startedWithReadyVerificationId) {
            startedWithReadyVerificationId = false;
            doRetry();
            return;
        }

        verificationViewHolder.onVerificationError(e);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (task != null) {
            // When finishing, the task is cancelled outright. Otherwise cancelAfterSendFile is
            // used, and onResume starts the task again.
            if (isFinishing()) {
                task.cancel();
            } else {
                task.cancelAfterSendFile();
            }
        }
    }
}
