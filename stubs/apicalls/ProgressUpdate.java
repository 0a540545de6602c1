package apicalls;

/** Stand-in for Play Games' unlock-achievement call: its kind and the achievement id. */
public final class ProgressUpdate {
    public final int kind;
    public final String achievementId;

    public ProgressUpdate(int kind, String achievementId) {
        this.kind = kind;
        this.achievementId = achievementId;
    }
}
