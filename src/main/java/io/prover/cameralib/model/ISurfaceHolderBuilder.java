/*
 * Factory that builds a surfaces holder bound to the given recorder holder and camera command
 * processor.
 */
package io.prover.cameralib.model;

import io.prover.cameralib.model.command.CameraCommandProcessor;
import io.prover.cameralib.view.SurfacesHolderBase;

public interface ISurfaceHolderBuilder<T extends SurfacesHolderBase> {
    T createSurfaceHolder(VideoRecorderHolder videoRecorderHolder, CameraCommandProcessor commandProcessor);
}
