/*
 * Records camera video and AAC audio into an MP4 file through a MediaRecorder, driven by a numeric
 * state field that moves from NONE through PREPARED and RECORDING to FINISHED, ERROR, RECYCLED or
 * RELEASED. prepareWithEx picks a frame rate and encoder, start begins capture, and finish stops
 * it, optionally moving the file to a rename target. cancel, release and recycle delete any file
 * that never reached recording. A new output may take over a donor's MediaRecorder through
 * recycle, which marks the donor RECYCLED so that its later release cannot free the shared
 * recorder.
 */
package io.prover.cameralib.model;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.exception.StartRecorderException;
import io.prover.cameralib.util.FileUtil;
import io.prover.common.util.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Locale;

public class VideoRecorderOutput implements IVideoFileOutput {
    private static final int AUDIO_BITRATE = 128000;
    /**
     * Frame rates tried in order: the first one for which the capabilities helper reports any
     * encoder is used.
     */
    private final int[] tryRates = {30, 24, 20};
    private final String TAG = "video recorder";
    /**
     * Many checks compare this value with < or >=, so the numeric order of RecorderState is part
     * of the logic; volatile lets unsynchronized readers such as isReady see the latest value.
     */
    @RecorderState private volatile int state;
    private final int id;

    private final MediaRecorder mMediaRecorder;
    private final File file;
    private final Size videoSize;
    private final int orientationHint;
    private boolean renamed = false;
    /**
     * Target path applied when recording finishes; renamed records whether that move succeeded,
     * which getOutputFile uses to choose the path.
     */
    private File renameTo;
    private int framerate;
    /**
     * Holds the reason the last getSurface call returned null.
     */
    private Exception caughtException;
    private int videoCodecType;
    private int videoBitrate;
    private static int COUNTER = 0;
    private volatile long firstTimestampNs;
    private volatile long lastTimestampNs;
    private final IVideoRecorderReleasedCallback releasedCallback;

    public VideoRecorderOutput(File recordPath, Size previewSize, int rotation, IVideoRecorderReleasedCallback releasedCallback, VideoRecorderOutput donorOutput) {
        this.state = RecorderState.NONE;
        hadRecordingState = false;
        this.releasedCallback = releasedCallback;
        id = COUNTER++;
        // recycle gives null when the donor was already recycled or released, or was in ERROR (it
        // is released then), so a fresh recorder is built in those cases.
        MediaRecorder mediaRecorder = donorOutput == null ? null : donorOutput.recycle();
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        mMediaRecorder = mediaRecorder;

        // The chosen name comes from FileUtil and may differ from recordPath; isReadyForConfig
        // compares against this chosen file.
        file= FileUtil.findSuitableFileName(recordPath);

        if (!file.getParentFile().exists())
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();

        videoSize = previewSize;
        orientationHint = rotation;
        MediaRecorderWeakList.INSTANCE.addRecorder(this);
    }

    public void prepare(VideoCapabilitiesHelper capabilitiesHelper) {
        try {
            prepareWithEx(capabilitiesHelper);
        } catch (Exception exc) {
            // MUST BE CAUGHT INSIDE
        }
    }

    /**
     * Calls in any state except NONE and ERROR return at once; from ERROR the recorder is reset
     * and setup is tried again. Example: no encoder at 30 fps, some at 24, gives framerate 24; if
     * none exist at 20 either, the loop is skipped and "no valid encoders" is thrown.
     */
    public synchronized void prepareWithEx(VideoCapabilitiesHelper capabilitiesHelper) throws Exception {
        switch (state) {
            case RecorderState.PREPARING:
            case RecorderState.PREPARED:
            case RecorderState.RECORDING:
            case RecorderState.FINISHING:
            case RecorderState.FINISHED:
            case RecorderState.RECYCLED:
            case RecorderState.RELEASED:
                return;
            case RecorderState.ERROR:
                mMediaRecorder.reset();
        }
        this.framerate = tryRates[0];
        int[] encoders = capabilitiesHelper.getEncodersFor(videoSize, this.framerate);
        for (int i = 1; i < tryRates.length && encoders.length == 0; i++) {
            this.framerate = tryRates[i];
            encoders = capabilitiesHelper.getEncodersFor(videoSize, this.framerate);
        }
        IOException caughtIOException = null;
        state = RecorderState.PREPARING;

        // Each encoder is tried in turn; an IOException moves on to the next one, while a
        // RuntimeException ends the whole attempt.
        for (int encoder : encoders) {
            videoCodecType = encoder;
            videoBitrate = capabilitiesHelper.getBitrateFor(videoCodecType, videoSize);
            try {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setOutputFile(file.getPath());
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mMediaRecorder.setAudioEncodingBitRate(AUDIO_BITRATE);
                // MediaRecorder expects its setters in order: sources, then output format, then
                // the encoders and their parameters, and prepare last.
                int samplingRate = pickSamplingRate();
                mMediaRecorder.setAudioSamplingRate(samplingRate);
                mMediaRecorder.setOrientationHint(orientationHint);
                mMediaRecorder.setVideoFrameRate(framerate);
                mMediaRecorder.setVideoSize(videoSize.width, videoSize.height);
                mMediaRecorder.setVideoEncoder(videoCodecType);
                mMediaRecorder.setVideoEncodingBitRate(videoBitrate);
                mMediaRecorder.prepare();
                state = RecorderState.PREPARED;
                ErrorReporter.log(String.format(Locale.US, "prepare, %dx%d, hint:%d, codec: %d, bitrate: %d, path: %s",
                        videoSize.width, videoSize.height, orientationHint, videoCodecType, videoBitrate, file.getAbsolutePath()));
                Log.d(TAG, String.format("prepare : %dx%d, orientation: %d\n file: %s",
                        videoSize.width, videoSize.height, orientationHint, file.getAbsolutePath()));

                // Total bit rate for size estimates, e.g. a 10,000,000 video bitrate gives
                // 10,128,000.
                bitRate = videoBitrate + AUDIO_BITRATE;
                return;
            } catch (RuntimeException e) {
                state = RecorderState.ERROR;
                // release() keeps the file in ERROR, so the file prepare may have made goes here.
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                throw e;
            } catch (IOException e) {
                caughtIOException = e;
                Log.e(TAG, "prepare: ", e);
                // The reset returns the recorder to its initial state so the next encoder can
                // repeat the full setter sequence.
                mMediaRecorder.reset();
                if (file.exists()) {
                    Log.e(TAG, "prepare error: delete " + file.getAbsolutePath());
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        state = RecorderState.ERROR;

        if (caughtIOException != null) {
            throw caughtIOException;
        } else {
            throw new IOException("Error preparing recorder: no valid encoders");
        }
    }

    /**
     * Scans from 96000 Hz downward; getMinBufferSize returns a negative error code for rates the
     * device rejects. If every rate is rejected, 44100 is returned.
     */
    private int pickSamplingRate() {
        int[] supportedSamplingRates = new int[] { 16000, 22050, 32000, 44100, 48000, 96000 };

        // prefer the highest rate the device accepts
        for (int i = supportedSamplingRates.length - 1; i >= 0; i--) {
            if (AudioRecord.getMinBufferSize(supportedSamplingRates[i], AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT) > 0) {
                return supportedSamplingRates[i];
            }
        }

        return 44100;
    }

    /**
     * True only in PREPARED or RECORDING.
     */
    public boolean isReady() {
        return state >= RecorderState.PREPARED && state <= RecorderState.RECORDING;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return null;
    }

    /**
     * Returns null outside PREPARED or RECORDING, or when the recorder refuses, and stores the
     * cause in caughtException.
     */
    public synchronized Surface getSurface() {
        Surface result = null;
        if (state == RecorderState.PREPARED || state == RecorderState.RECORDING)
        {
            try {
                result = mMediaRecorder.getSurface();
            } catch (IllegalStateException e) {
                caughtException = e;
                Log.e(TAG, "getSurface failed" + e.getMessage(), e);
            }
        }
        else
            caughtException = new RuntimeException("getSurface with state = " + state);
        return result;
    }

    /**
     * If the recorder refuses to start, it is released for good and the state becomes ERROR, so
     * this output cannot be prepared again and a new one is needed.
     */
    public synchronized boolean start() throws StartRecorderException {
        if (state != RecorderState.PREPARED)
            throw new StartRecorderException(new RuntimeException("recorder not ready"), toString());
        try {
            mMediaRecorder.start();
        } catch (Exception e) {
            doReleaseRecorder();
            state = RecorderState.ERROR;
            throw new StartRecorderException(e, toString());
        }
        state = RecorderState.RECORDING;
        hadRecordingState = true;
        return true;
    }

    @Override public int getWidth() {
        return videoSize.width;
    }

    @Override public int getHeight() {
        return videoSize.height;
    }

    @Override public Size getSize() {
        return videoSize;
    }

    /**
     * Does nothing once the state is FINISHED or higher, which includes ERROR, RECYCLED and
     * RELEASED.
     */
    public synchronized void finish() {
        if (state >= RecorderState.FINISHED)
            return;
        @RecorderState int lastState = state;
        state = RecorderState.FINISHING;
        if (lastState == RecorderState.RECORDING) {

            try {
                mMediaRecorder.stop();
                state = RecorderState.FINISHED;
            } catch (Exception e) {
                Log.e(TAG, "finish: ", e);
                state = RecorderState.ERROR;
            }

            mMediaRecorder.reset();

            // The rename is attempted even if stop failed and the state became ERROR.
            renamed = (renameTo != null) && (file.renameTo(renameTo));
        } else if (lastState == RecorderState.PREPARED) {
            mMediaRecorder.reset();
            Log.d(TAG, "finish: delete: " + file.getAbsolutePath());
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // A prepared but unused recorder goes back to NONE, so prepareWithEx can set it up
            // again.
            state = RecorderState.NONE;
        } else {
            // Reached from NONE or PREPARING: nothing was recorded, but any existing file is still
            // moved to the rename target.
            state = RecorderState.FINISHED;
            renamed = file.exists() && (renameTo != null) && (file.renameTo(renameTo));
        }
    }

    /**
     * finish runs first so the recorder is stopped and any rename is done; the file it ends up at
     * is then deleted. release runs in every case.
     */
    public synchronized void cancel() {
        if (state < RecorderState.FINISHED) {
            finish();
            File outputFile = getOutputFile();
            if (outputFile.exists()) {
                Log.d(TAG, "cancel: delete: " + outputFile.getAbsolutePath());
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            }
        }
        release();
    }

    public File getOutputFile() {
        return renamed ? renameTo : file;
    }

    /**
     * Only the application context is kept in the delayed task. The scan runs on the main thread
     * 2000 ms later, and only for a non-empty file.
     */
    public void scanOutputFileIfExists(Context context) {
        final Context appContext = context.getApplicationContext();
        File outputFile = getOutputFile();
        if (outputFile.exists() && outputFile.length() > 0) {
            final String path = outputFile.getAbsolutePath();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                MediaScannerConnection.scanFile(appContext, new String[]{path},
                        null,
                        null);
            }, 2000);
        }
    }

    /**
     * Before finishing, the target is only stored for finish to use. After FINISHED, the file is
     * moved at once, from the earlier target if it was already moved there. In ERROR, RECYCLED or
     * RELEASED nothing happens.
     */
    public void setRenameTo(File renameTo) {
        if (state < RecorderState.FINISHED) {
            this.renameTo = renameTo;
        } else if (state == RecorderState.FINISHED) {
            // an attempt to rename finished recorder
            if (renamed && (this.renameTo != null) && this.renameTo.exists()) {
                // just rename
                if (this.renameTo.renameTo(renameTo))
                    this.renameTo = renameTo;
                return;
            }
            // if file exists try to rename it now
            if (this.file.exists()) {
                if (this.file.renameTo(renameTo)) {
                    this.renameTo = renameTo;
                    renamed = true;
                }
            }
        }
    }

    /**
     * A null path accepts any file; otherwise it must equal the file chosen in the constructor.
     */
    public boolean isReadyForConfig(Size videoSize, File path, int orientationHint) {
        return state == RecorderState.PREPARED
                && this.videoSize.equals(videoSize)
                && this.orientationHint == orientationHint
                && (path == null || this.file.equals(path));
    }

    /**
     * Files from states below RECORDING are deleted. ERROR is numerically above RECORDING, so its
     * file is kept.
     */
    public synchronized void release() {
        if (state >= RecorderState.RECYCLED)
            return;

        if (state < RecorderState.RECORDING) {
            Log.d(TAG, "release: delete: " + file.getAbsolutePath());
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        state = RecorderState.RELEASED;

        doReleaseRecorder();
    }

    /**
     * stop throws when the recorder is not recording, so its failure is ignored; reset and then
     * release run either way, after which the MediaRecorder cannot be used again.
     */
    private void doReleaseRecorder()
    {
        try {
            mMediaRecorder.stop();
        } catch (Exception ignored) {
        }

        try {
            mMediaRecorder.reset();
        } catch (Exception e) {
            Log.e(TAG, "release.reset: ", e);
        }
        mMediaRecorder.release();
    }

    public boolean hadRecordingState() {
        return hadRecordingState;
    }

    private boolean hadRecordingState;

    /**
     * Called only from the constructor of a new output that takes over this recorder. After this
     * the state is RECYCLED, so release returns early and cannot free the recorder the new owner
     * now uses.
     */
    private synchronized MediaRecorder recycle() {
        if (state >= RecorderState.RECYCLED)
            return null;
        if (state == RecorderState.ERROR) {
            try {
                doReleaseRecorder();
            } catch (Exception e) {
                Log.e(TAG, "recycle: ", e);
            }
            state = RecorderState.RELEASED;
            return null;
        }

        mMediaRecorder.reset();
        if (state < RecorderState.RECORDING) {
            Log.d(TAG, "recycle: delete: " + file.getAbsolutePath());
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        state = RecorderState.RECYCLED;

        // The recorder is handed over already reset, so the new owner's prepareWithEx can run the
        // full setter sequence on it.
        return mMediaRecorder;
    }

    public MediaRecorder getmMediaRecorder() {
        return mMediaRecorder;
    }

    public boolean isRecording() {
        return state == RecorderState.RECORDING;
    }

    public int getVideoCodec() {
        return videoCodecType;
    }

    public int getFramerate() {
        return framerate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    private int bitRate;

    @Override
    public RecordingEstimate getRecordingEstimate() {
        // bitRate is set only by a successful prepare, so this returns null before then.
        if (bitRate > 0)
            return new RecordingEstimate(file, bitRate);

        return null;
    }

    @Override
    public String getId() {
        return "VideoRecorderOutput" + id;
    }

    @Override
    public void setPresentationTime(long timeStampNs) {
        // Zero means no stamp seen yet; the first non-zero stamp becomes the start.
        if (firstTimestampNs == 0)
            firstTimestampNs = timeStampNs;
        lastTimestampNs = timeStampNs;
    }

    @Override
    public long getDurationMs() {
        // Nanoseconds to milliseconds, e.g. stamps 1,000,000,000 and 3,500,000,000 give 2500.
        return (lastTimestampNs - firstTimestampNs) / 1000000;
    }

    @Override
    public IVideoRecorderReleasedCallback getReleasedCallback() {
        return releasedCallback;
    }

    @Override
    public String toString() {
        return "VideoRecorderOutput{" +
                "id=" + id +
                ", videoSize=" + videoSize +
                ", state=" + state +
                ", recorder=" + mMediaRecorder +
                '}';
    }

    /**
     * The old output is finished and its file deleted; the new output reuses this recorder through
     * recycle and picks its own file name starting from the same path.
     */
    public IVideoFileOutput recreateWithSize(Size newPreviewSize, int newOrientationHint) {
        finish();
        file.delete();
        return new VideoRecorderOutput(file, newPreviewSize, newOrientationHint, releasedCallback, this);
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * Values are ordered on purpose: below FINISHED means still active, and FINISHED or higher
     * means done. RECYCLED and RELEASED are the final states, in which release and recycle do
     * nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER})
    public @interface RecorderState {
        int NONE = 0;
        int PREPARING = 1;
        int PREPARED = 2;
        int RECORDING = 3;
        int FINISHING = 4;
        int FINISHED = 5;
        int ERROR = 6;
        int RECYCLED = 7;
        int RELEASED = 8;
    }
}
