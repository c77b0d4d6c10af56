/*
 * Reads one camera's Camera2 characteristics once, at construction, into final fields: facing,
 * flash, recorder sizes, stabilisation modes, focal lengths, digital zoom, timestamp source,
 * logical multi-camera capability and an autofocus estimate. Missing keys fall back to defaults:
 * UNKNOWN facing and time source, no flash, zoom 1 and max focal length 0. equals and hashCode use
 * the camera id alone. selectFallbackSize picks the first recorder size that fits inside a
 * requested capture size, accounting for orientation. Two annotation interfaces hold the int
 * constants for facing and time source.
 */
package io.prover.cameralib;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.Log;

import androidx.annotation.IntDef;

import io.prover.cameralib.camera2.Camera2PrefsHelper;
import io.prover.cameralib.camera2.Size;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class CameraInfo {
    public final String cameraId;

    @CameraFacing
    public final int facing;

    public final boolean hasFlash;
    public final List<Size> availableRecorderSizes;

    /**
     * Raw array from the characteristics; null when the key is absent.
     */
    private final int[] oismodes;
    public final boolean hasHardwareStab;
    private final int[] videoStabModes;
    public final boolean hasSoftwareStab;
    /**
     * May be null when the key is absent; maxFocalLength is then 0.
     */
    public final float[] focalLengths;
    public final float maxFocalLength;

    public final float maxDigitalZoom;

    @CameraTimeSource
    public final int timeSource;

    public final boolean isCompositeCamera;

    public final boolean isAutofocusSupported;

    public CameraInfo(String cameraId, CameraManager cameraManager, CameraCharacteristics characteristics){
        this.cameraId = cameraId;
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if(facing == null){
            facing = CameraFacing.UNKNOWN;
        }
        this.facing = facing;
        Boolean aBoolean = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        this.hasFlash = aBoolean != null && aBoolean;
        // Wrapped as unmodifiable. The list order matters: selectFallbackSize returns the first
        // fitting entry in this order.
        this.availableRecorderSizes = Collections.unmodifiableList(Camera2PrefsHelper.loadCameraResolutions(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)));
        this.oismodes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        // More than one mode is required, so a single listed mode counts as no hardware
        // stabilisation. The same rule applies to the software modes below.
        this.hasHardwareStab =  oismodes != null && oismodes.length > 1;

        this.videoStabModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        this.hasSoftwareStab = videoStabModes != null && videoStabModes.length > 1;

        focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        maxFocalLength = max(focalLengths);

        Float max = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // When the key is absent this defaults to 1, meaning no digital zoom beyond the sensor.
        maxDigitalZoom = max == null ? 1 : max;

        Integer timeSource = characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
        this.timeSource = timeSource == null ? CameraTimeSource.UNKNOWN : timeSource;

        isCompositeCamera = isComposite(characteristics);

        // Runs last because it needs cameraId, which is set first. It queries the CameraManager
        // again instead of using the characteristics passed in.
        isAutofocusSupported = isAutoFocusSupported(cameraManager);
    }

    private static boolean isComposite(CameraCharacteristics characteristics) {
        // The logical multi-camera capability constant exists only from API 28, so older devices
        // always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (capabilities != null) {
                for (int capability : capabilities) {
                    if (CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA == capability) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }
        // Only ids are compared, so two instances of the same camera are equal however they were
        // built, consistent with hashCode.
        if(obj instanceof CameraInfo){
            CameraInfo other = (CameraInfo)obj;
            return cameraId.equals(other.cameraId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return cameraId.hashCode();
    }

    public boolean isFrontCamera(){
        return facing == CameraFacing.LENS_FACING_FRONT;
    }

    /**
     * Linear scan that returns 0 for a null or empty array. Example: [4.2, 6.0, 2.1] gives 6.0.
     */
    private float max(float[] focalLengths) {
        if(focalLengths == null || focalLengths.length == 0){
            return 0;
        }
        float max = focalLengths[0];
        for (int i = 1; i < focalLengths.length; i++) {
            float focalLength = focalLengths[i];
            if (max < focalLength) {
                max = focalLength;
            }
        }
        return max;
    }

    @Override
    public String toString() {
        return "Camera{" +
                "id='" + cameraId + '\'' +
                ", facing=" + facing +
                ", hardwareStab=" + hasHardwareStab +
                ", maxFocalLength=" + maxFocalLength +
                ", composite=" + isCompositeCamera +
                '}';
    }

    /**
     * Returns the first recorder size that is no larger in either dimension and not equal, or null
     * if none fits. checkSize is flipped whenever its orientation differs from the entry being
     * tested, and stays flipped for later entries. Example with all landscape sizes: a capture
     * size of 1920x1080 and the list [1920x1080, 1280x720, 640x480] skip the equal entry and
     * return 1280x720, converted to the capture size's orientation.
     */
    public Size selectFallbackSize(Size captureSize) {
        Size result = null;
        Size checkSize = captureSize;
        for (Size availableSize : availableRecorderSizes) {
            if(availableSize.getOrientation() != checkSize.getOrientation()){
                checkSize = checkSize.flip();
            }
            if (availableSize.width <= checkSize.width && availableSize.height <= checkSize.height
                    && !availableSize.equals(checkSize)) {
                result = availableSize.toOrientation(captureSize.getOrientation());
                break;
            }
        }
        return result;
    }

    private boolean isAutoFocusSupported(CameraManager cameraManager) {
        // A fixed-focus lens reports a minimum focus distance of 0, so a positive value indicates
        // focusable optics; a LEGACY device counts as supported regardless.
        return isHardwareLevelSupported(cameraManager, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) ||
                getMinimumFocusDistance(cameraManager) > 0;
    }

    private boolean isHardwareLevelSupported(CameraManager cameraManager, int requiredLevel) {
        boolean res = false;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            // Unboxing a missing value throws a NullPointerException, which the catch below turns
            // into false.
            int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            switch (deviceLevel) {
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    Log.d("VideoRecorderLib", "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    Log.d("VideoRecorderLib", "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_3");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    Log.d("VideoRecorderLib", "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    Log.d("VideoRecorderLib", "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_FULL");
                    break;
                default:
                    Log.d("VideoRecorderLib", "Unknown INFO_SUPPORTED_HARDWARE_LEVEL: " + deviceLevel);
                    break;
            }

            // A LEGACY device matches only a LEGACY request; other devices compare the numeric
            // levels. Example: a LEGACY request (2) on a FULL device (1) gives false.
            if (deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                res = (requiredLevel == deviceLevel);
            } else {
                res = (requiredLevel <= deviceLevel);
            }
        } catch (Exception e) {
            Log.e("VideoRecorderLib", "isHardwareLevelSupported Error", e);
        }
        return res;
    }

    private float getMinimumFocusDistance(CameraManager cameraManager) {
        Float res = 0f;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            // A missing key yields null, and an exception also sets null; both end as 0 below,
            // which reads as no autofocus.
            res = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        } catch (Exception e) {
            Log.e("VideoRecorderLib", "isHardwareLevelSupported Error", e);
            res = null;
        }

        if (res == null) {
            res = 0f;
        }

        return res;
    }

    /**
     * Returns the internal array itself, so callers share it with this object.
     */
    public int[] getOismodes() {
        return oismodes;
    }

    public int[] getVideoStabModes() {
        return videoStabModes;
    }

    @IntDef({CameraFacing.LENS_FACING_BACK, CameraFacing.LENS_FACING_FRONT, CameraFacing.LENS_FACING_EXTERNAL, CameraFacing.UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER})
    public @interface CameraFacing {
        int LENS_FACING_BACK = CameraCharacteristics.LENS_FACING_BACK;
        int LENS_FACING_FRONT = CameraCharacteristics.LENS_FACING_FRONT;
        int LENS_FACING_EXTERNAL = CameraCharacteristics.LENS_FACING_EXTERNAL;
        // -1 lies outside the framework's facing values and is used when LENS_FACING is missing.
        int UNKNOWN = -1;
    }

    @IntDef({CameraTimeSource.UNKNOWN, CameraTimeSource.REALTIME_ELAPSED})
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER})
    public @interface CameraTimeSource {
        // A missing timestamp source maps to this framework UNKNOWN value.
        int UNKNOWN = CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN;
        int REALTIME_ELAPSED = CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME;
    }
}
