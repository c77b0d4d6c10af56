/*
 * Result of a QR code order: a message and the code's raw bytes.
 */
package io.prover.common.transport;

public interface IQrCodeOrderResult {
    String getMessage();

    byte[] getQrCodeBytes();
}
