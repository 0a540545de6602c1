package app.status;

import android.app.PendingIntent;

/** Stand-in for Play Core's review info: the dialog's intent, or alreadyResolved when no dialog is to be shown. */
public final class ResolutionResult extends StatusResult {
    public final PendingIntent intent;
    public final boolean alreadyResolved;

    public ResolutionResult(PendingIntent intent, boolean alreadyResolved) {
        this.intent = intent;
        this.alreadyResolved = alreadyResolved;
    }
}
