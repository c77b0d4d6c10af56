/*
 * Compile-time flag and mode constants exposed as interface fields for the library.
 */
package io.prover.cameralib;

public interface Settings {
		boolean CAMERA_DEBUG_LOG = true;
		int CAMERA_SCALE_MODE = 1;

		boolean ENABLE_HEVC = false;
		boolean REPORT_ALL_ERRORS = true;
		boolean EXTENDED_LOG = false;
}
