/*
 * Serves an in-memory HTTPS imitation of the backend. start() loads the key store named by the
 * trust-store system properties, seeds two receiving methods and routes every request to handle.
 * handle requires an apikey header, then sends /auth/v1/ paths to auth, /rest/v1/rpc/ paths to rpc
 * and all other paths to rest as table queries. Signup, password or refresh grants and code
 * verification create sessions that map bearer tokens to user ids, and caller rejects a missing or
 * expired token with 401. All state lives in this instance's maps, and handle is synchronized, so
 * requests reach it one at a time. A failure returns a JSON message with the Fail code, or 400 for
 * any other exception.
 */
package com.valmedex.transaction;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's hosted backend (its auth service, tables and RPCs, as ../shared/backend.md
 * describes them), which can't be had here: an in-memory HTTPS server on 127.0.0.1:443 for the name
 * project.example, with the self-signed certificate of stubs/backend.p12. Started by the tests and
 * by the start command.
 */
public final class BackendStandIn {
    static final class Session { String uid, access, refresh; long expiresAt; }
    static final class Fail extends Exception { final int code; Fail(int code, String message) { super(message); this.code = code; } }

    /** Seconds an access token lives; tests may shorten it. */
    public int expiresIn = 3600;
    public final Map<String, Session> access = new HashMap<>(), refresh = new HashMap<>();
    /** The last recovery code mailed to each email. */
    public final Map<String, String> mailed = new HashMap<>();
    /** Push tokens by installation and package. */
    public final Map<String, String> pushTokens = new HashMap<>();
    final Map<String, JSONObject> users = new HashMap<>(); // by email: id, email, password
    final Map<String, List<JSONObject>> tables = new HashMap<>();
    final Map<String, JSONObject> extras = new HashMap<>(), qrs = new HashMap<>(), statements = new HashMap<>();
    final Map<String, Long> codeExpiry = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    HttpsServer server;

    public BackendStandIn start() throws Exception {
        // Android's HttpURLConnection sends PATCH (saveProfile uses it); the JVM's refuses it unless it
        // is in its list of methods, where it takes the place of TRACE, which the app never sends.
        java.lang.reflect.Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true); String[] known = (String[]) methods.get(null); known[known.length - 1] = "PATCH";
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
        table("morgan_receiving_methods").add(new JSONObject().put("provider", "zaincash").put("currency", "IQD").put("account_name", "Wallet Payments").put("address", "07701000000").put("enabled", true));
        table("morgan_receiving_methods").add(new JSONObject().put("provider", "usdt").put("currency", "USD").put("account_name", "Wallet Payments").put("address", "TQ9wallet0000usd").put("enabled", true));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }
    public void stop() { server.stop(0); }

    List<JSONObject> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }
    String token() { byte[] b = new byte[24]; random.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }

    synchronized void handle(HttpExchange x) {
        int code = 200; String out;
        try {
            String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            if (x.getRequestHeaders().getFirst("apikey") == null) throw new Fail(401, "No API key");
            String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
            Object answer = path.startsWith("/auth/v1/") ? auth(x, path.substring(9), query == null ? "" : query, body)
                    : path.startsWith("/rest/v1/rpc/") ? rpc(caller(x), path.substring(13), body)
                    : rest(x, caller(x), path.substring(9), query == null ? "" : query, body);
            if (answer == null) { x.sendResponseHeaders(204, -1); x.close(); return; }
            out = answer.toString();
        } catch (Fail f) { code = f.code; out = "{\"message\":" + JSONObject.quote(f.getMessage()) + "}"; }
        catch (Exception e) { code = 400; out = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"; }
        try {
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, bytes.length); x.getResponseBody().write(bytes); x.close();
        } catch (Exception ignored) {}
    }

    Session caller(HttpExchange x) throws Fail {
        String h = x.getRequestHeaders().getFirst("Authorization");
        Session s = h == null ? null : access.get(h.replaceFirst("^Bearer ", ""));
        if (s == null || s.expiresAt < System.currentTimeMillis()) throw new Fail(401, "Invalid token");
        return s;
    }

    JSONObject session(JSONObject user) throws Exception {
        Session s = new Session(); s.uid = user.getString("id"); s.access = token(); s.refresh = token();
        s.expiresAt = System.currentTimeMillis() + expiresIn * 1000L; access.put(s.access, s); refresh.put(s.refresh, s);
        return new JSONObject().put("access_token", s.access).put("refresh_token", s.refresh).put("expires_in", expiresIn)
                .put("token_type", "bearer").put("user", publicUser(user));
    }
    JSONObject publicUser(JSONObject user) throws Exception { return new JSONObject().put("id", user.getString("id")).put("email", user.getString("email")); }
    JSONObject userById(String uid) { for (JSONObject u : users.values()) if (u.optString("id").equals(uid)) return u; return null; }

    Object auth(HttpExchange x, String op, String query, JSONObject b) throws Exception {
        String email = b.optString("email"), password = b.optString("password");
        JSONObject user = users.get(email);
        switch (op) {
            case "signup": {
                if (user != null || password.length() < 8) throw new Fail(422, "Signup refused");
                user = new JSONObject().put("id", UUID.randomUUID().toString()).put("email", email).put("password", password);
                users.put(email, user);
                JSONObject onboarding = b.optJSONObject("data") == null ? null : b.getJSONObject("data").optJSONObject("onboarding");
                String phone = email.matches("phone_[0-9]+@phone\\.example") ? "+" + email.replaceAll("[^0-9]", "") : "";
                JSONObject profile = new JSONObject().put("user_id", user.getString("id")).put("account_status", "pending");
                for (String k : new String[]{"full_name","city","neighborhood","address","landmark","date_of_birth","gender"}) profile.put(k, onboarding == null ? "" : onboarding.optString(k, ""));
                table("morgan_profiles").add(profile.put("phone", phone).put("notification_contact", phone).put("language", "en").put("notification_channel", "sms"));
                for (String currency : new String[]{"IQD", "USD"}) table("morgan_wallets").add(new JSONObject().put("user_id", user.getString("id")).put("currency", currency).put("available_minor", 0L).put("held_minor", 0L));
                return session(user);
            }
            case "token": {
                if (query.contains("grant_type=password")) {
                    if (user == null || !user.getString("password").equals(password)) throw new Fail(400, "Invalid login credentials");
                    return session(user);
                }
                Session old = refresh.remove(b.optString("refresh_token"));
                if (old == null) throw new Fail(400, "Invalid refresh token");
                return session(userById(old.uid));
            }
            case "recover": {
                if (user != null) {
                    String code = String.format("%06d", random.nextInt(1_000_000));
                    mailed.put(email, code); codeExpiry.put(email, System.currentTimeMillis() + 3_600_000);
                    System.out.println("mail to " + email + ": recovery code " + code);
                }
                return new JSONObject();
            }
            case "verify": {
                if (user == null || !b.optString("token").equals(mailed.get(email)) || codeExpiry.get(email) < System.currentTimeMillis()) throw new Fail(403, "Invalid code");
                mailed.remove(email);
                return session(user);
            }
            case "user": {
                Session s = caller(x);
                if (password.length() < 8) throw new Fail(422, "Weak password");
                return publicUser(userById(s.uid).put("password", password));
            }
            case "logout": {
                Session s = caller(x); access.remove(s.access); refresh.remove(s.refresh);
                return null;
            }
        }
        throw new Fail(404, "Not found");
    }

    Object rest(HttpExchange x, Session s, String name, String query, JSONObject b) throws Exception {
        boolean own = name.startsWith("morgan_profiles") || name.startsWith("morgan_wallets") || name.startsWith("morgan_requests");
        String select = null, order = null; int limit = Integer.MAX_VALUE; Map<String, String> eq = new HashMap<>();
        for (String part : query.split("&")) {
            String[] kv = part.split("=", 2); if (kv.length < 2) continue;
            String v = URLDecoder.decode(kv[1], "UTF-8");
            if (kv[0].equals("select")) select = v; else if (kv[0].equals("order")) order = v;
            else if (kv[0].equals("limit")) limit = Integer.parseInt(v); else if (v.startsWith("eq.")) eq.put(kv[0], v.substring(3));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(name)) {
            boolean match = !own || row.optString("user_id").equals(s.uid);
            for (Map.Entry<String, String> f : eq.entrySet()) match &= String.valueOf(row.opt(f.getKey())).equals(f.getValue());
            if (match) rows.add(row);
        }
        if (x.getRequestMethod().equals("PATCH")) {
            for (JSONObject row : rows) for (java.util.Iterator<String> k = b.keys(); k.hasNext(); ) { String key = k.next(); row.put(key, b.get(key)); }
        } else if (order != null) {
            String col = order.split("\\.")[0]; boolean desc = order.endsWith(".desc");
            rows.sort((p, q) -> (desc ? -1 : 1) * p.optString(col).compareTo(q.optString(col)));
        }
        JSONArray out = new JSONArray();
        for (JSONObject row : rows.subList(0, Math.min(limit, rows.size()))) {
            if (select == null) { out.put(row); continue; }
            JSONObject picked = new JSONObject(); for (String col : select.split(",")) picked.put(col, row.opt(col)); out.put(picked);
        }
        return out;
    }

    static String digits(String phone) { String d = phone.replaceAll("[^0-9]", ""); return d.startsWith("0") ? "964" + d.substring(1) : d; }
    static void checkImage(String data, String types) throws Fail { if (!data.matches("data:(" + types + ");base64,.+")) throw new Fail(400, "Invalid image"); }
    static long positive(long amount) throws Fail { if (amount <= 0) throw new Fail(400, "Invalid amount"); return amount; }
    JSONObject profile(String uid) { for (JSONObject p : table("morgan_profiles")) if (p.optString("user_id").equals(uid)) return p; return null; }
    JSONObject customer(String phone) { for (JSONObject p : table("morgan_profiles")) if (!p.optString("phone").isEmpty() && digits(p.optString("phone")).equals(digits(phone))) return p; return null; }
    JSONObject extra(String uid) { return extras.computeIfAbsent(uid, k -> new JSONObject()); }
    JSONObject wallet(String uid, String currency) throws Fail {
        for (JSONObject w : table("morgan_wallets")) if (w.optString("user_id").equals(uid) && w.optString("currency").equals(currency)) return w;
        throw new Fail(400, "Recipient wallet missing");
    }
    void move(String from, String to, String currency, long amount) throws Exception {
        JSONObject a = wallet(from, currency), b = wallet(to, currency);
        if (a.getLong("available_minor") < amount) throw new Fail(400, "Insufficient balance");
        a.put("available_minor", a.getLong("available_minor") - amount); b.put("available_minor", b.getLong("available_minor") + amount);
    }
    JSONObject request(String uid, String id) throws Fail {
        for (JSONObject r : table("morgan_requests")) if (r.optString("user_id").equals(uid) && r.optString("id").equals(id)) return r;
        throw new Fail(400, "Request not found");
    }
    JSONObject addRequest(String uid, String kind, String key, String currency, long amount, JSONObject args) throws Exception {
        JSONObject r = new JSONObject().put("user_id", uid).put("id", UUID.randomUUID().toString()).put("idempotency_key", key).put("kind", kind)
                .put("currency", currency).put("amount_minor", amount).put("fee_mode", args.optString("p_fee_mode")).put("source_provider", args.optString("p_source"))
                .put("destination_provider", args.optString("p_destination")).put("recipient", args.optString("p_recipient")).put("status", "pending").put("created_at", Instant.now().toString());
        table("morgan_requests").add(r);
        return r;
    }
    JSONObject liveQr(String id) throws Fail {
        JSONObject q = qrs.get(id);
        if (q == null) throw new Fail(400, "QR request not found");
        if (q.optBoolean("paid")) throw new Fail(400, "QR already paid");
        if (Instant.parse(q.optString("expires_at")).isBefore(Instant.now())) throw new Fail(400, "QR request expired");
        return q;
    }

    Object rpc(Session s, String name, JSONObject a) throws Exception {
        String uid = s.uid; JSONObject me = profile(uid), extra = extra(uid);
        switch (name) {
            case "iwe_get_rates": return new JSONObject().put("USD_IQD", 1310);
            case "mega_my_reversals": {
                JSONArray items = new JSONArray();
                for (JSONObject r : table("morgan_requests")) if (r.optString("user_id").equals(uid) && r.optString("status").equals("reversed")) items.put(r);
                return new JSONObject().put("items", items);
            }
            case "morgan_submit_test_deposit": case "morgan_submit_test_withdrawal": case "morgan_submit_test_exchange": {
                String kind = name.substring(name.lastIndexOf('_') + 1), currency = a.getString("p_currency"), key = a.optString("p_idempotency_key");
                long amount = positive(a.getLong("p_amount_minor"));
                for (JSONObject r : table("morgan_requests")) if (r.optString("user_id").equals(uid) && r.optString("idempotency_key").equals(key)) return new JSONObject().put("id", r.getString("id"));
                if (kind.equals("withdrawal")) {
                    JSONObject w = wallet(uid, currency);
                    if (w.getLong("available_minor") < amount) throw new Fail(400, "Insufficient balance");
                    w.put("available_minor", w.getLong("available_minor") - amount).put("held_minor", w.getLong("held_minor") + amount);
                }
                return new JSONObject().put("id", addRequest(uid, kind, key, currency, amount, a).getString("id"));
            }
            case "morgan_get_payment_instructions": {
                JSONObject r = request(uid, a.getString("p_request_id"));
                for (JSONObject m : table("morgan_receiving_methods")) if (m.optBoolean("enabled") && m.optString("currency").equals(r.getString("currency")))
                    return new JSONObject().put("request_id", r.getString("id")).put("amount_minor", r.getLong("amount_minor")).put("currency", r.getString("currency"))
                            .put("provider", m.getString("provider")).put("account_name", m.getString("account_name")).put("address", m.getString("address"));
                throw new Fail(400, "No receiving method");
            }
            case "morgan_upload_payment_proof": {
                JSONObject r = request(uid, a.getString("p_request_id"));
                checkImage(a.getString("p_image_data"), "application/pdf|image/jpeg|image/png");
                r.put("proof", a.getString("p_image_data"));
                if (!r.getString("status").equals("approved") && r.getString("kind").equals("deposit")) {
                    JSONObject w = wallet(uid, r.getString("currency")); w.put("available_minor", w.getLong("available_minor") + r.getLong("amount_minor"));
                }
                r.put("status", "approved");
                return new JSONObject().put("uploaded", true);
            }
            case "morgan_create_qr_request": {
                String id = UUID.randomUUID().toString();
                JSONObject q = new JSONObject().put("id", id).put("payload", id).put("currency", a.getString("p_currency")).put("amount_minor", positive(a.getLong("p_amount_minor")))
                        .put("expires_at", Instant.now().plusSeconds(900).toString());
                qrs.put(id, new JSONObject(q.toString()).put("maker", uid));
                return q;
            }
            case "morgan_lookup_qr_request": {
                JSONObject q = liveQr(a.getString("p_id"));
                return new JSONObject().put("id", q.get("id")).put("currency", q.get("currency")).put("amount_minor", q.get("amount_minor"))
                        .put("recipient_name", profile(q.getString("maker")).optString("full_name")).put("expires_at", q.get("expires_at"));
            }
            case "morgan_pay_qr_request": {
                JSONObject q = liveQr(a.getString("p_id"));
                if (q.getString("maker").equals(uid)) throw new Fail(400, "Cannot pay your own QR");
                move(uid, q.getString("maker"), q.getString("currency"), q.getLong("amount_minor"));
                q.put("paid", true);
                return new JSONObject().put("paid", true).put("id", q.get("id")).put("amount_minor", q.get("amount_minor")).put("currency", q.get("currency"));
            }
            case "mega_push_register": pushTokens.put(a.getString("p_installation") + "/" + a.getString("p_package"), a.getString("p_token")); return new JSONObject().put("registered", true);
            case "mega_push_unregister": return new JSONObject().put("removed", pushTokens.remove(a.getString("p_installation") + "/" + a.getString("p_package")) != null);
            case "mega_my_account":
                return new JSONObject().put("account_status", me.opt("account_status")).put("full_name", me.opt("full_name")).put("phone", me.opt("phone"))
                        .put("gold", extra.has("gold") ? extra.get("gold") : JSONObject.NULL).put("business", extra.has("business") ? extra.get("business") : JSONObject.NULL).put("documents", extra.optInt("documents"));
            case "mega_apply_gold":
                if (me.optString("full_name").isEmpty()) throw new Fail(400, "Add your profile name first");
                if (extra.has("gold")) throw new Fail(400, "Gold membership application already exists");
                extra.put("gold", "pending"); return new JSONObject().put("gold", "pending");
            case "mega_business":
                for (String k : new String[]{"p_name", "p_address", "p_contact"}) if (a.optString(k).trim().isEmpty()) throw new Fail(400, "Complete business and contact details");
                extra.put("business", new JSONObject().put("name", a.getString("p_name")).put("address", a.getString("p_address")).put("contact", a.getString("p_contact")));
                return new JSONObject().put("saved", true);
            case "mega_upload_document":
                checkImage(a.getString("p_data"), "application/pdf|image/jpeg|image/png");
                if (extra.optInt("documents") >= 20) throw new Fail(400, "Document limit reached; contact support");
                extra.put("documents", extra.optInt("documents") + 1);
                return new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", a.getString("p_kind"));
            case "mega_credit": {
                long amount = positive(a.getLong("p_amount_minor"));
                if (extra.has("credit")) throw new Fail(400, "Repay existing credit first");
                JSONObject credit = new JSONObject().put("id", UUID.randomUUID().toString()).put("amount_minor", amount).put("status", "pending");
                extra.put("credit", credit); return credit;
            }
            case "mega_public_profile": {
                String display = a.optString("p_display_name").trim();
                if (display.isEmpty() || display.length() > 60) throw new Fail(400, "Invalid profile");
                checkImage(a.optString("p_photo"), "image/jpeg");
                extra.put("display_name", display).put("photo", a.getString("p_photo"));
                return new JSONObject().put("display_name", display).put("photo", a.getString("p_photo"));
            }
            case "mega_discovery": {
                String q = a.optString("p_query").trim().toLowerCase();
                if (q.length() < 2) throw new Fail(400, "Enter at least two characters");
                JSONArray items = new JSONArray();
                for (Map.Entry<String, JSONObject> e : extras.entrySet()) if (e.getValue().optString("display_name").toLowerCase().contains(q))
                    items.put(new JSONObject().put("name", e.getValue().getString("display_name")).put("city", profile(e.getKey()).optString("city")));
                return new JSONObject().put("items", items);
            }
            case "mega_find_phone": {
                JSONArray phones = a.optJSONArray("p_phones"), items = new JSONArray();
                if (phones == null || phones.length() == 0 || phones.length() > 200) throw new Fail(400, "Choose up to 200 numbers");
                for (int i = 0; i < phones.length(); i++) { JSONObject p = customer(phones.getString(i)); if (p != null) items.put(new JSONObject().put("phone", phones.getString(i)).put("name", p.optString("full_name"))); }
                return new JSONObject().put("items", items);
            }
            case "mega_transfer_profile": {
                JSONObject p = customer(a.getString("p_phone"));
                if (p == null) throw new Fail(400, "Recipient is not a customer");
                return new JSONObject().put("name", p.optString("full_name")).put("phone", p.optString("phone"));
            }
            case "mega_send_phone": {
                JSONObject p = customer(a.getString("p_phone")); long amount = a.getLong("p_amount_minor");
                if (amount <= 0 || (p != null && p.getString("user_id").equals(uid))) throw new Fail(400, "Invalid transfer");
                if (p == null) throw new Fail(400, "Recipient unavailable");
                move(uid, p.getString("user_id"), "IQD", amount);
                JSONObject r = addRequest(uid, "transfer", a.optString("p_idempotency_key"), "IQD", amount, new JSONObject().put("p_recipient", p.getString("phone")));
                r.put("status", "completed");
                return new JSONObject().put("id", r.getString("id")).put("amount_minor", amount);
            }
            case "mega_statement": {
                LocalDate from = LocalDate.parse(a.getString("p_from")), to = LocalDate.parse(a.getString("p_to"));
                if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 366) throw new Fail(400, "Select a period up to one year");
                JSONArray items = new JSONArray();
                for (JSONObject r : table("morgan_requests")) {
                    String day = r.optString("created_at").substring(0, 10);
                    if (r.optString("user_id").equals(uid) && day.compareTo(from.toString()) >= 0 && day.compareTo(to.toString()) <= 0) items.put(r);
                }
                String id = UUID.randomUUID().toString(); statements.put(id, new JSONObject().put("user_id", uid).put("saved", false));
                return new JSONObject().put("id", id).put("items", items);
            }
            case "mega_statement_saved": {
                JSONObject st = statements.get(a.getString("p_id"));
                if (st == null || !st.getString("user_id").equals(uid)) throw new Fail(400, "Statement not found");
                st.put("saved", true); return new JSONObject().put("saved", true);
            }
        }
        throw new Fail(404, "Unknown function");
    }
}
