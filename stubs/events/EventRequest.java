package events;

import protobuf.MessageLite;

/** Stand-in for Play Billing's telemetry request: the message to log. */
public final class EventRequest {
    public final MessageLite payload;

    public EventRequest(MessageLite payload) {
        this.payload = payload;
    }
}
