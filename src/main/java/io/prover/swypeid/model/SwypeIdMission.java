package io.prover.swypeid.model;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import io.prover.cameralib.CameraInfo;
import io.prover.common.model.IAccounting;
import io.prover.common.model.ListenerList;
import io.prover.common.model.ListenerList1;
import io.prover.common.model.ListenerList2;
import io.prover.common.model.ListenerList2Int;
import io.prover.common.model.ListenerList3;
import io.prover.common.model.OpenableFile;
import io.prover.common.model.ScreenLog;
import io.prover.common.transport.IOrderData;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.transport.model.IGeotagProvider;
import io.prover.common.util.FileHashCalculator;
import io.prover.common.v1.model.AccountingV1;
import io.prover.common.v1.model.Offers;
import io.prover.common.v1.model.OrdersTransportV1;
import io.prover.common.v1.transport.api2.TransportV1;
import io.prover.common.v1.transport.api2.orders.response.SwypeCodeOrder;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.swypeid.detector.DetectionStateChange;

import java.io.File;
import java.io.IOException;

/**
 * The camera screen's mission: record a video while the user follows a swype code, then post the
 * file's hash. Pressing record takes the current offer, checks the balance and orders a code; the
 * recording starts once the code has come. When the recording stops, the hash of a video whose
 * code was followed (or that the user sends as it is) is calculated and posted on the order.
 * <p>
 * Controller states (onControllerStateListener): 0 no preview, 1 ready, 2 ordering a code,
 * 3 recording, 4 stopping. The game's mission runs on the same camera and detector without
 * orders: its transport and accounting take none.
 */
public class SwypeIdMission implements LifecycleObserver {
    public static final int STATE_NOT_READY = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_ORDERING = 2;
    public static final int STATE_RECORDING = 3;
    public static final int STATE_STOPPING = 4;

    public interface OnFpsUpdateListener {
        void OnFpsUpdate(float fps, float videoFps);
    }

    public interface OnPostprocessingListener {
        void onPostprocessingStarted();
    }

    public interface OnPostprocessingDoneListener {
        void onPostprocessingDone(SwypeVideoData videoData);
    }

    public interface OnVideoPostedToBlockchainListener {
        void onVideoPostedToBlockchain(boolean isPosting);
    }

    public interface OnGeneralErrorListener {
        void onGeneralError(Exception e, NetworkRequest request, boolean isCritical);
    }

    public interface OnControllerStateListener {
        void onControllerStateChanged(int oldState, int newState);
    }

    public interface OnSwypeInterfaceVisibilityChangeListener {
        void onSwypeInterfaceVisibilityChange(boolean visible);
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ListenerList2<OnFpsUpdateListener, Float, Float> fpsUpdateListener =
            new ListenerList2<>(mainHandler, OnFpsUpdateListener::OnFpsUpdate);
    public final ListenerList<OnPostprocessingListener> postprocessingListener =
            new ListenerList<>(mainHandler, OnPostprocessingListener::onPostprocessingStarted);
    public final ListenerList1<OnPostprocessingDoneListener, SwypeVideoData> postprocessingDoneListener =
            new ListenerList1<>(mainHandler, OnPostprocessingDoneListener::onPostprocessingDone);
    public final ListenerList1<OnVideoPostedToBlockchainListener, Boolean> videoPostedToBlockchainListener =
            new ListenerList1<>(mainHandler, OnVideoPostedToBlockchainListener::onVideoPostedToBlockchain);
    public final ListenerList3<OnGeneralErrorListener, Exception, NetworkRequest, Boolean> generalErrorListener =
            new ListenerList3<>(mainHandler, OnGeneralErrorListener::onGeneralError);
    public final ListenerList2Int<OnControllerStateListener> onControllerStateListener =
            new ListenerList2Int<>(mainHandler, OnControllerStateListener::onControllerStateChanged);
    public final ListenerList1<OnSwypeInterfaceVisibilityChangeListener, Boolean> swypeInterfaceVisibilityChangeListener =
            new ListenerList1<>(mainHandler, OnSwypeInterfaceVisibilityChangeListener::onSwypeInterfaceVisibilityChange);

    public final TransportV1 transport;
    public final IAccounting accounting;
    public final PreferencesModel preferences;
    public final ScreenLog logger = new ScreenLog();
    public final TemplatesModel templates = new TemplatesModel(mainHandler);
    public final Camera2Model camera;
    public final SwypeIdDetector detector;
    /** The latest geotag; getGeoTag says whether it goes with an order. */
    protected GeoTag geoTag;

    /** The main screen's transport and offers; null for a mission without orders. */
    private final OrdersTransportV1 orders;
    private final Offers offers;

    private int state = STATE_NOT_READY;
    private SwypeCodeOrder order;
    private boolean postHashNoSwype;
    private boolean finishAsError;
    private int swypeVersion;
    private String captureMode;

    public SwypeIdMission(Activity activity,
                          TransportV1 transport,
                          IAccounting accounting,
                          LifecycleOwner lifecycleOwner,
                          PreferencesModel preferences,
                          IGeotagProvider geotagProvider) {
        this.transport = transport;
        this.accounting = accounting;
        this.preferences = preferences;
        this.orders = transport instanceof OrdersTransportV1 ? (OrdersTransportV1) transport : null;
        this.offers = accounting instanceof AccountingV1 ? ((AccountingV1) accounting).offers : null;

        camera = new Camera2Model(activity, lifecycleOwner, this);
        detector = new SwypeIdDetector(mainHandler, camera, logger, this::onFpsUpdate);
        detector.detectionState.add(this::onDetectionStateChanged);

        if (orders != null) {
            orders.onSwypeCodeOrderComplete.add(this::onSwypeCodeOrdered);
            orders.onOrderRequestFailed.add(this::onOrderRequestFailed);
            orders.onPostFileOrderComplete.add((reply, file, fileHash) ->
                    logger.addToScreenLog("hash posted, " + (reply.confirmed ? "confirmed" : "not confirmed") + ": " + file.getName(), Log.INFO));
        }
        geotagProvider.getGeoTag().observe(lifecycleOwner, tag -> geoTag = tag);
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    /**
     * Takes the current offer and, when the balance covers it, orders a swype code; the recording
     * starts when the code comes. Without an offer or money nothing is ordered: the balance and
     * the offer are read again (the hints then tell the user).
     */
    public void startRecording() {
        if (state != STATE_READY || orders == null || offers == null) {
            return;
        }
        IOffer offer = offers.getSwypeCodeOffer();
        if (offer == null || !accounting.isBalanceEnoughForMainTask()) {
            logger.addToScreenLog(offer == null ? "no offer yet" : "the balance does not cover the price", Log.WARN);
            accounting.setBeReadyToStart(true);
            return;
        }
        postHashNoSwype = false;
        finishAsError = false;
        detector.clearSwypeCode();
        setState(STATE_ORDERING);
        orders.orderSwypeCode(offer, getGeoTag());
    }

    /**
     * @param isError     the video is kept but its hash is not posted
     * @param stopPreview the preview stops with the recording
     */
    public void requestFinishRecording(boolean isError, boolean stopPreview) {
        if (state != STATE_RECORDING) {
            return;
        }
        finishAsError = isError;
        setState(STATE_STOPPING);
        camera.stopRecording(stopPreview);
    }

    public boolean isRecording() {
        return camera.isRecording();
    }

    public boolean isStartingStoppingRecorder() {
        return state == STATE_ORDERING || state == STATE_STOPPING || camera.isStartingStoppingRecorder();
    }

    public boolean isHighProtection() {
        return preferences.isProtectionLevelHigh();
    }

    /**
     * Whether the hash of a video whose code was not followed is posted all the same.
     */
    public void setPostHashNoSwype(boolean postHashNoSwype) {
        this.postHashNoSwype = postHashNoSwype;
    }

    public void setSwypeVersion(int swypeVersion) {
        this.swypeVersion = swypeVersion;
    }

    /**
     * Comes when the detector (re)starts, which then needs the code again.
     */
    public void setCaptureMode(String captureMode) {
        this.captureMode = captureMode;
        logger.addToScreenLog("detector started: v" + swypeVersion + ", " + captureMode, Log.INFO);
        detector.resendSwypeCode();
    }

    public void loadInstanceState(Bundle state) {
        postHashNoSwype = state.getBoolean("postHashNoSwype", false);
    }

    public Bundle saveInstanceState() {
        Bundle state = new Bundle();
        state.putBoolean("postHashNoSwype", postHashNoSwype);
        return state;
    }

    protected void onChangeState(int prevState, int state) {
        onControllerStateListener.postNotifyEvent(prevState, state);
        if (state == STATE_READY && prevState == STATE_NOT_READY) {
            transport.setBeReadyToWork(true);
            accounting.setBeReadyToWork(true);
        } else if (state == STATE_NOT_READY) {
            accounting.setBeReadyToWork(false);
        }
    }

    /**
     * The geotag that goes with an order: none unless the user lets geotags be added.
     */
    protected GeoTag getGeoTag() {
        return preferences.isAddGeotag() ? geoTag : null;
    }

    private void setState(int state) {
        int prevState = this.state;
        if (prevState != state) {
            this.state = state;
            onChangeState(prevState, state);
        }
    }

    private void setSwypeInterfaceVisible(boolean visible) {
        templates.setSwypeInterfaceVisible(visible);
        swypeInterfaceVisibilityChangeListener.postNotifyEvent(visible);
    }

    private void onSwypeCodeOrdered(SwypeCodeOrder order) {
        if (state != STATE_ORDERING) {
            return;
        }
        ISwypeCode code;
        try {
            code = new SwypeCode(order.swypeCode);
        } catch (IllegalArgumentException e) {
            setState(STATE_READY);
            generalErrorListener.postNotifyEvent(e, null, true);
            return;
        }
        this.order = order;
        logger.addToScreenLog("swype code " + code.getCode(), Log.INFO);
        camera.startRecording();
        // a front camera's picture is mirrored, so the detector follows the mirrored code
        CameraInfo selected = camera.getSelectedCamera();
        detector.setSwypeCode(code, selected != null && selected.isFrontCamera() ? code.flipHorizontal() : code, 0);
    }

    private void onOrderRequestFailed(OrderType type, int status, IOrderData data, Exception e) {
        logger.addToScreenLog("order failed (" + status + "): " + e, Log.WARN);
        if (status == OrdersTransportV1.STATUS_SWYPE_CODE_FAILED && state == STATE_ORDERING) {
            setState(STATE_READY);
            // e.g. refused for want of money: the balance is read again, so the hints can tell
            accounting.setBeReadyToStart(true);
        }
    }

    void onPreviewStart() {
        if (state == STATE_NOT_READY) {
            setState(STATE_READY);
        }
    }

    void onPreviewStop() {
        if (state == STATE_READY || state == STATE_ORDERING) {
            setState(STATE_NOT_READY);
        }
    }

    void onVideoRecordStart(CameraRecordConfig config) {
        setState(STATE_RECORDING);
        setSwypeInterfaceVisible(true);
        templates.setRecording(true);
    }

    /**
     * The recorder has finished the file. Its hash is posted when the code was followed, or when
     * the user chose to send it as it is.
     */
    void onVideoRecordStop(File file, long durationMs, int stopReason) {
        boolean confirmed = detector.isVideoConfirmed();
        ISwypeCode code = detector.getSwypeCode();
        SwypeCodeOrder order = this.order;
        boolean sending = !finishAsError && file != null && order != null && (confirmed || postHashNoSwype);
        camera.onRecordingStop.postNotifyEvent(new StopVideoRecordingInfo(file, confirmed, sending,
                code == null ? null : code.getCode(), durationMs, finishAsError));

        this.order = null;
        detector.clearSwypeCode();
        templates.setRecording(false);
        setSwypeInterfaceVisible(false);
        setState(camera.isPreviewing() ? STATE_READY : STATE_NOT_READY);

        if (sending) {
            postprocess(new SwypeVideoData(file, order, confirmed));
        }
    }

    /**
     * The hash is calculated off the main thread, then posted on the order.
     */
    private void postprocess(SwypeVideoData videoData) {
        postprocessingListener.postNotifyEvent();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                byte[] hash = new FileHashCalculator(new OpenableFile(videoData.file)).calculateHash();
                mainHandler.post(() -> postHash(videoData, hash));
            } catch (IOException e) {
                generalErrorListener.postNotifyEvent(new PostProcessingException(e, 1), null, true);
            }
        });
    }

    private void postHash(SwypeVideoData videoData, byte[] hash) {
        videoData.fileDigest = hash;
        postprocessingDoneListener.postNotifyEvent(videoData);
        orders.postFile(videoData.order, videoData.file, hash, videoData.swypeConfirmed, getGeoTag());
        videoPostedToBlockchainListener.postNotifyEvent(true);
    }

    private void onDetectionStateChanged(DetectionStateChange change) {
        if (change.event == DetectionStateChange.Event.CompletedSwypeCode && state == STATE_RECORDING) {
            // the code is followed: it leaves the screen to the template's steps
            setSwypeInterfaceVisible(false);
        }
    }

    void onFpsUpdate() {
        fpsUpdateListener.postNotifyEvent(detector.getFps(), camera.getVideoFps());
    }

    void onCameraError(Exception e) {
        generalErrorListener.postNotifyEvent(e, null, false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onScreenPause() {
        if (state == STATE_RECORDING) {
            requestFinishRecording(false, false);
        } else if (state == STATE_ORDERING) {
            setState(STATE_READY);
        }
    }
}
