package runtime;

/** Stand-in for datatransport's clock. */
public interface Clock {
    long getTime();
}
