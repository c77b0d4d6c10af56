/*
 * Decides whether a new GeoTag should replace the current one.
 */
package io.prover.swypeid.geopos;

import io.prover.common.transport.model.GeoTag;

public interface IPositionUpdateStrategy {

    boolean isBetterGeoTag(GeoTag oldTag, GeoTag newTag);
}
