/*
 * Keeps one lazily created instance per process over a private preferences file. It hands out a
 * password that is generated on the first call and read back on every later one.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Keeps this install's password in private storage; it is made at random on first use.
 */
public final class KeyStoreHelper {

    private static KeyStoreHelper instance;
    public final SharedPreferences preferences;

    private KeyStoreHelper(Context context) {
        // Only the application context is kept, so the instance does not hold on to whatever
        // context first asked for it.
        preferences = context.getApplicationContext().getSharedPreferences("key_store", Context.MODE_PRIVATE);
    }

    public static synchronized KeyStoreHelper getInstance(Context context) {
        if (instance == null) {
            instance = new KeyStoreHelper(context);
        }
        return instance;
    }

    /**
     * Synchronized, so two first calls cannot each make and store a different password.
     */
    public synchronized String getPassword() {
        String password = preferences.getString("password", null);
        if (password == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            // 24 random bytes encode to exactly 32 Base64 characters, with no padding and, given
            // NO_WRAP, no line break.
            password = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // apply writes to disk later but updates the in-memory preferences at once, so the
            // next call reads this value.
            preferences.edit().putString("password", password).apply();
        }
        return password;
    }
}
