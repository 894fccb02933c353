package com.valmedex.transaction;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the refresh token of the signed-in session in a private preferences file.
 */
final class SessionStore {
    private final SharedPreferences prefs;
    SessionStore(Context c) { prefs = c.getSharedPreferences("mega_session", Context.MODE_PRIVATE); }
    // getString throws when the stored value is not a string; restore() treats that as unreadable.
    String load() { return prefs.getString("refresh_token", ""); }
    void save(String refreshToken) { prefs.edit().putString("refresh_token", refreshToken).apply(); }
    void clear() { prefs.edit().remove("refresh_token").apply(); }
}
