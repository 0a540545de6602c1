package mojo;

import android.net.ConnectivityManager;
import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import mojo.iap.PurchaseService;
import net.hexage.redcon.MainActivity;
import services.GameServices;

/**
 * The engine's link to the host platform: the running activity, the device, its features, the
 * private files and the outside services.
 */
public class Platform {
    public static MainActivity activity;
    public static ConnectivityManager connectivityManager;
    /** The device's id and a random number kept with the preferences: together they tag this install. */
    public static String deviceId;
    public static long deviceSalt;
    /** Bit n set: the platform has feature n (3, 5 touch screen; 2 mouse; 4 keyboard; 12 may exit; 13 more games; 14 web links open). */
    public static int features;
    /** Bit n set: input device n is present (3 d-pad, 4 keyboard). */
    public static int inputDevices;
    /** Digest of the last bytes written to each private file, by slot. */
    public static final HashMap<Integer, byte[]> fileHashes = new HashMap<>();
    public static final Object fileLock = new Object();
    /** Set while a text field takes the keys. */
    public static boolean textInputActive;

    /** The game services (sign-in, cloud save, achievements, leaderboards) and the store, made at start. */
    public static GameServices gameServices;
    public static PurchaseService purchaseService;

    public static GameServices getGameServices() {
        return gameServices;
    }

    public static PurchaseService getPurchaseService() {
        return purchaseService;
    }

    public static boolean hasFeature(int feature) {
        return (features >> feature & 1) != 0;
    }

    public static boolean hasInputDevice(int device) {
        return (inputDevices >> device & 1) != 0;
    }

    /** Null-safe equality. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True when the languages are equal or one is a regional form of the other ("zh" and "zh_Hant"). */
    public static boolean languageMatches(String a, String b) {
        return a.equals(b) || a.startsWith(b + "_") || b.startsWith(a + "_");
    }

    public static DataReader openReader(AssetFile file) {
        return new DataReader(Assets.bytes(file));
    }

    /** The private file of the slot (named by its number), or null when there is none. */
    public static byte[] loadFile(int slot) {
        synchronized (fileLock) {
            try (InputStream in = activity.openFileInput(String.valueOf(slot))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                byte[] data = out.toByteArray();
                fileHashes.put(slot, digest(data, data.length));
                return data;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** SHA-256 of the first length bytes. */
    public static byte[] digest(byte[] data, int length) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data, 0, length);
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }

    public static void logException(Exception e) {
        Log.e("mojo", "exception", e);
    }
}
