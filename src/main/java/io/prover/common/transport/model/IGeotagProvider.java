package io.prover.common.transport.model;

import androidx.lifecycle.LiveData;

/**
 * Source of the geotag a mission attaches to its orders.
 */
public interface IGeotagProvider {
    /**
     * The current geotag; null until a position is known.
     */
    LiveData<GeoTag> getGeoTag();
}
