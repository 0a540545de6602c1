package entity;

import parcelable.BaseParcelable;

/** Stand-in for Play Games' base of parcelable entities. */
public abstract class SafeParcelableEntity extends BaseParcelable {
}
