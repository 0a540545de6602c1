package games;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.PlayerEntity;

import games.achievement.AchievementEntity;

import parcelwriter.ParcelReader;

/** Stand-in for Play Games' entity creators (kind 3: AchievementEntity, fields 1 to 18). */
public final class EntityCreator implements Parcelable.Creator {
    public final int kind;

    public EntityCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        Object[] f = new Object[19];
        int end = ParcelReader.begin(in);
        while (in.dataPosition() < end) {
            int h = in.readInt();
            int id = h & 0xFFFF;
            switch (id) {
                case 2: case 9: case 12: case 13: f[id] = ParcelReader.readInt(in, h); break;
                case 5: case 7: f[id] = ParcelReader.readParcelable(in, h, Uri.CREATOR); break;
                case 11: f[id] = ParcelReader.readParcelable(in, h, PlayerEntity.CREATOR); break;
                case 15: case 16: f[id] = ParcelReader.readLong(in, h); break;
                case 17: f[id] = ParcelReader.readFloat(in, h); break;
                case 1: case 3: case 4: case 6: case 8: case 10: case 14: case 18: f[id] = ParcelReader.readString(in, h); break;
                default: ParcelReader.skip(in, h);
            }
        }
        // Moves straight to the object's end; Play Games' creators instead throw when the fields
        // read do not end exactly there.
        in.setDataPosition(end);
        return new AchievementEntity((String) f[1], (Integer) f[2], (String) f[3], (String) f[4], (Uri) f[5], (String) f[6], (Uri) f[7], (String) f[8], (Integer) f[9], (String) f[10], (PlayerEntity) f[11], (Integer) f[12], (Integer) f[13], (String) f[14], (Long) f[15], (Long) f[16], (Float) f[17], (String) f[18]);
    }

    @Override
    public Object[] newArray(int size) {
        return new AchievementEntity[size];
    }
}
