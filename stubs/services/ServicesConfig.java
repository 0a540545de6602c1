package services;

/**
 * Part of the game-services stand-in: the achievements and leaderboards the service defines for
 * the game. Achievements by progress slot: 0 a tier bought, 1 kills of all three kinds, 2 a
 * streak of 6, 3 reaching 12, 4 and 5 reaching 100 (targets above 1 are incremental); one
 * leaderboard, index 0.
 */
public final class ServicesConfig {
    public AchievementEntry[] achievements;
    public Leaderboard[] leaderboards;

    public ServicesConfig() {
        int[] targets = {1, 1, 6, 12, 100, 100};
        achievements = new AchievementEntry[targets.length];
        for (int i = 0; i < targets.length; i++) {
            achievements[i] = new AchievementEntry(i, "achievement_" + i, targets[i]);
        }
        leaderboards = new Leaderboard[]{new Leaderboard(0, "leaderboard_0")};
    }
}
