package persistence;

/** Stand-in for datatransport's persisted work-scheduling store. */
public final class Store {
}
