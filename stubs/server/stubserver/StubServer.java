package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubserver.ServerState.Item;
import stubserver.ServerState.Token;
import stubserver.ServerState.User;

/**
 * Stand-in for the app's REST backend (the product's server cannot be had): serves, on 127.0.0.1,
 * the endpoints the app's Retrofit repositories call (model/server/repository), under
 * http://127.0.0.1:PORT/api/ with user/, user/phone/, country/, bottle/, wallet/, message/, plus
 * the static pages under static/ and uploaded images under files/. State lives in ServerState.
 * Token: "Authorization: Bearer <access_token>" (a bare token is accepted too); a missing, expired
 * or unknown one gives 401 {"error_code":2,...}. Errors are one-line {"error_code":N,"message":..}
 * with the codes the app reads: 5 phone taken, 6 wrong code, 9 wallet full, 13 not enough coins,
 * 29 account frozen (and 1 other bad request, 3 not found). There is no SMS: each code is printed.
 *
 * Run (port 8080 and Zurich unless given): mvn -q -o compile exec:java -Dexec.mainClass=stubserver.StubServer
 * [-Dexec.arguments=PORT,LAT,LON], or after a build: java -cp target/classes:GSON_JAR stubserver.StubServer [PORT [LAT LON]]
 */
public class StubServer {
    public static final double DEFAULT_LAT = 47.3769, DEFAULT_LON = 8.5417;

    private static final Map<String, String[]> PAGES = new HashMap<>();
    static {
        PAGES.put("terms.html", new String[]{"Terms of use", "Bottle messages are shared with players nearby. Post nothing unlawful."});
        PAGES.put("terms_de.html", new String[]{"Nutzungsbedingungen", "Flaschenpost wird mit Spielern in der Nähe geteilt. Nichts Rechtswidriges posten."});
        PAGES.put("privacy.html", new String[]{"Privacy policy", "We store your position, phone number and messages to run the game."});
        PAGES.put("privacy_de.html", new String[]{"Datenschutz", "Wir speichern Position, Telefonnummer und Nachrichten, um das Spiel zu betreiben."});
        PAGES.put("impressum.html", new String[]{"Impressum", "Local stand-in server of the bottle messages app."});
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ServerState state;
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public StubServer(int port) {
        this(port, DEFAULT_LAT, DEFAULT_LON);
    }

    /** Seeds the bottles around lat/lon; port 0 takes a free port. */
    public StubServer(int port, double lat, double lon) {
        state = new ServerState(lat, lon);
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public ServerState state() {
        return state;
    }

    /** The last SMS code "sent" to the phone (digits without '+'), or null. */
    public String lastCode(String phone) {
        synchronized (state) {
            return state.lastCodes.get(phone);
        }
    }

    /** Lets the access token run out, as time would. */
    public void expireAccessToken(String accessToken) {
        synchronized (state) {
            Token t = state.tokens.get(accessToken);
            if (t != null) t.expiresAt = 0;
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        double lat = args.length > 2 ? Double.parseDouble(args[1]) : DEFAULT_LAT;
        double lon = args.length > 2 ? Double.parseDouble(args[2]) : DEFAULT_LON;
        StubServer server = new StubServer(port, lat, lon).start();
        System.out.println("[stubserver] listening on " + server.baseUrl() + " (bottles around " + lat + ", " + lon + ")");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static class Req {
        String method, path, contentType;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        Token token;
        User user;

        JsonObject json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : new JsonParser().parse(s).getAsJsonObject();
        }
    }

    private static class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status; this.type = type; this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath().replaceFirst("^/api/", "");
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.body = ex.getRequestBody().readAllBytes();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                String[] p = kv.split("=", 2);
                r.query.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (state) {
                if (auth != null) {
                    Token t = state.tokens.get(auth.replaceFirst("^Bearer\\s+", "").trim());
                    if (t != null && t.expiresAt > System.currentTimeMillis()) {
                        r.token = t;
                        r.user = state.users.get(t.userId);
                    }
                }
                res = route(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = error(400, 1, "bad request: " + e);
        }
        System.out.println("[stubserver] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + res.status);
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private Res json(int status, JsonElement body) {
        return new Res(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Res ok(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, gson.toJsonTree(value));
        return json(200, o);
    }

    private Res error(int status, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("message", message);
        return json(status, o);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    // ---------------------------------------------------------------- routes

    private Res route(Req r) {
        String p = r.path;
        if (p.startsWith("static/") && PAGES.containsKey(p.substring(7))) {
            String[] page = PAGES.get(p.substring(7));
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head><body><h1>"
                    + page[0] + "</h1><p>" + page[1] + "</p></body></html>\n";
            return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (p.startsWith("files/") && state.files.containsKey(p.substring(6))) {
            String name = p.substring(6);
            return new Res(200, name.endsWith(".png") ? "image/png" : "image/jpeg", state.files.get(name));
        }
        if (p.startsWith("files/") || p.startsWith("static/")) return error(404, 3, "no file " + p);
        switch (p) {
            case "country/list": return json(200, state.countries);
            case "country/default": return json(200, state.defaultCountry);
            case "user/signin": return signIn(r, false);
            case "user/login": return signIn(r, true);
            case "user/accesstoken": return refresh(r);
        }
        if (r.user == null) return error(401, 2, "access token expired or invalid");
        User u = r.user;
        switch (r.method + " " + p) {
            case "POST user/verify": return confirmPhone(u, u.pendingPhone, str(r.json(), "code"), "state", "verified");
            case "POST user/phone/set": return setPhone(u, r.json());
            case "POST user/phone": return changePhone(u, r.json());
            case "POST user/resendcode": return resendCode(u, str(r.json(), "phone"));
            case "GET user/phone": {
                JsonObject o = new JsonObject();
                o.addProperty("name", u.name == null ? "" : u.name);
                o.addProperty("phone", u.phone);
                return json(200, o);
            }
            case "POST user/profile": {
                JsonObject b = r.json();
                u.name = str(b, "name");
                u.gender = str(b, "gender");
                u.age = str(b, "age");
                return json(200, profile(u));
            }
            case "GET user/profile": return json(200, profile(u));
            case "POST user/language":
                u.languageId = r.json().get("language_id").getAsInt();
                return ok("language_id", u.languageId);
            case "POST user/freeze":
                u.frozen = true;
                state.tokens.values().removeIf(t -> t.userId == u.id);
                return ok("message", "account frozen");
            case "POST user/delete": return deleteAccount(u, str(r.json(), "code"));
            case "POST user/logout":
                state.tokens.remove(r.token.access);
                return ok("message", "logged out");
            case "GET user/balance": return ok("balance", u.balance);
            case "POST user/location": {
                JsonObject b = r.json();
                u.lat = b.get("lat").getAsDouble();
                u.lon = b.get("lon").getAsDouble();
                JsonArray out = new JsonArray();
                for (Item it : state.nearby(u, u.lat, u.lon)) {
                    JsonObject o = state.location(it);
                    o.addProperty("id", it.id);
                    o.addProperty("status", it.status);
                    out.add(o);
                }
                return json(200, out);
            }
            case "POST user/bglocations": {
                int added = 0;
                for (JsonElement e : new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    if (e.isJsonNull()) continue;
                    JsonObject l = e.getAsJsonObject();
                    if (u.bgLocations.stream().noneMatch(s -> String.valueOf(str(s, "time")).equals(str(l, "time")))) {
                        u.bgLocations.add(l);
                        added++;
                    }
                }
                return ok("added", added);
            }
            case "POST user/notification": {
                JsonObject b = r.json();
                u.pushToken = str(b, "device_id");
                u.deviceType = str(b, "device_type");
                return ok("message", "token stored");
            }
            case "POST user/withdraw": {
                JsonObject b = r.json();
                String email = str(b, "email");
                if (email == null || !email.contains("@")) return error(400, 1, "PayPal e-mail missing");
                if (u.balance < ServerState.WITHDRAW_LIMIT)
                    return error(400, 1, "balance below the withdraw limit of " + ServerState.WITHDRAW_LIMIT);
                return ok("transaction_id", state.withdraw(u, email).id);
            }
            case "POST user/logs": {
                Part part = multipart(r, null);
                if (part == null) return error(400, 1, "multipart file missing");
                u.logs.add(part.data);
                return ok("size", part.data.length);
            }
            case "GET wallet/all": return json(200, state.walletJson(u, baseUrl()));
            case "POST message/image": return uploadImage(r, u);
            case "POST message/create": {
                Item it = state.newItem();
                it.ownerId = u.id;
                it.name = u.name;
                it.postedDate = ServerState.today();
                return editMessage(it, r.json());
            }
            case "GET message/list": {
                JsonArray out = new JsonArray();
                for (Item it : state.items.values()) {
                    if (it.ownerId != u.id || it.removed) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", it.id);
                    o.addProperty("opened", it.opened);
                    o.addProperty("liked", it.liked);
                    o.addProperty("saved", it.saved);
                    o.addProperty("status", it.status);
                    o.addProperty("title", it.description);
                    o.addProperty("image_url", it.image);
                    o.addProperty("is_from_sea", it.lat == null);
                    o.addProperty("posted_date", it.postedDate);
                    out.add(o);
                }
                return json(200, out);
            }
        }
        if (p.startsWith("bottle/") && r.method.equals("POST")) return bottle(r, u, p.substring(7));
        if (p.startsWith("message/")) return message(r, u, p.substring(8));
        return error(404, 3, "no endpoint " + r.method + " " + p);
    }

    // ---------------------------------------------------------------- users, tokens, phones

    private Res signIn(Req r, boolean login) {
        JsonObject b = r.json();
        String phone = str(b, "phone");
        User u = login && phone != null ? state.userByPhone(phone) : null;
        if (u != null && u.frozen && !(b.has("defrost") && b.get("defrost").getAsBoolean()))
            return error(400, 29, "account is frozen");
        if (u == null) {
            u = state.newUser();
            if (b.has("country_id")) u.countryId = b.get("country_id").getAsInt();
            if (b.has("language_id")) u.languageId = b.get("language_id").getAsInt();
            u.device = str(b, "device");
            u.os = str(b, "os");
        }
        Token t = state.issueToken(u);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", t.access);
        o.addProperty("refresh_token", t.refresh);
        return json(200, o);
    }

    private Res refresh(Req r) {
        String refresh = str(r.json(), "refresh_token");
        for (Token t : new ArrayList<>(state.tokens.values())) {
            if (t.refresh.equals(refresh)) {
                state.tokens.remove(t.access);
                Token fresh = new Token(t.userId, state.randomToken(), t.refresh, System.currentTimeMillis() + ServerState.ACCESS_TTL_MS);
                state.tokens.put(fresh.access, fresh);
                return ok("access_token", fresh.access);
            }
        }
        return error(401, 2, "refresh token unknown");
    }

    private JsonObject profile(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("name", u.name == null ? "" : u.name);
        o.addProperty("gender", u.gender == null ? "" : u.gender);
        o.addProperty("age", u.age == null ? "" : u.age);
        return o;
    }

    /** P1: {phone} asks a code, {phone,code} binds the phone; with defrost the same for a frozen account. */
    private Res setPhone(User u, JsonObject b) {
        String phone = str(b, "phone"), code = str(b, "code");
        boolean defrost = b.has("defrost") && b.get("defrost").getAsBoolean();
        if (phone == null) return error(400, 1, "phone missing");
        User owner = state.userByPhone(phone);
        if (code != null) {
            if (owner != null && owner.frozen && !defrost) return error(400, 29, "account is frozen");
            return confirmPhone(u, phone, code, "phone", phone);
        }
        if (defrost) {
            if (owner == null || !owner.frozen) return error(400, 1, "no frozen account has this phone");
        } else if (owner != null && owner != u) {
            if (owner.frozen) return error(400, 29, "account is frozen");
            if (state.hasSession(owner)) return error(400, 5, "phone belongs to another account");
        }
        return askCode(u, phone, defrost ? "defrost" : "set");
    }

    /** U6: {phone} asks a code for the new phone, {phone,code} sets it. */
    private Res changePhone(User u, JsonObject b) {
        String phone = str(b, "phone"), code = str(b, "code");
        if (phone == null) return error(400, 1, "phone missing");
        if (code != null) return confirmPhone(u, phone, code, "phone", phone);
        User owner = state.userByPhone(phone);
        if (owner != null && owner != u) return owner.frozen ? error(400, 29, "account is frozen")
                : error(400, 5, "phone belongs to another account");
        return askCode(u, phone, "change");
    }

    private Res askCode(User u, String phone, String purpose) {
        u.pendingPhone = phone;
        u.pendingFor = purpose;
        state.sendCode(phone);
        return ok("message", "code sent to +" + phone);
    }

    private Res resendCode(User u, String phone) {
        if (phone == null || !phone.equals(u.pendingPhone)) return error(400, 1, "no code is pending for this phone");
        state.sendCode(phone);
        return ok("message", "code sent to +" + phone);
    }

    /**
     * A right code binds the phone to the caller. When the phone already has an account (one
     * without a session, or a frozen one being unfrozen), the caller's tokens move to that account.
     */
    private Res confirmPhone(User u, String phone, String code, String key, String value) {
        if (phone == null || code == null || !phone.equals(u.pendingPhone) || "delete".equals(u.pendingFor)
                || !code.equals(state.lastCodes.get(phone)))
            return error(400, 6, "wrong code");
        state.lastCodes.remove(phone);
        User owner = state.userByPhone(phone);
        if (owner != null && owner != u) {
            if ("defrost".equals(u.pendingFor)) owner.frozen = false;
            state.moveTokens(u, owner);
        } else {
            u.phone = phone;
        }
        u.pendingPhone = null;
        u.pendingFor = null;
        return ok(key, value);
    }

    /** U12 without a code: an account with a phone gets a code first, one without is deleted. U13 with the code. */
    private Res deleteAccount(User u, String code) {
        if (code == null) {
            if (u.phone == null) {
                state.removeUser(u);
                return ok("message", "account deleted");
            }
            return askCode(u, u.phone, "delete");
        }
        if (!"delete".equals(u.pendingFor) || !code.equals(state.lastCodes.get(u.pendingPhone)))
            return error(400, 6, "wrong code");
        state.lastCodes.remove(u.pendingPhone);
        state.removeUser(u);
        return ok("message", "account deleted");
    }

    // ---------------------------------------------------------------- bottles and messages

    private Item itemOf(Req r) {
        try {
            Item it = state.items.get(Long.parseLong(r.query.get("id")));
            return it == null || it.removed ? null : it;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Res bottle(Req r, User u, String action) {
        Item it = itemOf(r);
        if (it == null) return error(404, 3, "no bottle " + r.query.get("id"));
        switch (action) {
            case "open":
                if (u.opened.add(it.id)) {
                    it.opened++;
                    if (it.ownerId != u.id) u.balance += ServerState.OPEN_COINS;
                }
                return json(200, state.bottleJson(it, baseUrl()));
            case "like":   // a message is liked; a discount is saved into the wallet
                if (it.discount) return saveToWallet(u, it);
                if (u.liked.add(it.id)) it.liked++;
                return ok("liked", it.liked);
            case "save":
                return saveToWallet(u, it);
            case "delete":
                u.wallet.remove(it.id);
                u.deleted.add(it.id);
                return ok("message", "bottle removed");
            case "feedback":
                it.reports.add(u.id + ": " + str(r.json(), "feedback"));
                return ok("message", "feedback stored");
        }
        return error(404, 3, "no endpoint bottle/" + action);
    }

    private Res saveToWallet(User u, Item it) {
        if (!u.wallet.contains(it.id)) {
            if (u.wallet.size() >= ServerState.WALLET_LIMIT) return error(400, 9, "wallet is full");
            u.wallet.add(it.id);
            u.unseen.add(it.id);
            it.saved++;
        }
        return ok("saved", it.saved);
    }

    private Res message(Req r, User u, String action) {
        Item it = itemOf(r);
        if (it == null || it.ownerId != u.id) return error(404, 3, "no message " + r.query.get("id"));
        switch (r.method + " " + action) {
            case "GET get": {
                JsonObject o = new JsonObject();
                o.addProperty("id", it.id);
                o.addProperty("description", it.description);
                o.addProperty("image_url", it.image);
                o.add("location", state.location(it));
                return json(200, o);
            }
            case "POST edit": return editMessage(it, r.json());
            case "POST delete":
                it.removed = true;
                return ok("message", "message deleted");
            case "POST stop":
                it.status = 4;
                return ok("status", it.status);
            case "POST start":
                if (it.status == 5) return error(400, 1, "message is blocked");
                if (it.status != 1) {
                    if (u.balance < ServerState.START_COST) return error(400, 13, "not enough coins to start the message");
                    u.balance -= ServerState.START_COST;
                    it.status = 1;
                }
                return ok("status", it.status);
        }
        return error(404, 3, "no endpoint message/" + action);
    }

    /** M2/M4: description, image_url and location are replaced; no location = thrown into the sea. */
    private Res editMessage(Item it, JsonObject b) {
        it.description = str(b, "description");
        it.image = str(b, "image_url");
        JsonObject l = b.has("location") && b.get("location").isJsonObject() ? b.getAsJsonObject("location") : null;
        it.lat = l == null ? null : l.get("lat").getAsDouble();
        it.lon = l == null ? null : l.get("lon").getAsDouble();
        return ok("id", it.id);
    }

    private Res uploadImage(Req r, User u) {
        Part part = multipart(r, "image");
        if (part == null) return error(400, 1, "multipart part 'image' missing");
        String ext = part.filename != null && part.filename.toLowerCase().endsWith(".png")
                || "image/png".equals(part.type) ? ".png" : ".jpg";
        String name = "u" + u.id + "-" + state.newId() + ext;
        state.files.put(name, part.data);
        return ok("url", baseUrl() + "files/" + name);
    }

    // ---------------------------------------------------------------- multipart

    private static class Part {
        String name, filename, type;
        byte[] data;
    }

    /** The part of a multipart/form-data body with the given name (any part when name is null). */
    private static Part multipart(Req r, String name) {
        if (r.contentType == null || !r.contentType.contains("boundary=")) return null;
        String boundary = r.contentType.substring(r.contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), b = r.body;
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i + delim.length <= b.length; i++) {
            int j = 0;
            while (j < delim.length && b[i + j] == delim[j]) j++;
            if (j == delim.length) marks.add(i);
        }
        for (int k = 0; k + 1 < marks.size(); k++) {
            int start = marks.get(k) + delim.length + 2, end = marks.get(k + 1) - 2;   // CRLF after the delimiter, before the next
            String s = new String(b, start, Math.max(0, end - start), StandardCharsets.ISO_8859_1);
            int split = s.indexOf("\r\n\r\n");
            if (split < 0) continue;
            Part part = new Part();
            for (String h : s.substring(0, split).split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = param(h, "name");
                    part.filename = param(h, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.type = h.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(b, start + split + 4, end);
            if (name == null || name.equals(part.name)) return part;
        }
        return null;
    }

    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            String t = p.trim();
            if (t.startsWith(key + "=")) return t.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }
}
