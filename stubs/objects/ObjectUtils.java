package objects;

/** Stand-in for Play services' Objects helper. */
public final class ObjectUtils {
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
