/*
 * Wraps one CameraDevice. startVideoSession builds a record request and asks the device for a
 * capture session; once the background handler reports it configured, the request is made to
 * repeat. The builder field also serves as a token: closing or restarting clears or replaces it,
 * so a configuration that arrives late closes its own session. Flash, stabilisation, focal length
 * and zoom are kept in fields and pushed through updateRequest each time one is set and when a
 * session starts. Start, close and request updates hold the instance lock, and after
 * onCameraDeviceClosed no session starts again.
 */
package io.prover.cameralib.camera2;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import io.prover.cameralib.model.CameraSessionConfig;

import java.util.Arrays;

/**
 * The one capture session of an open camera device: a repeating record request on the given
 * surfaces, with flash, stabilisation, focal length and zoom applied to it. Session callbacks run
 * on the background handler.
 */
public class VideoSessionWrapper {
    private static final String TAG = "VideoRecorderLib";
    private final Handler backgroundHandler;
    private final CameraDevice cameraDevice;
    private final Camera2Config camera2Config;
    /**
     * Volatile so that isSessionRunning can read it without taking the lock.
     */
    private volatile CameraCaptureSession session;
    private CaptureRequest.Builder requestBuilder;
    private boolean deviceClosed;
    private boolean flashEnabled;
    private boolean stabEnabled;
    /**
     * Null until set; while null, the request keeps the template's value.
     */
    private Float focalLength;
    private Rect digitalZoom;

    public VideoSessionWrapper(Handler backgroundHandler, CameraDevice cameraDevice, Camera2Config camera2Config) {
        this.backgroundHandler = backgroundHandler;
        this.cameraDevice = cameraDevice;
        this.camera2Config = camera2Config;
    }

    /**
     * Closes a running session, then configures a new one on the surfaces. The started listener is
     * called once the repeating request runs, the failed listener if configuration or the request
     * fails.
     *
     * @param flashEnabled initial torch state
     * @param stabEnabled  initial stabilisation state
     */
    public synchronized boolean startVideoSession(IVideoSessionStartedListener startedListener, IVideoSessionFailedListener failedListener,
                                                  CameraSessionConfig sessionConfig, boolean flashEnabled, boolean stabEnabled,
                                                  Surface... surfaces) throws CameraAccessException {
        // After the device has closed, returns false without calling either listener.
        if (deviceClosed) return false;
        // This clears requestBuilder, so an earlier start still being configured will find its
        // builder replaced.
        closeVideoSession();
        // These replace any values set earlier, while focal length and zoom carry over from
        // before.
        this.flashEnabled = flashEnabled;
        this.stabEnabled = stabEnabled;
        final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        for (Surface surface : surfaces) {
            builder.addTarget(surface);
        }
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, camera2Config.selectFpsRange());
        // This exact builder instance is the token onConfigured compares against.
        requestBuilder = builder;
        Log.d(TAG, "startVideoSession: " + sessionConfig);

        // Asynchronous: the true returned below only means a session was requested.
        cameraDevice.createCaptureSession(Arrays.asList(surfaces), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession captureSession) {
                synchronized (VideoSessionWrapper.this) {
                    // A late callback from a start that has since been closed or replaced, or from
                    // a closed device, closes its session instead of keeping it.
                    if (deviceClosed || requestBuilder != builder) {
                        captureSession.close();
                        return;
                    }
                    session = captureSession;
                }
                // Runs outside the lock, so the listeners are called without holding it.
                // updateRequest locks again and returns false if the session was closed in
                // between, which is then reported as a failure.
                if (updateRequest()) {
                    startedListener.onVideoSessionStarted(VideoSessionWrapper.this);
                } else {
                    failedListener.onVideoSessionFailed(new RuntimeException("Failed to start the camera's repeating request"));
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession captureSession) {
                failedListener.onVideoSessionFailed(new RuntimeException("Camera capture session configuration failed"));
            }
        }, backgroundHandler);
        return true;
    }

    /**
     * Also drops a session still being configured.
     *
     * @return true if a session was running
     */
    public synchronized boolean closeVideoSession() {
        // Both fields are cleared even when no session runs; this is what drops a configuration
        // still pending.
        CameraCaptureSession session = this.session;
        this.session = null;
        requestBuilder = null;
        if (session == null) return false;
        try {
            session.close();
        } catch (IllegalStateException e) {
            Log.w(TAG, "closeVideoSession: ", e);
        }
        return true;
    }

    /**
     * Stops the repeating request at once, then closes the session.
     */
    public synchronized void closeVideoSessionSync() {
        CameraCaptureSession session = this.session;
        if (session != null) {
            try {
                // Discards queued and in-flight captures as fast as possible before the close.
                session.abortCaptures();
            } catch (CameraAccessException | IllegalStateException e) {
                Log.w(TAG, "closeVideoSessionSync: ", e);
            }
        }
        closeVideoSession();
    }

    public synchronized void onCameraDeviceClosed() {
        // Permanent: the references are dropped without closing the session, and startVideoSession
        // refuses from now on.
        deviceClosed = true;
        session = null;
        requestBuilder = null;
    }

    public boolean isSessionRunning() {
        return session != null;
    }

    /**
     * Stores the value and applies it at once if a session runs; otherwise updateRequest uses it
     * when the next session is configured.
     */
    public void setFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
        updateRequest();
    }

    public void setStabEnabled(boolean stabEnabled) {
        this.stabEnabled = stabEnabled;
        updateRequest();
    }

    public void setFocalLength(float focalLength) {
        this.focalLength = focalLength;
        updateRequest();
    }

    public void setDigitalZoom(Rect zoom) {
        this.digitalZoom = zoom;
        updateRequest();
    }

    /**
     * Applies the settings to the request and repeats it; false when no session runs or the
     * camera refuses.
     */
    private synchronized boolean updateRequest() {
        CameraCaptureSession session = this.session;
        CaptureRequest.Builder builder = requestBuilder;
        // With no session, the stored settings simply wait for the next configured session.
        if (session == null || builder == null) return false;
        builder.set(CaptureRequest.FLASH_MODE, flashEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        // Hardware stabilisation is chosen when the camera reports both kinds, so only one of the
        // two keys is ever set.
        if (camera2Config.cameraInfo.hasHardwareStab) {
            builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, stabEnabled
                    ? CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON : CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        } else if (camera2Config.cameraInfo.hasSoftwareStab) {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, stabEnabled
                    ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        }
        // When null, the key is not set, and the template default stays.
        if (focalLength != null) builder.set(CaptureRequest.LENS_FOCAL_LENGTH, focalLength);
        if (digitalZoom != null) builder.set(CaptureRequest.SCALER_CROP_REGION, digitalZoom);
        try {
            // Replaces the repeating request; no capture callback is passed.
            session.setRepeatingRequest(builder.build(), null, backgroundHandler);
            return true;
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "updateRequest: ", e);
            return false;
        }
    }
}
