package encoding;

import java.io.IOException;

/** Stand-in for Firebase's Encoder: writes a value into an encoding context. */
public interface Encoder {
    void encode(Object value, Object context) throws IOException;
}
