/*
 * Builds the camera screen's model graph in create and hands the transport, mission and accounting
 * to the RootModel base. The accounting is built on the orders transport's inner transport. The
 * mission is given its own preferences and a geo model backed by a permission manager. One
 * VideoFileDataKeeper is subscribed to three events: the camera's recording stop, the mission's
 * postprocessing done and the transport's file-order completion. Each stage of a recording is
 * passed to it in that order. onActivityResume relays the ON_RESUME lifecycle event to Runnables
 * through the mission's main handler.
 */
package io.prover.swypeid.model;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import io.prover.common.model.ListenerList;
import io.prover.common.model.RootModel;
import io.prover.common.v1.model.AccountingV1;
import io.prover.common.v1.model.OrdersTransportV1;
import io.prover.swypeid.PermissionManager;

/**
 * The camera screen's model: the mission with the orders transport and the accounting. The
 * recordings, their hashes and postings are written to the videos database.
 */
public class SwypeIdRootModel extends RootModel<OrdersTransportV1, SwypeIdMission, AccountingV1> {

    public final ListenerList<Runnable> onActivityResume;

    private SwypeIdRootModel(Activity activity, OrdersTransportV1 transport, SwypeIdMission mission, AccountingV1 accounting) {
        super(activity, transport, mission, accounting);
        // Built on the mission's main handler, with each listener invoked through its own run
        // method.
        onActivityResume = new ListenerList<>(mission.mainHandler, Runnable::run);
    }

    /**
     * The screen registers the model with its lifecycle once its holders exist.
     */
    public static SwypeIdRootModel create(Activity activity, LifecycleOwner lifecycleOwner) {
        OrdersTransportV1 transport = new OrdersTransportV1(activity, lifecycleOwner);
        AccountingV1 accounting = new AccountingV1(transport.transport, lifecycleOwner);
        SwypeIdMission mission = new SwypeIdMission(activity, transport, accounting, lifecycleOwner,
                new PreferencesModel(activity), new GeoModel(new PermissionManager(activity)));

        // A new keeper is made on each create call and is captured by all three listeners below,
        // so they write through the same instance.
        VideoFileDataKeeper keeper = new VideoFileDataKeeper(activity);
        mission.camera.onRecordingStop.add(keeper::onVideoRecordingDone);
        // After postprocessing, the keeper gets the processed data first and then the sent file
        // with its digest and the order's offer id, in that order.
        mission.postprocessingDoneListener.add(videoData -> {
            keeper.onDoneVideoPostprocessing(videoData);
            keeper.onVideoFileSent(videoData.file, videoData.fileDigest, videoData.order.offer.offerId());
        });
        // The posted file hash is ignored here; the keeper is matched by the file and the offer id
        // from the server reply.
        transport.onPostFileOrderComplete.add((reply, file, fileHash) ->
                keeper.onVideoFileSentConfirmed(file, reply.order.offer.offerId()));

        return new SwypeIdRootModel(activity, transport, mission, accounting);
    }

    /**
     * Runs only after the model has been registered as a lifecycle observer, which create's
     * comment leaves to the screen.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {
        onActivityResume.postNotifyEvent();
    }
}
