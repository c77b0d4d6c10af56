package io.prover.common.v1.transport.api2.exception;

import org.json.JSONObject;

/**
 * The server could not reach the store's purchase verification; the purchase may be sent again.
 */
public class CallToGooglePurchaseVerificationServiceFailedException extends Exception {
    public final int code;

    public CallToGooglePurchaseVerificationServiceFailedException(JSONObject reply, int code) {
        super(reply.optString("message", null));
        this.code = code;
    }
}
