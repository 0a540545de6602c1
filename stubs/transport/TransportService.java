package transport;

import androidx.fragment.app.a0_2;

import dispatch.Backends;
import dispatch.Dispatcher;

import runtime.Clock;
import runtime.EventStore;

/** Stand-in for datatransport's TransportRuntime: its clocks and the dispatcher that stores the events. */
public final class TransportService {
    public final a0_2 eventClock;
    public final a0_2 uptimeClock;
    public final Dispatcher dispatcher;
    public final Clock clock;

    public TransportService(a0_2 eventClock, a0_2 uptimeClock, Backends backends, EventStore store, Clock clock) {
        this.eventClock = eventClock;
        this.uptimeClock = uptimeClock;
        this.dispatcher = new Dispatcher(backends, store);
        this.clock = clock;
    }
}
