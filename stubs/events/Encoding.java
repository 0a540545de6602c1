package events;

/** Stand-in for datatransport's Encoding: the name of a payload format ("proto", "json"). */
public final class Encoding {
    public final String name;

    public Encoding(String name) {
        this.name = name;
    }
}
