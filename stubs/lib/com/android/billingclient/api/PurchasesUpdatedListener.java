// Stand-in for Google Play Billing Library 1.x client API (com.android.billingclient.api):
// listener for purchases made through the billing flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
