package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the state of the app's REST backend (the product's server cannot be had): users,
 * token pairs, SMS codes, bottles (seeded discounts and messages), wallets, transactions and
 * uploaded files, all in memory. StubServer serves it over HTTP; tests read it for assertions.
 * The seed (stubserver/seed.json on the class path) places its bottles at lat/lon offsets around
 * the position given at start.
 */
public class ServerState {
    public static final int OPEN_COINS = 5;          // what opening a bottle credits (the app shows "+5")
    public static final int WALLET_LIMIT = 5;        // saved items before error 9
    public static final int START_COST = 10;         // coins a (re)started message costs, else error 13
    public static final int WITHDRAW_LIMIT = 20;     // coins needed to withdraw
    public static final double RATE = 0.05;          // CHF per coin
    public static final double NEAR_KM = 5.0;        // radius of the bottles answered to user/location
    public static final long ACCESS_TTL_MS = 24L * 3600 * 1000;

    public static class User {
        public final long id;
        public String phone, name, gender, age, device, os, pushToken, deviceType;
        public int countryId, languageId, balance;
        public boolean frozen;
        public Double lat, lon;
        /** The phone this user asked a code for, and what the code is for: "set", "change" or "defrost". */
        public String pendingPhone, pendingFor;
        public final Set<Long> opened = new LinkedHashSet<>(), liked = new LinkedHashSet<>(),
                deleted = new LinkedHashSet<>(), wallet = new LinkedHashSet<>();
        /** Saved items not yet shown by wallet/all: answered there once with "is_new" true. */
        public final Set<Long> unseen = new LinkedHashSet<>();
        public final List<Transaction> transactions = new ArrayList<>();
        public final List<JsonObject> bgLocations = new ArrayList<>();
        public final List<byte[]> logs = new ArrayList<>();

        User(long id) { this.id = id; }
    }

    /** A bottle: a seeded discount or a user's message (ownerId 0 = seed). */
    public static class Item {
        public final long id;
        public long ownerId;
        public boolean discount;
        public String name, description, image, link, code, expireDate, postedDate;
        public int discountPercent, status = 1, opened, liked, saved;
        public Double lat, lon;     // null: thrown into the sea
        public boolean removed;
        public final List<String> reports = new ArrayList<>();

        Item(long id) { this.id = id; }
    }

    public static class Transaction {
        public final int id;
        /** description: empty unless the payout failed; email: the PayPal account it goes to. */
        public final String date, status, description, email;
        public final double money;
        public final int coins;

        Transaction(int id, String date, double money, int coins, String status, String description, String email) {
            this.id = id; this.date = date; this.money = money; this.coins = coins; this.status = status;
            this.description = description; this.email = email;
        }
    }

    public static class Token {
        public final long userId;
        public final String access, refresh;
        public long expiresAt;

        Token(long userId, String access, String refresh, long expiresAt) {
            this.userId = userId; this.access = access; this.refresh = refresh; this.expiresAt = expiresAt;
        }
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Token> tokens = new HashMap<>();       // by access token
    public final Map<Long, Item> items = new LinkedHashMap<>();
    public final Map<String, String> lastCodes = new HashMap<>();   // phone -> last code sent
    public final Map<String, byte[]> files = new HashMap<>();
    public final JsonArray countries;
    public final JsonObject defaultCountry;
    private final Random random = new Random();
    private long nextId = 1;
    private int nextTx = 1;

    public ServerState(double lat, double lon) {
        JsonObject seed;
        try (Reader r = new InputStreamReader(ServerState.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(r).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stubserver/seed.json not on the class path", e);
        }
        countries = seed.getAsJsonArray("countries");
        JsonObject def = countries.get(0).getAsJsonObject();
        for (JsonElement c : countries)
            if (c.getAsJsonObject().get("id").getAsInt() == seed.get("default_country_id").getAsInt())
                def = c.getAsJsonObject();
        defaultCountry = def;
        files.put("bottle.png", Base64.getDecoder().decode(seed.get("image_png_base64").getAsString()));
        for (JsonElement e : seed.getAsJsonArray("bottles")) {
            JsonObject b = e.getAsJsonObject();
            Item it = new Item(nextId++);
            it.discount = b.has("discount");
            it.name = str(b, "name");
            it.description = str(b, "description");
            it.image = str(b, "image");
            it.link = str(b, "link");
            it.code = str(b, "code");
            it.expireDate = str(b, "expire_date");
            it.discountPercent = b.has("discount") ? b.get("discount").getAsInt() : 0;
            it.postedDate = today();
            it.lat = Math.round((lat + b.get("dlat").getAsDouble()) * 1e6) / 1e6;
            it.lon = Math.round((lon + b.get("dlon").getAsDouble()) * 1e6) / 1e6;
            items.put(it.id, it);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    static String today() {
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    }

    long newId() { return nextId++; }

    User newUser() {
        User u = new User(newId());
        users.put(u.id, u);
        return u;
    }

    Item newItem() {
        Item it = new Item(newId());
        items.put(it.id, it);
        return it;
    }

    String randomToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    Token issueToken(User u) {
        Token t = new Token(u.id, randomToken(), randomToken(), System.currentTimeMillis() + ACCESS_TTL_MS);
        tokens.put(t.access, t);
        return t;
    }

    /** Sends (prints) a new 4-digit SMS code to the phone and keeps it as the phone's last code. */
    String sendCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        lastCodes.put(phone, code);
        System.out.println("[stubserver] SMS to +" + phone + ": code " + code);
        return code;
    }

    User userByPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    boolean hasSession(User u) {
        for (Token t : tokens.values()) if (t.userId == u.id) return true;
        return false;
    }

    /** Moves every token pair of one account to another (the caller takes over a phone's account). */
    void moveTokens(User from, User to) {
        for (Map.Entry<String, Token> e : tokens.entrySet()) {
            Token t = e.getValue();
            if (t.userId == from.id) e.setValue(new Token(to.id, t.access, t.refresh, t.expiresAt));
        }
        if (from.phone == null && from != to) users.remove(from.id);
    }

    void removeUser(User u) {
        tokens.values().removeIf(t -> t.userId == u.id);
        users.remove(u.id);
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Active bottles near the position that this user does not own and has not opened, saved or deleted. */
    List<Item> nearby(User u, double lat, double lon) {
        List<Item> out = new ArrayList<>();
        for (Item it : items.values()) {
            if (it.removed || it.status != 1 || it.lat == null || it.ownerId == u.id) continue;
            if (u.opened.contains(it.id) || u.wallet.contains(it.id) || u.deleted.contains(it.id)) continue;
            if (km(lat, lon, it.lat, it.lon) <= NEAR_KM) out.add(it);
        }
        return out;
    }

    JsonObject location(Item it) {
        if (it.lat == null) return null;
        JsonObject l = new JsonObject();
        l.addProperty("lat", it.lat);
        l.addProperty("lon", it.lon);
        return l;
    }

    /** An Item as the app's Bottle (bottle/open). */
    JsonObject bottleJson(Item it, String baseUrl) {
        JsonObject o = new JsonObject();
        o.addProperty("id", it.id);
        o.addProperty("name", it.name);
        o.addProperty("image", url(it.image, baseUrl));
        o.addProperty("description", it.description);
        if (it.discount) {
            o.addProperty("link", it.link);
            o.addProperty("discount", it.discountPercent);
            o.addProperty("expire_date", it.expireDate);
        }
        o.addProperty("coins", OPEN_COINS);
        o.addProperty("is_from_sea", it.lat == null);
        if (it.lat != null) o.add("location", location(it));
        return o;
    }

    /** The wallet (wallet/all): the saved items go under "messages". */
    JsonObject walletJson(User u, String baseUrl) {
        JsonObject o = new JsonObject();
        o.addProperty("balance", u.balance);
        o.addProperty("currency", Math.round(u.balance * RATE * 100) / 100.0);
        o.addProperty("rate", RATE);
        o.addProperty("withdraw_coin_limit", WITHDRAW_LIMIT);
        JsonArray saved = new JsonArray();
        for (long id : u.wallet) {
            Item it = items.get(id);
            if (it == null) continue;
            JsonObject d = new JsonObject();
            d.addProperty("id", it.id);
            d.addProperty("name", it.name == null ? "" : it.name);
            d.addProperty("description", it.description);
            d.addProperty("code", it.code == null ? "" : it.code);
            d.addProperty("discount", it.discountPercent);
            d.addProperty("expire_date", it.expireDate == null ? "" : it.expireDate);
            d.addProperty("image", url(it.image, baseUrl));
            d.addProperty("is_new", u.unseen.remove(it.id));
            d.addProperty("link", it.link == null ? "" : it.link);
            d.add("location", location(it));
            saved.add(d);
        }
        o.add("messages", saved);
        JsonArray txs = new JsonArray();
        for (Transaction t : u.transactions) {
            JsonObject j = new JsonObject();
            j.addProperty("id", t.id);
            j.addProperty("date", t.date);
            j.addProperty("currency", t.money);
            j.addProperty("status", t.status);
            j.addProperty("description", t.description);
            txs.add(j);
        }
        o.add("transactions", txs);
        return o;
    }

    Transaction withdraw(User u, String email) {
        int coins = u.balance;
        Transaction t = new Transaction(nextTx++, today(), Math.round(coins * RATE * 100) / 100.0, coins,
                "pending", "", email);
        u.transactions.add(t);
        u.balance = 0;
        return t;
    }

    /** Seed images are relative ("files/x.png"); they are served under the server's base URL. */
    static String url(String image, String baseUrl) {
        if (image == null) return "";
        return image.startsWith("http") ? image : baseUrl + image;
    }
}
