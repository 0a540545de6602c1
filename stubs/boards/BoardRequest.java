package boards;

/** Stand-in for Play Games' load-leaderboard call: its kind and the board id. */
public final class BoardRequest {
    public final int kind;
    public final String leaderboardId;

    public BoardRequest(int kind, String leaderboardId) {
        this.kind = kind;
        this.leaderboardId = leaderboardId;
    }
}
