package providers;

/** Stand-in for a dependency-injection provider. */
public interface ValueFactory {
    Object get();
}
