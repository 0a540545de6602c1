package games.achievement;

import games.Player;

/** Stand-in for Play Games' Achievement (type 0 standard, 1 incremental; state 0 unlocked, 1 revealed, 2 hidden). */
public interface Achievement {
    int getType();

    int getCurrentSteps();

    int getTotalSteps();

    String getAchievementId();

    String getGameId();

    String getName();

    String getDescription();

    long getXp();

    int getState();

    long getLastUpdatedTimestamp();

    Player getPlayer();

    float getRarityPercent();
}
