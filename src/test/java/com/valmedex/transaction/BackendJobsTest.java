package com.valmedex.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs that go through SupabaseClient, against the backend stand-in, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest extends AppHost {
    static final String PASSWORD = "secret-pass-1", PROOF = "data:image/png;base64,iVBORw0KGgo=";
    BackendStandIn backend; int id = 0;

    @Before public void startBackend() throws Exception { backend = new BackendStandIn().start(); }
    @After public void stopBackend() { backend.stop(); }

    JSONObject answer(String action) throws Exception { return reply(action, id); }
    JSONObject ok(String action) throws Exception { JSONObject r = answer(action); assertTrue(r.toString(), r.getBoolean("ok")); return r.getJSONObject("data"); }
    String error(String action, int status) throws Exception { JSONObject r = answer(action); assertFalse(r.getBoolean("ok")); assertEquals(status, r.getInt("status")); return r.getString("error"); }
    JSONObject state() throws Exception { device.loadState(++id); return ok("state"); }
    void signUp(String phone) throws Exception { device.signup(++id, phone, PASSWORD, "{\"full_name\":\"Ali Hasan\",\"city\":\"Erbil\"}"); assertTrue(ok("signup").getBoolean("signed_in")); }
    long available(String currency) throws Exception {
        JSONArray wallets = state().getJSONArray("wallets");
        for (int i = 0; i < wallets.length(); i++) if (wallets.getJSONObject(i).getString("currency").equals(currency)) return wallets.getJSONObject(i).getLong("available_minor");
        throw new AssertionError("no " + currency + " wallet");
    }
    String deposit(long amount) throws Exception {
        device.submitDeposit(++id, new JSONObject().put("p_currency", "IQD").put("p_amount_minor", amount).put("p_fee_mode", "sender").put("p_source", "zaincash").put("p_idempotency_key", "dep-" + id).toString());
        String request = ok("deposit").getString("id");
        device.uploadProof(++id, new JSONObject().put("p_request_id", request).put("p_image_data", PROOF).toString());
        assertTrue(ok("proof").getBoolean("uploaded"));
        return request;
    }
    SharedPreferences session() { return activity.getSharedPreferences("mega_session", Context.MODE_PRIVATE); }

    @Test public void signUpThenStateShowsProfileAndWallets() throws Exception {
        signUp("0770 123 4567");
        JSONObject state = state();
        assertEquals("+9647701234567", state.getJSONObject("profile").getString("phone"));
        assertEquals("Ali Hasan", state.getJSONObject("profile").getString("full_name"));
        assertEquals(2, state.getJSONArray("wallets").length());
        assertEquals(1310, state.getJSONObject("rates").getInt("USD_IQD"));
        assertEquals(2, state.getJSONArray("methods").length());
    }

    @Test public void signInAndRestoreAfterRestart() throws Exception {
        signUp("+9647701234567");
        device.login(++id, "07701234567", PASSWORD);
        assertEquals("phone_9647701234567@phone.example", ok("login").getString("email"));
        controller.pause().stop().destroy();
        launch();
        device.restoreSession(++id);
        assertTrue(ok("restore").getBoolean("restored"));
        assertEquals("+9647701234567", state().getJSONObject("profile").getString("phone"));
        device.login(++id, "07701234567", "wrong-password");
        assertTrue(error("login", 400).startsWith("Sign-in failed"));
    }

    @Test public void profileSave() throws Exception {
        signUp("07701234567");
        JSONObject profile = state().getJSONObject("profile").put("neighborhood", "Ankawa").put("address", "Street 1");
        device.saveProfile(++id, profile.toString());
        assertTrue(ok("profile").getBoolean("saved"));
        assertEquals("Ankawa", state().getJSONObject("profile").getString("neighborhood"));
    }

    @Test public void depositInstructionsAndProofFundTheWallet() throws Exception {
        signUp("07701234567");
        String request = deposit(25000);
        device.getInstructions(++id, request);
        JSONObject instructions = ok("instructions");
        assertEquals("IQD", instructions.getString("currency"));
        assertEquals("07701000000", instructions.getString("address"));
        assertEquals(25000, available("IQD"));
    }

    @Test public void withdrawalHoldsTheAmount() throws Exception {
        signUp("07701234567");
        deposit(10000);
        JSONObject w = new JSONObject().put("p_currency", "IQD").put("p_amount_minor", 4000).put("p_fee_mode", "sender").put("p_destination", "zaincash").put("p_recipient", "+9647709999999").put("p_idempotency_key", "w-1");
        device.submitWithdrawal(++id, w.toString());
        ok("withdrawal");
        assertEquals(6000, available("IQD"));
        device.submitWithdrawal(++id, w.put("p_amount_minor", 7000).put("p_idempotency_key", "w-2").toString());
        assertEquals("Insufficient balance", error("withdrawal", 400));
    }

    @Test public void exchangeIsRecorded() throws Exception {
        signUp("07701234567");
        device.submitExchange(++id, new JSONObject().put("p_currency", "USD").put("p_amount_minor", 500).put("p_fee_mode", "sender").put("p_source", "usdt").put("p_destination", "zaincash").put("p_recipient", "+9647701234567").put("p_idempotency_key", "x-1").toString());
        String request = ok("exchange").getString("id");
        JSONObject row = state().getJSONArray("requests").getJSONObject(0);
        assertEquals(request, row.getString("id"));
        assertEquals("exchange", row.getString("kind"));
    }

    @Test public void qrCreatedLookedUpAndPaidByAnotherAccount() throws Exception {
        signUp("07701234567");
        device.createQr(++id, "{\"p_currency\":\"IQD\",\"p_amount_minor\":3000}");
        JSONObject qr = ok("createQr");
        byte[] png = Base64.decode(qr.getString("image").substring("data:image/png;base64,".length()), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // The image is the drawn code itself, unblurred, so it is read as a pure barcode: the finder search misjudges a few such sharp codes.
        assertEquals(qr.getString("payload"), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        device.payQr(++id, new JSONObject().put("p_id", qr.getString("payload")).put("p_fee_mode", "sender").toString());
        assertEquals("Cannot pay your own QR", error("payQr", 400));
        signUp("07709876543");
        deposit(5000);
        device.lookupQr(++id, qr.getString("payload"));
        JSONObject found = ok("lookupQr");
        assertEquals("Ali Hasan", found.getString("recipient_name"));
        assertEquals(3000, found.getLong("amount_minor"));
        device.payQr(++id, new JSONObject().put("p_id", qr.getString("payload")).put("p_fee_mode", "sender").toString());
        assertTrue(ok("payQr").getBoolean("paid"));
        assertEquals(2000, available("IQD"));
        device.lookupQr(++id, qr.getString("payload"));
        assertEquals("QR already paid", error("lookupQr", 400));
    }

    @Test public void megaCallsAndTheirMessages() throws Exception {
        signUp("07701234567");
        device.mega(++id, "{\"fn\":\"mega_apply_gold\",\"args\":{}}");
        assertEquals("pending", ok("mega").getString("gold"));
        device.mega(++id, "{\"fn\":\"mega_apply_gold\",\"args\":{}}");
        assertEquals("Gold membership application already exists", error("mega", 400));
        // A message the client does not know is replaced by its generic one.
        device.getInstructions(++id, "no-such-request");
        assertEquals("Request rejected. Check the amount and database setup.", error("instructions", 400));
        device.mega(++id, "{\"fn\":\"mega_push_register\",\"args\":{}}");
        assertEquals("Operation unavailable", error("mega", 403));
    }

    @Test public void recoverResetAndSignInWithTheNewPassword() throws Exception {
        signUp("sam@mail.example");
        device.recover(++id, " sam@mail.example ");
        assertTrue(ok("recover").getBoolean("requested"));
        String code = backend.mailed.get("sam@mail.example");
        device.resetPassword(++id, new JSONObject().put("email", "sam@mail.example").put("code", code).put("password", "new-secret-pass").toString());
        assertTrue(ok("resetPassword").getBoolean("updated"));
        device.login(++id, "sam@mail.example", "new-secret-pass");
        assertEquals("sam@mail.example", ok("login").getString("email"));
        device.resetPassword(++id, new JSONObject().put("email", "sam@mail.example").put("code", code).put("password", "other-secret-pass").toString());
        assertTrue(error("resetPassword", 403).startsWith("Code could not be verified"));
    }

    @Test public void pushTokenRegisteredDuringStateOnceIn15Minutes() throws Exception {
        PushManager.prefs(activity).edit().putString("token", "push-token").apply();
        signUp("07701234567");
        state();
        assertEquals("push-token", backend.pushTokens.get(PushManager.installation(activity) + "/com.valmedex.transaction"));
        backend.pushTokens.clear();
        state();
        assertTrue(backend.pushTokens.isEmpty());
    }

    @Test public void signOutEndsTheSessionAndUnregistersPush() throws Exception {
        PushManager.prefs(activity).edit().putString("token", "push-token").apply();
        signUp("07701234567");
        state();
        device.logout(++id);
        ok("logout");
        assertTrue(backend.pushTokens.isEmpty());
        assertTrue(backend.access.isEmpty());
        device.restoreSession(++id);
        assertFalse(ok("restore").getBoolean("restored"));
    }

    @Test public void accessTokenRenewedBeforeExpiryAndAfterA401() throws Exception {
        backend.expiresIn = 20;
        signUp("07701234567");
        String first = session().getString("refresh_token", "");
        state();
        assertNotEquals(first, session().getString("refresh_token", ""));
        backend.expiresIn = 3600;
        state();
        String longLived = session().getString("refresh_token", "");
        backend.access.clear();
        state();
        assertNotEquals(longLived, session().getString("refresh_token", ""));
    }

    @Test public void refusedRefreshSignsOut() throws Exception {
        signUp("07701234567");
        backend.access.clear(); backend.refresh.clear();
        device.loadState(++id);
        assertEquals("Session is no longer valid. Please sign in again.", error("state", 401));
        assertEquals("", session().getString("refresh_token", ""));
    }

    @Test public void unreadableStoredTokenIsNotRestored() throws Exception {
        session().edit().putInt("refresh_token", 7).apply();
        device.restoreSession(++id);
        assertFalse(ok("restore").getBoolean("restored"));
        assertFalse(session().contains("refresh_token"));
    }

    @Test public void identifierRules() throws Exception {
        device.login(++id, " ", PASSWORD);
        assertEquals("Enter your phone number.", error("login", 422));
        device.signup(++id, "12345", PASSWORD, null);
        assertEquals("Enter a valid international phone number.", error("signup", 422));
        device.signup(++id, "07701234567", "short", null);
        assertEquals("Use a password with at least 8 characters.", error("signup", 422));
        signUp(" ali-hasan@mail-box.example ");
        assertTrue(backend.users.containsKey("ali-hasan@mail-box.example"));
    }

    @Test public void stateWithoutAProfileRow() throws Exception {
        signUp("07701234567");
        backend.tables.get("morgan_profiles").clear();
        device.loadState(++id);
        assertEquals("Profile missing. Check the database setup.", error("state", 409));
    }

    @Test public void profileFieldRules() throws Exception {
        signUp("07701234567");
        JSONObject p = state().getJSONObject("profile").put("neighborhood", "Ankawa").put("address", "Street 1");
        String[][] cases = {{"address", "", "Complete all required fields."}, {"phone", "07701234567", "Enter a valid international phone number."},
                {"language", "fr", "Choose a supported language."}, {"date_of_birth", "1/2/1990", "Enter a valid date of birth."},
                {"gender", "x", "Choose a valid gender option."}, {"notification_contact", "", "Enter a valid phone number for notifications."},
                {"full_name", "x".repeat(121), "Profile field too long."}};
        for (String[] c : cases) {
            device.saveProfile(++id, new JSONObject(p.toString()).put(c[0], c[1]).toString());
            assertEquals(c[2], error("profile", 422));
        }
    }
}
