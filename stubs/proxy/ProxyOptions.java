package proxy;

import api.ApiOptions;

/** Stand-in for the auth proxy API's options. */
public final class ProxyOptions implements ApiOptions {
}
