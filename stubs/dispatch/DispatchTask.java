package dispatch;

import persistence.Callback;

import transport.BackendTarget;
import transport.Event;

/** Stand-in for datatransport's schedule job: an event for a known backend is stored, else the callback gets the error. */
public final class DispatchTask implements Runnable {
    public final Dispatcher dispatcher;
    public final BackendTarget target;
    public final Callback callback;
    public final Event event;

    public DispatchTask(Dispatcher dispatcher, BackendTarget target, Callback callback, Event event) {
        this.dispatcher = dispatcher;
        this.target = target;
        this.callback = callback;
        this.event = event;
    }

    @Override
    public void run() {
        if (!dispatcher.backends.names.contains(target.backendName)) {
            callback.onSchedule(new IllegalArgumentException("Transport backend '" + target.backendName + "' is not registered"));
            return;
        }
        dispatcher.store.persist(target, event);
        callback.onSchedule(null);
    }
}
