package game.ui;

/** Unit losses of one battle: all, and by cause (Arena.recordHit causes 24, 26 and 28). */
public final class StatCounter {
    public int kills;
    public int lightKills;
    public int mediumKills;
    public int heavyKills;
}
