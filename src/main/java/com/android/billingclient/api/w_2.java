package com.android.billingclient.api;

/**
 * The game's growable object list (its package name is a renaming artefact, not billing). Field a is
 * the count and b the backing Object[]; path searches also keep an int[] in b.
 */
public class w_2 {
    public int a;
    public Object b;
    /** Whether removal keeps the order of the remaining items (else the last item fills the gap). */
    public boolean ordered;

    public w_2(int capacity) {
        this(capacity, true);
    }

    /** The first commit's two-argument lists are typed: (3, false) keeps ints (path searches). */
    public w_2(int capacity, boolean ordered) {
        this.b = capacity == 3 && !ordered ? new int[4] : new Object[Math.max(capacity, 1)];
        this.ordered = ordered;
    }

    /** Adds an item at the end, growing the array as needed. */
    public void a(Object item) {
        Object[] items = (Object[]) b;
        if (a == items.length) {
            Object[] grown = new Object[items.length * 2];
            System.arraycopy(items, 0, grown, 0, a);
            b = items = grown;
        }
        items[a++] = item;
    }

    /** Adds every item of another list. */
    public void b(w_2 other) {
        Object[] items = (Object[]) other.b;
        for (int i = 0; i < other.a; i++) a(items[i]);
    }

    /** Empties the list. */
    public void d() {
        if (b instanceof Object[]) java.util.Arrays.fill((Object[]) b, 0, a, null);
        a = 0;
    }

    public boolean e() {
        return a == 0;
    }

    /** Removes the first occurrence of the item, keeping the order of the rest. */
    public boolean f(Object item) {
        int index = indexOf(item);
        if (index < 0) return false;
        Object[] items = (Object[]) b;
        System.arraycopy(items, index + 1, items, index, a - index - 1);
        items[--a] = null;
        return true;
    }

    /** Removes the first occurrence of the item, the way the list was made to remove. */
    public boolean g(Object item) {
        int index = indexOf(item);
        if (index < 0) return false;
        h(index);
        return true;
    }

    /** Removes and returns the item at the index. */
    public Object h(int index) {
        Object[] items = (Object[]) b;
        Object item = items[index];
        if (ordered) {
            System.arraycopy(items, index + 1, items, index, a - index - 1);
        } else {
            items[index] = items[a - 1];
        }
        items[--a] = null;
        return item;
    }

    /** Replaces the contents with those of another list (of the same kind, objects or ints). */
    public void i(w_2 other) {
        if (b instanceof int[]) {
            if (((int[]) b).length < other.a) b = new int[other.a];
            System.arraycopy(other.b, 0, b, 0, other.a);
            a = other.a;
            return;
        }
        d();
        b(other);
    }

    private int indexOf(Object item) {
        Object[] items = (Object[]) b;
        for (int i = 0; i < a; i++) {
            if (items[i] == item) return i;
        }
        return -1;
    }
}
