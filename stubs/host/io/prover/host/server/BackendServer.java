// Local replacement of the app's backend (the server ProverTransport talks to), for runs and tests:
// an HTTP server on 127.0.0.1 with in-memory accounts. Sign-in is a plain stand-in (any e-mail login gets
// a session, and a new account starts with 10 PF) and so is billing verification (no purchase
// token is valid: nothing is ever paid). Quotes, products, offers, withdrawals, swype code orders
// and file hash postings are served for real, with withdrawals and postings booked on the balance,
// and so is the verification of files against the hashes posted (see its block). Replies follow
// the paths and shapes the app's requests name; errors are {"error": name, "message": text} with
// a 4xx status. Game results are a plain stand-in (see their block).
package io.prover.host.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    static final BigInteger START_BALANCE = BigInteger.valueOf(10_000_000);
    static final BigInteger WITHDRAW_FEE = BigInteger.valueOf(50_000);
    static final BigInteger WITHDRAW_MIN = BigInteger.valueOf(1_000_000);

    private final HttpServer server;
    /** token -> login */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** login -> balance in micro-PF */
    private final Map<String, BigInteger> balances = new HashMap<>();

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on a free loopback port. */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static final class Reply extends Exception {
        final int code;

        Reply(int code, String body) {
            super(body);
            this.code = code;
        }
    }

    private static Reply error(int code, String error, String message) {
        return new Reply(code, "{\"error\":\"" + error + "\",\"message\":\"" + message + "\"}");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            body = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), exchange, params(exchange));
        } catch (Reply reply) {
            code = reply.code;
            body = reply.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String route, HttpExchange exchange, Map<String, String> p) throws Reply {
        switch (route) {
            case "POST /auth/Auth/SignIn":
                return signIn(p.get("login"));
            case "GET /payments/Payments/Quotes":
                return "{\"USD\":0.05,\"EUR\":0.046}";
            case "GET /verification/Verification/HashCash":
            case "POST /verification/Verification/Start":
            case "PUT /verification/Verification/File":
            case "GET /verification/Verification/Result":
                return verification(route, exchange, p);
            case "GET /json":
                // the IP location lookup (LocationProviderByIP): a loopback caller has no position
                return "{\"status\":\"fail\",\"message\":\"private range\",\"query\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}";
        }
        String login = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
        if (login == null) {
            throw error(401, "NoSession", "Please sign in");
        }
        switch (route) {
            case "PUT /referral/Referral/Referrer":
                return setReferrer(login, p.get("code"), p.get("email"));
            case "GET /referral/Referral/Referrer":
                synchronized (referrers) {
                    String referrer = referrers.get(login);
                    return referrer == null ? "{}" : referralUser(referrer, false);
                }
            case "GET /referral/Referral/User":
                return referralUser(login, p.get("code"), p.get("email"), "true".equals(p.get("withReferrals")));
            case "GET /payments/Payments/Balance":
                synchronized (balances) {
                    return "{\"balance\":" + balances.get(login) + "}";
                }
            case "GET /payments/Payments/Products":
                // the ids are the store's product ids (BillingController's SKU list)
                return "{\"data\":[{\"id\":\"prover_usd_1\",\"amount\":10,\"discount\":0},"
                        + "{\"id\":\"prover_usd_5\",\"amount\":50,\"discount\":0.25},"
                        + "{\"id\":\"prover_usd_10\",\"amount\":100,\"discount\":0.5}]}";
            case "PUT /payments/Payments/Purchase":
                throw error(400, "PurchaseTokenInvalid", "The purchase token is not valid");
            case "GET /payments/Payments/WithdrawInfo":
                return "{\"fee\":" + WITHDRAW_FEE + ",\"minAmount\":" + WITHDRAW_MIN + "}";
            case "POST /payments/Payments/Withdraw":
                return withdraw(login, p.get("address"), p.get("amount"));
            case "GET /orders/Orders/Offer":
                return offer(p.get("type"));
            case "POST /orders/Orders/SwypeCode":
                return orderSwypeCode(login, p.get("offerId"));
            case "POST /orders/Orders/FileHash":
                return postFileHash(login, p.get("orderId"), p.get("fileHash"), "true".equals(p.get("swypeConfirmed")));
            case "GET /game/Game/Result":
            case "POST /game/Game/Result":
                return game(route, login, p);
            default:
                throw error(404, "NotFound", "No such request: " + route);
        }
    }

    private String signIn(String login) throws Reply {
        if (login == null || login.isEmpty()) {
            throw error(400, "LoginRequired", "Enter a login");
        }
        if (!login.matches("[^@\\s]+@[^@\\s]+")) {
            throw error(400, "BadLogin", "The login is an e-mail address");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, login);
        synchronized (balances) {
            balances.putIfAbsent(login, START_BALANCE);
        }
        return "{\"token\":\"" + token + "\"}";
    }

    /** amount is in PF (decimal); the fee is taken on top of it. */
    private String withdraw(String login, String address, String amountPf) throws Reply {
        if (address == null || address.isEmpty()) {
            throw error(400, "AddressRequired", "Enter an address");
        }
        BigInteger amount;
        try {
            amount = new BigDecimal(amountPf).movePointRight(6).setScale(0, RoundingMode.HALF_UP).toBigInteger();
        } catch (RuntimeException e) {
            throw error(400, "BadAmount", "Not an amount: " + amountPf);
        }
        if (amount.compareTo(WITHDRAW_MIN) < 0) {
            throw error(400, "AmountTooSmall", "The least amount to send is 1 PF");
        }
        synchronized (balances) {
            BigInteger before = balances.get(login);
            BigInteger after = before.subtract(amount).subtract(WITHDRAW_FEE);
            if (after.signum() < 0) {
                throw error(400, "NotEnoughFunds", "Not enough funds");
            }
            balances.put(login, after);
            return "{\"balanceBefore\":" + before + ",\"balanceAfter\":" + after + "}";
        }
    }

    // Referrals: every user who has signed in has an invite code (made from the login) and may
    // name one referrer, by code or by e-mail (the login); the tree is kept as login -> referrer.

    /** login -> the login of the user who invited them */
    private final Map<String, String> referrers = new HashMap<>();

    /** Six characters from the SHA-256 of the login. */
    private static String referralCode(String login) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(login.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(alphabet.charAt((hash[i] & 0xff) % alphabet.length()));
        }
        return code.toString();
    }

    /** The login with this code or e-mail among the users who have signed in, else a 404. */
    private String findUser(String code, String email) throws Reply {
        synchronized (balances) {
            for (String login : balances.keySet()) {
                if (code != null ? referralCode(login).equals(code) : login.equalsIgnoreCase(email)) {
                    return login;
                }
            }
        }
        throw error(404, "NoSuchReferrer", "No user has the code or e-mail " + (code != null ? code : email));
    }

    private String setReferrer(String login, String code, String email) throws Reply {
        if (code == null && email == null) {
            throw error(400, "ReferrerRequired", "Enter a code or an e-mail");
        }
        String referrer = findUser(code, email);
        synchronized (referrers) {
            // the new referrer may not be the user or someone the user invited, directly or not
            for (String up = referrer; up != null; up = referrers.get(up)) {
                if (up.equals(login)) {
                    throw error(400, "BadReferrer", "You can't be invited by yourself or by someone you invited");
                }
            }
            referrers.put(login, referrer);
        }
        return "{\"referrer\":\"" + referralCode(referrer) + "\"}";
    }

    private String referralUser(String login, String code, String email, boolean withReferrals) throws Reply {
        String user = code == null && email == null ? login : findUser(code, email);
        synchronized (referrers) {
            return referralUser(user, withReferrals);
        }
    }

    /** Called holding referrers: the logins the user invited, sorted. */
    private List<String> directReferrals(String login) {
        List<String> direct = new ArrayList<>();
        for (Map.Entry<String, String> entry : referrers.entrySet()) {
            if (entry.getValue().equals(login)) {
                direct.add(entry.getKey());
            }
        }
        Collections.sort(direct);
        return direct;
    }

    /** Called holding referrers: the users invited directly or by someone the user invited. */
    private int totalReferrals(String login) {
        int total = 0;
        for (String referral : directReferrals(login)) {
            total += 1 + totalReferrals(referral);
        }
        return total;
    }

    /** Called holding referrers. The e-mail is masked after its first character. */
    private String referralUser(String login, boolean withReferrals) {
        List<String> direct = directReferrals(login);
        StringBuilder referrals = new StringBuilder();
        for (String referral : direct) {
            referrals.append(referrals.length() == 0 ? "" : ",").append(referralUser(referral, false));
        }
        int at = login.indexOf('@');
        String masked = login.charAt(0) + (at > 1 ? login.substring(1, at).replaceAll(".", "*") + login.substring(at) : "***");
        return "{\"code\":\"" + referralCode(login) + "\",\"emailMasked\":\"" + masked
                + "\",\"directReferralsCount\":" + direct.size() + ",\"totalReferralsCount\":" + totalReferrals(login)
                + (withReferrals ? ",\"referrals\":[" + referrals + "]" : "") + "}";
    }

    /** Prices in micro-PF: a QR code 0.1 PF, a swype code 0.2 PF, posting a hash 0.3 PF. */
    private String offer(String type) throws Reply {
        long qr = 0, swype = 0, hash = 0;
        if ("QrCode".equals(type)) {
            qr = 100_000;
        } else if ("SwypeFast".equals(type) || "SwypeFull".equals(type) || "SwypeServerDefault".equals(type)) {
            swype = 200_000;
            hash = 300_000;
        } else if ("HashNoSwype".equals(type) || "FileHash".equals(type)) {
            hash = 300_000;
        } else {
            throw error(400, "BadOrderType", "Unknown order type: " + type);
        }
        long now = System.currentTimeMillis() / 1000;
        String id = UUID.randomUUID().toString();
        issuedOffers.put(id, new IssuedOffer(BigInteger.valueOf(qr + swype + hash), swype > 0, now + 60));
        return "{\"offer_id\":\"" + id + "\",\"current_datetime\":" + now
                + ",\"until_datetime\":" + (now + 60) + ",\"request_swype_until_datetime\":" + (now + 60)
                + ",\"send_hash_until_datetime\":" + (now + 300) + ",\"price\":" + (qr + swype + hash)
                + ",\"request_swype_price\":" + swype + ",\"send_hash_price\":" + hash + "}";
    }

    // ---- Verification of files, and the hashes registered in the blockchain ----
    // A session costs a hashcash task: the answer must start with the task's base and the file's
    // hash, and its SHA-1 must start with HASHCASH_DIFFICULTY zero bits. The file uploaded must
    // have the hash the session was opened for (SHA-256, Base64). A registered hash is found in
    // the blockchain, which makes a block a minute from GENESIS; a hash that was only checked
    // before is a known hash; any other is not found. The swype code search is a stand-in: the
    // result says what registerHash was told.

    static final int HASHCASH_DIFFICULTY = 12;
    static final long GENESIS = 1_500_000_000L;
    static final long BLOCK_SECONDS = 60;

    private static final class Registration {
        final String swypeCode;
        final boolean swypeCodeFound;
        final long orderedAt;
        final long postedAt;

        Registration(String swypeCode, boolean swypeCodeFound, long orderedAt, long postedAt) {
            this.swypeCode = swypeCode;
            this.swypeCodeFound = swypeCodeFound;
            this.orderedAt = orderedAt;
            this.postedAt = postedAt;
        }
    }

    /** Base64 hash -> registration */
    private final Map<String, Registration> registeredHashes = new ConcurrentHashMap<>();
    private final java.util.Set<String> checkedHashes = ConcurrentHashMap.newKeySet();
    private final java.util.Set<String> hashCashBases = ConcurrentHashMap.newKeySet();
    /** verification id -> hash the session was opened for */
    private final Map<String, String> verificationHashes = new ConcurrentHashMap<>();
    /** verification id -> result JSON, once the file came */
    private final Map<String, String> verificationResults = new ConcurrentHashMap<>();

    /**
     * Registers a posted file hash (SHA-256 of the file) as a blockchain transaction made now.
     * swypeCode is the code ordered for the video at orderedAtMillis (null if none was), and
     * swypeCodeFound whether the video was confirmed to show it.
     */
    public void registerHash(byte[] fileHash, String swypeCode, long orderedAtMillis, boolean swypeCodeFound) {
        registeredHashes.put(java.util.Base64.getEncoder().encodeToString(fileHash),
                new Registration(swypeCode, swypeCodeFound, orderedAtMillis / 1000, System.currentTimeMillis() / 1000));
    }

    private String verification(String route, HttpExchange exchange, Map<String, String> p) throws Reply {
        String id = p.get("verificationId");
        switch (route) {
            case "GET /verification/Verification/HashCash": {
                String base = UUID.randomUUID().toString().replace("-", "");
                hashCashBases.add(base);
                return "{\"base\":\"" + base + "\",\"difficulty\":" + HASHCASH_DIFFICULTY + "}";
            }
            case "POST /verification/Verification/Start": {
                String base = p.get("base");
                String hash = p.get("fileHash");
                String answer = p.get("answer");
                if (base == null || hash == null || answer == null || !hashCashBases.remove(base)) {
                    throw error(400, "HashCashTaskUnknown", "The proof-of-work task is unknown or used");
                }
                if (!answer.startsWith(base + hash) || !zeroBits(digest("SHA-1", answer.getBytes(StandardCharsets.UTF_8)), HASHCASH_DIFFICULTY)) {
                    throw error(400, "HashCashWrong", "The proof of work is wrong");
                }
                id = UUID.randomUUID().toString();
                verificationHashes.put(id, hash);
                return "{\"verificationId\":\"" + id + "\"}";
            }
            case "PUT /verification/Verification/File": {
                String expected = id == null ? null : verificationHashes.get(id);
                if (expected == null) {
                    throw error(404, "NoSuchVerification", "No such verification");
                }
                String hash = java.util.Base64.getEncoder().encodeToString(digest("SHA-256", (byte[]) exchange.getAttribute("body")));
                if (!hash.equals(expected)) {
                    throw error(400, "FileHashMismatch", "The file sent is not the file checked");
                }
                verificationResults.put(id, verificationResult(hash));
                checkedHashes.add(hash);
                return "{}";
            }
            default: {
                if (id == null || !verificationHashes.containsKey(id)) {
                    throw error(404, "NoSuchVerification", "No such verification");
                }
                String result = verificationResults.get(id);
                if (result == null) {
                    throw error(409, "FileNotSent", "The file was not sent yet");
                }
                return result;
            }
        }
    }

    private String verificationResult(String hash) {
        Registration registration = registeredHashes.get(hash);
        StringBuilder json = new StringBuilder("{\"fileHash\":\"").append(hash).append("\",\"hasMontage\":false,\"status\":");
        if (registration == null) {
            return json.append(checkedHashes.contains(hash) ? "\"KnownHash\"}" : "\"NothingFound\"}").toString();
        }
        // The transaction is in the first block made at or after its posting.
        long submitBlock = (registration.postedAt - GENESIS + BLOCK_SECONDS - 1) / BLOCK_SECONDS;
        json.append("\"FoundInBlockchain\",\"submitTransactionInfo\":{\"blockInfo\":").append(blockInfo(submitBlock))
                .append(",\"transactionHash\":\"").append(hex(digest("SHA-256", (hash + registration.postedAt).getBytes(StandardCharsets.UTF_8)))).append("\"}");
        if (registration.swypeCode != null) {
            // The code was made from the last block before the order.
            json.append(",\"referenceBlockInfo\":").append(blockInfo((registration.orderedAt - GENESIS) / BLOCK_SECONDS))
                    .append(",\"swypeSearch\":{\"swypeCode\":\"").append(registration.swypeCode)
                    .append("\",\"found\":").append(registration.swypeCodeFound).append("}");
        }
        return json.append("}").toString();
    }

    private static String blockInfo(long height) {
        return "{\"blockHeight\":" + height + ",\"blockTimestamp\":" + (GENESIS + height * BLOCK_SECONDS) + "}";
    }

    private static boolean zeroBits(byte[] digest, int bits) {
        for (int i = 0; i < bits; i++) {
            if ((digest[i / 8] & (0x80 >>> (i % 8))) != 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return java.security.MessageDigest.getInstance(algorithm).digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
    // ---- end of verification ----

    /** offer id -> what it was issued for */
    private final Map<String, IssuedOffer> issuedOffers = new ConcurrentHashMap<>();
    /** order id -> swype code order */
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private static final class IssuedOffer {
        final BigInteger price;
        final boolean swype;
        final long orderUntil;

        IssuedOffer(BigInteger price, boolean swype, long orderUntil) {
            this.price = price;
            this.swype = swype;
            this.orderUntil = orderUntil;
        }
    }

    private static final class Order {
        final String login;
        final String swypeCode;
        final BigInteger price;
        final long orderedAt = System.currentTimeMillis();
        String fileHash;
        boolean confirmed;
        long postedAt;

        Order(String login, String swypeCode, BigInteger price) {
            this.login = login;
            this.swypeCode = swypeCode;
            this.price = price;
        }
    }

    /**
     * A swype code ("*" and six directions 1 to 8) on a swype offer that has not expired; refused
     * when the balance does not cover the offer's price. Nothing is charged yet.
     */
    private String orderSwypeCode(String login, String offerId) throws Reply {
        IssuedOffer offer = offerId == null ? null : issuedOffers.get(offerId);
        if (offer == null || !offer.swype) {
            throw error(400, "NoSuchOffer", "No such swype code offer: " + offerId);
        }
        if (System.currentTimeMillis() / 1000 > offer.orderUntil) {
            throw error(400, "OfferExpired", "The offer has expired");
        }
        synchronized (balances) {
            if (balances.get(login).compareTo(offer.price) < 0) {
                throw error(400, "NotEnoughFunds", "Not enough funds");
            }
        }
        StringBuilder code = new StringBuilder("*");
        for (int i = 0; i < 6; i++) {
            code.append(1 + random.nextInt(8));
        }
        String orderId = UUID.randomUUID().toString();
        orders.put(orderId, new Order(login, code.toString(), offer.price));
        return "{\"order_id\":\"" + orderId + "\",\"swype_code\":\"" + code + "\"}";
    }

    /**
     * Registers the hash on the order with its time and takes the order's price from the balance.
     * Posting the same hash again answers the same without charging twice.
     */
    private String postFileHash(String login, String orderId, String fileHash, boolean swypeConfirmed) throws Reply {
        Order order = orderId == null ? null : orders.get(orderId);
        if (order == null || !order.login.equals(login)) {
            throw error(400, "NoSuchOrder", "No such order: " + orderId);
        }
        if (fileHash == null || fileHash.isEmpty()) {
            throw error(400, "HashRequired", "No file hash");
        }
        synchronized (balances) {
            if (order.fileHash != null && !order.fileHash.equals(fileHash)) {
                throw error(400, "HashAlreadyPosted", "Another hash is posted on this order");
            }
            if (order.fileHash == null) {
                BigInteger after = balances.get(login).subtract(order.price);
                if (after.signum() < 0) {
                    throw error(400, "NotEnoughFunds", "Not enough funds");
                }
                balances.put(login, after);
                order.fileHash = fileHash;
                order.confirmed = swypeConfirmed;
                order.postedAt = System.currentTimeMillis();
                // now in the blockchain: a check of the file finds it
                registerHash(java.util.Base64.getDecoder().decode(fileHash), order.swypeCode, order.orderedAt, swypeConfirmed);
            }
            return "{\"order_id\":\"" + orderId + "\",\"confirmed\":" + order.confirmed + ",\"price\":" + order.price
                    + ",\"balance\":" + balances.get(login) + ",\"timestamp\":" + order.postedAt / 1000 + "}";
        }
    }

    // ---- Game results (a plain stand-in for the game's server): every game sent is kept with its
    // player. A game's place is 1 + the number of players (in the world, or with their best game in
    // the game's country) whose best game in the mode is better. Fixed length games are better when
    // faster, infinite ones when longer, then faster. A sent game is answered with the player's
    // game and best game before it; a request for results with the latest game and the best.

    private static final List<String> GAME_TYPES = java.util.Arrays.asList("FixLengthSwype", "InfiniteLengthSwype", "InfiniteLengthSwypeIncreasingDifficulty");

    private static final class Game {
        final String login;
        final String type;
        final int score;
        final long timeMs;
        final String country;

        Game(String login, String type, int score, long timeMs, String country) {
            this.login = login;
            this.type = type;
            this.score = score;
            this.timeMs = timeMs;
            this.country = country;
        }

        boolean isBetterThan(Game other) {
            if (type.equals("FixLengthSwype")) {
                return timeMs < other.timeMs;
            }
            return score > other.score || score == other.score && timeMs < other.timeMs;
        }
    }

    /** game type -> games in the order sent */
    private final Map<String, List<Game>> games = new HashMap<>();

    private String game(String route, String login, Map<String, String> p) throws Reply {
        String type = p.get("gameType");
        if (!GAME_TYPES.contains(type)) {
            throw error(400, "BadGameType", "No such game: " + type);
        }
        synchronized (games) {
            List<Game> list = games.computeIfAbsent(type, t -> new ArrayList<>());
            Game previous = null;
            for (Game g : list) {
                if (g.login.equals(login)) {
                    previous = g;
                }
            }
            Game best = best(list, login);
            if (route.startsWith("GET")) {
                return "{\"gameType\":\"" + type + "\"" + gameJson("previous", previous, list) + gameJson("best", best, list) + "}";
            }
            Game current;
            try {
                current = new Game(login, type, Integer.parseInt(p.get("score")), Long.parseLong(p.get("timeMilliseconds")),
                        p.getOrDefault("countryCode", ""));
            } catch (NumberFormatException e) {
                throw error(400, "BadGame", "A game needs its score and time");
            }
            list.add(current);
            return "{\"newRecord\":" + (best == null || current.isBetterThan(best)) + gameJson("current", current, list)
                    + gameJson("previous", previous, list) + gameJson("best", best, list) + "}";
        }
    }

    /** The player's best game: the first of the games none is better than. */
    private static Game best(List<Game> list, String login) {
        Game best = null;
        for (Game g : list) {
            if (g.login.equals(login) && (best == null || g.isBetterThan(best))) {
                best = g;
            }
        }
        return best;
    }

    /** A comma and "key": GameResult JSON; nothing for no game. */
    private static String gameJson(String key, Game game, List<Game> list) {
        if (game == null) {
            return "";
        }
        int world = 1;
        int country = 1;
        java.util.Set<String> players = new java.util.HashSet<>();
        for (Game g : list) {
            players.add(g.login);
        }
        for (String login : players) {
            Game best = best(list, login);
            if (best.isBetterThan(game)) {
                world++;
                if (best.country.equals(game.country)) {
                    country++;
                }
            }
        }
        return ",\"" + key + "\":{\"gameType\":\"" + game.type + "\",\"score\":" + game.score
                + ",\"timeMilliseconds\":" + game.timeMs + ",\"countryCode\":\"" + game.country
                + "\",\"placeInWorld\":" + world + ",\"placeInCountry\":" + country
                + ",\"usersBestResult\":" + (best(list, game.login) == game) + "}";
    }
    // ---- end of game results ----

    /** Query and form parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        String query = exchange.getRequestURI().getRawQuery();
        // A body that is no form (an uploaded file) is kept as it is.
        exchange.setAttribute("body", body.toByteArray());
        boolean form = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
        for (String source : new String[]{query, form ? body.toString("UTF-8") : null}) {
            if (source == null || source.isEmpty()) {
                continue;
            }
            for (String pair : source.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }
}
