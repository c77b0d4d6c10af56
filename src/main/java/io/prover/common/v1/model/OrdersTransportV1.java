package io.prover.common.v1.model;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import io.prover.common.transport.IOrderData;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.transport.api2.TransportV1;
import io.prover.common.v1.transport.api2.orders.response.FileHashOrder;
import io.prover.common.v1.transport.api2.orders.response.SwypeCodeOrder;
import io.prover.common.v1.transport.model.IOffer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The main screen's transport: orders a swype code on an offer and posts a recorded file's hash on
 * that order. Answers and failures reach the listeners on the main thread; a failure carries the
 * order's data, so that a failed hash posting can be sent again.
 */
public class OrdersTransportV1 extends TransportV1 {
    /** Failure status: the swype code could not be ordered. */
    public static final int STATUS_SWYPE_CODE_FAILED = 1;
    /** Failure status: the file hash could not be posted. */
    public static final int STATUS_POST_FILE_FAILED = 2;

    public interface OnSwypeCodeOrderCompleteListener {
        void onSwypeCodeOrderComplete(SwypeCodeOrder order);
    }

    public interface OnPostFileOrderCompleteListener {
        void onPostFileOrderComplete(FileHashOrder order, File file, byte[] fileHash);
    }

    public interface OnOrderRequestFailedListener {
        void onOrderRequestFailed(OrderType type, int status, IOrderData data, Exception e);
    }

    public final List<OnSwypeCodeOrderCompleteListener> onSwypeCodeOrderComplete = new CopyOnWriteArrayList<>();
    public final List<OnPostFileOrderCompleteListener> onPostFileOrderComplete = new CopyOnWriteArrayList<>();
    public final List<OnOrderRequestFailedListener> onOrderRequestFailed = new CopyOnWriteArrayList<>();

    public OrdersTransportV1(Context context, LifecycleOwner lifecycleOwner) {
        super(context, lifecycleOwner);
    }

    public void orderSwypeCode(IOffer offer, GeoTag geoTag) {
        SwypeCodeOrderData data = new SwypeCodeOrderData(offer, geoTag);
        transport.orderSwypeCode(offer, geoTag, new INetworkRequestListener.Builder<SwypeCodeOrder>()
                .done((request, order) -> {
                    for (OnSwypeCodeOrderCompleteListener listener : onSwypeCodeOrderComplete) {
                        listener.onSwypeCodeOrderComplete(order);
                    }
                })
                .error((request, e) -> notifyFailed(offer.orderType(), STATUS_SWYPE_CODE_FAILED, data, e))
                .build());
    }

    public void postFile(SwypeCodeOrder order, File file, byte[] fileHash, boolean swypeConfirmed, GeoTag geoTag) {
        send(new PostFileData(order, file, fileHash, swypeConfirmed, geoTag));
    }

    /**
     * Sends a failed hash posting again; data is what its failure carried.
     */
    public void retrySendFileRequest(IOrderData data) {
        if (data instanceof PostFileData) {
            send((PostFileData) data);
        }
    }

    /**
     * A posting takes the price from the balance, so the balance is read again after it.
     */
    private void send(PostFileData data) {
        transport.postFileHash(data.order, data.fileHash, data.swypeConfirmed, data.geoTag, new INetworkRequestListener.Builder<FileHashOrder>()
                .done((request, reply) -> {
                    transport.balance.update(true);
                    for (OnPostFileOrderCompleteListener listener : onPostFileOrderComplete) {
                        listener.onPostFileOrderComplete(reply, data.file, data.fileHash);
                    }
                })
                .error((request, e) -> notifyFailed(OrderType.FileHash, STATUS_POST_FILE_FAILED, data, e))
                .build());
    }

    private void notifyFailed(OrderType type, int status, IOrderData data, Exception e) {
        for (OnOrderRequestFailedListener listener : onOrderRequestFailed) {
            listener.onOrderRequestFailed(type, status, data, e);
        }
    }

    public static class SwypeCodeOrderData implements IOrderData {
        public final IOffer offer;
        public final GeoTag geoTag;

        SwypeCodeOrderData(IOffer offer, GeoTag geoTag) {
            this.offer = offer;
            this.geoTag = geoTag;
        }
    }

    public static class PostFileData implements IOrderData {
        public final SwypeCodeOrder order;
        public final File file;
        public final byte[] fileHash;
        public final boolean swypeConfirmed;
        public final GeoTag geoTag;

        PostFileData(SwypeCodeOrder order, File file, byte[] fileHash, boolean swypeConfirmed, GeoTag geoTag) {
            this.order = order;
            this.file = file;
            this.fileHash = fileHash;
            this.swypeConfirmed = swypeConfirmed;
            this.geoTag = geoTag;
        }
    }
}
