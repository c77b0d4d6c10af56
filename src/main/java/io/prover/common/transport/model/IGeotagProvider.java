package io.prover.common.transport.model;

/**
 * Source of the geotag a mission attaches to its orders.
 */
public interface IGeotagProvider {
}
