/*
 * Owns three GL programs used for camera rendering and loads or releases them together. A flag
 * tells callers whether load has run since the last release. ProverProgramHolder adds its own
 * programs by overriding both calls and delegating here.
 */
package io.prover.cameralib.gl.prog;

import android.content.Context;

public class ProgramHolder {
    public final ReadCameraProgram readCameraProgram = new ReadCameraProgram();
    public final CopyProgram drawTexture = new CopyProgram();
    public final CopyScaledProgram drawTextureScaled = new CopyScaledProgram();
    private boolean initialised = false;

    public void load(Context context, int cameraId) {
        readCameraProgram.load(context, cameraId);
        drawTexture.load(context, cameraId);
        drawTextureScaled.load(context, cameraId);
        initialised = true;
    }

    public void release() {
        readCameraProgram.release();
        drawTexture.release();
        drawTextureScaled.release();
        initialised = false;
    }

    public boolean isInitialised() {
        return initialised;
    }
}
