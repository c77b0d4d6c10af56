package io.prover.common.v1.model;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.IOffer;

/**
 * Loads offers into the storage. While kept fresh, each offer is asked for again when it expires,
 * and a failed request is repeated after RETRY_MS.
 */
public class Offers {
    /** The order a swype code is placed with. */
    public static final OrderType SWYPE_CODE_ORDER = OrderType.SwypeFull;
    private static final long RETRY_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProverTransport transport;
    private final OfferStorage storage;
    private final Runnable refresh = () -> update(SWYPE_CODE_ORDER);
    private boolean keepFresh;
    private boolean requesting;

    public Offers(ProverTransport transport, OfferStorage storage) {
        this.transport = transport;
        this.storage = storage;
    }

    /**
     * The current swype code offer, or null while there is none (one is then asked for).
     */
    public IOffer getSwypeCodeOffer() {
        IOffer offer = storage.get(SWYPE_CODE_ORDER);
        if (offer == null) {
            update(SWYPE_CODE_ORDER);
        }
        return offer;
    }

    public void setKeepFresh(boolean keepFresh) {
        this.keepFresh = keepFresh;
        handler.removeCallbacks(refresh);
        if (keepFresh) {
            IOffer offer = storage.get(SWYPE_CODE_ORDER);
            if (offer == null) {
                update(SWYPE_CODE_ORDER);
            } else {
                handler.postDelayed(refresh, offer.timeToExpire(2));
            }
        }
    }

    /**
     * One request at a time.
     */
    public void update(OrderType type) {
        if (requesting) {
            return;
        }
        requesting = true;
        transport.getOffer(type, new INetworkRequestListener.Builder<IOffer>()
                .done((request, offer) -> {
                    requesting = false;
                    storage.put(offer);
                    schedule(offer.timeToExpire(2));
                })
                .error((request, e) -> {
                    requesting = false;
                    schedule(RETRY_MS);
                })
                .build());
    }

    private void schedule(long delayMs) {
        handler.removeCallbacks(refresh);
        if (keepFresh) {
            handler.postDelayed(refresh, Math.max(0, delayMs));
        }
    }
}
