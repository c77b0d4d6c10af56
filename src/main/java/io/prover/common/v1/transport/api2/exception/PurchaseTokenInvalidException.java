package io.prover.common.v1.transport.api2.exception;

/**
 * The server refused a purchase token: sending the purchase again will not help.
 */
public class PurchaseTokenInvalidException extends Exception {
    public PurchaseTokenInvalidException(String message) {
        super(message);
    }
}
