package checks;

/** Stand-in for Play services' Preconditions. */
public final class Checks {
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }

    /**
     * The message comes first here, while Preconditions.checkState takes the condition first.
     */
    public static void checkState(String message, boolean state) {
        if (!state) throw new IllegalStateException(message);
    }
}
