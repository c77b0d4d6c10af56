/*
 * Reads one camera's characteristics once at construction and keeps derived lookups: preview sizes
 * for SurfaceTexture output, sensor orientation, AE target fps ranges, the active array rectangle,
 * and per-size 60 fps support and high-speed fps ranges. The selection methods then answer from
 * these values: video size through ResolutionSelector over the CameraInfo recorder sizes, preview
 * size through Camera2PrefsHelper with a 0.1f argument, and fps range by scanning the AE ranges.
 * Both per-size maps are keyed by the Size objects built from the output sizes, so lookups depend
 * on Size equality and hashing.
 */
package io.prover.cameralib.camera2;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Range;

import io.prover.cameralib.CameraInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Camera2Config {
		public final List<Size> cameraPreviewResolutions;
		public final int sensorOrientation;
		/**
		 * One entry per AE target range reported by the camera; selectFpsRange depends on their
		 * order, walking from the end.
		 */
		public final Range<Integer> fpsRanges[];
		public final Rect arraySize;
		public final String cameraId;
		public final CameraInfo cameraInfo;
		private final Camera2PrefsHelper camera2PrefsHelper = new Camera2PrefsHelper();
		private final ResolutionSelector resolutionSelector = new ResolutionSelector();
		private final HashMap<Size, Boolean> support60Fps;
		private final Map<Size, Range<Integer>[]> highSpeedFpsRanges;

		public Camera2Config(CameraManager manager, String cameraId) throws CameraAccessException {
				// Characteristics are fetched once here for the private constructor; a
				// CameraAccessException from the lookup propagates to the caller.
				this(manager, cameraId, manager.getCameraCharacteristics(cameraId));
		}

		private Camera2Config(CameraManager manager, String cameraId, CameraCharacteristics characteristics) {
				this.cameraId = cameraId;
				cameraInfo = new CameraInfo(cameraId, manager, characteristics);
				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				// Without the stream configuration map no size list can be built, so construction
				// fails with an unchecked exception.
				if (map == null) throw new RuntimeException("Cannot get available preview/video sizes");
				sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
				// Sizes usable for SurfaceTexture output are wrapped in the library Size type and
				// exposed as an unmodifiable list.
				android.util.Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
				List<Size> resolutions = new ArrayList<>(sizes.length);
				for (int i = 0; i < sizes.length; i++) {
						android.util.Size s = sizes[i];
						resolutions.add(new Size(s));
				}
				cameraPreviewResolutions = Collections.unmodifiableList(resolutions);
				fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
				{
						// Logging of each range as [lower,upper]; this block leaves the stored
						// state unchanged.
						StringBuilder builder = new StringBuilder("Available frame rate ranges:");
						for (int i = 0; i < fpsRanges.length; i++) {
								Range<Integer> r = fpsRanges[i];
								builder.append("[").append(r.getLower()).append(",").append(r.getUpper()).append("], ");
						}
						Log.d("GlUtil", "Camera2Config: available frame rates: " + builder.toString());
				}
				arraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
				// Both maps are built from the same resolutions list, so every preview size has a
				// 60 fps entry while the high-speed map may hold fewer keys.
				support60Fps = fillSupport60Fps(characteristics, resolutions);
				highSpeedFpsRanges = getHighSpeedFpsRanges(characteristics, resolutions);
		}

		private static HashMap<Size, Boolean> fillSupport60Fps(CameraCharacteristics characteristics, List<Size> sizes) {
				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				HashMap<Size, Boolean> result = new HashMap<>();
				for (Size s : sizes) result.put(s, isSupport60Fps(map, s));
				return result;
		}

		private static boolean isSupport60Fps(StreamConfigurationMap map, Size size) {
				// Checks that SurfaceTexture is an accepted output class at all before querying
				// durations.
				if (!StreamConfigurationMap.isOutputSupportedFor(SurfaceTexture.class)) return false;
				try {
						// Minimum frame duration is in nanoseconds and 16666666 ns is about one
						// sixtieth of a second, so a size qualifies only at 60 fps or faster;
						// 33333333 ns (30 fps) yields false. Any exception from the query counts
						// as unsupported.
						return map.getOutputMinFrameDuration(SurfaceTexture.class, size.toUtilSize()) <= 16666666;//1billion == 1fps
				} catch (Exception e) {
						return false;
				}
		}

		private static Map<Size, Range<Integer>[]> getHighSpeedFpsRanges(CameraCharacteristics characteristics, List<Size> sizes) {
				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				Map<Size, Range<Integer>[]> result = new HashMap<>();
				// Sizes whose query throws get no entry, so getHighSpeedFpsRanges returns null for
				// them.
				for (Size s : sizes) try {
						result.put(s, map.getHighSpeedVideoFpsRangesFor(s.toUtilSize()));
				} catch (Exception e) {
						//ignored, size is not supported for high speed video
				}
				return result;
		}

		public Size selectVideoSize(Size videoSize) {
				return resolutionSelector.selectResolution(videoSize, cameraInfo.availableRecorderSizes);
		}

		public Size selectPreviewSize(Size maxPreviewSize, Size requestedPreviewSize) {
				return camera2PrefsHelper.chooseOptimalSize(cameraPreviewResolutions, maxPreviewSize, requestedPreviewSize, .1f);
		}

		/**
		 * Walks from the last range to the first and returns the first with an upper bound of at
		 * most 40; with [15,15],[15,30],[30,30],[60,60] it returns [30,30]. If every upper bound
		 * exceeds 40, the last range is returned.
		 */
		public Range<Integer> selectFpsRange() {
				for (int i = fpsRanges.length - 1; i >= 0; i--) {
						Range<Integer> r = fpsRanges[i];
						if (r.getUpper() <= 40) return r;
				}
				return fpsRanges[fpsRanges.length - 1];
		}

		/**
		 * Sizes missing from the map, such as ones never reported as preview sizes, give false
		 * instead of null.
		 */
		public boolean isSupport60Fps(Size videoSize) {
				Boolean result = support60Fps.get(videoSize);
				return result == null ? false : result.booleanValue();
		}

		/**
		 * Returns null when the size has no entry.
		 */
		public Range<Integer>[] getHighSpeedFpsRanges(Size videoSize) {
				return highSpeedFpsRanges.get(videoSize);
		}

		@Override
		public String toString() {
				return "Camera2Config{" +
								"cameraPreviewResolutions=" + cameraPreviewResolutions +
								", sensorOrientation=" + sensorOrientation +
								", fpsRanges=" + Arrays.toString(fpsRanges) +
								", arraySize=" + arraySize +
								", cameraId='" + cameraId + '\'' +
								", cameraInfo=" + cameraInfo +
								", camera2PrefsHelper=" + camera2PrefsHelper +
								", resolutionSelector=" + resolutionSelector +
								", support60Fps=" + support60Fps +
								", highSpeedFpsRanges=" + highSpeedFpsRanges +
								'}';
		}
}
