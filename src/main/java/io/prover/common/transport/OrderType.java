package io.prover.common.transport;

/**
 * Kinds of order the server takes. Offer stores the ordinal: keep the order.
 */
public enum OrderType {
    QrCode, SwypeFast, SwypeFull, SwypeServerDefault, HashNoSwype, FileHash
}
