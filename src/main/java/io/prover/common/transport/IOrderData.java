package io.prover.common.transport;

/**
 * What an order request carries, handed back with its failure so that it can be sent again.
 */
public interface IOrderData {
}
