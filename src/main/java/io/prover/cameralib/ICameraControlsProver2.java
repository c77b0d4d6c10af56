/*
 * Extends ICameraControls2 and ISwypeDetector for the Prover camera, adding appearance settings
 * (background color, alpha, fading) and trajectory settings that can be saved to preferences. It
 * also adds a logger, a processing mode that chooses whether frames go to the recorder and are
 * captured, and access to the CameraSessionConfigProver with its capture size.
 */
package io.prover.cameralib;

import io.prover.common.model.ILogger;

public interface ICameraControlsProver2 extends ICameraControls2, ISwypeDetector {

    boolean isStartingStoppingRecorder();

    void setBackgroundColor(int backgroundColor);

    void setLogger(ILogger logger);

    CameraSessionConfigProver getCameraSessionConfig();

    void setAlpha(float alpha);

    void setInvertTrajectory(boolean invert, boolean saveChangePrefs);

    void setFadeCamera(boolean fadeCamera);

    void setProcessingMode(boolean renderToRecorder, boolean captureFrames, boolean continuePreview);

    void setTrajectoryMode(int videoRecordingMode, boolean saveToPreferences);
}
