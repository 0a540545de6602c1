package runtime;

import java.util.ArrayList;

import transport.BackendTarget;
import transport.Event;

/** Stand-in for datatransport's event store: the events kept in memory, with their targets. */
public final class EventStore {
    public final ArrayList<BackendTarget> targets = new ArrayList<>();
    public final ArrayList<Event> events = new ArrayList<>();

    public void persist(BackendTarget target, Event event) {
        targets.add(target);
        events.add(event);
    }
}
