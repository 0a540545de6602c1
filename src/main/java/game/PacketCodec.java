/*
 * Frames a payload into a packet with a 4-byte header and a 32-byte digest, then scrambles the
 * bytes, and reverses those steps when reading. Both directions work in scratch through the shared
 * stream.
 */
package game;

import app.draw.ByteBuffer;
import app.runtime.RuntimeBase;

import mojo.Platform;

import net.hexage.redcon.MainActivity;

public final class PacketCodec {
    public ByteBuffer stream;
    public Hmac cipher;
    public static final byte[] digestBuffer = new byte[32];
    public byte[] scratch;

    // Packet layout: magic 64206, payload length, payload, 32-byte digest; the whole packet is then scrambled.
    public final void writePacket() {
        ByteBuffer stream = this.stream;
        // The payload already in the stream ends at its position. That count goes into the length
        // field, and once the header is filled in, the digest covers that many bytes, header
        // included.
        int remaining = stream.position;
        stream.reset();
        stream.writeShort(64206);
        stream.writeShort(remaining);
        Hmac digestStream = cipher;
        byte[] buffer = this.scratch;
        digestStream.digest.update(buffer, remaining);
        digestStream.finish(buffer, remaining);
        // The digest follows the counted bytes, so the packet is remaining + 32 bytes long.
        int total = remaining + 32;
        RuntimeBase.xorBytesWithRandom(1962359733, buffer, 0, total);
        stream.position = total;
    }

    public final ByteBuffer readPacket(byte[] packet) {
        if (packet == null) {
            return null;
        }
        int length = packet.length;
        // Anything shorter than the 4-byte header or longer than scratch is rejected.
        if (length < 4 || length > this.scratch.length) {
            return null;
        }
        byte[] buffer = this.scratch;
        MainActivity activity = Platform.activity;
        System.arraycopy(packet, 0, buffer, 0, length);
        // The same seeded call as in writePacket runs before any field is read.
        RuntimeBase.xorBytesWithRandom(1962359733, buffer, 0, length);
        ByteBuffer stream = this.stream;
        stream.data = buffer;
        stream.position = 0;
        stream.capacity = length;
        if ((stream.readShort() & 65535) != 64206) {
            return null;
        }
        int payloadLength = stream.readShort() & 65535;
        // The length field must leave room for the 32-byte digest.
        if (length < payloadLength + 32) {
            return null;
        }
        Hmac digestStream = cipher;
        digestStream.digest.update(buffer, payloadLength);
        byte[] digestBuf = digestBuffer;
        digestStream.finish(digestBuf, 0);
        // Any digest byte mismatch rejects the packet.
        for (int i = 0; i < 32; i++) {
            if (digestBuf[i] != buffer[payloadLength + i]) {
                return null;
            }
        }
        // Limiting capacity to the length field keeps reads, which continue after the 4 header
        // bytes, out of the digest.
        stream.capacity = payloadLength;
        return stream;
    }
}
