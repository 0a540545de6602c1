package transport;

import java.util.Map;

/** Stand-in for datatransport's EventInternal builder. */
public final class EventBuilder {
    public Map attributes;
    public long eventTime;
    public long uptime;
    public String name;
    public EncodedPayload payload;
    public Integer code;

    public Event build() {
        // Unset times pass here as 0, whereas datatransport's builder throws for them.
        if (name == null || payload == null || attributes == null) {
            throw new IllegalStateException("Missing required properties");
        }
        return new Event(name, payload, eventTime, uptime, code, attributes);
    }
}
