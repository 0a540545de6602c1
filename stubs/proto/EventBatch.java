package proto;

/** Stand-in for datatransport's batch of log requests. */
public final class EventBatch {
}
