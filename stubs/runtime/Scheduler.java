package runtime;

import android.content.Context;

import persistence.Store;

/** Stand-in for datatransport's work scheduler: what it schedules with. */
public final class Scheduler {
    public final Context context;
    public final Store store;
    public final SchedulerConfig config;

    public Scheduler(Context context, Store store, SchedulerConfig config) {
        this.context = context;
        this.store = store;
        this.config = config;
    }
}
