/*
 * Wires the controls' preview view, activity and notification callbacks into the processor's
 * surfaces holder and its recorder-prepared hook. Built with null controls, which is what
 * unregister creates, it clears all of them instead. It finishes at once with no promise.
 */
package io.prover.cameralib.model.command;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.view.AutoFitTextureView;
import io.prover.cameralib.view.SurfacesHolderBase;

public class RegisterControlsCallbacksCommand extends CameraCommand
{
    private final AutoFitTextureView previewView;

    public RegisterControlsCallbacksCommand(CameraControls controls) {
        super(controls);
        // The preview view is read when the command is built, so a view the controls switch to
        // later is not picked up by this instance.
        previewView = controls == null ? null : controls.getPreviewView();
    }

    public static RegisterControlsCallbacksCommand unregister() {
        return new RegisterControlsCallbacksCommand(null);
    }

    @Override
    public CommandPromise doCommand(final CameraCommandProcessor processor) throws Exception {
        SurfacesHolderBase surfacesHolder = processor.getSurfacesHolder();
        if (controls == null) {
            surfacesHolder.setPreviewView(null);
            surfacesHolder.setActivity(null);
            surfacesHolder.setFpsListener(null);
            surfacesHolder.setOnRendererSizeSelectedListener(null);
            processor.setRecorderPreparedListener(null);

        } else {
            surfacesHolder.setPreviewView(previewView);
            surfacesHolder.setActivity(controls.getActivity());
            surfacesHolder.setFpsListener(controls::notifyFpsUpdate);
            // The scale mode reported with the size is dropped; the controls are told only the
            // size.
            surfacesHolder.setOnRendererSizeSelectedListener((size, scaleMode) -> controls.notifyVideoSizeSelected(size));
            processor.setRecorderPreparedListener(controls::notifyRecorderPrepared);
        }
        return null;
    }
}
