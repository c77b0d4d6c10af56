/*
 * Immutable record of one finished recording, holding the output file, its code string, the
 * duration in milliseconds, and flags for confirmation, sending and error, all set once in the
 * constructor.
 */
package io.prover.swypeid.model;

import java.io.File;

public class StopVideoRecordingInfo {
    public final File file;
    public final boolean isVideoConfirmed;
    public final boolean isSendingVideo;
    public final String swypeCode;
    public final long durationMs;
    public final boolean isError;

    /**
     * No argument is checked, so file and swypeCode may be null.
     */
    public StopVideoRecordingInfo(File file,
                                  boolean isVideoConfirmed,
                                  boolean isSendingVideo,
                                  String swypeCode,
                                  long durationMs,
                                  boolean isError)
    {
        this.file = file;
        this.isVideoConfirmed = isVideoConfirmed;
        this.isSendingVideo = isSendingVideo;
        this.swypeCode = swypeCode;
        this.durationMs = durationMs;
        this.isError = isError;
    }
}
