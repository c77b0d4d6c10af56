// Stand-in for Google Play Billing Library 1.x client API (com.android.billingclient.api):
// hears the outcome of BillingClient.querySkuDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
