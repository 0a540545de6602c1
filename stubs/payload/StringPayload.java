package payload;

/** Stand-in for Play Games' open-snapshot call: the snapshot name and whether to create it when missing. */
public final class StringPayload {
    public final String name;
    public final boolean createIfMissing;

    public StringPayload(String name, boolean createIfMissing) {
        this.name = name;
        this.createIfMissing = createIfMissing;
    }
}
