package encoders;

import encoding.Encoder;

/** Stand-in for the encoder used for classes that have none of their own. */
public interface FallbackEncoder extends Encoder {
}
