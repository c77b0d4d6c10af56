// Stand-in for the phone's cameras (not rebuilt: a device). Robolectric fakes camera2 but has no
// camera and sends no frames: install() registers a back camera "0" and a front camera "1" with the
// characteristics the camera library reads (video sizes up to 4K, more than the recorder's encoder
// takes), and, as a shadow of the capture session, this class sends frames (about 30 a second) to
// every SurfaceTexture of the running repeating request (none under native graphics, where a
// Surface keeps no link to its SurfaceTexture). Each frame carries the time it is sent
// (System.nanoTime, as a camera whose timestamp source is unknown), which
// SurfaceTexture.getTimestamp reports through FrameTime.
package io.prover.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraStandIn extends ShadowCameraCaptureSessionImpl {
    private static final Size[] SIZES = {new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)};

    private volatile List<Surface> targets = new ArrayList<>();
    private volatile boolean closed;
    private Thread frames;

    /**
     * Registers the back and the front camera with the application's camera service, and the
     * recorder's encoder (RecorderStandIn.install).
     */
    public static void install() {
        RecorderStandIn.install();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90, true));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270, false));
    }

    private static CameraCharacteristics characteristics(int facing, int sensorOrientation, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : SIZES) map.addOutputSize(size);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        @SuppressWarnings("unchecked")
        Range<Integer>[] fpsRanges = new Range[]{new Range<>(15, 30), new Range<>(30, 30)};
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.25f});
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        return characteristics;
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        targets = new ArrayList<>(request.getTargets());
        synchronized (this) {
            if (frames == null) {
                frames = new Thread(this::sendFrames, "camera stand-in frames");
                frames.setDaemon(true);
                frames.start();
            }
        }
        return 1;
    }

    /** Only the repeating request is ever in flight, so aborting ends it and its frames. */
    @Implementation
    protected void abortCaptures() {
        targets = new ArrayList<>();
    }

    @Implementation
    protected void close() {
        closed = true;
        super.close();
    }

    /**
     * What the camera HAL does for each frame: each SurfaceTexture of the request reports a new
     * frame to its listener. Stops with the session, or once no target has a listener left.
     */
    private void sendFrames() {
        while (!closed) {
            boolean listened = false;
            for (Surface surface : targets) {
                // under native graphics (the launcher's screenshot) a Surface keeps no link to its
                // SurfaceTexture: no frames then
                Object shadowSurface = Shadow.extract(surface);
                SurfaceTexture texture = shadowSurface instanceof ShadowSurface ? ((ShadowSurface) shadowSurface).getSurfaceTexture() : null;
                if (texture != null && ReflectionHelpers.getField(texture, "mOnFrameAvailableHandler") != null) {
                    listened = true;
                    ((FrameTime) Shadow.extract(texture)).timestampNs = System.nanoTime();
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
                }
            }
            if (!listened) return;
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The time of the last frame sent to a SurfaceTexture, which its getTimestamp() reports. */
    @Implements(SurfaceTexture.class)
    public static class FrameTime extends ShadowSurfaceTexture {
        private volatile long timestampNs;

        @Implementation
        protected long nativeGetTimestamp() {
            return timestampNs;
        }
    }
}
