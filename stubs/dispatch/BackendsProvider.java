package dispatch;

import providers.ValueFactory;

/** Stand-in for datatransport's provider of the backend registry. */
public interface BackendsProvider extends ValueFactory {
}
