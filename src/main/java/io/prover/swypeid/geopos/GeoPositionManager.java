/*
 * Wires the two location providers to LiveGeoData. Both push tags through postValue, so each tag
 * reaches LiveGeoData.setValue on the main thread, where the update strategy filters it.
 */
package io.prover.swypeid.geopos;

import io.prover.common.transport.model.GeoTag;
import io.prover.swypeid.SwypeIdApplication;

class GeoPositionManager {

    private final ILocationProvider gpsProvider;
    private final LiveGeoData liveData;
    private final ILocationProvider locationProviderByIP;

    public GeoPositionManager(LiveGeoData liveData) {
        this.liveData = liveData;
        SwypeIdApplication app = SwypeIdApplication.getApp();

        this.gpsProvider = new LocationServicesLocationProvider(app, liveData::postValue);
        this.locationProviderByIP = new LocationProviderByIP(liveData::postValue);
    }

    void start() {
        gpsProvider.startUpdates();
        GeoTag value = liveData.getValue();
        // The IP lookup starts only while there is no tag yet or the current tag came from IP, so
        // it does not run once a device fix is held.
        if (value == null || value.type == GeoTag.GeoType.IP) {
            locationProviderByIP.startUpdates();
        }
    }

    public void stop() {
        gpsProvider.stopUpdates();
        locationProviderByIP.stopUpdates();
    }

    public void refresh() {
        gpsProvider.forceUpdate();
    }
}
