package transport;

import java.util.Map;

/** Stand-in for datatransport's EventInternal: one event to send. */
public final class Event {
    /**
     * Unlike EventInternal, this has no equals or hashCode, so events compare by identity.
     */
    public final String name;
    public final EncodedPayload payload;
    public final long eventTime;
    public final long uptime;
    public final Integer code;
    public final Map attributes;

    public Event(String name, EncodedPayload payload, long eventTime, long uptime, Integer code, Map attributes) {
        this.name = name;
        this.payload = payload;
        this.eventTime = eventTime;
        this.uptime = uptime;
        this.code = code;
        this.attributes = attributes;
    }
}
