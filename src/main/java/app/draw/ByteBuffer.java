/*
 * Wraps one array as a bounded cursor. In byte mode, data is a byte[] that is read and written
 * big-endian in 1, 2, 4 and 8-byte units. In char mode, data is a char[] gap buffer whose gap runs
 * from position to gapEnd. Each binary read or write checks its end against capacity and throws
 * RuntimeException before moving position, so a failed call leaves the cursor where it was. In
 * char mode, moveGap deletes characters and drainTo copies the text around the gap into a
 * CharBuilder. The static spriteBatch and geometry are used by drawSprite and must be assigned
 * before it runs.
 */
package app.draw;

import mojo.GeometryData;
import mojo.Platform;
import mojo.Texture;
import mojo.VertexBuffer;

import net.hexage.redcon.MainActivity;

// Holds a byte[] for binary reads and writes, or a char[] used as a gap buffer
public final class ByteBuffer {
    /**
     * Shared target for drawSprite, which writes a quad into geometry and then uploads those four
     * vertices here.
     */
    public static VertexBuffer spriteBatch;
    public static int pendingLimit;
    public static int pendingCount;
    public static GeometryData geometry;

    /**
     * In byte mode, the next index to read or write; in char mode, the start of the gap, which
     * equals the length of the text before the cursor.
     */
    public int position;
    /**
     * Char mode only: the first index after the gap, so the text after the cursor is data[gapEnd,
     * data.length).
     */
    public int gapEnd;

    public Object data;
    /**
     * In byte mode, the bound that every read, write and skip checks against; in char mode,
     * moveGap uses it as the new gap size, raised to 1 if it is zero or negative.
     */
    public int capacity;

    public ByteBuffer() {
        this.data = new byte[4096];
        this.capacity = 4096;
    }

    /**
     * Sets quad idx to a spriteWidth by 130 rectangle at the origin, with texture coordinates from
     * 0,0 to spriteWidth/width by 130/height. For example, idx 2 fills vertices 8 to 11, and a 512
     * by 256 texture with spriteWidth 128 gives coordinates up to 0.25 by about 0.51.
     */
    public static void drawSprite(int idx, Texture texture, int spriteWidth) {
        int width = texture.width;
        int height = texture.height;
        int firstVertex = idx * 4;
        geometry.setQuad(firstVertex, 0.0f, 0.0f, spriteWidth, 130, 0.0f, 0.0f, (float) spriteWidth / width, 130.0f / height, -1);
        spriteBatch.upload(geometry, firstVertex, firstVertex, 4);
    }

    // Reset buffer to empty state
    public void reset() {
        this.position = 0;
        this.gapEnd = 0;
        // Works only in byte mode, because the cast throws ClassCastException while data holds a
        // char[].
        this.capacity = ((byte[]) this.data).length;
    }

    // Copy content to CharBuilder, skipping the gap
    public void drainTo(CharBuilder cb, int pos) {
        // pos counts characters of text. With position 3, gapEnd 8 and pos 5, the last branch
        // copies data[0..3) and then two chars starting at data[8], skipping the gap.
        if (pos <= this.position) {
            cb.appendChars((char[]) this.data, 0, pos);
        } else if (this.position < 0) {
            int offset = this.gapEnd - this.position;
            cb.appendChars((char[]) this.data, offset, pos);
        } else {
            cb.appendChars((char[]) this.data, 0, this.position);
            cb.appendChars((char[]) this.data, this.gapEnd, pos - this.position);
        }
    }

    public int readByte() {
        int oldpos = this.position;
        if (oldpos + 1 > this.capacity) {
            throw new RuntimeException();
        }
        byte[] bytes = (byte[]) this.data;
        this.position = oldpos + 1;
        // The result is sign-extended, so byte 0xFF returns -1, while readUnsignedByte returns 255
        // for the same byte.
        return bytes[oldpos];
    }

    public int readInt() {
        int oldpos = this.position;
        if ((oldpos + 4) <= this.capacity) {
            this.position = oldpos + 4;
            byte[] bytes = (byte[]) this.data;
            // Reads big-endian, so bytes 00 00 01 02 give 258; masking each byte with 255 keeps
            // sign extension out of the upper bits.
            return ((bytes[oldpos] & 255) << 24) | ((bytes[oldpos + 1] & 255) << 16) | ((bytes[oldpos + 2] & 255) << 8) | (bytes[oldpos + 3] & 255);
        }
        throw new RuntimeException();
    }

    public long readLong() {
        int oldpos = this.position;
        if (oldpos + 8 <= this.capacity) {
            this.position = oldpos + 8;
            byte[] bytes = (byte[]) this.data;
            return ((long) (bytes[oldpos] & 255) << 56) | ((long) (bytes[oldpos + 1] & 255) << 48) | ((long) (bytes[oldpos + 2] & 255) << 40) | ((long) (bytes[oldpos + 3] & 255) << 32) | ((long) (bytes[oldpos + 4] & 255) << 24) | ((long) (bytes[oldpos + 5] & 255) << 16) | ((long) (bytes[oldpos + 6] & 255) << 8) | ((long) (bytes[oldpos + 7] & 255));
        }
        throw new RuntimeException();
    }

    public int readShort() {
        int oldpos = this.position;
        if (oldpos + 2 <= this.capacity) {
            this.position = oldpos + 2;
            byte[] bytes = (byte[]) this.data;
            // Only the low byte is masked, so the high byte sign-extends: bytes FF FE give -2, not
            // 65534.
            return (bytes[oldpos] << 8) | (bytes[oldpos + 1] & 255);
        }
        throw new RuntimeException();
    }

    public int readUnsignedByte() {
        int oldpos = this.position;
        if (oldpos + 1 > this.capacity) {
            throw new RuntimeException();
        }
        byte[] bytes = (byte[]) this.data;
        this.position = oldpos + 1;
        return bytes[oldpos] & 255;
    }

    /**
     * Deletes the character at targetPosition and leaves the gap there. Deleting the char just
     * after the gap or just before it only widens the gap. Any other target reallocates the array
     * with a fresh gap of capacity slots plus the deleted one.
     */
    public void moveGap(int targetPosition) {
        if (targetPosition == this.position) {
            this.gapEnd++;
            return;
        }
        if (targetPosition == this.position - 1) {
            this.position--;
            return;
        }
        // Example: with position 3, gapEnd 3, capacity 4, array length 10 and target 5, newData
        // has 14 chars and gapOffset is 9. data[5..10) lands at 9..14, and gapEnd becomes 10, so
        // the old data[5] falls inside the gap.
        int gap = Math.max(1, this.capacity);
        int gapSize = this.gapEnd - this.position;
        char[] newData = new char[(gap - gapSize) + ((char[]) this.data).length];
        int gapOffset = gap + targetPosition;
        if (gapSize == 0) {
            MainActivity activity = Platform.activity;
            System.arraycopy((char[]) this.data, 0, newData, 0, targetPosition);
            System.arraycopy((char[]) this.data, targetPosition, newData, gapOffset, newData.length - gapOffset);
        } else if (targetPosition < this.position) {
            int moveSize = this.position - targetPosition;
            MainActivity activity = Platform.activity;
            System.arraycopy((char[]) this.data, 0, newData, 0, targetPosition);
            System.arraycopy((char[]) this.data, targetPosition, newData, gapOffset, moveSize);
            System.arraycopy((char[]) this.data, this.gapEnd, newData, gapOffset + moveSize, ((char[]) this.data).length - this.gapEnd);
        } else {
            // When the target is right of the gap, the first moveSize2 chars after the old gap
            // shift down to close it.
            int moveSize2 = targetPosition - this.position;
            MainActivity activity = Platform.activity;
            System.arraycopy((char[]) this.data, 0, newData, 0, this.position);
            System.arraycopy((char[]) this.data, this.gapEnd, newData, this.position, moveSize2);
            System.arraycopy((char[]) this.data, this.gapEnd + moveSize2, newData, gapOffset, newData.length - gapOffset);
        }
        this.data = newData;
        this.position = targetPosition;
        this.gapEnd = gapOffset + 1;
    }

    public void skip(int len) {
        int oldpos = this.position + len;
        if (oldpos <= this.capacity) {
            this.position = oldpos;
            return;
        }
        throw new RuntimeException();
    }

    public void writeBytes(byte[] input, int off, int len) {
        int end = off + len;
        // The OR of off, len and end is negative whenever any of them is, including an end that
        // overflowed; together with end being at most input.length, this keeps the source range
        // valid.
        if ((input.length - end) >= 0 && (((off | len) | end) & (-1)) >= 0) {
            int oldpos = this.position;
            if (oldpos + len <= this.capacity) {
                MainActivity activity = Platform.activity;
                System.arraycopy(input, off, (byte[]) this.data, oldpos, len);
                this.position += len;
                return;
            }
            throw new RuntimeException();
        }
        throw new RuntimeException();
    }

    public void writeByte(int val) {
        int pos = this.position;
        if (pos >= this.capacity) {
            throw new RuntimeException();
        }
        byte[] bytes = (byte[]) this.data;
        this.position = pos + 1;
        bytes[pos] = (byte) val;
    }

    public void writeInt(int val) {
        int oldpos = this.position;
        if (oldpos + 4 <= this.capacity) {
            this.position = oldpos + 4;
            byte[] bytes = (byte[]) this.data;
            bytes[oldpos] = (byte) ((val >> 24) & 255);
            bytes[oldpos + 1] = (byte) ((val >> 16) & 255);
            bytes[oldpos + 2] = (byte) ((val >> 8) & 255);
            bytes[oldpos + 3] = (byte) (val & 255);
            return;
        }
        throw new RuntimeException();
    }

    public void writeLong(long val) {
        int oldpos = this.position;
        if (oldpos + 8 <= this.capacity) {
            this.position = oldpos + 8;
            byte[] bytes = (byte[]) this.data;
            bytes[oldpos] = (byte) ((val >> 56) & 255);
            bytes[oldpos + 1] = (byte) ((val >> 48) & 255);
            bytes[oldpos + 2] = (byte) ((val >> 40) & 255);
            bytes[oldpos + 3] = (byte) ((val >> 32) & 255);
            bytes[oldpos + 4] = (byte) ((val >> 24) & 255);
            bytes[oldpos + 5] = (byte) ((val >> 16) & 255);
            bytes[oldpos + 6] = (byte) ((val >> 8) & 255);
            bytes[oldpos + 7] = (byte) (val & 255);
            return;
        }
        throw new RuntimeException();
    }

    public void writeShort(int val) {
        int oldpos = this.position;
        if (oldpos + 2 <= this.capacity) {
            this.position = oldpos + 2;
            byte[] bytes = (byte[]) this.data;
            // Writes the low 16 bits big-endian; readShort returns values of 0x8000 and above as
            // negatives, so 65535 reads back as -1.
            bytes[oldpos] = (byte) ((val >> 8) & 255);
            bytes[oldpos + 1] = (byte) (val & 255);
            return;
        }
        throw new RuntimeException();
    }

    /**
     * Leaves data null and capacity 0, so each 1- to 8-byte read or write throws until a caller
     * assigns data and capacity.
     */
    public ByteBuffer(int ignored) {}
}
