package runtime;

/** Stand-in for datatransport's scheduler configuration. */
public final class SchedulerConfig {
}
