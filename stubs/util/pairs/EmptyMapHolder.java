package util.pairs;

import java.util.Collections;
import java.util.Map;

/** Stand-in for Kotlin's EmptyMap. */
public final class EmptyMapHolder {
    public static final Map empty = Collections.emptyMap();
}
