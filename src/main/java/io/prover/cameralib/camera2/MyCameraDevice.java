/*
 * Wraps one camera2 CameraDevice. open() asks the CameraManager for the device, and mStateCallback
 * receives the result on the background handler's thread. On open it creates a
 * VideoSessionWrapper; on disconnect or error it tears that wrapper and the device down, then
 * informs the listener registered for that event. Session methods work only while a wrapper exists
 * and otherwise return false or do nothing, so startVideoSession must wait until onOpened has
 * fired. Flash and stabilization flags are stored even with no session present.
 */
package io.prover.cameralib.camera2;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.model.CameraSessionConfig;
import io.prover.cameralib.util.CameraError;
import io.prover.common.util.ErrorReporter;

public class MyCameraDevice {
    private final CameraManager manager;
    private final Handler mBackgroundHandler;

    /**
     * Taken from the shared CameraConfigs cache, so every device object for the same camera id
     * shares this config.
     */
    public final Camera2Config camera2Config;

    private CameraDevice mCameraDevice;
    /**
     * Volatile because the camera callbacks write it on the handler thread while callers read it
     * from other threads.
     */
    private volatile VideoSessionWrapper mVideoSession;
    private volatile boolean flashEnabled;
    private volatile boolean stabEnabled;
    private OnCameraOpenListener openListener;
    private OnCameraDisconnectedListener disconnectedListener;
    private OnCameraClosedListener closedListener;
    private OnCameraErrorListener errorListener;
    private CameraSessionConfig sessionConfig;
    /**
     * A new instance is created on each open() call so that the error report for an attempt
     * carries that attempt's numbered message.
     */
    private OpenCameraInfoException infoException;

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            // The wrapper is installed before the open listener runs, so that listener can call
            // startVideoSession right away.
            MyCameraDevice.this.setSession(new VideoSessionWrapper(mBackgroundHandler, mCameraDevice, camera2Config));
            if (openListener != null)
                openListener.onCameraOpened(MyCameraDevice.this);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            VideoSessionWrapper session = MyCameraDevice.this.getSession();
            if (session != null) {
                // The session is closed synchronously before the device itself is closed. Then
                // both references are cleared so later calls find no session.
                session.closeVideoSessionSync();
                session.onCameraDeviceClosed();
            }
            cameraDevice.close();
            mCameraDevice = null;
            MyCameraDevice.this.setSession(null);
            if (disconnectedListener != null)
                disconnectedListener.onCameraDisconnected(MyCameraDevice.this);
        }

        @Override
        public void onClosed(CameraDevice camera) {
            VideoSessionWrapper session = MyCameraDevice.this.getSession();
            if (session != null) {
                // Only informs the session. The device and session references are cleared by
                // close, closeCameraOnly or the disconnect and error paths.
                session.onCameraDeviceClosed();
            }
            if (closedListener != null)
                closedListener.onCameraClosed(MyCameraDevice.this);
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            // i is the camera2 device error code. It is reported and passed to the error listener,
            // each time in a new CameraError built with the current open attempt's info exception.
            ErrorReporter.reportError(new CameraError(infoException, i));
            Log.e("VideoRecorderLib", "MyCamera2.mStateCallback#onError: " + i, infoException);
            VideoSessionWrapper session = MyCameraDevice.this.getSession();
            if (session != null) {
                // Unlike onDisconnected, this uses the non-synchronous closeVideoSession.
                session.closeVideoSession();
                session.onCameraDeviceClosed();
            }
            cameraDevice.close();
            mCameraDevice = null;
            MyCameraDevice.this.setSession(null);
            if (errorListener != null)
                errorListener.onCameraError(MyCameraDevice.this, new CameraError(infoException, i));
        }
    };

    public MyCameraDevice(Handler backgroundHandler, CameraManager manager, CameraInfo cameraInfo) throws CameraAccessException {
        this.manager = manager;
        // Building the config here can throw CameraAccessException. The constructor does not open
        // the camera.
        this.camera2Config = CameraConfigs.INSTANCE.getConfig(manager, cameraInfo.cameraId);
        this.mBackgroundHandler = backgroundHandler;
    }

    public MyCameraDevice open() throws CameraAccessException {
        infoException = new OpenCameraInfoException();
        ErrorReporter.log("try open " + infoException.getMessage());
        // Asynchronous: the outcome arrives later through mStateCallback on mBackgroundHandler.
        manager.openCamera(camera2Config.cameraId, mStateCallback, mBackgroundHandler);
        return this;
    }

    public void close(boolean stopSession) {
        // Drops the session reference without calling into the wrapper, then closes the device.
        // The device step is skipped when no device is open.
        setSession(null);
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    public void closeCameraOnly() {
        // Unlike close, the session reference is cleared only when a device is currently open.
        if (mCameraDevice != null) {
            setSession(null);
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    public boolean startVideoSession(IVideoSessionStartedListener startedListener, IVideoSessionFailedListener failedListener, CameraSessionConfig sessionConfig, SurfaceTexture... textures) {
        ErrorReporter.log("start video session " + sessionConfig.toString());
        VideoSessionWrapper session = getSession();
        // Returns false before onOpened has run, or after the device was closed.
        if (session == null)
            return false;
        int surfCount = textures.length;
        Surface[] surfaces = new Surface[surfCount];
        // Each texture is wrapped in a new Surface, in the order given.
        for (int i = 0; i < textures.length; i++)
            surfaces[i] = new Surface(textures[i]);
        // Stored before the start attempt, so getSessionConfig returns it even if the start then
        // fails.
        this.sessionConfig = sessionConfig;
        try {
            // The two boolean flags are always passed as false from here. A CameraAccessException
            // turns into a false result.
            return session.startVideoSession(startedListener, failedListener, sessionConfig, false, false, surfaces);
        } catch (CameraAccessException e) {
            Log.e("VideoRecorderLib", "startVideoSession: ", e);
            return false;
        }
    }

    public boolean stopVideoSession() {
        VideoSessionWrapper session = getSession();
        return session != null && session.closeVideoSession();
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public void setFlashEnabled(boolean enabled) {
        // Remembered even with no session, and forwarded to the live session if there is one.
        this.flashEnabled = enabled;
        VideoSessionWrapper session = getSession();
        if (session != null)
            session.setFlashEnabled(enabled);
    }

    public MyCameraDevice setOpenListener(OnCameraOpenListener openListener) {
        this.openListener = openListener;
        return this;
    }

    public MyCameraDevice setDisconnectedListener(OnCameraDisconnectedListener disconnectedListener) {
        this.disconnectedListener = disconnectedListener;
        return this;
    }

    public MyCameraDevice setClosedListener(OnCameraClosedListener closedListener) {
        this.closedListener = closedListener;
        return this;
    }

    public MyCameraDevice setErrorListener(OnCameraErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    public CameraSessionConfig getSessionConfig() {
        return sessionConfig;
    }

    private VideoSessionWrapper getSession() {
        return mVideoSession;
    }

    private void setSession(VideoSessionWrapper videoSession) {
        this.mVideoSession = videoSession;
    }

    public void setFocalLength(float focalLength) {
        boolean supported = false;
        // The focal length must exactly equal one of the camera's listed values as a float. For
        // example, with {4.25}, asking for 4.2 is silently ignored. The value is not stored.
        for (float v : camera2Config.cameraInfo.focalLengths) {
            if (v == focalLength) {
                supported = true;
            }
        }
        if (!supported)
            return;
        VideoSessionWrapper session = getSession();
        if (session != null)
            session.setFocalLength(focalLength);
    }

    public void setDigitalZoom(Rect zoom) {
        // Passed through with no checking, and only when a session exists.
        VideoSessionWrapper session = getSession();
        if (session != null)
            session.setDigitalZoom(zoom);
    }

    public boolean isStabEnabled() {
        return stabEnabled;
    }

    public void setStabEnabled(boolean stabEnabled) {
        // Stored like the flash flag and applied to the current session if one exists.
        this.stabEnabled = stabEnabled;
        VideoSessionWrapper session = getSession();
        if (session != null)
            session.setStabEnabled(stabEnabled);
    }

    public boolean isSessionRunning() {
        VideoSessionWrapper session = getSession();
        return session != null && session.isSessionRunning();
    }

    /**
     * Listeners are invoked from mStateCallback, on the thread of the background handler.
     */
    public static interface OnCameraOpenListener {
        public void onCameraOpened(MyCameraDevice camera);
    }
    public static interface OnCameraDisconnectedListener {
        void onCameraDisconnected(MyCameraDevice camera);
    }
    public static interface OnCameraClosedListener {
        void onCameraClosed(MyCameraDevice camera);
    }
    public static interface OnCameraErrorListener {
        void onCameraError(MyCameraDevice camera, CameraError cameraError);
    }

}
