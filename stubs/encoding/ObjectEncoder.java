package encoding;

/** Stand-in for Firebase's ObjectEncoder. */
public interface ObjectEncoder extends Encoder {
}
