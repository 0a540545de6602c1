package app.api;

import com.google.android.gms.common.api.Status;

/** Stand-in for Play services' ApiException: the status, with "code: message" as its message. */
public class ApiStatusException extends Exception {
    public final Status status;

    public ApiStatusException(Status status) {
        super(status.statusCode + ": " + (status.statusMessage != null ? status.statusMessage : ""));
        this.status = status;
    }
}
