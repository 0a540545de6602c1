package com.android.billingclient.api;

/** Stand-in for a library log setting: a the log tag, b a prefix for every message (or null). */
public final class k_2 {
    public final String a;
    public final String b;

    public k_2(String a, String b) {
        this.a = a;
        this.b = b;
    }
}
