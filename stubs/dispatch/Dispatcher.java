package dispatch;

import java.util.concurrent.Executor;

import runtime.EventStore;

/** Stand-in for datatransport's scheduler: runs each dispatch on its executor (here, at once). */
public final class Dispatcher {
    public final Backends backends;
    public final EventStore store;
    public final Executor executor = Runnable::run;

    public Dispatcher(Backends backends, EventStore store) {
        this.backends = backends;
        this.store = store;
    }
}
