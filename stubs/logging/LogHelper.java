package logging;

import com.android.billingclient.api.k_2;

/** Stand-in for Play Games' logging helper: its tag and the log settings. */
public final class LogHelper {
    public static final k_2 CONFIG = new k_2("GamesLog", null);

    public static String tag(String name) {
        return name;
    }
}
