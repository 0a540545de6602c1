/*
 * Passes every constructor argument unchanged to the Client base class.
 */
package client;

import android.content.Context;
import android.os.Looper;

import api.Client;

import auth.SignInOptions;

import connection.ConnectionCallbacksImpl;

import internal.ClientSettings;

/** Stand-in for Play services' auth (credentials) client. */
public final class AuthClient extends Client {
    public AuthClient(Context context, Looper looper, ClientSettings settings, SignInOptions options, ConnectionCallbacksImpl callbacks, ConnectionCallbacksImpl failedListener) {
        super(context, looper, settings, options, callbacks, failedListener);
    }
}
