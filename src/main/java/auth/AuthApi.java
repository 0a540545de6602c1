/*
 * Creates, when the class loads, the sign-in API descriptor whose clients come from
 * SignInClientFactory with type 1, plus a separate clientKey.
 */
package auth;

import androidx.fragment.app.a0_2;
import androidx.fragment.app.u_2;

public abstract class AuthApi {
    public static final u_2 signInApi;
    public static final a0_2 clientKey;

    static {
        a0_2 signInClientKey = new a0_2(26);
        SignInClientFactory factory = new SignInClientFactory(1);
        signInApi = new u_2("Auth.GOOGLE_SIGN_IN_API", factory, signInClientKey);
        clientKey = new a0_2(24);
    }
}
