package io.prover.swypeid.model;

import androidx.lifecycle.LiveData;

import io.prover.common.transport.model.GeoTag;
import io.prover.common.transport.model.IGeotagProvider;
import io.prover.swypeid.PermissionManager;
import io.prover.swypeid.geopos.LiveGeoData;

/**
 * The app's geotags: the process-wide position, from location services once location permission
 * is held, else from the network address.
 */
public class GeoModel implements IGeotagProvider {
    private final PermissionManager permissionManager;

    public GeoModel(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * When location permission is held, LiveGeoData is told, so that a position manager started
     * before the permission was granted (elsewhere) starts location services too.
     */
    @Override
    public LiveData<GeoTag> getGeoTag() {
        if (permissionManager.hasGeoPermissions()) {
            LiveGeoData.INSTANCE.notifyPermissionsGranted();
        }
        return LiveGeoData.INSTANCE;
    }
}
