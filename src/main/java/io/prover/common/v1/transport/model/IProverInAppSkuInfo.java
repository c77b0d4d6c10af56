package io.prover.common.v1.transport.model;

/**
 * A product the server sells through the store: its store id, the PF it gives and its discount.
 */
public interface IProverInAppSkuInfo {
    String getId();

    double getDiscount();

    double getDoubleAmount();
}
