package games;

/** Stand-in for Play Games' Player. */
public interface Player {
    String getPlayerId();

    String getDisplayName();
}
