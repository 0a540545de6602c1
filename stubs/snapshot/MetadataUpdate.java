package snapshot;

/** Stand-in for Play Games' snapshot metadata change: description, played time, progress, cover image, its mime type. */
public final class MetadataUpdate {
    public final String description;
    public final Long playedTimeMillis;
    public final Long progressValue;
    public final Object coverImage;
    public final String coverImageMimeType;

    public MetadataUpdate(String description, Long playedTimeMillis, Long progressValue, Object coverImage, String coverImageMimeType) {
        this.description = description;
        this.playedTimeMillis = playedTimeMillis;
        this.progressValue = progressValue;
        this.coverImage = coverImage;
        this.coverImageMimeType = coverImageMimeType;
    }
}
