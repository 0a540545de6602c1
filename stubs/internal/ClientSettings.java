package internal;

/** Stand-in for Play services' client settings: the account to use. */
public final class ClientSettings {
    public final String accountName;

    public ClientSettings(String accountName) {
        this.accountName = accountName;
    }
}
