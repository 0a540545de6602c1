package persistence;

import android.util.Log;

/** Stand-in for datatransport's schedule callback: an error is logged. */
public final class Callback {
    public final int kind;

    public Callback(int kind) {
        this.kind = kind;
    }

    public void onSchedule(Exception error) {
        if (error != null) Log.w("TransportRuntime", "event not scheduled", error);
    }
}
