/*
 * Applies a digital zoom crop rectangle to the open camera device and does nothing when no device
 * is available; it returns no promise, so there is nothing to wait for.
 */
package io.prover.cameralib.model.command;

import android.graphics.Rect;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.camera2.MyCameraDevice;

public class UpdateZoomCommand extends CameraCommand {

    private final Rect zoom;

    public UpdateZoomCommand(CameraControls host, Rect zoom) {
        super(host);
        this.zoom = zoom;
    }

    @Override
    public CommandPromise doCommand(CameraCommandProcessor processor) throws Exception {
        MyCameraDevice cd = processor.getCameraDevice();
        if (cd != null)
            cd.setDigitalZoom(zoom);

        return null;
    }
}
