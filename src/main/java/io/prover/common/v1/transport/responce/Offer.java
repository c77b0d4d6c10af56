/*
 * Builds immutable offers for the supported order types and writes them back to JSON. An offer can
 * come from a server response (through the public constructors or the parse factories), from JSON
 * that toJson wrote earlier, or from a locally made fake. The server sends absolute times in
 * seconds next to its own current time. Each expiry becomes a local epoch-millisecond deadline:
 * the server-side duration is added to the local receive time and 5000 ms are subtracted. toJson
 * reverses that arithmetic and also stores the receive time and fake flag, so the JSONObject-only
 * constructor rebuilds the same deadlines later.
 */
package io.prover.common.v1.transport.responce;

import io.prover.common.transport.OrderType;
import io.prover.common.util.JSONObjectHelper;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IOffer;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final and set once per constructor. Price fields can be null when the JSON lacked
 * a price. Types without a swype or hash stage keep 0 for that stage's expiry time.
 */
public class Offer implements IOffer {
    private final static String KEY_VALID_UNTIL = "until_datetime";
    private final static String KEY_SWYPE_OFFER_VALID_UNTIL = "request_swype_until_datetime";
    private final static String KEY_HASH_OFFER_VALID_UNTIL = "send_hash_until_datetime";
    /**
     * Only toJson writes keys "t" and "f", and only the JSONObject-only constructor reads them;
     * server offers do not carry them.
     */
    private final static String KEY_LOCAL_TIMESTAMP = "t";
    private final static String KEY_OFFER_ID = "offer_id";
    private final static String KEY_ORDER_TYPE = "type";
    private final static String KEY_PRICE = "price";
    private final static String KEY_SWYPE_PRICE = "request_swype_price";
    private final static String KEY_HASH_PRICE = "send_hash_price";
    private final static String KEY_TIMESTAMP = "current_datetime";
    private final static String KEY_FAKE = "f";
    /**
     * Local-clock deadlines in epoch milliseconds, each already reduced by the 5000 ms margin;
     * expireTime is the one that isOutdated and timeToExpire test.
     */
    private final long expireTime;
    private final long swypeExpireTime;
    private final long hashExpireTime;
    /**
     * Local epoch milliseconds at which the offer was received or built; it anchors every deadline
     * and is needed to turn a deadline back into server seconds.
     */
    private final long timestamp;
    private final String offerId;
    private final OrderType orderType;
    private final Coins maxPrice;
    private final Coins swypePrice;
    private final Coins hashPrice;
    /**
     * The server's current time in seconds when it sent the offer, used as the base for converting
     * between server seconds and local durations.
     */
    private final long serverOfferCreateTime;
    private final boolean fake;

    /**
     * For a fresh server response: the receive time is taken now and the offer is never fake.
     */
    public Offer(OrderType type, JSONObject jsonOffer) throws JSONException {
        this(type, jsonOffer, System.currentTimeMillis(), false);
    }

    /**
     * Shared parser for server JSON and for JSON written by toJson. The caller supplies the local
     * anchor time, so a restored offer keeps its original deadlines instead of restarting them.
     * Throws JSONException when offer_id or current_datetime is missing.
     */
    private Offer(OrderType type, JSONObject jsonOffer, long timestamp, boolean fake) throws JSONException {
        orderType = type;

        JSONObjectHelper assistant = new JSONObjectHelper(jsonOffer);

        offerId = jsonOffer.getString(KEY_OFFER_ID);

        long swypeExpireTime;
        long hashExpireTime;
        Coins maxPrice;
        Coins hashPrice;
        Coins swypePrice;
        long validUntil;

        serverOfferCreateTime = jsonOffer.getLong(KEY_TIMESTAMP);
        this.timestamp = timestamp;
        switch (type) {
            case QrCode: {
                BigInteger maxPriceValue = assistant.getUnsignedBigInteger(KEY_PRICE, true);
                maxPrice = new Coins(maxPriceValue, 6);
                // Example: current_datetime 1000 and until_datetime 1060 give 60 s, so with anchor
                // T the deadline is T + 60000 - 5000 = T + 55000.
                long validTimeInSeconds = jsonOffer.getLong(KEY_VALID_UNTIL) - serverOfferCreateTime;
                long validTimeAbsolute = timestamp + validTimeInSeconds * 1000L - 5000L;
                validUntil = validTimeAbsolute;
                swypeExpireTime = 0L;
                hashExpireTime = 0L;
                swypePrice = null;
                hashPrice = null;
                break;
            }
            case SwypeFast:
            case SwypeFull:
            case SwypeServerDefault: {
                // Both stages are measured from the same server creation time, so each keeps its
                // own server-side duration.
                long swypeValidTimeInSeconds = jsonOffer.getLong(KEY_SWYPE_OFFER_VALID_UNTIL) - serverOfferCreateTime;
                long hashValidTimeInSeconds = jsonOffer.getLong(KEY_HASH_OFFER_VALID_UNTIL) - serverOfferCreateTime;
                swypeExpireTime = timestamp +
                        swypeValidTimeInSeconds * 1000L - 5000L;
                hashExpireTime = timestamp +
                        hashValidTimeInSeconds * 1000L - 5000L;
                BigInteger swypePriceValue = assistant.getUnsignedBigInteger(KEY_SWYPE_PRICE, true);
                BigInteger hashPriceValue = assistant.getUnsignedBigInteger(KEY_HASH_PRICE, true);
                swypePrice = swypePriceValue == null? null: new Coins(swypePriceValue, 6);
                hashPrice = hashPriceValue == null? null:new Coins(hashPriceValue, 6);
                // A combined price exists only when both stage prices were present; 3 and 4 give
                // 7, but a missing hash price leaves maxPrice null.
                if(swypePrice == null || hashPrice == null) {
                    maxPrice = null;
                } else {
                    maxPrice = swypePrice.add(hashPrice);
                }
                // The overall expiry follows the swype stage, not the hash stage.
                validUntil = swypeExpireTime;
                break;
            }
            case HashNoSwype: {
                long validTimeInSeconds = jsonOffer.getLong(KEY_HASH_OFFER_VALID_UNTIL) - serverOfferCreateTime;
                long validTimeAbsolute = timestamp + validTimeInSeconds * 1000L - 5000L;
                validUntil = validTimeAbsolute;
                swypeExpireTime = 0L;
                // With no swype stage, the hash deadline is also the overall deadline, and the
                // hash price doubles as the max price.
                hashExpireTime = validTimeAbsolute;
                swypePrice = null;
                BigInteger maxPriceValue = assistant.getUnsignedBigInteger(KEY_HASH_PRICE, true);
                if(maxPriceValue != null) {
                    maxPrice = new Coins(maxPriceValue, 6);
                    hashPrice = maxPrice;
                } else {
                    maxPrice = null;
                    hashPrice = null;
                }
                break;
            }
            default:
                // An order type without a branch fails here with an unchecked exception rather
                // than a JSONException.
                throw new RuntimeException("Not implemented for: " + type.name());
        }

        expireTime = validUntil;
        this.hashPrice = hashPrice;
        this.swypePrice = swypePrice;
        this.swypeExpireTime = swypeExpireTime;
        this.hashExpireTime = hashExpireTime;
        this.maxPrice = maxPrice;

        this.fake = fake;
    }

    /**
     * Takes already computed local deadlines and raw BigInteger amounts; null amounts stay null
     * rather than becoming zero Coins.
     */
    public Offer(OrderType type,
                 String offerId,
                 long timestamp,
                 long expireTime,
                 BigInteger maxPrice,
                 BigInteger swypePrice,
                 BigInteger hashPrice,
                 boolean fake,
                 long swypeExpireTime,
                 long hashExpireTime,
                 long serverOrderCreateTime) {
        this.offerId = offerId;
        this.timestamp = timestamp;
        this.expireTime = expireTime;
        this.orderType = type;
        this.maxPrice = maxPrice == null ? null : new Coins(maxPrice, 6);
        this.swypePrice = swypePrice == null ? null : new Coins(swypePrice, 6);
        this.hashPrice = hashPrice == null ? null : new Coins(hashPrice, 6);
        this.fake = fake;
        this.swypeExpireTime = swypeExpireTime;
        this.hashExpireTime = hashExpireTime;
        this.serverOfferCreateTime = serverOrderCreateTime;
    }

    /**
     * Used only by fake. The swype and hash prices are each half the max price by integer
     * division, so an odd amount loses one unit. The server time is taken from the local clock in
     * seconds.
     */
    private Offer(OrderType type,
                  String offerId,
                  long timestamp,
                  long validUntil,
                  long validForHashesUntil,
                  BigInteger maxPrice,
                  boolean fake) {
        this.offerId = offerId;
        this.timestamp = timestamp;
        this.expireTime = validUntil;
        this.swypeExpireTime = validUntil;
        this.hashExpireTime = validForHashesUntil;
        this.orderType = type;
        this.maxPrice = new Coins(maxPrice, 6);
        this.hashPrice = new Coins(maxPrice.divide(BigInteger.valueOf(2)), 6);
        this.swypePrice = this.hashPrice;
        this.fake = fake;
        this.serverOfferCreateTime = System.currentTimeMillis() / 1000L;
    }

    /**
     * Restores an offer written by toJson. The type comes from its stored ordinal, so reordering
     * OrderType constants changes what saved offers decode to. The fake flag is set by the mere
     * presence of key "f", whatever its value.
     */
    public Offer(JSONObject jsonOffer) throws JSONException {
        this(OrderType.values()[jsonOffer.getInt(KEY_ORDER_TYPE)],
                jsonOffer,
                jsonOffer.getLong(KEY_LOCAL_TIMESTAMP),
                jsonOffer.has(KEY_FAKE));
    }

    /**
     * Computes the deadline the same way as the QrCode branch of the JSON constructor, anchored at
     * the current time; no swype or hash deadlines or prices are set.
     */
    public static Offer parseQrCode(JSONObject jsonOffer) throws JSONException {
        JSONObjectHelper assistant = new JSONObjectHelper(jsonOffer);

        final String offerId = jsonOffer.getString(KEY_OFFER_ID);
        // Despite its name this holds the absolute until_datetime; subtracting current_datetime
        // below turns it into a duration.
        final long validTimeInSeconds = jsonOffer.getLong(KEY_VALID_UNTIL);
        final long timestamp = jsonOffer.getLong(KEY_TIMESTAMP);

        final long timestampLocal = System.currentTimeMillis();
        BigInteger maxPrice = assistant.getUnsignedBigInteger(KEY_PRICE, true);
        final long timeToExpire = timestampLocal + (validTimeInSeconds - timestamp) * 1000L - 5000L;

        return new Offer(OrderType.QrCode,
                offerId,
                timestampLocal,
                timeToExpire,
                maxPrice,
                null,
                null,
                false,
                0L,
                0L,
                timestamp);
    }

    /**
     * For the swype order types: the swype deadline serves as both the overall and the swype
     * expiry, and the hash deadline is computed separately from send_hash_until_datetime.
     */
    public static Offer parseSwype(OrderType type, JSONObject jsonOffer) throws JSONException {
        JSONObjectHelper assistant = new JSONObjectHelper(jsonOffer);

        final String offerId = jsonOffer.getString(KEY_OFFER_ID);
        final long timestamp = jsonOffer.getLong(KEY_TIMESTAMP);

        final long timestampLocal = System.currentTimeMillis();
        final long expireTime = jsonOffer.getLong(KEY_SWYPE_OFFER_VALID_UNTIL);
        final long validFor = expireTime - timestamp;
        final long validUntil = timestampLocal + validFor * 1000L - 5000L;

        final long validForHashesSeconds = jsonOffer.getLong(KEY_HASH_OFFER_VALID_UNTIL);
        final long validForHashes = validForHashesSeconds - timestamp;
        final long validUntilHashes = timestampLocal + validForHashes * 1000L - 5000L;

        BigInteger price = assistant.getUnsignedBigInteger(KEY_SWYPE_PRICE, true);
        BigInteger hashPrice = assistant.getUnsignedBigInteger(KEY_HASH_PRICE, true);
        BigInteger maxPrice = price == null || hashPrice == null ? null : price.add(hashPrice);
        return new Offer(type,
                offerId,
                timestampLocal,
                validUntil,
                maxPrice,
                price,
                hashPrice,
                false,
                validUntil,
                validUntilHashes,
                timestamp);
    }

    /**
     * The overall, swype and hash deadlines are all set to the one hash deadline. The hash price
     * is passed as both the max and the hash price, with no swype price.
     */
    public static Offer parseSwypeHashNoSwype(
            OrderType type,
            JSONObject jsonOffer) throws JSONException {
        JSONObjectHelper assistant = new JSONObjectHelper(jsonOffer);
        final String offerId = jsonOffer.getString(KEY_OFFER_ID);
        final long timestamp = jsonOffer.getLong(KEY_TIMESTAMP);

        final long timestampLocal = System.currentTimeMillis();
        final long validForSeconds = jsonOffer.getLong(KEY_HASH_OFFER_VALID_UNTIL);
        final long validFor = validForSeconds - timestamp;
        final long validUntil = timestampLocal + validFor * 1000L - 5000L;

        BigInteger maxPrice = assistant.getUnsignedBigInteger(KEY_HASH_PRICE, true);
        return new Offer(type,
                offerId,
                timestampLocal,
                validUntil,
                maxPrice,
                null,
                maxPrice,
                false,
                validUntil,
                validUntil,
                timestamp);
    }

    /**
     * Offer id "fake" with max price 1000000, so 500000 per stage. The overall and swype expiry
     * fall in one minute and the hash expiry in five. The offer is marked fake so toJson writes
     * key "f".
     */
    public static Offer fake(OrderType type) {
        long now = System.currentTimeMillis();
        return new Offer(
                type,
                "fake",
                now,
                now + 60 * 1000L,
                now + 5 * 60 * 1000L,
                BigInteger.valueOf(1000000L),
                true);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObjectHelper assistant = new JSONObjectHelper(jsonObject);

        // Stored as the ordinal, which the JSONObject-only constructor reads back through
        // values()[...].
        jsonObject.put(KEY_ORDER_TYPE, orderType.ordinal());
        jsonObject.put(KEY_OFFER_ID, offerId);

        // Writing the local anchor lets the restoring constructor reproduce the same deadlines
        // from the server-second values below.
        jsonObject.put(KEY_LOCAL_TIMESTAMP, timestamp);

        jsonObject.put(KEY_TIMESTAMP, serverOfferCreateTime);
        if (fake) {
            jsonObject.put(KEY_FAKE, 1);
        }

        // Only the types that can be built from JSON can be written; other types throw.
        switch (orderType) {
            case QrCode: {
                assistant.put(KEY_PRICE, maxPrice.amount);

                // Reverses the parsing arithmetic: with anchor T, deadline T + 55000 and server
                // time 1000, (55000 + 5000) / 1000 = 60, written as 1060. Integer division
                // truncates, so any fraction of a second after the anchor is dropped.
                long validTimeSec = (expireTime + 5000L - timestamp) / 1000L;
                long validForServerSec = validTimeSec + serverOfferCreateTime;
                jsonObject.put(KEY_VALID_UNTIL, validForServerSec);
                break;
            }
            case SwypeFast:
            case SwypeFull:
            case SwypeServerDefault: {
                // Swype validity is derived from expireTime, which for these types equals the
                // swype deadline.
                long swypeValidTime = (expireTime - timestamp + 5000L) / 1000L + serverOfferCreateTime;
                long hashValidTime = (hashExpireTime - timestamp + 5000L) / 1000L + serverOfferCreateTime;

                jsonObject.put(KEY_SWYPE_OFFER_VALID_UNTIL, swypeValidTime);
                jsonObject.put(KEY_HASH_OFFER_VALID_UNTIL, hashValidTime);

                assistant.put(KEY_SWYPE_PRICE, swypePrice.amount);
                assistant.put(KEY_HASH_PRICE, hashPrice.amount);
                break;
            }
            case HashNoSwype: {
                // Only the hash deadline and hash price are written, matching what the HashNoSwype
                // branch of the parser reads.
                long hashOnlyValidTime = (hashExpireTime - timestamp + 5000L) / 1000L + serverOfferCreateTime;
                jsonObject.put(KEY_HASH_OFFER_VALID_UNTIL, hashOnlyValidTime);
                assistant.put(KEY_HASH_PRICE, hashPrice.amount);
                break;
            }
            default: {
                throw new RuntimeException("NOt implemented for: " + orderType.name());
            }
        }

        return jsonObject;
    }

    @Override
    public boolean isOutdated() {
        // Compares against the local clock, so changing the device clock after parsing shifts the
        // result.
        return System.currentTimeMillis() > expireTime;
    }

    @Override
    public long timeToExpire(int side) {
        // Only side 2 sees the real remaining time; any other value is treated as never expiring.
        if (side != 2) {
            return Long.MAX_VALUE;
        }
        // Becomes negative once the deadline has passed.
        return expireTime - System.currentTimeMillis();
    }

    @Override
    public Coins maxPrice() {
        // Can be null, for example for a swype offer missing either stage price.
        return maxPrice;
    }

    @Override
    public OrderType orderType() {
        return orderType;
    }

    @Override
    public boolean isFake() {
        return fake;
    }

    @Override
    public String offerId() {
        return offerId;
    }
}
