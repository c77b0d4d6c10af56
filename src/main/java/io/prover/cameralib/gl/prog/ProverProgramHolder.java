/*
 * Extends the base program set with luminance, blur, polyline and Lanczos programs plus two
 * full-viewport quads, so one object holds every program the pipeline draws with. load brings up
 * the base set first, then these extras and the quads. release frees the extras before handing off
 * to the base, which also clears the initialised flag.
 */
package io.prover.cameralib.gl.prog;

import android.content.Context;

import io.prover.cameralib.gl.lines.AAFadedPolylineProgram;
import io.prover.cameralib.gl.model.TexturedRect;

public class ProverProgramHolder extends ProgramHolder {
    public final CopyToLuminanceProgram copyToLuminanceProgram = new CopyToLuminanceProgram();
    public final PackToLuminanceProgram packToLuminanceProgram = new PackToLuminanceProgram();
    public final AAFadedPolylineProgram polylineProgram = new AAFadedPolylineProgram();
    public final BlurCopyProgram blurCopyProgram = new BlurCopyProgram();
    public final CopyFromLuminanceProgram copyFromLuminanceProgram = new CopyFromLuminanceProgram();
    public final LanczosDownsampleProgram lanczosDownsampleProgram = new LanczosDownsampleProgram();

    /**
     * Corners run from (-1, 1) to (1, -1), the vertical mirror of fullscreenTexturedRectI, so
     * callers pick whichever vertical order suits the texture being drawn.
     */
    public final TexturedRect fullscreenTexturedRect = new TexturedRect( -1.0f, 1.0f, 1.0f, -1.0f);
    public final TexturedRect fullscreenTexturedRectI = new TexturedRect( -1.0f, -1.0f, 1.0f, 1.0f);


    @Override
    public void load(Context context, int cameraId) {
        super.load(context, cameraId);
        polylineProgram.load(context, cameraId);
        copyToLuminanceProgram.load(context, cameraId);
        packToLuminanceProgram.load(context, cameraId);
        blurCopyProgram.load(context, cameraId);
        copyFromLuminanceProgram.load(context, cameraId);
        lanczosDownsampleProgram.load(context, cameraId);
        fullscreenTexturedRect.init();
        fullscreenTexturedRectI.init();
    }

    @Override
    public void release() {
        copyToLuminanceProgram.release();
        packToLuminanceProgram.release();
        polylineProgram.release();
        blurCopyProgram.release();
        copyFromLuminanceProgram.release();
        lanczosDownsampleProgram.release();
        super.release();
    }
}
