package token;

import android.content.Context;
import android.os.Looper;

import api.Client;

import connection.ConnectionCallbacksImpl;

import internal.ClientSettings;

import util.TokenOptions;

/** Stand-in for Play services' token client. */
public final class TokenClient extends Client {
    public TokenClient(Context context, Looper looper, ClientSettings settings, TokenOptions options, ConnectionCallbacksImpl callbacks, ConnectionCallbacksImpl failedListener) {
        super(context, looper, settings, options, callbacks, failedListener);
    }
}
