/*
 * Holds a forceRefresh flag and an account name read from a u_2 holder, with value equality over
 * those two fields; DEFAULT is built from a holder whose c is Boolean.FALSE.
 */
package auth;

import androidx.fragment.app.u_2;

import api.ApiOptions;

import util.Preconditions;

import java.util.Arrays;

public final class SignInOptions implements ApiOptions {
    public static final SignInOptions DEFAULT;
    public final boolean forceRefresh;
    public final String accountName;

    static {
        u_2 holder = new u_2(9, false);
        holder.c = Boolean.FALSE;
        DEFAULT = new SignInOptions(holder);
    }

    public SignInOptions(u_2 holder) {
        // holder.c must be a Boolean; a null fails unboxing with NullPointerException.
        this.forceRefresh = ((Boolean) holder.c).booleanValue();
        this.accountName = (String) holder.d;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SignInOptions)) {
            return false;
        }
        SignInOptions signInOptions = (SignInOptions) obj;
        obj.getClass();
        return Preconditions.equal(null, null) && this.forceRefresh == signInOptions.forceRefresh && Preconditions.equal(this.accountName, signInOptions.accountName);
    }

    public final int hashCode() {
        // Hashes the same fields that equals compares, so equal options hash alike.
        return Arrays.hashCode(new Object[]{null, Boolean.valueOf(this.forceRefresh), this.accountName});
    }
}
