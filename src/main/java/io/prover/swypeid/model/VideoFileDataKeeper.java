/*
 * Keeps a database record per video file, keyed by the file's absolute path, covering recording
 * outcome, file hash, hash upload and confirmation, and verification progress. Each event method
 * reads the clock on the calling thread, then queues work on AsyncTask's serial executor that
 * loads or creates the row, updates fields and saves it, so updates run one at a time in
 * submission order. Lookups are either synchronous or queued behind pending writes with the result
 * posted to the main thread.
 */
package io.prover.swypeid.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.fabric.sdk.android.services.concurrency.AsyncTask;
import io.prover.common.util.Base64;
import io.prover.swypeid.SwypeIdApplication;
import io.prover.swypeid.gallery.VideoFile;
import io.prover.swypeid.greendao.model.DaoSession;
import io.prover.swypeid.greendao.model.VideoFileData;
import io.prover.swypeid.greendao.model.VideoFileDataDao;

import java.io.File;

public class VideoFileDataKeeper {
    private final DaoSession daoSession;
    /**
     * Bound to the main looper, so callbacks from findFileDataAsync run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Both constructors share the session held by the application object; this one reaches it
     * through the global accessor instead of an activity.
     */
    public VideoFileDataKeeper() throws NullPointerException {
        daoSession = SwypeIdApplication.getApp().getDaoSession();
    }

    public VideoFileDataKeeper(Activity activity) {
        daoSession = ((SwypeIdApplication) activity.getApplication()).getDaoSession();
    }

    public void onVideoRecordingDone(StopVideoRecordingInfo recordingInfo) {
        // Without a file there is no path to key the row by, so nothing is recorded.
        if (recordingInfo.file == null) {
            return;
        }

        // Taken before queueing so the stored time reflects when the event happened, not when the
        // executor reaches the task.
        final long finishedTimestamp = System.currentTimeMillis();

        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            final VideoFileData videoFileData = findOrCreate(recordingInfo.file);
            videoFileData.setSwypeDone(recordingInfo.isVideoConfirmed);
            videoFileData.setShouldSendHash(recordingInfo.isSendingVideo);
            videoFileData.setVideoFinishedTimestamp(finishedTimestamp);

            // An unconfirmed recording leaves any swype code already stored for this path
            // unchanged.
            if (recordingInfo.isVideoConfirmed) {
                videoFileData.setSwypeCode(recordingInfo.swypeCode);
            }

            // greenDAO's save inserts a row without a key and updates one that has a key, so
            // created and found records both go through here.
            daoSession.getVideoFileDataDao().save(videoFileData);
        });
    }

    public void onDoneVideoPostprocessing(final SwypeVideoData swypeVideoData) {
        if (swypeVideoData.fileDigest == null) {
            return;
        }

        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            // Re-checked because the lambda reads the field again when it runs rather than using
            // the value seen above.
            if (swypeVideoData.fileDigest != null) {
                VideoFileData videoFileData = findOrCreate(swypeVideoData.file);
                videoFileData.setFileHash(Base64.encodeBase64(swypeVideoData.fileDigest));
                daoSession.getVideoFileDataDao().save(videoFileData);
            }
        });
    }

    public void onVideoFileSent(final File videoFile, final byte[] fileDigest, final String offerId) {
        final long sentTimestamp = System.currentTimeMillis();

        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            final VideoFileData videoFileData = findOrCreate(videoFile);
            videoFileData.setHashSent(true);
            videoFileData.setHashSentTimestamp(sentTimestamp);

            // A null digest keeps the hash saved earlier, for example by
            // onDoneVideoPostprocessing.
            if (fileDigest != null) {
                videoFileData.setFileHash(Base64.encodeBase64(fileDigest));
            }

            videoFileData.setOfferId(offerId);

            daoSession.getVideoFileDataDao().save(videoFileData);
        });
    }

    public void onVideoFileSentConfirmed(final File videoFile, String offerId) {
        final long sentTimestamp = System.currentTimeMillis();

        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            final VideoFileData videoFileData = findOrCreate(videoFile);
            videoFileData.setHashConfirmedPlaced(true);
            videoFileData.setOfferId(offerId);
            videoFileData.setHashConfirmedPlacedTimestamp(sentTimestamp);

            daoSession.getVideoFileDataDao().save(videoFileData);
        });
    }

    public void onVerificationStart(File videoFile, String verificationId) {
        final long sentTimestamp = System.currentTimeMillis();

        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            final VideoFileData videoFileData = findOrCreate(videoFile);
            videoFileData.setVerificationId(verificationId);
            // A new verification run starts as not uploaded, clearing a flag left by any earlier
            // run.
            videoFileData.setVerificationFileSent(false);
            videoFileData.setVerificationStartTimestamp(sentTimestamp);

            daoSession.getVideoFileDataDao().save(videoFileData);
        });
    }

    public void onVerificationFileSent(File videoFile, String verificationId) {
        final long sentTimestamp = System.currentTimeMillis();

        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            final VideoFileData videoFileData = findOrCreate(videoFile);
            videoFileData.setVerificationId(verificationId);
            videoFileData.setVerificationFileSent(true);
            videoFileData.setVerificationFileSentTimestamp(sentTimestamp);

            daoSession.getVideoFileDataDao().save(videoFileData);
        });
    }

    public void onVerificationDone(File videoFile, String result, String verificationId) {
        if (verificationId == null || result == null) {
            return;
        }

        final long doneTimestamp = System.currentTimeMillis();

        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            final VideoFileData videoFileData = findOrCreate(videoFile);

            // A repeated delivery with the same id and result is ignored, so the done timestamp
            // keeps the first completion time.
            if (verificationId.equals(videoFileData.getVerificationId()) && result.equals(videoFileData.getVerificationResult())) {
                // already done once and saved
                return;
            }

            videoFileData.setVerificationId(verificationId);
            // Marks the file as sent so a finished verification reads as uploaded even if
            // onVerificationFileSent was never recorded.
            videoFileData.setVerificationFileSent(true);
            videoFileData.setVerificationDoneTimestamp(doneTimestamp);
            videoFileData.setVerificationResult(result);

            daoSession.getVideoFileDataDao().save(videoFileData);
        });
    }

    public void findFileDataAsync(final VideoFile videoFile, final OnFindVideoFileDataCallback onFindVideoFileDataCallback) {
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            // Runs on the serial executor after any saves queued earlier, so it sees their
            // results.
            final VideoFileData videoFileData = findFileSync(videoFile);

            // The record may be null when no row exists for the file; the callback must handle
            // that.
            handler.post(() -> onFindVideoFileDataCallback.onFindVideoFileDone(videoFile, videoFileData));
        });
    }

    /**
     * A newly created record is not persisted here; each caller saves it after setting fields.
     */
    private VideoFileData findOrCreate(File file) {
        VideoFileData videoFileData = findFileSync(file);
        if (videoFileData == null) {
            videoFileData = new VideoFileData();
            videoFileData.setFilePath(file.getAbsolutePath());
        }

        return videoFileData;
    }

    public VideoFileData findFileSync(File file) {
        // Uses the absolute path, matching how findOrCreate stores it; unique() yields null when
        // nothing matches, and forCurrentThread gives a query instance usable on whichever thread
        // calls this.
        return daoSession.getVideoFileDataDao().queryBuilder().where(VideoFileDataDao.Properties.FilePath.eq(file.getAbsolutePath())).build().forCurrentThread().unique();
    }

    public VideoFileData findFileSync(VideoFile videoFile) {
        return findFileSync(videoFile.file);
    }

    /**
     * Receives the looked-up record on the main thread, together with the VideoFile that was asked
     * for.
     */
    public interface OnFindVideoFileDataCallback {
        void onFindVideoFileDone(VideoFile videoFile, VideoFileData videoFileData);
    }
}
