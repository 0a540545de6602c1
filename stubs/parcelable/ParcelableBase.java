package parcelable;

/** Stand-in for Play services' AbstractSafeParcelable, under the name the auth classes use. */
public abstract class ParcelableBase extends BaseParcelable {
}
