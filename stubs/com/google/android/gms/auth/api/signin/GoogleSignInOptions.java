package com.google.android.gms.auth.api.signin;

import api.ApiOptions;

/** Stand-in for Google Sign-In's options: the scopes asked for. */
public final class GoogleSignInOptions implements ApiOptions {
    public final String[] scopes;

    public GoogleSignInOptions(String... scopes) {
        this.scopes = scopes;
    }
}
