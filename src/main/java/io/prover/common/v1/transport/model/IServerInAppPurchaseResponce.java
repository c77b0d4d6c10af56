/*
 * The server's answer to a store purchase: the purchase, pending and success flags.
 */
package io.prover.common.v1.transport.model;

import com.android.billingclient.api.Purchase;

public interface IServerInAppPurchaseResponce {
    Purchase purchase();

    boolean pending();

    boolean success();
}
