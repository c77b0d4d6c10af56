package io.prover.swypeid.model;

import io.prover.common.v1.transport.api2.orders.response.SwypeCodeOrder;

import java.io.File;

/**
 * A finished recording on its way to the server: the file, the order its hash is posted on, and
 * the hash once it is calculated.
 */
public class SwypeVideoData {
    public final File file;
    /** The swype code order, or null when none was placed. */
    public final SwypeCodeOrder order;
    public final boolean swypeConfirmed;
    /** Null until calculated. */
    public volatile byte[] fileDigest;

    public SwypeVideoData(File file, SwypeCodeOrder order, boolean swypeConfirmed) {
        this.file = file;
        this.order = order;
        this.swypeConfirmed = swypeConfirmed;
    }
}
