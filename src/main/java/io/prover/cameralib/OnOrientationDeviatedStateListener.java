/*
 * Callback receiving whether orientation deviates, plus last deviation and reference X/Y values.
 */
package io.prover.cameralib;

public interface OnOrientationDeviatedStateListener {
		void onOrientationDeviationStateUpdate(boolean deviating, float lastDeviationX, float lastDeviationY,
																													 float refX, float refY);
}
