package core;

/** Part of the game-services stand-in: a loaded cloud save (event 5). */
public final class LoadResult {
    public final byte[] data;

    public LoadResult(byte[] data) {
        this.data = data;
    }
}
