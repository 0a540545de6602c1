package signin;

import android.content.Context;
import android.os.Looper;

import api.Client;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import connection.ConnectionCallbacksImpl;

import internal.ClientSettings;

/** Stand-in for Google Sign-In's client. */
public final class SignInClient extends Client {
    public SignInClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options, ConnectionCallbacksImpl callbacks, ConnectionCallbacksImpl failedListener) {
        super(context, looper, settings, options, callbacks, failedListener);
    }
}
