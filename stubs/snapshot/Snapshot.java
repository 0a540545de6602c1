package snapshot;

/** Stand-in for Play Games' Snapshot: its unique name and its opened contents. */
public final class Snapshot {
    public final String uniqueName;
    public final SnapshotContents contents;

    public Snapshot(String uniqueName, SnapshotContents contents) {
        this.uniqueName = uniqueName;
        this.contents = contents;
    }

    public SnapshotContents getContents() {
        return contents;
    }
}
