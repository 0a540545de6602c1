package appcontext;

import android.content.Context;

/** Stand-in for datatransport's application-context holder. */
public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
