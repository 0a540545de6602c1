package inject;

import providers.ValueFactory;

/** Stand-in for datatransport's provider of the scheduling store. */
public interface StoreProvider extends ValueFactory {
}
