package runtime;

import providers.ValueFactory;

/** Stand-in for datatransport's provider of the event store. */
public interface EventStoreProvider extends ValueFactory {
}
