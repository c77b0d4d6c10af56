/*
 * Source-only int constants marking a screen orientation as undefined, landscape or portrait.
 */
package io.prover.cameralib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ScreenOrientation {
		int UNDEFINED = -1, LANDSCAPE = 6, PORTRAIT = 7;
}
