package compat;

/** Stand-in for Kotlin's platform implementations: addSuppressed goes to Throwable.addSuppressed. */
public class ThrowableSupport {
    public static final ThrowableSupport impl = new ThrowableSupport();

    public void addSuppressed(Throwable cause, Throwable exception) {
        cause.addSuppressed(exception);
    }
}
