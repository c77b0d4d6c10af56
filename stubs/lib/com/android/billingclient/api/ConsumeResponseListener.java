// Stand-in for Google Play Billing Library 1.x client API (com.android.billingclient.api):
// hears the outcome of BillingClient.consumeAsync.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
