/*
 * Represents one geographic fix and converts it between an Android Location, a server JSON object,
 * a compact "geo"-prefixed Base64 string and an ISO 6709 coordinate string. Each constructor fills
 * the final fields from its source. Only the Location constructor computes per-axis meaningful
 * digits, which the ISO 6709 formatters use to size their output; the other sources set them to
 * -1, and the formatters then fall back to six decimals. GeoType maps Android providers and server
 * type names onto one enum, and toServerType narrows it before JSON export. packBase64 and
 * decodeBase64 are inverse 16-byte layouts that carry no timestamp.
 */
package io.prover.common.transport.model;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import io.prover.common.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoTag {

    public enum GeoType {
        GPS, GSM, IP, Fused, Other;

        /**
         * Compares the provider string against Android's constants. "network" becomes GSM and any
         * unknown provider becomes Other, so IP is never produced here.
         */
        public static GeoType fromLocationProvider(Location location) {

            /*
             *
             * Possible Android providers (by documentation):
             * - "gps"
             * - "network"
             *
             * Android "Fused" provider:
             * - "fused"
             */

            switch(location.getProvider()) {
                case LocationManager.GPS_PROVIDER:
                    return GeoType.GPS;
                case LocationManager.NETWORK_PROVIDER:
                    return GeoType.GSM;
                case "fused":
                    return GeoType.Fused;
                default:
                    return Other;
            }
        }

        static GeoType parseServerType(String type) {

            // Case-insensitive, and only "gps" and "gsm" are recognized, so an empty or absent
            // type read from JSON yields Other.
            switch(type.toLowerCase()) {
                case "gps":
                    return GPS;
                case "gsm":
                    return GSM;
                default:
                    return Other;
            }
        }

        /**
         * Narrows to the names the parser reads back: Fused is sent as GSM, and IP and Other are
         * sent as Other.
         */
        GeoType toServerType() {

            switch(this) {
                case GPS:
                case GSM:
                    return this;
                case Fused:
                    return GSM;
                default:
                    return Other;
            }
        }
    }

    // Milliseconds; zero if unknown
    public final long timestamp;

    public final GeoType type;

    /**
     * Degrees
     */
    public final double latitude, longitude;

    /**
     * Meters.
     * Can be NaN if not available
     */
    public final double altitude;

    /**
     * In meters
     *
     */
    public final float precision;

    /**
     * Max error in altitude measurement.
     * In meters
     */
    public final float altitude_precision;

    /**
     * Decimal places worth printing for each axis, or -1 when unknown, in which case the ISO 6709
     * strings use six.
     */
    private final int latitudeMeaningfulDigits;
    private final int longitudeMeaningfulDigits;

    public GeoTag(
            double latitude, double longitude,
            float precision,
            double altitude, float altitude_precision,
            GeoType type,
            long timestamp
    ) {

        this.latitude = latitude;
        this.longitude= longitude;

        this.precision = precision;

        this.altitude = altitude;
        this.altitude_precision = altitude_precision;

        this.type = type;
        this.timestamp = timestamp;

        latitudeMeaningfulDigits = -1;
        longitudeMeaningfulDigits = -1;
    }

    public GeoTag(Location location) {

        timestamp = location.getTime();
        type = GeoType.fromLocationProvider(location);

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // Here -1 marks missing accuracy, unlike the NaN used by the other constructors. toJson
        // omits only NaN, so -1 is exported.
        precision = location.hasAccuracy()
                ? location.getAccuracy()
                : -1;

        if (location.hasAltitude()) {
            altitude = location.getAltitude();
            // Vertical accuracy exists only from API level 26 (O); older devices get NaN.
            altitude_precision = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && location.hasVerticalAccuracy()
                    ? location.getVerticalAccuracyMeters()
                    : Float.NaN;
        } else {
            altitude = Double.NaN;
            altitude_precision = Float.NaN;
        }

        // Digits are derived only from a positive accuracy, because the accuracy is the numerator
        // of the ratio. The copy is shared by both calls, and getMeaningfulDigits resets it from
        // location each time.
        if (precision > 0) {
            Location copy = new Location(location);

            latitudeMeaningfulDigits = getMeaningfulDigits(location, copy, true);
            longitudeMeaningfulDigits = getMeaningfulDigits(location, copy, false);
        } else {
            latitudeMeaningfulDigits = -1;
            longitudeMeaningfulDigits = -1;
        }
    }

    public GeoTag(double latitude, double longitude, GeoType type) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;

        this.timestamp = System.currentTimeMillis();

        this.altitude = Double.NaN;
        this.precision = Float.NaN;
        this.altitude_precision = Float.NaN;

        this.latitudeMeaningfulDigits = -1;
        this.longitudeMeaningfulDigits = -1;
    }

    public GeoTag(JSONObject json) throws JSONException {

        latitude = json.getDouble("latitude");
        longitude = json.getDouble("longitude");
        altitude = json.optDouble("altitude", Double.NaN);

        precision = (float) json.optDouble("precision", Double.NaN);
        altitude_precision = (float) json.optDouble("altitude_precision", Double.NaN);

        this.type = GeoType.parseServerType(json.optString("type"));

        // The JSON timestamp is in seconds; a missing one gives 0, the unknown marker.
        this.timestamp = json.optLong("timestamp", 0) * 1000;

        latitudeMeaningfulDigits = -1;
        longitudeMeaningfulDigits = -1;
    }

    /**
     * Moves one coordinate of the copy 0.000001 degree toward zero, measures that step in meters
     * and divides the accuracy by it; the digit count of the rounded ratio is then subtracted from
     * 7. Example: a latitude step is about 0.11 m, so 10 m accuracy gives a ratio near 90, which
     * has two digits, giving 5 decimals. Accuracy below one step gives 7.
     */
    private static int getMeaningfulDigits(Location location, Location copy, boolean isLatitude){

        copy.set(location);

        if (isLatitude) {
            copy.setLatitude(location.getLatitude() + ((location.getLatitude() > 0)
                    ? -0.000001
                    : 0.000001));
        } else {
            copy.setLongitude(location.getLongitude() + ((location.getLongitude() > 0)
                    ? -0.000001
                    : 0.000001));
        }

        float differenceInMeters = location.distanceTo(copy);
        float accuracyInDepthNumber = location.getAccuracy() / differenceInMeters;

        if (accuracyInDepthNumber >= 1) {
            return 7 - Integer.toString(Math.round(accuracyInDepthNumber)).length();
        } else {
            return 7;
        }
    }

    /**
     * Reverses packBase64: the string is 'geo', a type char ('G' for GPS, 'g' for GSM), then
     * Base64 of 16 little-endian bytes. The timestamp is not stored and comes back as 0, and Fused
     * or other types, packed as 'g', come back as GSM.
     */
    public static GeoTag decodeBase64(String base64) throws IllegalArgumentException {
        if (base64.startsWith("geo") == false) {
            throw new IllegalArgumentException("does not start with  'geo'");
        }

        final GeoType type;
        char typeCh = base64.charAt(3);
        switch (typeCh) {
            case 'G':
                type = GeoType.GPS;
                break;
            case 'g':
                type = GeoType.GSM;
                break;
            default:
                throw new RuntimeException("cant' parse: Bad GetType char: "+typeCh);
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(
                base64.substring(4)
        )).order(ByteOrder.LITTLE_ENDIAN);

        // Coordinates are fixed-point in units of 1e-7 degree, and accuracies are shorts in tenths
        // of a meter.
        final double latitude = byteBuffer.getInt() / 10000000.0;
        final double longitude = byteBuffer.getInt() / 10000000.0;
        final double altitude = byteBuffer.getFloat();
        final float precision = byteBuffer.getShort() * 0.1f;
        final float altitudePrecision = byteBuffer.getShort() * 0.1f;

        return new GeoTag(
                latitude, longitude,
                precision,
                altitude, altitudePrecision,
                type,
                0
        );
    }


    /**
     * NaN fields are left out, and the timestamp is written in whole seconds, matching the JSON
     * constructor.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("latitude", latitude);
        json.put("longitude", longitude);

        if (!Float.isNaN(precision)) {
            json.put("precision", precision);
        }

        if (!Double.isNaN(altitude)) {
            json.put("altitude", altitude);
        }

        if (!Float.isNaN(altitude_precision)) {
            json.put("altitude_precision", altitude_precision);
        }

        json.put("type", type.toServerType().name().toLowerCase());

        json.put("timestamp", timestamp / 1000);

        return json;
    }

    public String toJsonString() {

        try {
            return toJson().toString();
        } catch (JSONException e) {
            Log.e("io.prover.NetRequest", "toJsonString: ", e);
            return "";
        }
    }

    /**
     * Same as toJson but without the timestamp.
     */
    public String toJsonServerString() {

        try {
            JSONObject json = toJson();
            json.remove("timestamp");
            return json.toString();
        } catch (JSONException e) {
            Log.e("io.prover.NetRequest", "toJsonString: ", e);
            return "";
        }
    }

    public String packBase64() {
        // The layout is 4+4+4+2+2 = 16 bytes. Example: latitude 10.5 is stored as the int
        // 105000000, and precision 5.5 m as the short 55.
        final ByteBuffer data = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt((int) (this.latitude * 10000000));
        data.putInt((int) (this.longitude * 10000000));
        data.putFloat((float) this.altitude);
        data.putShort((short) (this.precision * 10));
        data.putShort((short) (this.altitude_precision * 10));

        // Every type other than GPS is tagged 'g'.
        return "geo" + (this.type == GeoType.GPS ? "G" : "g") + Base64.encodeBase64(data.array());
    }

    public boolean hasAltitude() {
        return !Double.isNaN(this.altitude);
    }

    /**
     * Output is latitude, longitude, an optional signed whole-meter altitude, then the terminating
     * '/', for example +37.785987-122.399123+12/.
     */
    public String getIso6709coordinatesString() {

        if (hasAltitude()) {
            return String.format(
                Locale.US,
                    "%s%s%+.0f/",
                    getLatitudeIso6709String(),
                    getLongitudeIso6709String(),
                    altitude
            );
        }
        return String.format(
            Locale.US,
            "%s%s/",
            getLatitudeIso6709String(),
            getLongitudeIso6709String()
        );
    }

    /**
     * Example: +37.785987
     */
    private String getLatitudeIso6709String() {
        // Builds a format such as %+09.5f for 5 digits. The width counts the sign, two integer
        // digits, the point and the decimals, and zero-padding keeps two integer digits, e.g.
        // +07.12345.
        if (latitudeMeaningfulDigits > 0){
            String template = String.format(
                    Locale.US,
                    "%%+0%d.%df",
                    latitudeMeaningfulDigits + 4,
                    latitudeMeaningfulDigits
            );
            return String.format(
                    Locale.US,
                    template,
                    latitude
            );
        } else {
            return String.format(Locale.US, "%+010.6f", latitude);
        }
    }

    /**
     * Example: +122.399123
     */
    private String getLongitudeIso6709String() {
        // The width adds one more for the three integer digits of longitude; e.g. %+010.5f gives
        // -008.12345.
        if (longitudeMeaningfulDigits > 0) {
            String template = String.format(
                    Locale.US,
                    "%%+0%d.%df",
                    longitudeMeaningfulDigits + 5,
                    longitudeMeaningfulDigits
            );
            return String.format(
                    Locale.US,
                    template,
                    longitude
            );
        } else {
            return String.format(Locale.US, "%+011.6f", longitude);
        }
    }
}
