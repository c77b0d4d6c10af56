/*
 * Looks up an approximate position from the device's IP address over HTTP and reports it as an
 * IP-type GeoTag. startUpdates reuses a cached tag younger than two hours. Otherwise it runs one
 * request on AsyncTask's thread pool, reads lat and lon from a JSON reply whose status is success,
 * caches the tag and delivers it on the main thread. Stopping and forcing an update have no
 * effect.
 */
package io.prover.swypeid.geopos;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import io.prover.common.transport.model.GeoTag;
import io.prover.common.util.Util;
import io.prover.swypeid.SwypeIdApplication;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProviderByIP implements ILocationProvider {
    /** Default-preferences key of the lookup's address, the service's own by default. */
    public static final String PREF_URL = "ipLocationUrl";

    private final ILocationUpdateListener listener;
    /**
     * Volatile because it is written on a pool thread and read by startUpdates on the caller's
     * thread.
     */
    private volatile GeoTag lastTag;
    /**
     * Guarded by the instance lock so that at most one lookup is in flight; a start that arrives
     * during a request simply returns.
     */
    private boolean requesting = false;

    public LocationProviderByIP(ILocationUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void startUpdates() {
        // A cached tag less than 7200000 ms old is delivered at once on the calling thread, and no
        // network request is made.
        if (lastTag != null) {
            if (System.currentTimeMillis() - lastTag.timestamp < 7200000) {
                listener.onLocationUpdate(lastTag);
                return;
            }
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(
                () -> {
                    synchronized (this) {
                        if (requesting) {
                            return;
                        }
                        requesting = true;
                    }

                    try {
                        URL url = new URL(PreferenceManager.getDefaultSharedPreferences(SwypeIdApplication.getApp())
                                .getString(PREF_URL, "https://ip-api.com/json"));
                        URLConnection connection = url.openConnection();
                        connection.setReadTimeout(5000);
                        String json = Util.convertStreamToString(connection.getInputStream());
                        final JSONObject geoJson = new JSONObject(json);
                        final String status = geoJson.optString("status");
                        if ("success".equals(status)) {
                            final GeoTag tag = geoJsonToTag(geoJson);
                            lastTag = tag;
                            // Posted to the main looper so that this callback runs on the main
                            // thread, like the device provider's callbacks.
                            new Handler(Looper.getMainLooper()).post(
                                    () -> listener.onLocationUpdate(tag));
                        }
                    } catch (IOException | JSONException e) {
                        // Network, timeout and parse failures, including a missing lat or lon, are
                        // only logged: no tag is delivered, and the flag is reset below.
                        Log.e("proverSwypeId", "startUpdates: ", e);
                    }
                    synchronized (this) {
                        requesting = false;
                    }
                });
    }

    private GeoTag geoJsonToTag(JSONObject geoJson) throws JSONException {
        double lat = geoJson.getDouble("lat");
        double lon = geoJson.getDouble("lon");
        return new GeoTag(lat, lon, GeoTag.GeoType.IP);
    }

    @Override
    public void stopUpdates() {

    }

    @Override
    public void forceUpdate() {
        // nothing
    }
}
