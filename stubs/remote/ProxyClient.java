package remote;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import api.Client;
import api.ConnectionCallbacks;
import api.ConnectionFailedListener;

import internal.ClientSettings;

/** Stand-in for the auth proxy client: its options are a Bundle made from the client settings. */
public final class ProxyClient extends Client {
    public ProxyClient(Context context, Looper looper, ClientSettings settings, Bundle options, ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        super(context, looper, settings, options, callbacks, failedListener);
    }

    public static Bundle getClientSettings(ClientSettings settings) {
        Bundle bundle = new Bundle();
        bundle.putString("accountName", settings == null ? null : settings.accountName);
        return bundle;
    }
}
