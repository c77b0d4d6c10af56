/*
 * Shared constants: log tag, preference keys, template folder and file extension names, and the
 * fixed swype codes offered for training, each a '*' followed by eight digits.
 */
package io.prover.swypeid;

public interface Const {
	String TAG = "proverSwypeId";

	String KEY_DONT_SHOW_VIDEO_COMPRESS_WARNING = "dontShowCompressWarning";
	String KEY_DONT_SHOW_TRAJECTORY_HINT_ALERT = "dontShowTrajectoryHint";

	String ASSETS_TEMPLATE_FOLDER = "";
	String ASSETS_TEMPLATE_EXTENSION = ".phdt";

	String FILES_TEMPLATE_FOLDER = "templates";
	String KEY_POST_APPLY_URI = "postApplyUri";

	String[] TRAINING_SWYPE_CODES = new String[] {
			"*12345678",
			"*46825713",
			"*33772266",
			"*51514848",
			"*26734815"
	};
}
