package io.prover.cameralib.model.command;

import android.util.Log;

import io.prover.cameralib.CameraControls;
import io.prover.cameralib.view.SurfacesHolderBase;
import io.prover.common.util.ErrorReporter;

import java.util.List;
import java.util.Locale;

/**
 * Those are to be run on a camera thread only
 */

public abstract class CameraCommand<S extends SurfacesHolderBase> {
    protected static final String TAG = "CameraCommand";
    public final CameraControls<S> controls;
    protected boolean cancelled;

    public CameraCommand(CameraControls<S> controls) {
        this.controls = controls;
    }

    /**
     * Formats only when args are given, so a text holding '%' and no args is logged as it is
     * instead of failing in String.format.
     */
    protected static void logd(String text, Object... args) {
        if (args == null || args.length == 0) {
            ErrorReporter.log(text);
            Log.d(TAG, text);
        } else {
            ErrorReporter.log(String.format(Locale.US, text, args));
            Log.d(TAG, String.format(Locale.US, text, args));
        }
    }

    /**
     * Only sets the flag, under this command's monitor; it is up to each command to read
     * cancelled.
     */
    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
    }

    public abstract CommandPromise doCommand(CameraCommandProcessor<S> render) throws Exception;

    /**
     * Returns the camera state after this command; by default the state is kept
     */
    public int updateState(int prevState) {
        return prevState;
    }

    /**
     * A non-empty result is run ahead of this command, and then this method is asked again, so it
     * must return null or empty once its prerequisites have run.
     */
    public List<CameraCommand<S>> createPrerequisites(CameraCommandProcessor<S> processor) {
        return null;
    }

    /**
     * Those commands will be run right after this command is done
     */
    public List<CameraCommand<S>> createPostRunCommands(CameraCommandProcessor<S> processor) {
        return null;
    }
}
