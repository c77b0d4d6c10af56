/*
 * Keeps one connection to the Play Billing client and passes on what it returns. Product details
 * go into a shared SkuDetailsLiveData, per-product purchase states are kept as
 * PurchaseStateLiveData keyed by product id, and owned or newly bought purchases go to
 * PurchaseManager. onActivityResume or loadData must run first, since they build the client and
 * start connecting. queryPurchases, consume and purchase do nothing, or return -1, until
 * onBillingSetupFinished reports OK and the state becomes CONNECTED.
 */
package io.prover.common.v1.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class BillingController implements BillingClientStateListener {
    /**
     * Sole instance; the constructor is private, so every caller shares one client, one listener
     * list and one state map.
     */
    public static final BillingController INSTANCE = new BillingController();

    /**
     * Told only of consumptions whose response code is OK; addConsumeListener keeps it free of
     * duplicates.
     */
    private final List<ConsumeResponseListener> consumeResponseListeners = new ArrayList<>();
    /**
     * One live state per product id, created lazily by getPurchaseState or when product details
     * arrive; nothing here removes entries.
     */
    private final HashMap<String, PurchaseStateLiveData> purchaseStates = new HashMap<>();
    private final SkuDetailsLiveData skuDetails = new SkuDetailsLiveData();
    /**
     * Holds the application context rather than the activity. It is null until onActivityResume
     * runs, so purchase results that arrive before then are dropped.
     */
    private WeakReference<Context> contextRef;
    /**
     * DISCONNECTED until ensureClientConnected sets CONNECTING; after that, onBillingSetupFinished
     * or onBillingServiceDisconnected decides the next value.
     */
    @ClientState
    private int billingClientState = ClientState.DISCONNECTED;
    /**
     * Built on the first ensureClientConnected call and reused for every later connect.
     */
    private BillingClient mBillingClient;

    private BillingController() {
    }

    /**
     * On a first call the connection is still pending, so queryPurchases does nothing yet; the OK
     * setup callback queries purchases later instead.
     */
    public void onActivityResume(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        ensureClientConnected(context);
        queryPurchases();
    }

    /**
     * The query returns synchronously. A non-empty list goes to PurchaseManager; an empty or null
     * list, a collected context or a client that is not connected makes this a no-op.
     */
    public void queryPurchases() {
        if (billingClientState == ClientState.CONNECTED) {
            Context context = contextRef == null ? null : contextRef.get();
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (context != null && result != null && result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
                PurchaseManager.getInstance(context).onPurchasedItemsAvailable(result.getPurchasesList());
            }
        }
    }

    /**
     * Consuming by token lets the same product be bought again. Listeners hear only OK results.
     */
    public void consume(final Purchase purchase) {
        if (billingClientState == ClientState.CONNECTED) {
            mBillingClient.consumeAsync(purchase.getPurchaseToken(),
                    (responseCode, purchaseToken) -> {
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            for (ConsumeResponseListener listener : consumeResponseListeners) {
                                listener.onConsumeResponse(responseCode, purchaseToken);
                            }
                        }
                    });
        }
    }

    /**
     * Registered as the client's purchase listener. The response code is not checked; any
     * non-empty list is forwarded while the context is still reachable.
     */
    private void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d("io.prover.", "onPurchasesUpdated: ");
        if (purchases != null && purchases.size() > 0) {
            Context context = contextRef == null ? null : contextRef.get();
            if (context != null) {
                PurchaseManager.getInstance(context).onPurchasedItemsAvailable(purchases);
            }
        }
    }

    /**
     * Returns the client's response code for launching the flow, or -1 when not connected. The
     * bought purchase arrives later through onPurchasesUpdated.
     */
    public int purchase(Activity activity, SkuDetails details) {
        if (billingClientState == ClientState.CONNECTED) {
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSku(details.getSku())
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            return mBillingClient.launchBillingFlow(activity, purchaseParams);
        }

        return -1;
    }

    @Override
    public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
        // Only OK sets CONNECTED, and then loads product details and owned purchases.
        switch (responseCode) {
            case BillingClient.BillingResponse.OK:
                billingClientState = ClientState.CONNECTED;
                queryForProducts();
                queryPurchases();
                break;
            // UNSUPPORTED is neither CONNECTING nor CONNECTED, so a later ensureClientConnected
            // starts another connect.
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                billingClientState = ClientState.UNSUPPORTED;
                break;
            // The state remains CONNECTING, so later ensureClientConnected calls skip
            // startConnection.
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                // state is left unchanged
                break;
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponse.ERROR:
            default:
                // Any other code, including unknown ones, marks the client disconnected so the
                // next resume or loadData reconnects.
                billingClientState = ClientState.DISCONNECTED;
                break;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d("io.prover.", "onBillingServiceDisconnected: ");
        // Returning to DISCONNECTED lets the next ensureClientConnected start a new connection.
        billingClientState = ClientState.DISCONNECTED;
    }

    /**
     * Asks for details of a fixed list of four ids. On OK, each returned id gets a state entry if
     * it lacks one before the list is published, so an observer reacting to new details finds a
     * state for every product.
     */
    private void queryForProducts() {
        List<String> skuList = new ArrayList<>();
        skuList.add("prover_usd_1");
        skuList.add("prover_usd_5");
        skuList.add("prover_usd_10");
        skuList.add("proover_usd_10");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), (responseCode, skuDetailsList) -> {
            if (responseCode == BillingClient.BillingResponse.OK) {
                for (SkuDetails details : skuDetailsList) {
                    String key = details.getSku();
                    if (purchaseStates.get(key) == null) {
                        purchaseStates.put(key, new PurchaseStateLiveData());
                    }
                }
                skuDetails.set(skuDetailsList);
            }
        });
    }

    /**
     * Creates the state on first request; repeated calls with the same id return the same object,
     * so setters and observers share it.
     */
    public PurchaseStateLiveData getPurchaseState(String sku) {
        if (purchaseStates.get(sku) == null) {
            purchaseStates.put(sku, new PurchaseStateLiveData());
        }
        return purchaseStates.get(sku);
    }

    public SkuDetailsLiveData getSkuDetailsLiveData() {
        return skuDetails;
    }

    /**
     * Refreshes product details only when already connected; otherwise the OK setup callback does
     * that refresh.
     */
    public void loadData(Context context) {
        ensureClientConnected(context);
        if (billingClientState == ClientState.CONNECTED) {
            queryForProducts();
        }
    }

    /**
     * A new client also resets the state to DISCONNECTED so a connect starts below. No connect
     * starts while CONNECTING or CONNECTED, so repeated calls during a pending connect do not
     * stack connections.
     */
    private void ensureClientConnected(Context context) {
        if (mBillingClient == null) {
            billingClientState = ClientState.DISCONNECTED;
            mBillingClient = BillingClient.newBuilder(context)
                    .setListener(this::onPurchasesUpdated).build();
        }

        if (billingClientState != ClientState.CONNECTING && billingClientState != ClientState.CONNECTED) {
            billingClientState = ClientState.CONNECTING;
            mBillingClient.startConnection(this);
        }
    }

    /**
     * A listener already present is ignored, so each is called at most once per consumption.
     */
    public void addConsumeListener(ConsumeResponseListener listener) {
        if (!consumeResponseListeners.contains(listener)) {
            consumeResponseListeners.add(listener);
        }
    }

    public void removeConsumeListener(ConsumeResponseListener listener) {
        consumeResponseListeners.remove(listener);
    }

    /**
     * Source-only int constants for billingClientState, so lint can check the values assigned to
     * it.
     */
    @IntDef(flag = true,
            value = {
                    ClientState.DISCONNECTED,
                    ClientState.CONNECTING,
                    ClientState.CONNECTED,
                    ClientState.CLOSED,
                    ClientState.UNSUPPORTED
            })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ClientState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
        int UNSUPPORTED = 4;
    }
}
