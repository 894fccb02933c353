/*
 * Wraps HTTPS calls to one auth and REST backend around a small session held in fields: access
 * token, refresh token, user id, email and token expiry, with the refresh token handed to a
 * SessionStore. configure must run before restore, login or signup, since those reach the store
 * and the push helpers. Each authenticated call goes through request, which renews the session
 * near expiry or once after a 401, then through requestRaw, which sends the JSON body, caps the
 * response size and turns failures into ApiError with a message chosen by path and status. Public
 * methods check their input, forward fixed fields to named remote procedures or table queries, and
 * return small JSONObjects; logout and clear wipe the session, caches and push state.
 */
package com.valmedex.transaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is per instance, so resetPassword can build a second, unconfigured client whose token
 * never reaches the stored session.
 */
final class SupabaseClient {
    /**
     * Every request URL is this base plus a path that already starts with a slash.
     */
    private static final String BASE = "https://project.example";
    /**
     * Sent as the apikey header on every request, signed in or not.
     */
    private static final String KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    /**
     * An empty accessToken means signed out, and request refuses authenticated calls in that
     * state. Once uid is set, acceptSession rejects a session for any other id until clear empties
     * it.
     */
    private SessionStore store; private String accessToken = "", refreshToken = "", uid = "", email = "";
    /**
     * accessTokenExpiresAt is epoch milliseconds, and 0 makes the next authenticated request renew
     * first. rates and nextRatesFetch form the one-minute rate cache used by displayRates.
     */
    private long accessTokenExpiresAt = 0; private JSONObject rates = new JSONObject(); private long nextRatesFetch = 0; private Context appContext;

    /**
     * Keeps the application context rather than the caller's context so it stays valid after the
     * calling screen goes away.
     */
    void configure(Context c) { store = new SessionStore(c); appContext = c.getApplicationContext(); }
    /**
     * Reports restored true without any network call if a token is already held. Otherwise it
     * loads the refresh token, and a load failure clears the store and reports false. A refresh
     * rejected by the server surfaces from renewSession as 401 and also reports false, while
     * network or server errors are rethrown so the caller can retry later.
     */
    JSONObject restore() throws Exception {
        if (!accessToken.isEmpty()) return new JSONObject().put("restored", true);
        try { refreshToken = store.load(); } catch (Exception e) { store.clear(); return new JSONObject().put("restored", false); }
        if (refreshToken.isEmpty()) return new JSONObject().put("restored", false);
        try { renewSession(); return new JSONObject().put("restored", true); }
        catch (ApiError e) { if (e.status == 401) return new JSONObject().put("restored", false); throw e; }
    }

    /**
     * Unauthenticated calls skip renewal and retry entirely. Authenticated calls get at most one
     * retry: requestRaw maps a 401 to ApiError 401, this method renews, and a second failure
     * propagates. With a token expiring at T, any call from T minus 30 s onward renews before
     * sending.
     */
    private String request(String path, String method, JSONObject body, boolean auth) throws Exception {
        if (!auth) return requestRaw(path, method, body, false);
        if (accessToken.isEmpty()) throw new ApiError(401, "Please sign in.");
        // Renew shortly before the access token expires
        if (System.currentTimeMillis() >= accessTokenExpiresAt - 30000) renewSession();
        try { return requestRaw(path, method, body, true); }
        catch (ApiError e) { if (e.status != 401) throw e; renewSession(); return requestRaw(path, method, body, true); }
    }

    /**
     * Server rejection of the refresh token (400 or 401) wipes the session and is reported as 401,
     * which restore reads as signed out. Other failures such as timeouts or 5xx leave the session
     * in place so a later call can try again.
     */
    private void renewSession() throws Exception {
        if (refreshToken.isEmpty()) { clear(); throw new ApiError(401, "Please sign in again."); }
        try {
            // Sent unauthenticated, so a 400 or 401 reply arrives here with the generic sign-in
            // message but with its status intact for the check below.
            String response = requestRaw("/auth/v1/token?grant_type=refresh_token", "POST", new JSONObject().put("refresh_token", refreshToken), false);
            acceptSession(new JSONObject(response));
        } catch (ApiError e) {
            if (e.status == 400 || e.status == 401) { clear(); throw new ApiError(401, "Session is no longer valid. Please sign in again."); }
            throw e;
        }
    }

    /**
     * Used for login, signup and refresh responses. Every check runs before any field is assigned,
     * so a malformed response throws and leaves the previous session untouched.
     */
    private void acceptSession(JSONObject d) throws Exception {
        JSONObject user = d.getJSONObject("user");
        String id = user.getString("id");
        // The id must be 36 hex digits or hyphens, the shape of a UUID. A refresh that returns a
        // different user than the one signed in is rejected.
        if (!id.matches("[a-fA-F0-9-]{36}") || (!uid.isEmpty() && !uid.equals(id))) throw new IOException("Invalid account");
        String token = d.getString("access_token");
        String next = d.getString("refresh_token");
        long seconds = d.optLong("expires_in", 3600L);
        // expires_in defaults to 3600 s and may not exceed 604800 s (7 days). With 3600,
        // accessTokenExpiresAt is now + 3,600,000 ms, and request() renews from 3,570 s on.
        if (token.isEmpty() || next.isEmpty() || seconds <= 0 || seconds > 604800) throw new IOException("Invalid session");
        // If the response carries no email, the previous email is kept.
        accessToken = token; refreshToken = next; uid = id; email = user.optString("email", email);
        // The expiry uses the device clock at receipt, not a server timestamp.
        accessTokenExpiresAt = System.currentTimeMillis() + seconds * 1000L; store.save(refreshToken);
    }

    /**
     * Redirects are not followed, connect waits up to 15 s and read up to 20 s. A PATCH asks the
     * server to return the changed rows, which saveProfile counts to confirm the save.
     */
    private String requestRaw(String path, String method, JSONObject body, boolean auth) throws Exception {
        if (auth && accessToken.isEmpty()) throw new ApiError(401, "Please sign in.");
        HttpsURLConnection c = (HttpsURLConnection) new URL(BASE + path).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestMethod(method); c.setRequestProperty("apikey", KEY); c.setRequestProperty("Accept", "application/json");
        if (auth) c.setRequestProperty("Authorization", "Bearer " + accessToken);
        if (method.equals("PATCH")) c.setRequestProperty("Prefer", "return=representation");
        try {
            if (body != null) {
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming sends an exact Content-Length from the UTF-8 byte count,
                // not the character count.
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            }
            int code = c.getResponseCode();
            // Reads the success body in 4096-byte chunks and fails once the total would pass
            // 2,097,152 bytes. For example, 2,094,000 bytes read plus a full 4096 chunk gives
            // 2,098,096, which throws.
            if (code >= 200 && code < 300) { try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) != -1) { if (out.size() + n > 2 * 1024 * 1024) throw new IOException("Response too large"); out.write(b, 0, n); } return new String(out.toByteArray(), StandardCharsets.UTF_8); } }
            // These password-recovery paths get fixed messages whatever their status, and they are
            // checked before the generic 401 and 400 branches. A 401 from /auth/v1/user therefore
            // yields the password message, still with status 401.
            if (path.equals("/auth/v1/recover") || path.equals("/auth/v1/verify") || path.equals("/auth/v1/user")) {
                if (code == 429) throw new ApiError(code, "Too many attempts. Wait before requesting or entering another code.");
                if (path.equals("/auth/v1/verify")) throw new ApiError(code, "Code could not be verified. Check your email and code, or request a new code.");
                if (path.equals("/auth/v1/user")) throw new ApiError(code, "Password change could not be confirmed. Try signing in with the new password; otherwise request a fresh code and use a different strong password.");
                throw new ApiError(code, "Reset email request failed. Try again later; staff may need to check email delivery settings.");
            }
            // Signup errors are checked before the auth-dependent branches.
            if (path.equals("/auth/v1/signup")) {
                if (code == 429) throw new ApiError(code, "Too many signup or email attempts. Please wait before retrying.");
                if (code == 422) throw new ApiError(code, "Registration could not complete. Check your email and use a stronger password; if you already have an account, sign in.");
                if (code == 400 || code == 403) throw new ApiError(code, "Registration unavailable. The project owner should check email signup and confirmation-mail settings.");
                throw new ApiError(code, "Registration could not be confirmed. Try signing in or checking your email before retrying. The project owner may need to check Auth logs.");
            }
            // The status stays 401 so request catches it, renews and retries once.
            if (code == 401 && auth) throw new ApiError(401, "Session renewal required.");
            // For authenticated 400s the server's message is shown only if it matches an entry in
            // the list exactly. Otherwise, or when the error body is missing or is not JSON, the
            // default text stays. The read loop stops once 8192 bytes are buffered, so the body is
            // cut at about 8 KB before parsing.
            if (code == 400 && auth) {
                String message = "Request rejected. Check the amount and database setup.";
                try (InputStream errorIn = c.getErrorStream()) {
                    if (errorIn != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[1024]; int n;
                        while ((n = errorIn.read(b)) != -1 && out.size() < 8192) out.write(b, 0, n);
                        String raw = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).optString("message");
                        // Only known server messages are shown to the user
                        for (String safe : new String[] {"Approved Gold account required","Approved unprovisioned application required","Complete business and contact details","Enter a valid email, international WhatsApp number or Telegram username","Gold membership application already exists","Independent review and reason required","New empty customer account required","Pending membership application required","Phone is already assigned to an approved account","Review an identity document first","Sign in required","Upload a legal business document first","Use Create gold membership in Account","Known owner not in morgan_staff. Check owner UID before running.","Account frozen or unavailable","Account approval required","Review an identity document first","Phone is already assigned to an approved account","New MEGA S activity uses IQD only","Repayment balance mismatch","Retry key mismatch","Approved Gold required","Agreement and signed contract upload required","Repay existing credit first","Amount exceeds fee-earned credit","Sign in required","Document limit reached; contact support","Invalid profile","Invalid image","Business name, address, identity and ownership documents required","Choose up to 200 numbers","Contact search limit reached; try later","Invalid transfer","Retry mismatch","Recipient unavailable","Active employee required","Owner role cannot be changed here","Invalid permissions","Use a separate empty employee account","Permission required","Enter at least two characters","History permission required","Independent review and reason required","Approve account and inspect identity/business documents first","Reason required","Completed internal IQD transfer required","Recipient funds unavailable. Freeze and investigate; no forced overdraft.","Case details required","Gold required","Select a period up to one year","Daily statement limit reached","Rate and reason required","No available USD or unresolved USD holds","Account approval required. Complete your profile and wait for staff review.","Add your profile name first","Invalid amount","Too many active requests; wait for expiry","QR request not found","QR already paid","Cannot pay your own QR","QR request expired","Insufficient balance","Recipient wallet missing","Recipient is not a customer"})
                            if (safe.equals(raw)) message = raw;
                    }
                } catch (Exception ignored) {}
                // The status remains 400 even when a server message replaces the default text.
                throw new ApiError(code, message);
            }
            // Reached by unauthenticated calls only, such as password login or token refresh.
            if (code == 400 || code == 401) throw new ApiError(code, "Sign-in failed. Check your email/password and that the test user is confirmed.");
            if (code == 403) throw new ApiError(code, "Access denied. Check the project key and database permissions.");
            if (code == 429) throw new ApiError(code, "Too many attempts. Please wait before trying again.");
            // The status code is included in the text so unmapped failures can still be told
            // apart.
            throw new ApiError(code, "Server request failed (" + code + "). Please retry or check the test-project setup.");
        } finally { c.disconnect(); }
    }

    /**
     * The email is trimmed before it is matched and sent, and it may be at most 254 characters.
     * The server's response body is ignored; any non-2xx status throws from requestRaw instead.
     */
    JSONObject recover(String targetEmail) throws Exception {
        if (targetEmail == null || targetEmail.length() > 254 || !Patterns.EMAIL_ADDRESS.matcher(targetEmail.trim()).matches()) throw new ApiError(422, "Enter a valid account email.");
        requestRaw("/auth/v1/recover", "POST", new JSONObject().put("email", targetEmail.trim()), false);
        return new JSONObject().put("requested", true);
    }

    /**
     * Expects JSON with email, code and password keys, and getString throws JSONException if any
     * is missing. The code must be 6 to 10 digits and the new password 12 to 1024 characters,
     * stricter than signup's 8.
     */
    JSONObject resetPassword(String payloadText) throws Exception {
        if (payloadText == null || payloadText.length() > 6000) throw new ApiError(422, "Invalid recovery details.");
        JSONObject p = new JSONObject(payloadText);
        String targetEmail = p.getString("email").trim(), token = p.getString("code"), password = p.getString("password");
        if (targetEmail.length() > 254 || !Patterns.EMAIL_ADDRESS.matcher(targetEmail).matches() || !token.matches("[0-9]{6,10}") || password.length() < 12 || password.length() > 1024)
            throw new ApiError(422, "Check your email, code and new password.");
        // Separate client so the recovery session never touches the stored session
        SupabaseClient c = new SupabaseClient();
        // A recovery verify returns a session for the account the code belongs to.
        JSONObject verified = new JSONObject(c.requestRaw("/auth/v1/verify", "POST", new JSONObject().put("email", targetEmail).put("token", token).put("type", "recovery"), false));
        // Case-insensitive, so a code that verifies for another account's email is refused before
        // the password changes.
        if (!targetEmail.equalsIgnoreCase(verified.getJSONObject("user").optString("email"))) throw new ApiError(400, "Recovery account mismatch. Request a new code.");
        // Only the access token is set on the temporary client. It has no refresh token, so every
        // call here uses requestRaw directly, with no renewal.
        c.accessToken = verified.getString("access_token");
        // The finally block always logs the recovery session out and blanks its token, ignoring
        // logout errors, so the caller sees only the password update's result or error.
        try { c.requestRaw("/auth/v1/user", "PUT", new JSONObject().put("password", password), true); return new JSONObject().put("updated", true); }
        finally { try { c.requestRaw("/auth/v1/logout?scope=local", "POST", new JSONObject(), true); } catch (Exception ignored) {} c.accessToken = ""; }
    }

    // Maps a phone number to the pseudo email used for auth; real emails pass through
    private String authIdentifier(String raw) throws ApiError {
        // A null input fails here, while an empty or blank one fails at the length check below.
        if (raw == null) throw new ApiError(422, "Enter your phone number.");
        String value = raw.trim();
        // Input that is not an email loses spaces, parentheses and hyphens. For example, "0770
        // 123-4567" becomes "07701234567".
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) value = value.replaceAll("[\\s()-]", "");
        // A leading 0 is replaced with +964, so "07701234567" becomes "+9647701234567". A bare
        // "964…" only gains the plus sign.
        if (value.matches("0[0-9]{7,14}")) value = "+964" + value.substring(1);
        else if (value.matches("964[0-9]{7,14}")) value = "+" + value;
        if (value.length() > 254 || value.isEmpty()) throw new ApiError(422, "Enter your phone number.");
        // Emails are returned as trimmed, with case unchanged.
        if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) return value;
        if (!value.matches("\\+[1-9][0-9]{7,14}")) throw new ApiError(422, "Enter a valid international phone number.");
        return "phone_" + value.replaceAll("[^0-9]", "") + "@phone.example";
    }

    /**
     * The password must be 8 to 1024 characters. clear runs before the request so a previous
     * account's uid cannot make acceptSession reject the new one. Onboarding text, if given, must
     * parse as a JSON object or the call fails with 422.
     */
    JSONObject signup(String rawPhone, String password, String onboardingJson) throws Exception {
        String targetEmail = authIdentifier(rawPhone);
        if (password == null || password.length() < 8 || password.length() > 1024) throw new ApiError(422, "Use a password with at least 8 characters.");
        clear();
        JSONObject data = new JSONObject().put("pilot_login", true);
        if (onboardingJson != null && !onboardingJson.isEmpty()) {
            try { data.put("onboarding", new JSONObject(onboardingJson)); } catch (JSONException e) { throw new ApiError(422, "Invalid registration details."); }
        }
        String response = request("/auth/v1/signup", "POST", new JSONObject().put("email", targetEmail).put("password", password).put("data", data), false);
        JSONObject session = new JSONObject(response);
        // When the response carries no access_token, no session is stored and signed_in is false.
        boolean signedIn = !session.optString("access_token", "").isEmpty();
        if (signedIn) acceptSession(session);
        return new JSONObject().put("signed_in", signedIn);
    }

    /**
     * The session is cleared before any validation, so even a rejected attempt leaves the client
     * signed out.
     */
    JSONObject login(String rawPhone, String password) throws Exception {
        clear();
        String targetEmail = authIdentifier(rawPhone);
        // Only emptiness and the 1024-character cap are checked here; password strength is
        // enforced at signup and reset.
        if (password == null || password.length() > 1024 || password.isEmpty()) throw new ApiError(400, "Enter your phone number and password.");
        acceptSession(new JSONObject(request("/auth/v1/token?grant_type=password", "POST",
                new JSONObject().put("email", targetEmail).put("password", password), false)));
        // Returns the email from acceptSession, or an empty string if the response had none,
        // because clear emptied it.
        return new JSONObject().put("email", email);
    }

    /**
     * Rates are fetched at most once a minute. The next fetch time is set before the call, so a
     * failure also waits a minute and meanwhile returns an empty object. clear resets the time to
     * 0, forcing a fresh fetch after the next sign-in.
     */
    private JSONObject displayRates() {
        if (System.currentTimeMillis() < nextRatesFetch) return rates;
        nextRatesFetch = System.currentTimeMillis() + 60_000;
        try { rates = new JSONObject(request("/rest/v1/rpc/iwe_get_rates", "POST", new JSONObject(), true)); }
        catch (Exception e) { rates = new JSONObject(); }
        return rates;
    }
    /**
     * The payload may be up to 2,500,000 characters. fn must name one of the twelve listed
     * procedures, and its args object is forwarded unchanged. A missing args key throws
     * JSONException.
     */
    JSONObject mega(String payloadText) throws Exception {
        if (payloadText == null || payloadText.length() > 2_500_000) throw new ApiError(422, "Request too large");
        JSONObject p = new JSONObject(payloadText); String fn = p.getString("fn");
        List<String> allowed = Arrays.asList("mega_my_account","mega_apply_gold","mega_discovery","mega_business","mega_upload_document","mega_credit","mega_public_profile","mega_transfer_profile","mega_find_phone","mega_send_phone","mega_statement","mega_statement_saved");
        if (!allowed.contains(fn)) throw new ApiError(403, "Operation unavailable");
        // The response must be a JSON object; an array reply throws JSONException here.
        return new JSONObject(request("/rest/v1/rpc/" + fn, "POST", p.getJSONObject("args"), true));
    }

    /**
     * Any failure, including sign-in or network errors, yields an empty object so that state()
     * still completes.
     */
    JSONObject reversalState() { try { return new JSONObject(request("/rest/v1/rpc/mega_my_reversals", "POST", new JSONObject(), true)); } catch (Exception e) { return new JSONObject(); } }

    /**
     * Runs four reads in sequence, all but the receiving methods filtered by the signed-in uid,
     * with requests limited to the newest 50. The profile count is checked only after all four
     * reads. A missing items array from reversalState leaves the reversals key out of the result,
     * because org.json removes a key put with null.
     */
    JSONObject state() throws Exception {
        String u = "user_id=eq." + uid;
        JSONArray profiles = new JSONArray(request("/rest/v1/morgan_profiles?select=account_status,full_name,phone,city,neighborhood,address,landmark,language,date_of_birth,gender,notification_channel,notification_contact&" + u, "GET", null, true));
        JSONArray wallets = new JSONArray(request("/rest/v1/morgan_wallets?select=currency,available_minor,held_minor&" + u, "GET", null, true));
        JSONArray requests = new JSONArray(request("/rest/v1/morgan_requests?select=id,idempotency_key,kind,currency,amount_minor,fee_mode,source_provider,destination_provider,recipient,status,created_at&" + u + "&order=created_at.desc&limit=50", "GET", null, true));
        JSONArray methods = new JSONArray(request("/rest/v1/morgan_receiving_methods?select=provider,currency,account_name,address,enabled&enabled=eq.true", "GET", null, true));
        if (profiles.length() != 1) throw new ApiError(409, "Profile missing. Check the database setup.");
        // Push registration piggybacks on each state load and is throttled inside syncPush.
        syncPush();
        return new JSONObject().put("methods", methods).put("profile", profiles.getJSONObject(0)).put("wallets", wallets).put("requests", requests).put("email", email).put("rates", displayRates()).put("reversals", reversalState().optJSONArray("items"));
    }
    /**
     * Each of the eleven keys is trimmed and capped by the matching entry in limit; a missing key
     * counts as empty. The payload may be at most 5000 characters.
     */
    JSONObject saveProfile(String payloadText) throws Exception {
        if (payloadText == null || payloadText.length() > 5000) throw new ApiError(400, "Invalid profile.");
        JSONObject p = new JSONObject(payloadText);
        JSONObject u = new JSONObject();
        String[] keys = {"full_name","phone","city","neighborhood","address","landmark","language","date_of_birth","gender","notification_channel","notification_contact"};
        // Entries line up with keys by position, for example phone at index 1 with 24 and language
        // at index 6 with 3. Adding a field means extending both arrays.
        int[] limit = {120,24,100,120,300,160,3,10,20,9,24};
        // The first five fields are required
        for (int i = 0; i < keys.length; i++) {
            String v = p.optString(keys[i], "").trim();
            if (v.length() > limit[i]) throw new ApiError(422, "Profile field too long.");
            if (i < 5 && v.isEmpty()) throw new ApiError(422, "Complete all required fields.");
            u.put(keys[i], v);
        }
        // The phone must already be in international form; unlike authIdentifier, no leading-zero
        // rewrite happens here.
        if (!u.getString("phone").matches("\\+[1-9][0-9]{7,14}")) throw new ApiError(422, "Enter a valid international phone number.");
        if (!u.getString("language").matches("en|ar|ckb")) throw new ApiError(422, "Choose a supported language.");
        // Only the shape is checked, so a value such as 2024-13-45 passes to the server.
        String dob = u.optString("date_of_birth", "");
        if (!dob.isEmpty() && !dob.matches("\\d{4}-\\d{2}-\\d{2}")) throw new ApiError(422, "Enter a valid date of birth.");
        // The leading empty alternative lets gender be left blank.
        if (!u.getString("gender").matches("|female|male|other|prefer_not_to_say")) throw new ApiError(422, "Choose a valid gender option.");
        if (!u.getString("notification_channel").matches("email|sms|whatsapp")) throw new ApiError(422, "Choose a valid notification method.");
        // SMS and WhatsApp notifications need a phone-format contact; email does not validate the
        // contact at all.
        if (!u.getString("notification_channel").equals("email") && !u.getString("notification_contact").matches("\\+[1-9][0-9]{7,14}")) throw new ApiError(422, "Enter a valid phone number for notifications.");
        // Relies on the PATCH returning the changed rows. Zero rows means nothing matched the uid
        // and the save is reported as failed.
        if (new JSONArray(request("/rest/v1/morgan_profiles?user_id=eq." + uid, "PATCH", u, true)).length() != 1)
            throw new ApiError(409, "Profile was not saved. Please reload and retry.");
        return new JSONObject().put("saved", true);
    }
    /**
     * Only the five listed keys are copied, and p.get throws JSONException if any is missing. The
     * reply may be a single object or an array, and in the array case the first row supplies the
     * id.
     */
    JSONObject submitDeposit(String payloadText) throws Exception {
        if (payloadText == null || payloadText.length() > 2000) throw new ApiError(422, "Invalid deposit.");
        JSONObject p = new JSONObject(payloadText), params = new JSONObject();
        for (String k : new String[]{"p_currency","p_amount_minor","p_fee_mode","p_source","p_idempotency_key"}) params.put(k, p.get(k));
        String response = request("/rest/v1/rpc/morgan_submit_test_deposit", "POST", params, true);
        JSONObject row = response.trim().startsWith("[") ? new JSONArray(response).getJSONObject(0) : new JSONObject(response);
        return new JSONObject().put("id", row.getString("id"));
    }

    /**
     * Works like submitDeposit, with destination and recipient in place of source and a
     * 2500-character limit.
     */
    JSONObject submitWithdrawal(String payloadText) throws Exception {
        if (payloadText == null || payloadText.length() > 2500) throw new ApiError(422, "Invalid withdrawal.");
        JSONObject p = new JSONObject(payloadText), params = new JSONObject();
        for (String k : new String[]{"p_currency","p_amount_minor","p_fee_mode","p_destination","p_recipient","p_idempotency_key"}) params.put(k, p.get(k));
        String response = request("/rest/v1/rpc/morgan_submit_test_withdrawal", "POST", params, true);
        JSONObject row = response.trim().startsWith("[") ? new JSONArray(response).getJSONObject(0) : new JSONObject(response);
        return new JSONObject().put("id", row.getString("id"));
    }

    /**
     * Works like submitDeposit, requiring source, destination and recipient together.
     */
    JSONObject submitExchange(String payloadText) throws Exception {
        if (payloadText == null || payloadText.length() > 2500) throw new ApiError(422, "Invalid exchange.");
        JSONObject p = new JSONObject(payloadText), params = new JSONObject();
        for (String k : new String[]{"p_currency","p_amount_minor","p_fee_mode","p_source","p_destination","p_recipient","p_idempotency_key"}) params.put(k, p.get(k));
        String response = request("/rest/v1/rpc/morgan_submit_test_exchange", "POST", params, true);
        JSONObject row = response.trim().startsWith("[") ? new JSONArray(response).getJSONObject(0) : new JSONObject(response);
        return new JSONObject().put("id", row.getString("id"));
    }

    /**
     * The id goes to the server unchecked, and the reply must be a JSON object.
     */
    JSONObject instructions(String id) throws Exception {
        return new JSONObject(request("/rest/v1/rpc/morgan_get_payment_instructions", "POST", new JSONObject().put("p_request_id", id), true));
    }

    /**
     * The image data travels inside the JSON payload, which is capped at 1,600,000 characters. The
     * server's reply is ignored once the status is 2xx.
     */
    JSONObject uploadProof(String payloadText) throws Exception {
        if (payloadText == null || payloadText.length() > 1_600_000) throw new ApiError(422, "Screenshot too large.");
        JSONObject p = new JSONObject(payloadText);
        request("/rest/v1/rpc/morgan_upload_payment_proof", "POST", new JSONObject().put("p_request_id", p.getString("p_request_id")).put("p_image_data", p.getString("p_image_data")), true);
        return new JSONObject().put("uploaded", true);
    }

    /**
     * The reply must contain a payload string; QrCodec.encode turns it into the image value added
     * to the returned object.
     */
    JSONObject createQr(String payloadText) throws Exception {
        JSONObject p = new JSONObject(payloadText);
        JSONObject qr = new JSONObject(request("/rest/v1/rpc/morgan_create_qr_request", "POST", new JSONObject().put("p_currency", p.getString("p_currency")).put("p_amount_minor", p.getLong("p_amount_minor")), true));
        qr.put("image", QrCodec.encode(qr.getString("payload")));
        return qr;
    }

    JSONObject lookupQr(String id) throws Exception {
        return new JSONObject(request("/rest/v1/rpc/morgan_lookup_qr_request", "POST", new JSONObject().put("p_id", id), true));
    }

    /**
     * Both fields are required, and getString throws JSONException if either is absent.
     */
    JSONObject payQr(String payloadText) throws Exception {
        JSONObject p = new JSONObject(payloadText);
        return new JSONObject(request("/rest/v1/rpc/morgan_pay_qr_request", "POST", new JSONObject().put("p_id", p.getString("p_id")).put("p_fee_mode", p.getString("p_fee_mode")), true));
    }

    // Re-registers the push token at most every 15 minutes, with at least a minute between attempts
    private void syncPush() {
        if (appContext == null || uid.isEmpty()) return;
        PushManager.owner(appContext, uid);
        SharedPreferences p = PushManager.prefs(appContext);
        String token = p.getString("token", "");
        long now = System.currentTimeMillis();
        if (token.isEmpty() || now - p.getLong("registered_at", 0) < 900_000 || now - p.getLong("attempted_at", 0) < 60_000) return;
        p.edit().putLong("attempted_at", now).apply();
        try {
            request("/rest/v1/rpc/mega_push_register", "POST", new JSONObject()
                    .put("p_installation", PushManager.installation(appContext))
                    .put("p_package", appContext.getPackageName()).put("p_token", token), true);
            p.edit().putLong("registered_at", now).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Local push state is cleared first. The server is told only while an access token is held,
     * and its errors are ignored.
     */
    private void unregisterPush() {
        if (appContext == null) return;
        PushManager.clear(appContext);
        try { if (!accessToken.isEmpty()) request("/rest/v1/rpc/mega_push_unregister", "POST", new JSONObject()
                .put("p_installation", PushManager.installation(appContext))
                .put("p_package", appContext.getPackageName()), true); } catch (Exception ignored) {}
    }

    /**
     * Unregisters before clearing because both server calls need the access token. The finally
     * block runs clear even when those calls fail.
     */
    void logout() {
        unregisterPush();
        try { if (!accessToken.isEmpty()) request("/auth/v1/logout?scope=local", "POST", new JSONObject(), true); } catch (Exception ignored) {} finally { clear(); }
    }

    /**
     * Works offline and resets every session and cache field, so the next authenticated call fails
     * with 401 until login, signup or restore succeeds.
     */
    void clear() {
        if (appContext != null) PushManager.clear(appContext);
        rates = new JSONObject(); nextRatesFetch = 0;
        if (store != null) store.clear(); accessToken = ""; refreshToken = ""; accessTokenExpiresAt = 0; uid = ""; email = "";
    }
    /**
     * status carries either the HTTP code or a local one (422 bad input, 403 blocked function, 409
     * unexpected row count). restore, request and renewSession branch on 401.
     */
    static class ApiError extends Exception { final int status; ApiError(int s, String m) { super(m); status = s; } }
}
