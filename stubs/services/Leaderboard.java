package services;

/** Part of the game-services stand-in: one leaderboard: its index, its id, the best score made here. */
public final class Leaderboard {
    public int index;
    public String serviceId;
    public long highScore;

    public Leaderboard(int index, String serviceId) {
        this.index = index;
        this.serviceId = serviceId;
    }
}
