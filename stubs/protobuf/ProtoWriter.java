package protobuf;

import encoders.FallbackEncoder;

import java.io.OutputStream;
import java.util.Map;

/** Stand-in for the protobuf encoder context: the stream and the encoders by class. */
public final class ProtoWriter {
    public static final Object DEFAULT_VALUE = new Object();
    public final OutputStream out;
    public final Map objectEncoders;
    public final Map valueEncoders;
    public final FallbackEncoder fallback;

    public ProtoWriter(OutputStream out, Map objectEncoders, Map valueEncoders, FallbackEncoder fallback) {
        this.out = out;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
    }
}
