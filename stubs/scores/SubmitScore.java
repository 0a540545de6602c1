package scores;

/** Stand-in for Play Games' submit-score call. */
public final class SubmitScore {
    public final String leaderboardId;
    public final long score;

    public SubmitScore(String leaderboardId, long score) {
        this.leaderboardId = leaderboardId;
        this.score = score;
    }
}
