package io.prover.common.v1.transport.api2.exception;

/**
 * The server answered with an error status; the message is the one its reply carries, if any.
 */
public class ServerErrorException extends Exception {
    public final int code;

    public ServerErrorException(int code, String message) {
        super(message);
        this.code = code;
    }
}
