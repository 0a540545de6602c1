/*
 * Checks the static sign-in API descriptor in AuthApi, the equality contract of SignInOptions, and
 * how SignInClientFactory picks the client class by its type number. The client it builds keeps
 * the options object handed to the factory.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.a0_2;
import androidx.fragment.app.u_2;

import api.Client;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import connection.ConnectionCallbacksImpl;

import internal.ClientSettings;

import org.junit.Test;

import signin.SignInClient;

import token.TokenClient;

import util.TokenOptions;

/** The sign-in API objects: the descriptor, its client factory, and the options' equality. */
public class SignInApiTest {
    /**
     * Builds options through a u_2 created with 9 and false, whose fields c and d are set to the
     * flag and the account before the SignInOptions constructor takes them.
     */
    static SignInOptions options(boolean forceRefresh, String account) {
        u_2 holder = new u_2(9, false);
        holder.c = forceRefresh;
        holder.d = account;
        return new SignInOptions(holder);
    }

    @Test
    public void descriptorPairsTheSignInFactoryWithItsOwnKey() {
        u_2 api = AuthApi.signInApi;
        // Field a is the API name, b the factory of type 1, and c a key of kind 26, which differs
        // from the client key's kind 24.
        assertEquals("Auth.GOOGLE_SIGN_IN_API", api.a);
        assertEquals(1, ((SignInClientFactory) api.b).type);
        assertEquals(26, ((a0_2) api.c).kind);
        assertEquals(24, AuthApi.clientKey.kind);
    }

    @Test
    public void optionsAreEqualByFlagAndAccount() {
        assertFalse(SignInOptions.DEFAULT.forceRefresh);
        assertNull(SignInOptions.DEFAULT.accountName);
        assertEquals(SignInOptions.DEFAULT, options(false, null));
        // Equal options must share a hash code, so the default and a freshly built false/null pair
        // are compared on both.
        assertEquals(SignInOptions.DEFAULT.hashCode(), options(false, null).hashCode());
        assertEquals(options(true, "a@b"), options(true, "a@b"));
        assertFalse(options(true, "a@b").equals(options(true, "c@d")));
        // Options that differ only in the flag are unequal, and comparing with another type yields
        // false rather than throwing.
        assertFalse(options(true, null).equals(SignInOptions.DEFAULT));
        assertFalse(SignInOptions.DEFAULT.equals("options"));
    }

    @Test
    public void factoryBuildsTheClientOfItsType() {
        ClientSettings settings = new ClientSettings("a@b");
        ConnectionCallbacksImpl callbacks = new ConnectionCallbacksImpl();
        GoogleSignInOptions google = new GoogleSignInOptions("games");
        Client signIn = new SignInClientFactory(1).buildClient((Context) null, (Looper) null, settings, google, callbacks, callbacks);
        assertTrue(signIn instanceof SignInClient);
        // The factory keeps the exact options instance on the client.
        assertSame(google, signIn.options);
        // Type 2 builds only through the listener overload, which the plain build reaches.
        TokenOptions token = new TokenOptions();
        Client tokenClient = new SignInClientFactory(2).buildClient(null, null, settings, token, callbacks, callbacks);
        assertTrue(tokenClient instanceof TokenClient);
        assertSame(callbacks, tokenClient.callbacks);
    }

    @Test(expected = ClassCastException.class)
    public void typeFourNeverBuilds() {
        // Type 4 given a bare Object as options is expected to end in ClassCastException.
        new SignInClientFactory(4).buildClient(null, null, null, new Object(), null, null);
    }
}
