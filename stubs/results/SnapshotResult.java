package results;

import snapshot.Snapshot;

/** Stand-in for Play Games' open-snapshot result: the snapshot, or a conflict to resolve. */
public final class SnapshotResult {
    public final Snapshot snapshot;
    public final Object conflict;

    public SnapshotResult(Snapshot snapshot, Object conflict) {
        this.snapshot = snapshot;
        this.conflict = conflict;
    }
}
