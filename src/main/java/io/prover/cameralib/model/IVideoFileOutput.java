/*
 * Video output that records to a file. It adds lifecycle calls (start, finish, cancel), state and
 * duration queries, a storage estimate, renaming of the finished file, media scanning, and
 * re-creation at a new size and orientation.
 */
package io.prover.cameralib.model;

import android.content.Context;

import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.exception.StartRecorderException;

import java.io.File;

public interface IVideoFileOutput extends IVideoOutput {
    File getOutputFile();
    RecordingEstimate getRecordingEstimate();
    long getDurationMs();

    int getState();

    IVideoRecorderReleasedCallback getReleasedCallback();

    void cancel();

    void finish();

    boolean start() throws StartRecorderException;

    IVideoFileOutput recreateWithSize(Size videoSize, int orientation);

    void setRenameTo(File renameTo);

    void scanOutputFileIfExists(Context context);
}
