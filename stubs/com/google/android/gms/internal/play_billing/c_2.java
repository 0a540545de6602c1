package com.google.android.gms.internal.play_billing;

/** Stand-in for a library to-string helper's value node: a the value, b the next node. */
public final class c_2 {
    public Object a;
    public c_2 b;
}
