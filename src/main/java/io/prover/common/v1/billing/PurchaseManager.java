/*
 * Sends Play purchases to the server for confirmation and retries unconfirmed ones with a doubling
 * delay. Each purchase from BillingController gets a DelayedPurchase record whose delaying and
 * sending flags keep it from being sent twice at once. Replies return through networkListener to
 * onNetworkRequestDone or onNetworkRequestError. A pending reply, or any error except an invalid
 * token, schedules a retry. A success consumes the purchase, drops its record, marks the product
 * Done and refreshes the balance.
 */
package io.prover.common.v1.billing;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import io.prover.common.ProverApplication;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.v1.billing.PurchaseStateLiveData.PurchaseState;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.exception.PurchaseTokenInvalidException;
import io.prover.common.v1.transport.api2.payments.request.NotifyServerOfInAppPurchaseRequest2;
import io.prover.common.v1.transport.model.IServerInAppPurchaseResponce;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PurchaseManager {
    /**
     * Upper bound in milliseconds on the retry wait.
     */
    private static final int MAX_DELAY = 10000000;
    /**
     * Held weakly, so once nothing else keeps the manager, a later getInstance builds a new one
     * with an empty record list.
     */
    private static WeakReference<PurchaseManager> instance;

    /**
     * One record per purchase awaiting confirmation, matched by Purchase.equals.
     */
    private final List<DelayedPurchase> delayedPurchases = new ArrayList<>();
    /**
     * Bound to the looper of the thread that creates the manager; retry timers and the Done reset
     * run there.
     */
    private final Handler handler = new Handler();
    private final INetworkRequestListener<IServerInAppPurchaseResponce> networkListener = new INetworkRequestListener.Builder<IServerInAppPurchaseResponce>()
            .done(this::onNetworkRequestDone)
            .error(this::onNetworkRequestError)
            .build();
    private final Context context;

    public PurchaseManager(Context context) {
        this.context = context;
    }

    /**
     * The reference is read again inside the lock, so two threads that both pass the first check
     * still end up sharing one instance. Only the context given at creation is kept.
     */
    public static PurchaseManager getInstance(Context context) {
        PurchaseManager _instance = instance != null ? instance.get() : null;
        if (_instance == null) {
            synchronized (PurchaseManager.class) {
                if (instance != null) {
                    _instance = instance.get();
                }
                if (_instance == null) {
                    _instance = new PurchaseManager(context);
                    instance = new WeakReference<>(_instance);
                }
            }
        }
        return _instance;
    }

    /**
     * Without a valid session nothing is sent or recorded. A purchase whose record is waiting on a
     * timer or a reply is skipped, so repeated reports of the same owned purchase, such as on each
     * resume, do not send duplicate requests.
     */
    public void onPurchasedItemsAvailable(List<Purchase> purchases) {
        if (SessionManager.INSTANCE.isSessionValid()) {
            for (Purchase purchase : purchases) {
                DelayedPurchase delayedPurchase = findDelayedPurchase(purchase, true);
                if (delayedPurchase != null) {
                    if (!delayedPurchase.delaying && !delayedPurchase.sending) {
                        BillingController.INSTANCE.getPurchaseState(purchase.getSku()).setState(PurchaseState.Sending);
                        delayedPurchase.send();
                    }
                }
            }
        }
    }

    /**
     * Runs after a pending reply or a retryable error and clears sending. While an activity is
     * started, the next try is scheduled; otherwise the record is dropped and the purchase comes
     * back with the next purchase query.
     */
    private void postSendPurchase(Purchase purchase) {
        DelayedPurchase delayedPurchase = findDelayedPurchase(purchase, true);
        if (delayedPurchase != null) {
            delayedPurchase.sending = false;
            if (shouldRun()) {
                delayedPurchase.postSend();
            } else {
                delayedPurchases.remove(delayedPurchase);
            }
        }
    }

    /**
     * True only while the application reports at least one started activity.
     */
    private boolean shouldRun() {
        ProverApplication app = ProverApplication.getApp();
        return app != null && app.getStartedActivities() > 0;
    }

    /**
     * A new record starts at 2000 ms, so after doubling the first retry waits 4000 ms.
     */
    private DelayedPurchase findDelayedPurchase(Purchase purchase, boolean create) {
        for (DelayedPurchase check : delayedPurchases) {
            if (check.purchase.equals(purchase)) {
                return check;
            }
        }

        if (create) {
            DelayedPurchase delayedPurchase = new DelayedPurchase(purchase, 2000);
            delayedPurchases.add(delayedPurchase);
            return delayedPurchase;
        } else {
            return null;
        }
    }

    /**
     * A pending reply schedules a retry and shows Pending. A successful one consumes the purchase
     * and closes its record.
     */
    public void onNetworkRequestDone(NetworkRequest request, IServerInAppPurchaseResponce responce) {
        String sku = responce.purchase().getSku();
        if (responce.pending()) {
            postSendPurchase(responce.purchase());
            BillingController.INSTANCE.getPurchaseState(sku).setState(PurchaseState.Pending);
        } else if (responce.success()) {
            BillingController.INSTANCE.consume(responce.purchase());
            DelayedPurchase purchase = findDelayedPurchase(responce.purchase(), false);
            if (purchase != null) {
                delayedPurchases.remove(purchase);
            }
            BillingController.INSTANCE.getPurchaseState(sku).setState(PurchaseState.Done);
            ProverTransport.getInstance(context).balance.update(true);

            // Reset Done purchase to None after some time
            handler.postDelayed(() -> {
                PurchaseStateLiveData purchaseState = BillingController.INSTANCE.getPurchaseState(sku);
                PurchaseState state = purchaseState.getValue();
                // Only a state still Done is reset, so a Sending or Pending set within the 1500 ms
                // is kept.
                if (state == PurchaseState.Done) {
                    purchaseState.setState(PurchaseState.None);
                }
            }, 1500);
        }
    }

    public void onNetworkRequestError(NetworkRequest request, Exception e) {
        // An invalid token gets no retry. Other errors cast the request to recover which purchase
        // failed.
        if (!(e instanceof PurchaseTokenInvalidException)) {
            postSendPurchase(((NotifyServerOfInAppPurchaseRequest2) request).getPurchase());
        }
    }

    /**
     * Retry record: delaying is set while a timer is pending, sending while a request is in
     * flight, and delayMs holds the last wait.
     */
    private class DelayedPurchase {
        final Purchase purchase;
        boolean delaying;
        boolean sending;
        int delayMs;

        DelayedPurchase(Purchase purchase, int delayMs) {
            this.purchase = purchase;
            this.delayMs = delayMs;
        }

        /**
         * Clearing delaying and setting sending before the request keeps onPurchasedItemsAvailable
         * from sending it again until the reply.
         */
        void send() {
            delaying = false;
            sending = true;
            ProverTransport.getInstance(context).notifyServerOfInAppPurchase(purchase, networkListener);
        }

        /**
         * Doubles the wait before each retry: 2000 becomes 4000, then 8000 and 16000, capped at
         * MAX_DELAY. When the timer fires, send runs only if an activity is started and the
         * session is valid.
         */
        void postSend() {
            delaying = true;

            delayMs *= 2;
            if (delayMs > MAX_DELAY) {
                delayMs = MAX_DELAY;
            }

            handler.postDelayed(() -> {
                if (shouldRun() && SessionManager.INSTANCE.isSessionValid()) {
                    send();
                }
            }, delayMs);
            Log.d("io.prover.", "postSendPurchase: " + purchase.getSku() + ", delay: " + delayMs);
        }
    }
}
