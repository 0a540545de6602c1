package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Google Sign-In's storage: the preferences "com.google.android.gms.signin" with the
 * default account and its options.
 */
public final class PreferenceStore {
    static PreferenceStore instance;
    public final ReentrantLock lock = new ReentrantLock();
    public final SharedPreferences preferences;

    PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) instance = new PreferenceStore(context.getApplicationContext());
        return instance;
    }

    String read(String key) {
        lock.lock();
        try {
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gives the raw stored string, whereas Google Sign-In's Storage uses it as a key to load and
     * parse the saved account.
     */
    public String readStoredValue() {
        return read("defaultGoogleSignInAccount");
    }

    public String readStoredExtra() {
        return read("defaultGoogleSignInOptions");
    }
}
