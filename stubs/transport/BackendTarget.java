package transport;

import app.billing.ServiceHolder;

import events.Priority;

/** Stand-in for datatransport's TransportContext: backend name, extras and priority. */
public final class BackendTarget {
    /**
     * Unlike TransportContext, this has no equals, so targets compare by identity.
     */
    public final String backendName;
    public final byte[] data;
    public final Priority priority;

    public BackendTarget(String backendName, byte[] data, Priority priority) {
        this.backendName = backendName;
        this.data = data;
        this.priority = priority;
    }

    public static ServiceHolder builder() {
        return factories.ServiceHolderFactory.create();
    }
}
