/*
 * Builds an API client whose class depends on the type fixed at construction. buildClient handles
 * types 0, 1, 3 and 4, buildClientWithListeners handles type 2, and every other type falls through
 * to the ClientBase implementations. Each branch casts the options object to the type its client
 * expects, so passing the wrong options throws ClassCastException.
 */
package auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import api.Client;
import api.ClientBase;
import api.ConnectionCallbacks;
import api.ConnectionFailedListener;

import connection.ConnectionCallbacksImpl;

import internal.ClientSettings;

import signin.SignInClient;

public final class SignInClientFactory extends ClientBase {
    public final int type;

    public SignInClientFactory(int type) {
        super();
        this.type = type;
    }

    @Override // api.ClientBase
    public final Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        switch (this.type) {
            case 0:
                SignInOptions signInOptions = (SignInOptions) obj;
                // Types 0 and 1 cast both listeners to ConnectionCallbacksImpl, so any other
                // listener implementation throws ClassCastException here.
                return new client.AuthClient(context, looper, clientSettings, signInOptions, (ConnectionCallbacksImpl) connectionCallbacks, (ConnectionCallbacksImpl) connectionFailedListener);
            case 1:
                GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) obj;
                return new SignInClient(context, looper, clientSettings, googleSignInOptions, (ConnectionCallbacksImpl) connectionCallbacks, (ConnectionCallbacksImpl) connectionFailedListener);
            case 3:
                proxy.ProxyOptions proxyOptions = (proxy.ProxyOptions) obj;
                // Type 3 derives the client's settings from clientSettings through
                // ProxyClient.getClientSettings and passes the listeners on uncast.
                return new remote.ProxyClient(context, looper, clientSettings, remote.ProxyClient.getClientSettings(clientSettings), connectionCallbacks, connectionFailedListener);
            case 4:
                // Type 4 never returns a client: a null obj fails here with NullPointerException,
                // and any other obj fails with the ClassCastException below.
                obj.getClass();
                throw new ClassCastException();
        }
        return super.buildClient(context, looper, clientSettings, obj, connectionCallbacks, connectionFailedListener);
    }

    @Override // api.ClientBase
    public final Client buildClientWithListeners(Context context, Looper looper, ClientSettings clientSettings, Object obj, ConnectionCallbacksImpl connectionCallbacksImpl, ConnectionCallbacksImpl connectionCallbacksImpl2) {
        switch (this.type) {
            case 2:
                util.TokenOptions tokenOptions = (util.TokenOptions) obj;
                return new token.TokenClient(context, looper, clientSettings, tokenOptions, connectionCallbacksImpl, connectionCallbacksImpl2);
        }
        return super.buildClientWithListeners(context, looper, clientSettings, obj, connectionCallbacksImpl, connectionCallbacksImpl2);
    }
}
