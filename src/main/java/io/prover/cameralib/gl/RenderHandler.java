/*
 * Forwards commands from other threads to a camera renderer by posting messages. The messages are
 * handled on the looper of the thread that created the handler. Each public sender packs its
 * arguments into a Message. handleMessage looks up the renderer through a weak reference and
 * dispatches on the message code. Subclasses add codes by overriding the two-argument
 * handleMessage and calling super for the rest. The current recorder target is also kept on the
 * caller's side, so hasRecorderTarget and getRecorderTarget answer without a round trip to the
 * render thread.
 */
package io.prover.cameralib.gl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.prover.cameralib.exception.BadVideoRecorderTargetException;
import io.prover.cameralib.model.IVideoFileOutput;
import io.prover.cameralib.model.IVideoOutput;

import java.lang.ref.WeakReference;

/**
 * RenderHandler is used to send commands to the renderer object.  This is done with
 * messages rather than method calls because the sender is on a different thread.
 * Message-sending is wrapped in methods here to make life easier for outsiders.
 * <p>
 * This class uses the Handler mechanism to send messages to the RenderThread.  Message
 * sending and receiving is asynchronous.
 */
public class RenderHandler<T extends CameraRendererBase> extends Handler {
    private static final String TAG = RenderHandler.class.getSimpleName();
    protected static final int MSG_START_RECORDER_OUTPUT = 0;
    protected static final int MSG_SET_RECORDER_TARGET= 1;
    protected static final int MSG_SET_SCREEN_TARGET = 2;
    protected static final int MSG_SET_CAMERA_TIMEBASE = 3;
    protected static final int MSG_SET_RENDER_MODE = 4;
    protected static final int MSG_UPDATE_ROTATION = 5;
    protected static final int MSG_UPDATE_SCREEN_SIZE = 6;
    protected static final int MSG_SET_SCALE_MODE = 7;
    protected static final int MSG_SHUTDOWN = 8;

    /**
     * Weak so that queued messages do not keep the renderer alive; once it is collected, messages
     * are dropped.
     */
    private WeakReference<T> mWeakRenderer;

    /**
     * Starts as the renderer's target and is updated synchronously in setRecorderTarget, before
     * the message is handled.
     */
    private IVideoFileOutput recorderTarget;

    public RenderHandler(T rendererBase) {
        mWeakRenderer = new WeakReference<>(rendererBase);
        recorderTarget = rendererBase.getRecorderTarget();
    }

    /**
     * Sends the "shutdown" message, which tells the render thread to halt.
     * When called on the render thread itself, shuts down directly.
     */
    public void sendShutdown() {
        CameraRendererBase renderer = mWeakRenderer.get();
        // This comparison treats the renderer itself as the thread; on that thread shutdown runs
        // at once instead of waiting in the queue.
        if (Thread.currentThread() == renderer) {
            renderer.shutdown();
        } else {
        sendMessage(obtainMessage(MSG_SHUTDOWN));
        }
    }

    public void startRecorderOutput() {
        sendMessage(obtainMessage(MSG_START_RECORDER_OUTPUT));
    }

    public void setRecorderTarget(IVideoFileOutput recorderTarget, IVideoOutputReleasedCallback onOldOutputReleased) throws BadVideoRecorderTargetException {
        this.recorderTarget = recorderTarget;
        // A null target is allowed and means clearing; only a non-null target that is not ready is
        // rejected.
        if (recorderTarget != null && !recorderTarget.isReady()) {
            throw new BadVideoRecorderTargetException(recorderTarget);
        }
        sendMessage(obtainMessage(MSG_SET_RECORDER_TARGET, new SetOutputPair(recorderTarget, onOldOutputReleased)));
    }

    public void clearRecorderTarget(IVideoOutputReleasedCallback onOldOutputReleased) {
        try  {
            // With a null target the readiness check is skipped, so the ignored exception cannot
            // occur here.
            setRecorderTarget(null, onOldOutputReleased);
        } catch (BadVideoRecorderTargetException ignore) {

        }
    }

    public void setScreenTarger(IVideoOutput screenTarget) {
        sendMessage(obtainMessage(MSG_SET_SCREEN_TARGET, screenTarget));
    }


    public void setCameraTimebase(int cameraTimebase) {
        sendMessage(obtainMessage(MSG_SET_CAMERA_TIMEBASE, cameraTimebase, 0));
    }

    public void setRenderMode(int renderMode) {
        sendMessage(obtainMessage(MSG_SET_RENDER_MODE, renderMode, 0));
    }

    public void updateRotation(int rotation) {
        sendMessage(obtainMessage(MSG_UPDATE_ROTATION, rotation, 0));
    }

    public void updateScreenTextureSize(int screenViewWidth, int screenViewHeight) {
        // Width and height travel in arg1 and arg2.
        sendMessage(obtainMessage(MSG_UPDATE_SCREEN_SIZE, screenViewWidth, screenViewHeight));
    }

    public void setCameraScaleMode(int scaleMode) {
        sendMessage(obtainMessage(MSG_SET_SCALE_MODE, scaleMode, 0));
    }

    /**
     * Handles incoming messages on the render thread
     */
    @Override  // runs on RenderThread
    public void handleMessage(Message inputMessage) {
        CameraRendererBase renderer = mWeakRenderer.get();
        if (renderer == null) {
            Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
            return;
        }
        // The unchecked cast relies on the handler being built with the renderer type T.
        handleMessage((T)renderer, inputMessage);
    }

    // runs on RenderThread
    protected void handleMessage(T renderer, Message msg) {
        int what = msg.what;
        switch (what) {
            case MSG_START_RECORDER_OUTPUT:
                renderer.setRenderToRecorder(true);
                break;
            case MSG_SET_RECORDER_TARGET:
                SetOutputPair pair = (SetOutputPair) msg.obj;
                renderer.setRecorderTarget(pair.output, pair.callback);
                break;
            case MSG_SET_SCREEN_TARGET:
                renderer.setScreenTarget((IVideoOutput) msg.obj);
                break;
            case MSG_SET_CAMERA_TIMEBASE:
                renderer.setCameraTimebase(msg.arg1);
                break;
            case MSG_SET_RENDER_MODE:
                renderer.setRenderMode(msg.arg1);
                break;
            case MSG_UPDATE_ROTATION:
                renderer.setScreenRotation(msg.arg1);
                break;
            case MSG_UPDATE_SCREEN_SIZE:
                renderer.updateScreenTextureSize(msg.arg1, msg.arg2);
                break;
            case MSG_SET_SCALE_MODE:
                renderer.setCameraScaleMode(msg.arg1);
                break;
            case MSG_SHUTDOWN:
                renderer.shutdown();
                break;
            default:
                throw new RuntimeException("unknown message " + what);
        }
    }

    public boolean hasRecorderTarget() { return recorderTarget != null; }

    public IVideoFileOutput getRecorderTarget() {
        return recorderTarget;
    }

    /**
     * Bundles the new output with its release callback, because a Message carries only one object.
     */
    private static class SetOutputPair {
        final IVideoFileOutput output;
        final IVideoOutputReleasedCallback callback;

        public SetOutputPair(IVideoFileOutput output, IVideoOutputReleasedCallback callback) {
            this.output = output;
            this.callback = callback;
        }
    }

}
