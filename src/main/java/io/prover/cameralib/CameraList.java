/*
 * Builds the device's camera list once, at construction, from the system camera service, with one
 * CameraInfo per camera id from CameraConfigs. It then splits the cameras into front, back and
 * external lists and sorts each list best first. All four lists are unmodifiable and never change
 * after the constructor returns. Errors while reading cameras are logged rather than thrown, so
 * any list may be empty.
 */
package io.prover.cameralib;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import io.prover.cameralib.camera2.CameraConfigs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraList {
    /**
     * Holds every camera that produced a CameraInfo, including cameras with no recorder sizes and
     * cameras of any facing.
     */
    public final List<CameraInfo> cameras;
    public final List<CameraInfo> frontCameras;
    public final List<CameraInfo> backCameras;
    public final List<CameraInfo> externalCameras;

    public CameraList(Context context) {
        cameras = Collections.unmodifiableList(getAvailableCameras(context));
        List<CameraInfo> frontCameras = new ArrayList<>();
        List<CameraInfo> backCameras = new ArrayList<>();
        List<CameraInfo> externalCameras = new ArrayList<>();
        for (CameraInfo camera : this.cameras) {
            // Only cameras with at least one recorder size enter the facing lists, because
            // BetterCameraComparator reads availableRecorderSizes.get(0) and would throw on an
            // empty list.
            if (camera.availableRecorderSizes.size() > 0) {
                // A facing value other than front, back or external leaves the camera out of every
                // facing list, though it stays in cameras.
                switch (camera.facing) {
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        frontCameras.add(camera);
                        break;
                    case CameraCharacteristics.LENS_FACING_BACK:
                        backCameras.add(camera);
                        break;
                    case CameraCharacteristics.LENS_FACING_EXTERNAL:
                        externalCameras.add(camera);
                        break;
                }
            }
        }
        // One comparator instance serves all three sorts because it keeps no state.
        // Collections.sort is stable, so cameras that compare equal keep the order the camera
        // service reported.
        BetterCameraComparator betterCameraComparator = new BetterCameraComparator();
        Collections.sort(frontCameras, betterCameraComparator);
        Collections.sort(backCameras, betterCameraComparator);
        Collections.sort(externalCameras, betterCameraComparator);

        this.frontCameras = Collections.unmodifiableList(frontCameras);
        this.backCameras = Collections.unmodifiableList(backCameras);
        this.externalCameras = Collections.unmodifiableList(externalCameras);

    }

    private List<CameraInfo> getAvailableCameras(Context context) {


        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // With no camera service, the result is an empty list rather than null, so the constructor
        // still builds three empty facing lists.
        if (cameraManager == null) return new ArrayList<>(0);
        String[] cameraList;
        try {
            cameraList = cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            Log.e(Const.TAG, "getAvailableCameras: ", e);
            return new ArrayList<>(0);
        }

        // The list is sized for every id, but it can end up shorter when some cameras fail below.
        List<CameraInfo> out = new ArrayList<>(cameraList.length);
        for (String cameraId: cameraList) {
            // Each camera is read in its own try, so one camera that throws is logged and skipped
            // while the rest are still added.
            try {
                CameraInfo cameraInfo = CameraConfigs.INSTANCE.getCameraInfo(cameraManager, cameraId);
                out.add(cameraInfo);
            } catch (Exception e) {
                Log.e(Const.TAG, "getAvailableCameras: ", e);
            }
        }
        return out;
    }

    /**
     * Orders cameras best first, where a negative result puts o1 first. Composite cameras come
     * first, then cameras with hardware stabilization, then a larger first recorder size, then a
     * longer maximum focal length, then a lower numeric id. For example, 1920x1080 (area 2073600)
     * against 1280x720 (area 921600) gives 921600 - 2073600, which is negative, so the 1080p
     * camera sorts ahead.
     */
    private static class BetterCameraComparator implements Comparator<CameraInfo> {
        @Override
        public int compare(CameraInfo o1, CameraInfo o2) {
            if (o1.isCompositeCamera) {
                return o2.isCompositeCamera ? 0 : -1;
            }
            if (o2.isCompositeCamera) {
                return 1;
            }

            if (o1.hasHardwareStab && !o2.hasHardwareStab) {
                return -1;
            }
            if (o2.hasHardwareStab && !o1.hasHardwareStab) {
                return 1;
            }

            int area1 = o1.availableRecorderSizes.get(0).area();
            int area2 = o2.availableRecorderSizes.get(0).area();
            if (area1 != area2) {
                return area2 - area1;
            }
            if (o1.maxFocalLength != o2.maxFocalLength) {
                return Float.compare(o2.maxFocalLength, o1.maxFocalLength);
            }
            // If either id is not a number, the two cameras count as equal, and the stable sort
            // keeps their original order.
            try {
                int id1 = Integer.parseInt(o1.cameraId);
                int id2 = Integer.parseInt(o2.cameraId);
                return id1 - id2;
            } catch (Exception e) {
                return 0;
            }

        }
    }
}
