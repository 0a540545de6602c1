/*
 * Only keeps its arguments, while Play services' Api.Client also connects and disconnects.
 */
package api;

import android.content.Context;
import android.os.Looper;

import internal.ClientSettings;

/** Stand-in for Play services' API client: what it was built with, and its options. */
public class Client {
    public final Context context;
    public final Looper looper;
    public final ClientSettings settings;
    public final Object options;
    public final ConnectionCallbacks callbacks;
    public final ConnectionFailedListener failedListener;

    public Client(Context context, Looper looper, ClientSettings settings, Object options, ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        this.context = context;
        this.looper = looper;
        this.settings = settings;
        this.options = options;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }
}
