package props;

/** Stand-in for a Kotlin coroutines system-property holder: the count of available processors read at start. */
public final class SystemProps {
    public static final int value = Runtime.getRuntime().availableProcessors();
}
