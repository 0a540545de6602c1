package proto;

import providers.ValueFactory;

/** Stand-in for datatransport's provider of the upload clock. */
public interface ClockProvider extends ValueFactory {
}
