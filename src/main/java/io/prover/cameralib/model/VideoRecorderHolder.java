/*
 * Keeps at most one current VideoRecorderOutput and builds it from a CameraSessionConfig using the
 * capabilities helper obtained from CameraConfigs. After preparation it reports success to the
 * prepared listener or failure to the error listener. create, cancel, release notification and
 * recreateForSession are synchronized on the holder, so swaps of the current output do not
 * interleave. isRecording reads the field without locking.
 */
package io.prover.cameralib.model;

import io.prover.cameralib.camera2.CameraConfigs;
import io.prover.cameralib.camera2.Size;
import io.prover.common.util.ErrorReporter;

import java.io.File;

public class VideoRecorderHolder{
    private final VideoCapabilitiesHelper videoCapabilitiesHelper;
    /**
     * Null when no prepared recorder exists, after cancel, or after the current target reports its
     * release.
     */
    VideoRecorderOutput output;
    private volatile RecorderPreparedListener listener;
    private final ErrorPreparingVideoRecorderListener errorListener;

    public VideoRecorderHolder(ErrorPreparingVideoRecorderListener listener) {
        this.videoCapabilitiesHelper = CameraConfigs.INSTANCE.getRecorderHelper();
        this.errorListener = listener;
    }

    public void setRecorderPreparedListener(RecorderPreparedListener listener) {
        this.listener = listener;
    }

    public VideoRecorderOutput getOutput() {
        return output;
    }

    public synchronized VideoRecorderOutput create(CameraSessionConfig cameraSessionConfig, File output, IVideoRecorderReleasedCallback releasedCallback ) throws Exception {
        // The previous output, possibly null, is handed to the new recorder before the field is
        // replaced. Exceptions from prepare propagate to the caller without the error listener
        // being called.
        this.output = new VideoRecorderOutput(output, cameraSessionConfig.videoSize, 0, releasedCallback, this.output);
        this.output.prepare(videoCapabilitiesHelper);
        if (this.output.isReady()) {
            // The volatile listener is read once, so the null check and the call use the same
            // reference even if the setter runs concurrently.
            RecorderPreparedListener listener = this.listener;
            if (listener != null)
                listener.onVideoRecorderPrepared(this.output.getSize(), this.output.getVideoCodec(), this.output.getFramerate(), this.output.getVideoBitrate());
        } else {
            // On failure the unprepared recorder is released and the method returns null.
            this.output.release();
            this.output = null;
            if (errorListener != null)
                errorListener.onErrorPreparingVideoRecorder(cameraSessionConfig);
        }
        return this.output;
    }

    public synchronized void cancel() {
        if (output != null) {
            output.cancel();
            output = null;
        }
    }

    public boolean isRecording() {
        // A local copy keeps the null check and the isRecording call on the same object.
        VideoRecorderOutput output = this.output;
        return output != null && output.isRecording();
    }

    public synchronized void onRecordTargetReleased(IVideoFileOutput videoOutput) {
        // Identity check: a late release from a recorder that has already been replaced leaves the
        // newer output in place.
        if (output == videoOutput) output = null;
    }

    public synchronized VideoRecorderOutput recreateForSession(VideoRecorderOutput outputProxy, CameraSessionConfig cameraSessionConfig) throws Exception {
        // The field is cleared only if it still points at the recorder being recreated.
        if (output == outputProxy) output = null;
        outputProxy.finish();
        ErrorReporter.log("delete on session recreate "+outputProxy.getOutputFile().getAbsolutePath());
        // The old file is deleted only after finish, and a failed delete is ignored.
        outputProxy.getOutputFile().delete();
        VideoRecorderOutput recorder = (VideoRecorderOutput) outputProxy.recreateWithSize(cameraSessionConfig.videoSize, 0);
        recorder.prepareWithEx(videoCapabilitiesHelper);
        if (recorder.isReady()) {
            output = recorder;
            return recorder;
        } else {
            // On failure the field is left unchanged from above and null is returned. The error
            // listener gets the session config.
            recorder.release();
            if (errorListener != null)
                errorListener.onErrorPreparingVideoRecorder(cameraSessionConfig);
        }
        return null;
    }

    /**
     * Passes the setting to the helper this holder obtained at construction.
     */
    public void setCanUseHevc(boolean canUseHevc) {
        videoCapabilitiesHelper.setCanUseHevc(canUseHevc);
    }

    public interface RecorderPreparedListener {
        void onVideoRecorderPrepared(Size size, int codec, int frameRate, int bitrate);
    }

    public interface ErrorPreparingVideoRecorderListener {
        void onErrorPreparingVideoRecorder(CameraSessionConfig cameraSessionConfig);
    }
}
