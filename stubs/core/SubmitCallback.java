package core;

import listeners.SuccessListener;

import results.SnapshotResult;

import services.GameServices;

import snapshot.SnapshotContents;

/**
 * Part of the game-services stand-in: the success listener of an opened snapshot (kind 0, a
 * load): reads the snapshot's bytes and tells the session with event 5, or 4 when it can't.
 */
public final class SubmitCallback implements SuccessListener {
    public final GameServices session;
    public final int kind;

    public SubmitCallback(GameServices session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void writeData(Object result) {
        SnapshotContents contents = ((SnapshotResult) result).snapshot.getContents();
        byte[] data;
        try {
            data = contents.readFully();
            contents.close();
        } catch (Exception e) {
            session.dispatchEvent(4, null);
            return;
        }
        session.dispatchEvent(5, new LoadResult(data));
    }
}
