package com.google.android.gms.common.api;

/** Stand-in for Play services' Status: a code (0 success) and a message. */
public final class Status {
    public final int statusCode;
    public final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
}
