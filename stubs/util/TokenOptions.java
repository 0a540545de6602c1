package util;

import api.ApiOptions;

/** Stand-in for Play services' token API options. */
public final class TokenOptions implements ApiOptions {
}
