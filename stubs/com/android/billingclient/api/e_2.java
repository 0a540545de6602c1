package com.android.billingclient.api;

/** Stand-in for a library call holder, here Play Games' set-steps call of an incremental achievement: b the achievement id, c the steps reached. */
public final class e_2 {
    public String b;
    public int c;
}
