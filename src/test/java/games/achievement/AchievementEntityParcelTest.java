/*
 * Checks an achievement record built two ways. From the full argument list, roundTrip writes it to
 * a Parcel and reads it back through CREATOR, and the copy must equal the original. From a data
 * row through DataCursor, the type column decides whether the step columns are read.
 */
package games.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.games.PlayerEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An achievement record written to a Parcel and read back through its CREATOR, and built from a data row. */
@RunWith(RobolectricTestRunner.class)
public class AchievementEntityParcelTest {
    static AchievementEntity roundTrip(AchievementEntity value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the first written byte; without this the read would start past the end of the
        // data.
        parcel.setDataPosition(0);
        AchievementEntity copy = AchievementEntity.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void incrementalAchievementKeepsEveryField() {
        AchievementEntity a = new AchievementEntity("ach1", 1, "Streak", "Win 6 in a row", Uri.parse("content://u"), "http://u", Uri.parse("content://r"), "http://r",
                6, "6", new PlayerEntity("p1", "Player"), 1, 4, "4", 1234L, 50L, 12.5f, "game");
        AchievementEntity copy = roundTrip(a);
        assertEquals(a, copy);
    }

    @Test
    public void standardAchievementWithoutPlayerOrIcons() {
        // Type 0 with null icons, null formatted steps and a null player, so the parcel must carry
        // nulls; the player and unlocked icon are then checked to come back null.
        AchievementEntity a = new AchievementEntity("ach2", 0, "Buyer", "Buy a tier", null, null, null, null, 0, null, null, 0, 0, null, 99L, 10L, -1f, "game");
        AchievementEntity copy = roundTrip(a);
        assertEquals(a, copy);
        assertNull(copy.getPlayer());
        assertNull(copy.unlockedIconImageUri);
        // Differs from a only in the twelfth argument, 1 instead of 0, so equals must compare that
        // field.
        assertNotEquals(a, new AchievementEntity("ach2", 0, "Buyer", "Buy a tier", null, null, null, null, 0, null, null, 1, 0, null, 99L, 10L, -1f, "game"));
    }

    @Test
    public void stepsAreReadFromTheRowOnlyForIncrementalAchievements() {
        ContentValues row = new ContentValues();
        row.put("external_achievement_id", "ach3");
        row.put("type", 0);
        row.put("description", "d");
        row.put("total_steps", 9);
        row.put("current_steps", 5);
        // Type 0: the row holds total_steps 9, yet the record keeps 0 and no formatted count.
        AchievementEntity standard = new AchievementEntity(new DataCursor(row, null));
        assertEquals(0, standard.totalSteps);
        assertNull(standard.formattedTotalSteps);

        // The same row is reused, so the second record differs only by type 1 and the added
        // formatted_total_steps.
        row.put("type", 1);
        row.put("formatted_total_steps", "9");
        AchievementEntity incremental = new AchievementEntity(new DataCursor(row, new PlayerEntity("p", "P")));
        assertEquals(9, incremental.getTotalSteps());
        assertEquals(5, incremental.getCurrentSteps());
        assertEquals("9", incremental.formattedTotalSteps);
        assertEquals(new PlayerEntity("p", "P"), incremental.getPlayer());
    }

    /**
     * Passes only if asking a type 0 record for its current steps throws.
     */
    @Test(expected = IllegalStateException.class)
    public void stepsOfAStandardAchievementAreRefused() {
        new AchievementEntity("a", 0, "n", "d", null, null, null, null, 0, null, null, 0, 0, null, 0L, 0L, 0f, "g").getCurrentSteps();
    }
}
