package com.android.billingclient.api;

/**
 * A chain head of the game's spatial hash (its package name is a renaming artefact, not billing):
 * a the generation stamp, b the first node, c the last node.
 */
public final class s {
    public int a;
    public Object b;
    public Object c;
}
