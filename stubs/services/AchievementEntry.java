package services;

/** Part of the game-services stand-in: one achievement of the game: b the progress slot, c its id, d the target, e the last percent sent. */
public final class AchievementEntry {
    public int b;
    public String c;
    public int d;
    public int e;

    public AchievementEntry(int slot, String id, int target) {
        this.b = slot;
        this.c = id;
        this.d = target;
    }
}
