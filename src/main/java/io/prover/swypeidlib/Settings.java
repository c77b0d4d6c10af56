/*
 * Compile-time boolean switches for postprocessing, debug output, detector logging, file naming,
 * fake codes, front camera flipping and camera selection.
 */
package io.prover.swypeidlib;

public interface Settings {
    static final boolean FORCE_POSTPROCESS = true;
    static final boolean ADD_DEBUG_TO_FILES = true;

    static final boolean DETAILED_DETECTOR_LOG = false; // turn on detailed detector log for each frame analysis
    static final boolean ADD_SWYPE_CODE_TO_FILE_NAME = true;
    static final boolean FAKE_SWYPE_CODE = false;
    static final boolean FORE_CAMERA_FLIP_X = true;
    static final boolean FORE_CAMERA_FLIP_Y = true;

    static final boolean TEMPLATE_FORCE_CAMERA_SELECTION = true;
}
