package androidx.fragment.app;

/** Stand-in for a library string helper: concatenations the code builds messages with. */
public final class q0_2 {
    public static String a(int value, String prefix) {
        return prefix + value;
    }

    public static String b(String a, String b, String c) {
        return a + b + c;
    }
}
