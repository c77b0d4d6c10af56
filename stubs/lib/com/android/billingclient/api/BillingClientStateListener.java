// Stand-in for Google Play Billing Library 1.x client API (com.android.billingclient.api):
// hears the outcome of BillingClient.startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
