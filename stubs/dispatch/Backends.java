package dispatch;

import java.util.HashSet;

/** Stand-in for datatransport's backend registry: the names of the backends events can go to. */
public final class Backends {
    public final HashSet<String> names = new HashSet<>();
}
