/*
 * Caches one Camera2Config per camera id and one preferred config per lens facing, shared
 * process-wide through INSTANCE. Lookups read the cache first and build a missing entry only under
 * the lock on this object, rechecking the cache there, so concurrent callers get the same config
 * for an id. Preferred cameras are chosen by lens facing, where -1 means any, and must report
 * SurfaceTexture output sizes. The default camera is tried as back, then front, then external on
 * API 23 and later, then any camera. The Context overloads catch failures, log them and return
 * null; the CameraManager overloads let CameraAccessException propagate.
 */
package io.prover.cameralib.camera2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.model.VideoCapabilitiesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraConfigs {
    /**
     * Single shared instance; getAvailableCameras also goes through it, so every path fills the
     * same caches.
     */
    public static final CameraConfigs INSTANCE = new CameraConfigs();

    /**
     * The synchronized map lets the getConfig fast paths read without taking the lock on this.
     * Inserts happen only inside that lock, after a second lookup.
     */
    private final Map<String, Camera2Config> configMap = Collections.synchronizedMap(new HashMap<>());
    private final VideoCapabilitiesHelper helper = new VideoCapabilitiesHelper();

    /**
     * Keyed by a LENS_FACING constant, or -1 for "any". It holds only successful selections and is
     * read or written only while holding the lock on this.
     */
    private SparseArray<Camera2Config> defaultCameras = new SparseArray<>();

    /**
     * Double-checked lookup: the unlocked read serves cached ids, and the recheck under the lock
     * stops two racing threads from both building a config. If the Camera2Config constructor
     * throws, nothing is cached and the exception reaches the caller.
     */
    public Camera2Config getConfig(CameraManager manager, String cameraId) throws CameraAccessException {
        Camera2Config config = configMap.get(cameraId);
        if (config != null)
            return config;

        synchronized (this) {
            config = configMap.get(cameraId);
            if (config == null) {
                config = new Camera2Config(manager, cameraId);
                configMap.put(cameraId, config);
            }
        }
        return config;
    }

    /**
     * Same lookup as the CameraManager overload, but the manager comes from the Context only on a
     * cache miss. Any construction failure is logged and yields null. Failed ids are never cached,
     * so a later call tries again.
     */
    public Camera2Config getConfig(Context context, String cameraId) {
        Camera2Config config = configMap.get(cameraId);
        if (config != null)
            return config;

        synchronized (this) {
            config = configMap.get(cameraId);
            if (config == null) {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                try {
                    config = new Camera2Config(manager, cameraId);
                } catch (Exception e) {
                    Log.e("VideoRecorderLib", "getConfig: ", e);
                    return null;
                }
                configMap.put(cameraId, config);
            }
        }
        return config;
    }

    public CameraInfo getCameraInfo(CameraManager manager, String cameraId) throws CameraAccessException {
        return getConfig(manager, cameraId).cameraInfo;
    }

    /**
     * Returns null whenever the Context overload of getConfig could not build the config.
     */
    public CameraInfo getCameraInfo(Context context, String cameraId) {
        Camera2Config config = getConfig(context, cameraId);
        return config == null ? null : config.cameraInfo;
    }

    public VideoCapabilitiesHelper getRecorderHelper() {
        return helper;
    }

    /** Picks a camera with the given lens facing (-1 for any) that can output to a SurfaceTexture. */
    public String selectCameraId(CameraManager manager, int lensFacing) throws CameraAccessException {
        String[] cameraList = manager.getCameraIdList();

        for (String cameraId : cameraList) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Cameras that report no LENS_FACING are skipped, and so are cameras with no stream
            // configuration map.
            if (facing != null && (facing == lensFacing || lensFacing == -1)) {
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null)
                    continue;
                android.util.Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                if (sizes != null && sizes.length > 0)
                    return cameraId;
            }
        }

        // If nothing matches, a specific facing yields null, for example FRONT on a device with
        // only a back camera. With -1 the first listed id is returned even though it reported no
        // SurfaceTexture sizes.
        return lensFacing == -1 ? cameraList[0] : null;
    }

    public CameraInfo getPreferredBackCameraInfo(Context context) {
        Camera2Config config = getPreferredCamera(context, CameraCharacteristics.LENS_FACING_BACK);
        return config == null ? null : config.cameraInfo;
    }

    public CameraInfo getPreferredFrontCamera(Context context) {
        Camera2Config config = getPreferredCamera(context, CameraCharacteristics.LENS_FACING_FRONT);
        return config == null ? null : config.cameraInfo;
    }

    public CameraInfo getPreferredExternalCamera(Context context) {
        // LENS_FACING_EXTERNAL exists only from API 23, so older versions return null without any
        // query.
        if (Build.VERSION.SDK_INT >= 23) {
            Camera2Config config = getPreferredCamera(context, CameraCharacteristics.LENS_FACING_EXTERNAL);
            return config == null ? null : config.cameraInfo;
        } else {
            return null;
        }
    }

    /**
     * Each step goes through getPreferredCamera, so whichever facing succeeds stays cached in
     * defaultCameras for later calls.
     */
    public CameraInfo getDefaultCamera(Context context) {
        CameraInfo cameraInfo = getPreferredBackCameraInfo(context);
        if (cameraInfo != null)
            return cameraInfo;
        cameraInfo = getPreferredFrontCamera(context);
        if (cameraInfo != null)
            return cameraInfo;
        cameraInfo = getPreferredExternalCamera(context);
        if (cameraInfo != null)
            return cameraInfo;

        Camera2Config config = getPreferredCamera(context, -1);
        return config == null ? null : config.cameraInfo;
    }

    public CameraInfo getDefaultCamera(CameraManager manager) {
        Camera2Config config;

        config = getPreferredCamera(manager, CameraCharacteristics.LENS_FACING_BACK);
        if (config != null)
            return config.cameraInfo;

        config = getPreferredCamera(manager, CameraCharacteristics.LENS_FACING_FRONT);
        if (config != null)
            return config.cameraInfo;

        // Same API 23 guard as getPreferredExternalCamera before asking for LENS_FACING_EXTERNAL.
        if (Build.VERSION.SDK_INT >= 23) {
            config = getPreferredCamera(manager, CameraCharacteristics.LENS_FACING_EXTERNAL);
            if (config != null) {
                return config.cameraInfo;
            }
        }

        config = getPreferredCamera(manager, -1);
        return config == null ? null : config.cameraInfo;
    }

    /**
     * The cache is read through the synchronized getter and then rechecked under the lock. Only a
     * non-null result is stored, so a facing with no camera runs selectCameraId again on every
     * call. The nested getConfig takes the same lock again, which Java monitors allow. Any
     * exception is logged and the method returns null.
     */
    public Camera2Config getPreferredCamera(CameraManager manager, int lensFacing) {
        Camera2Config config = getCachedDefault(lensFacing);
        if (config == null) {
            synchronized (this) {
                config = defaultCameras.get(lensFacing);
                if (config == null) {
                    try {
                        String cameraId = selectCameraId(manager, lensFacing);
                        config = cameraId == null ? null : getConfig(manager, cameraId);
                        if (config != null)
                            defaultCameras.put(lensFacing, config);
                    } catch (Exception e) {
                        Log.e("VideoRecorderLib", "getPreferredBackCamera: ", e);
                    }
                }
            }
        }
        return config;
    }

    public Camera2Config getPreferredCamera(Context context, int lensFacing) {
        Camera2Config config = getCachedDefault(lensFacing);
        if (config == null) {
            synchronized (this) {
                config = defaultCameras.get(lensFacing);
                if (config == null) {
                    // The manager is fetched only on a cache miss. The result is handed to the
                    // CameraManager overload, which takes the lock it already holds again.
                    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    if (manager == null)
                      return null;
                    return getPreferredCamera(manager, lensFacing);
                }
            }
        }
        return config;
    }

    /**
     * Synchronized because SparseArray is not thread-safe; this is the lock-holding read used by
     * both getPreferredCamera overloads.
     */
    private synchronized Camera2Config getCachedDefault(int lensFacing) {
        return defaultCameras.get(lensFacing);
    }

    public List<CameraInfo> getAvailableCameras(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // With no camera service, or when the id list cannot be read, the result is an empty list
        // rather than null.
        if (manager == null)
            return new ArrayList<>(0);

        String[] cameraIdList;
        try {
            cameraIdList = manager.getCameraIdList();
        } catch (CameraAccessException e) {
            Log.e("VideoRecorderLib", "getAvailableCameras: ", e);
            return new ArrayList<>(0);
        }

        List<CameraInfo> result = new ArrayList<>(cameraIdList.length);

        // An id whose info cannot be built is logged and skipped, so the list can be shorter than
        // the id list. Entries that succeed are cached in configMap as a side effect.
        for (String id : cameraIdList) {
            try {
                result.add(INSTANCE.getCameraInfo(manager, id));
            } catch (Exception e) {
                Log.e("VideoRecorderLib", "getAvailableCameras: ", e);
            }
        }

        return result;
    }
}
