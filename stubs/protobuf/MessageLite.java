package protobuf;

/** Stand-in for protobuf's MessageLite: its wire bytes. */
public interface MessageLite {
    byte[] toBytes();
}
