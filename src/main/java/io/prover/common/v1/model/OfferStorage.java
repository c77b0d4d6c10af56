package io.prover.common.v1.model;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.model.ListenerList1;
import io.prover.common.transport.OrderType;
import io.prover.common.v1.transport.model.IOffer;

import java.util.EnumMap;
import java.util.Map;

/**
 * The latest offer the server made for each order type. Listeners hear of every offer stored.
 */
public class OfferStorage {

    public interface OnOffersUpdatedListener {
        void onOffersUpdated(OfferStorage offers);
    }

    public final ListenerList1<OnOffersUpdatedListener, OfferStorage> onOffersUpdated =
            new ListenerList1<>(new Handler(Looper.getMainLooper()), OnOffersUpdatedListener::onOffersUpdated);

    private final Map<OrderType, IOffer> offers = new EnumMap<>(OrderType.class);

    public synchronized void put(IOffer offer) {
        offers.put(offer.orderType(), offer);
        onOffersUpdated.postNotifyEvent(this);
    }

    /**
     * Null when there is no offer of that type or it has expired.
     */
    public synchronized IOffer get(OrderType type) {
        IOffer offer = offers.get(type);
        return offer == null || offer.isOutdated() ? null : offer;
    }
}
