/*
 * Interface whose implementations hand out a CameraCommandProcessor for a context and are told
 * when controls are released.
 */
package io.prover.cameralib;

import android.content.Context;

import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.view.SurfacesHolderBase;

public interface ICameraSingletone <S extends SurfacesHolderBase>{
	void onControlsReleased();
	CameraCommandProcessor<S> takeProcessor(Context context);
}
