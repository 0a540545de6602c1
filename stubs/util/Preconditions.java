package util;

/** Stand-in for Play services' Objects/Preconditions helpers. */
public final class Preconditions {
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static void checkState(boolean state) {
        if (!state) throw new IllegalStateException();
    }
}
