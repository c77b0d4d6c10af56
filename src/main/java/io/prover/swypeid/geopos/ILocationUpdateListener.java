/*
 * Callback that receives each new GeoTag a provider produces.
 */
package io.prover.swypeid.geopos;

import io.prover.common.transport.model.GeoTag;

public interface ILocationUpdateListener {

    void onLocationUpdate(GeoTag geoTag);
}
