package mojo;

/** One file of the Activity's assets, by path; its bytes once read or prefetched. */
public final class AssetFile {
    public final String path;
    public byte[] data;

    public AssetFile(String path) {
        this.path = path;
    }
}
