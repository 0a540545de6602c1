package factories;

import app.billing.ServiceHolder;

/** Stand-in for datatransport's TransportContext.builder(): a builder whose priority is DEFAULT. */
public final class ServiceHolderFactory {
    public static ServiceHolder create() {
        ServiceHolder builder = new ServiceHolder();
        builder.tertiary = events.Priority.DEFAULT;
        return builder;
    }
}
