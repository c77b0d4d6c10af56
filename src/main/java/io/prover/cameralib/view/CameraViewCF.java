/*
 * Hosts the camera preview in a frame tied to a lifecycle, and exposes screen orientation locking
 * and orientation deviation tracking for recording. Construction obtains camera controls from a
 * shared singleton and adds their preview view to fill the frame. It then registers itself as an
 * observer of the given lifecycle. release gives up camera ownership, releases the controls,
 * removes the observer and releases the deviation helper. When autolock is on, onRecordingStart
 * locks orientation before marking the deviation helper as recording.
 */
package io.prover.cameralib.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import io.prover.cameralib.CameraControlsCrowdfilming;
import io.prover.cameralib.CameraSingletoneCrowdFilming;
import io.prover.cameralib.ICameraControlsCrowdFilming;
import io.prover.cameralib.OnOrientationDeviatedStateListener;
import io.prover.cameralib.OnOrientationDeviationListener;
import io.prover.cameralib.util.OrientationDeviationHelper;
import io.prover.cameralib.util.OrientationHelper;

public class CameraViewCF extends FrameLayout implements LifecycleObserver {
	private final CameraControlsCrowdfilming controls;
	private final LifecycleOwner lifecycle;
	private final OrientationHelper helper;
	private final OrientationDeviationHelper orientationDeviationHelper;
	/**
	 * Main-looper handler, used to defer registration of the deviation listener.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean autolockScreenOrientation = false;

	public CameraViewCF(Activity activity, LifecycleOwner lifecycle) {
		super(activity);

		// The controls are created with this view passed in, and the result is cast to the
		// crowdfilming implementation.
		controls = (CameraControlsCrowdfilming) CameraSingletoneCrowdFilming.getInstance().createControls(activity, lifecycle, this);
		helper = new OrientationHelper(activity);
		orientationDeviationHelper = new OrientationDeviationHelper(activity, lifecycle);

		this.lifecycle = lifecycle;
		this.lifecycle.getLifecycle().addObserver(this);
		addView(controls.getPreviewView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ICameraControlsCrowdFilming getControls() {
		return controls;
	}

	public void release() {
		// Camera ownership is given up before the controls are released, and the observer is
		// removed so no further lifecycle events reach this view.
		controls.releaseCameraOwnership();
		controls.release();
		this.lifecycle.getLifecycle().removeObserver(this);
		orientationDeviationHelper.release();
	}

	public void setAutolockScreenOrientation(boolean autolockScreenOrientation) {
		this.autolockScreenOrientation = autolockScreenOrientation;
	}

	/**
	 * Locks to the given orientation without registering the deviation listener, unlike the
	 * no-argument overload.
	 */
	public void lockOrientation(int orientation){
		helper.lockOrientation(orientation);
	}

	public void lockOrientation() {
		helper.lockOrientation();
		// Registration is posted to the main looper, so it runs after this call returns rather
		// than inside it.
		handler.post(orientationDeviationHelper::registerListener);
	}

	public void unlockScreenOrientation() {
		// Stops deviation callbacks before unlocking, the reverse of the order used by
		// lockOrientation.
		getOrientationDeviationHelper().unregisterListener();
		helper.unlockOrientation();
	}

	/**
	 * @return The current orientation deviation of the device.
	 */
	public double getOrientationDeviation() {
		return orientationDeviationHelper.getOrientationDeviation();
	}

	/**
	 * Add an orientation listener with a range.
	 *
	 * @param startAngle Minimum of the range of the angle
	 * @param endAngle   Maximum of the range of the angle
	 * @param listener   The object who will receive the deviation events.
	 */
	public void addOrientationDeviationListener(float startAngle, float endAngle, OnOrientationDeviationListener listener) {
		orientationDeviationHelper.setOrientationDeviationListener(startAngle,endAngle ,listener);
	}

	/**
	 * Remove an orientation listener
	 */
	public void removeOrientationListener(OnOrientationDeviationListener listener) {
		orientationDeviationHelper.removeOrientationListener(listener);
	}

	/**
	 * Remove an orientation deviated state listener.
	 */
	public void removeOnOrientationDeviatedStateListener (OnOrientationDeviatedStateListener listener){
		orientationDeviationHelper.removeOnOrientationDeviatedStateListener(listener);
	}

	public void onRecordingStart() {
		// Orientation is locked only when autolock was enabled through
		// setAutolockScreenOrientation; the recording flag is set either way.
		if (autolockScreenOrientation) {
			lockOrientation();
		}
		orientationDeviationHelper.setRecording(true);
	}

	public OrientationDeviationHelper getOrientationDeviationHelper() {
		return orientationDeviationHelper;
	}

	public OrientationHelper getOrientationHelper() {
		return helper;
	}
}
