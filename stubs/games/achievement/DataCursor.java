/*
 * Reads an achievement row from ContentValues; a missing column gives 0 or null, where Play Games'
 * data-buffer rows throw for an unknown column.
 */
package games.achievement;

import android.content.ContentValues;
import android.net.Uri;

import games.Player;

/** Stand-in for Play Games' achievement row of a data buffer: the columns of one row by name, and the row's player. */
public class DataCursor {
    public final ContentValues row;
    public final Player player;

    public DataCursor(ContentValues row, Player player) {
        this.row = row;
        this.player = player;
    }

    public String getString(String column) {
        return row.getAsString(column);
    }

    public int getInt(String column) {
        Integer value = row.getAsInteger(column);
        return value == null ? 0 : value;
    }

    public long getLong(String column) {
        Long value = row.getAsLong(column);
        return value == null ? 0 : value;
    }

    public Uri getUri(String column) {
        String value = row.getAsString(column);
        return value == null ? null : Uri.parse(value);
    }

    public Player getPlayer() {
        return player;
    }

    public long getXp() {
        return getLong("instance_xp_value");
    }

    public float getRarityPercent() {
        Float value = row.getAsFloat("rarity_percent");
        return value == null ? -1f : value;
    }

    public int getTotalSteps() {
        return getInt("total_steps");
    }

    public int getCurrentSteps() {
        return getInt("current_steps");
    }
}
