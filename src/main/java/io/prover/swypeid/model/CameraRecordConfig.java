package io.prover.swypeid.model;

import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.camera2.Size;

import java.io.File;

/**
 * What a recording was started with: the camera, the video size and the file it is written to.
 */
public class CameraRecordConfig {
    public final CameraInfo cameraInfo;
    public final Size videoSize;
    public final File file;

    public CameraRecordConfig(CameraInfo cameraInfo, Size videoSize, File file) {
        this.cameraInfo = cameraInfo;
        this.videoSize = videoSize;
        this.file = file;
    }
}
