package androidx.fragment.app;

import android.os.SystemClock;
import android.util.Log;

import listeners.FailureListener;
import listeners.SuccessListener;

import providers.ValueFactory;

/**
 * Stand-in for a library class of many small roles, picked by kind: 9 the uptime clock, 10 the
 * wall clock, 12/15/16 failure listeners of the game-services requests (they log the failure),
 * 21 the success listener of a leaderboard load, 23 a pool
 * owner, 24/26 API client keys; get() gives the default scheduler configuration.
 */
public final class a0_2 implements SuccessListener, FailureListener, ValueFactory {
    public final int kind;

    public a0_2(int kind) {
        this.kind = kind;
    }

    public long getTime() {
        return kind == 9 ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
    }

    @Override
    public Object get() {
        return new runtime.SchedulerConfig();
    }

    @Override
    public void writeData(Object result) {
        Log.i("GameServices", "loaded " + result);
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("GameServices", "request " + kind + " failed", e);
    }
}
