/*
 * Holds only a player's id and display name, parcelled as two bare strings that CREATOR reads back
 * in that order, unlike Play Games' PlayerEntity with its many safe-parcel fields.
 */
package com.google.android.gms.games;

import android.os.Parcel;
import android.os.Parcelable;

import games.Player;

import objects.ObjectUtils;

import parcelable.BaseParcelable;

/** Stand-in for Play Games' PlayerEntity: id and display name. */
public final class PlayerEntity extends BaseParcelable implements Player {
    public static final Parcelable.Creator<PlayerEntity> CREATOR = new Parcelable.Creator<PlayerEntity>() {
        public PlayerEntity createFromParcel(Parcel in) { return new PlayerEntity(in.readString(), in.readString()); }
        public PlayerEntity[] newArray(int n) { return new PlayerEntity[n]; }
    };
    public final String playerId;
    public final String displayName;

    public PlayerEntity(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public PlayerEntity(Player player) {
        this(player.getPlayerId(), player.getDisplayName());
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(playerId);
        parcel.writeString(displayName);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Player && ObjectUtils.equal(playerId, ((Player) obj).getPlayerId()) && ObjectUtils.equal(displayName, ((Player) obj).getDisplayName());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{playerId, displayName});
    }
}
