/*
 * Callback receiving orientation deviation values along the X, Y and Z axes.
 */
package io.prover.cameralib;

public interface OnOrientationDeviationListener {
		void onOrientationDeviation(float deviationX, float deviationY, float deviationZ);
}
