/*
 * Holds the app's current GeoTag as one shared LiveData instance. Providers run only while it has
 * active observers, through a GeoPositionManager created in onActive and dropped in onInactive.
 * Every incoming tag is compared against the current value by the update strategy before it is
 * stored.
 */
package io.prover.swypeid.geopos;

import android.util.Log;

import androidx.lifecycle.LiveData;

import io.prover.common.transport.model.GeoTag;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.format.DateTimeFormatter;

public class LiveGeoData extends LiveData<GeoTag> {

    public static final LiveGeoData INSTANCE = new LiveGeoData();

    private final IPositionUpdateStrategy updateStrategy = new DefaultPositionUpdateStrategy();
    private GeoPositionManager manager;

    private static String toLogString(GeoTag tag) {
        try {
            JSONObject json = tag.toJson();
            json.remove("timestamp");
            json.put("type", tag.type.name());
            json.put("time", DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(tag.timestamp)));

            return json.toString();
        } catch (JSONException e) {
            Log.e("io.prover.NetRequest", "toJsonString: ", e);
            return "";
        }
    }

    @Override
    protected void onActive() {
        Log.d("LiveGeo", "onActive: ");
        // A new manager is built on each activation, because onInactive clears the field after
        // stopping the old one.
        if (manager == null) {
            manager = new GeoPositionManager(this);
        }
        manager.start();
    }

    @Override
    protected void onInactive() {
        Log.d("LiveGeo", "onInactive: ");
        manager.stop();
        manager = null;
    }

    @Override
    public void postValue(GeoTag value) {
        super.postValue(value);
    }

    @Override
    protected void setValue(GeoTag value) {
        // With no current value the strategy accepts any tag, so observers always receive the
        // first location a provider reports.
        if (updateStrategy.isBetterGeoTag(getValue(), value)) {
            Log.d("LiveGeo", "setValue: " + toLogString(value));
            super.setValue(value);
        } else {
            Log.d("LiveGeo", "setValue: " + toLogString(value) + "ignored");
        }
    }

    public void notifyPermissionsGranted() {
        // Starting again lets the device provider register the updates it skipped earlier for lack
        // of permission. With no active observers there is no manager and nothing to start.
        if (manager != null) {
            manager.start();
        }
    }

    public void refresh() {
        if (manager != null) {
            manager.refresh();
        }
    }
}
