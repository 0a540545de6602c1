/*
 * Represents one game achievement as an immutable, parcelable record, built either from explicit
 * values or from a DataCursor row read by column name. The static computeHashCode, buildToString
 * and equalsHelper accept any Achievement, and this entity's hashCode, toString and equals
 * delegate to them, so every implementation using them follows the same rules. Step counts and
 * their formatted text carry meaning only for type 1. The cursor constructor reads them only for
 * that type, the step getters check state on it, and the helpers consult them only then.
 * writeToParcel writes every field under numbers 1 to 18, step fields included.
 */
package games.achievement;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.u_2;

import com.google.android.gms.games.PlayerEntity;

import api.ClientBase;

import entity.SafeParcelableEntity;

import games.EntityCreator;
import games.Player;

import java.util.Arrays;

import util.Preconditions;

public final class AchievementEntity extends SafeParcelableEntity implements Achievement {
    public static final Parcelable.Creator<AchievementEntity> CREATOR = new EntityCreator(3);
    public final String externalAchievementId;
    public final String externalGameId;
    public final String description;
    public final String formattedCurrentSteps;
    public final String formattedTotalSteps;
    /**
     * Zero, with null formatted text, when the cursor constructor built the entity with a type
     * other than 1.
     */
    public final int currentSteps;
    public final int totalSteps;
    public final long lastUpdatedTimestamp;
    public final Uri unlockedIconImageUri;
    public final Uri revealedIconImageUri;
    public final String unlockedIconImageUrl;
    public final String revealedIconImageUrl;
    public final String name;
    public final PlayerEntity player;
    public final float rarityPercent;
    public final int state;
    public final int type;
    public final long xp;

    /** Main constructor */
    public AchievementEntity(String externalAchievementId, int type, String name, String description, Uri unlockedIconImageUri, String unlockedIconImageUrl, Uri revealedIconImageUri, String revealedIconImageUrl, int totalSteps, String formattedTotalSteps, PlayerEntity playerEntity, int state, int currentSteps, String formattedCurrentSteps, long lastUpdatedTimestamp, long xp, float rarityPercent, String externalGameId) {
        // Stores every argument as given, with no null or type checks; only the DataCursor
        // constructor rejects a null id or description.
        this.externalAchievementId = externalAchievementId;
        this.type = type;
        this.name = name;
        this.description = description;
        this.unlockedIconImageUri = unlockedIconImageUri;
        this.unlockedIconImageUrl = unlockedIconImageUrl;
        this.revealedIconImageUri = revealedIconImageUri;
        this.revealedIconImageUrl = revealedIconImageUrl;
        this.totalSteps = totalSteps;
        this.formattedTotalSteps = formattedTotalSteps;
        this.player = playerEntity;
        this.state = state;
        this.currentSteps = currentSteps;
        this.formattedCurrentSteps = formattedCurrentSteps;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        this.xp = xp;
        this.rarityPercent = rarityPercent;
        this.externalGameId = externalGameId;
    }

    /** Constructor from DataCursor */
    public AchievementEntity(DataCursor dataBuffer) {
        this.externalAchievementId = dataBuffer.getString("external_achievement_id");
        this.type = dataBuffer.getInt("type");
        this.name = dataBuffer.getString("name");
        this.description = dataBuffer.getString("description");
        this.unlockedIconImageUri = dataBuffer.getUri("unlocked_icon_image_uri");
        this.unlockedIconImageUrl = dataBuffer.getString("unlocked_icon_image_url");
        this.revealedIconImageUri = dataBuffer.getUri("revealed_icon_image_uri");
        this.revealedIconImageUrl = dataBuffer.getString("revealed_icon_image_url");
        Player p = dataBuffer.getPlayer();
        // A missing player stays null, and a present one is wrapped into a new PlayerEntity, so
        // the field always holds a PlayerEntity or null.
        this.player = p == null ? null : new PlayerEntity(p);
        this.state = dataBuffer.getInt("state");
        this.lastUpdatedTimestamp = dataBuffer.getLong("last_updated_timestamp");
        this.xp = dataBuffer.getXp();
        this.rarityPercent = dataBuffer.getRarityPercent();
        this.externalGameId = dataBuffer.getString("external_game_id");
        // Step columns are read only for type 1; other types store 0 and null, so step data in the
        // row cannot affect equality, hashing or parceled output.
        if (dataBuffer.getInt("type") == 1) {
            this.totalSteps = dataBuffer.getTotalSteps();
            // Re-reads the type column and checks that it is 1 before the formatted total is read.
            boolean bIncremental = dataBuffer.getInt("type") == 1;
            Preconditions.checkState(bIncremental);
            this.formattedTotalSteps = dataBuffer.getString("formatted_total_steps");
            this.currentSteps = dataBuffer.getCurrentSteps();
            boolean bIncremental2 = dataBuffer.getInt("type") == 1;
            Preconditions.checkState(bIncremental2);
            this.formattedCurrentSteps = dataBuffer.getString("formatted_current_steps");
        } else {
            this.totalSteps = 0;
            this.formattedTotalSteps = null;
            this.currentSteps = 0;
            this.formattedCurrentSteps = null;
        }
        // Runs after every field is assigned, so a row without an id or description fails only
        // after all of its columns have been read.
        if (this.externalAchievementId == null) {
            throw new IllegalArgumentException("null reference");
        }
        if (this.description == null) {
            throw new IllegalArgumentException("null reference");
        }
    }

    public static int computeHashCode(Achievement achievement) {
        int iCurrentSteps;
        int iTotalSteps;
        // Steps enter the hash only for type 1, matching equalsHelper, so two non-incremental
        // achievements that differ only in steps hash alike; calling the step getters for other
        // types would fail their state check.
        if (achievement.getType() == 1) {
            iCurrentSteps = achievement.getCurrentSteps();
            iTotalSteps = achievement.getTotalSteps();
        } else {
            iCurrentSteps = 0;
            iTotalSteps = 0;
        }
        // rarityPercent is compared by equalsHelper but left out of the hash, which still gives
        // equal objects equal hashes.
        return Arrays.hashCode(new Object[]{achievement.getAchievementId(), achievement.getGameId(), achievement.getName(), Integer.valueOf(achievement.getType()), achievement.getDescription(), Long.valueOf(achievement.getXp()), Integer.valueOf(achievement.getState()), Long.valueOf(achievement.getLastUpdatedTimestamp()), achievement.getPlayer(), Integer.valueOf(iCurrentSteps), Integer.valueOf(iTotalSteps)});
    }

    public static String buildToString(Achievement achievement) {
        u_2 stringHelper = new u_2(achievement);
        stringHelper.c(achievement.getAchievementId(), "Id");
        stringHelper.c(achievement.getGameId(), "Game Id");
        stringHelper.c(Integer.valueOf(achievement.getType()), "Type");
        stringHelper.c(achievement.getName(), "Name");
        stringHelper.c(achievement.getDescription(), "Description");
        stringHelper.c(achievement.getPlayer(), "Player");
        stringHelper.c(Integer.valueOf(achievement.getState()), "State");
        stringHelper.c(Float.valueOf(achievement.getRarityPercent()), "Rarity Percent");
        // Step counts are added only for type 1, because the getters would otherwise fail their
        // state check.
        if (achievement.getType() == 1) {
            stringHelper.c(Integer.valueOf(achievement.getCurrentSteps()), "CurrentSteps");
            stringHelper.c(Integer.valueOf(achievement.getTotalSteps()), "TotalSteps");
        }
        return stringHelper.toString();
    }

    public static boolean equalsHelper(Achievement achievement, Object obj) {
        // The instanceof test runs before the identity check, so a null obj returns false.
        if (!(obj instanceof Achievement)) {
            return false;
        }
        if (achievement == obj) {
            return true;
        }
        Achievement achievement2 = (Achievement) obj;
        // Types must match before steps are compared, and steps count only when both achievements
        // are type 1.
        if (achievement2.getType() != achievement.getType()) {
            return false;
        }
        if (achievement.getType() == 1) {
            if (achievement2.getCurrentSteps() != achievement.getCurrentSteps()) {
                return false;
            }
            if (achievement2.getTotalSteps() != achievement.getTotalSteps()) {
                return false;
            }
        }
        // Numeric fields are compared first, then strings and the player through
        // Preconditions.equal. Rarity uses float ==, so a NaN rarity never matches another
        // entity's NaN.
        return achievement2.getXp() == achievement.getXp() && achievement2.getState() == achievement.getState() && achievement2.getLastUpdatedTimestamp() == achievement.getLastUpdatedTimestamp() && Preconditions.equal(achievement2.getAchievementId(), achievement.getAchievementId()) && Preconditions.equal(achievement2.getGameId(), achievement.getGameId()) && Preconditions.equal(achievement2.getName(), achievement.getName()) && Preconditions.equal(achievement2.getDescription(), achievement.getDescription()) && Preconditions.equal(achievement2.getPlayer(), achievement.getPlayer()) && achievement2.getRarityPercent() == achievement.getRarityPercent();
    }

    @Override
    public final int getTotalSteps() {
        // Callers must check that getType() returns 1 first; otherwise this fails the state check.
        Preconditions.checkState(this.type == 1);
        return this.totalSteps;
    }

    @Override
    public final long getXp() {
        return this.xp;
    }

    @Override
    public final int getCurrentSteps() {
        Preconditions.checkState(this.type == 1);
        return this.currentSteps;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getGameId() {
        return this.externalGameId;
    }

    @Override
    public final Player getPlayer() {
        return this.player;
    }

    @Override
    public final long getLastUpdatedTimestamp() {
        return this.lastUpdatedTimestamp;
    }

    @Override
    public final float getRarityPercent() {
        return this.rarityPercent;
    }

    @Override
    public final boolean equals(Object obj) {
        // Delegates to equalsHelper so that this entity compares by the same rules as any other
        // Achievement that uses it.
        return equalsHelper(this, obj);
    }

    @Override
    public final String getDescription() {
        return this.description;
    }

    @Override
    public final int getType() {
        return this.type;
    }

    @Override
    public final int hashCode() {
        return computeHashCode(this);
    }

    @Override
    public final int getState() {
        return this.state;
    }

    @Override
    public final String getAchievementId() {
        return this.externalAchievementId;
    }

    @Override
    public final String toString() {
        return buildToString(this);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Opens an object header that finishObjectHeader closes at the end. Fields are written in
        // number order 1 to 18. Each int, long and float is preceded by an explicit field header
        // that takes the field number and 4 or 8, while strings and parcelables pass their number
        // to their writers.
        int objectHeader = ClientBase.beginObjectHeader(parcel, 20293);
        ClientBase.writeString(parcel, 1, this.externalAchievementId, false);
        ClientBase.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(this.type);
        ClientBase.writeString(parcel, 3, this.name, false);
        ClientBase.writeString(parcel, 4, this.description, false);
        ClientBase.writeParcelable(parcel, 5, this.unlockedIconImageUri, flags, false);
        ClientBase.writeString(parcel, 6, this.unlockedIconImageUrl, false);
        ClientBase.writeParcelable(parcel, 7, this.revealedIconImageUri, flags, false);
        ClientBase.writeString(parcel, 8, this.revealedIconImageUrl, false);
        ClientBase.writeFieldHeader(parcel, 9, 4);
        parcel.writeInt(this.totalSteps);
        ClientBase.writeString(parcel, 10, this.formattedTotalSteps, false);
        ClientBase.writeParcelable(parcel, 11, this.player, flags, false);
        ClientBase.writeFieldHeader(parcel, 12, 4);
        parcel.writeInt(this.state);
        ClientBase.writeFieldHeader(parcel, 13, 4);
        // Step fields are written for every type; entities from the cursor constructor carry 0 and
        // null here unless their type is 1.
        parcel.writeInt(this.currentSteps);
        ClientBase.writeString(parcel, 14, this.formattedCurrentSteps, false);
        ClientBase.writeFieldHeader(parcel, 15, 8);
        parcel.writeLong(this.lastUpdatedTimestamp);
        ClientBase.writeFieldHeader(parcel, 16, 8);
        parcel.writeLong(this.xp);
        ClientBase.writeFieldHeader(parcel, 17, 4);
        parcel.writeFloat(this.rarityPercent);
        ClientBase.writeString(parcel, 18, this.externalGameId, false);
        ClientBase.finishObjectHeader(parcel, objectHeader);
    }
}
