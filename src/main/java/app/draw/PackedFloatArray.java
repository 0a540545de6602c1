package app.draw;

import mojo.DataReader;
import mojo.Platform;

import net.hexage.redcon.MainActivity;

/**
 * values holds entries of three floats: header, precision and operand. count counts floats, not
 * entries.
 */
public final class PackedFloatArray {
    public float[] values;
    public int count;

    // Apply the entries in [start, end) that match the field and tick mask to the source values
    public static void applyCurves(float[] source, float[] values, int start, int end, int fieldFlag, int tick, int extend) {
        int fieldBit = 1 << fieldFlag;

        for (int i = start; i < end; i += 3) {
            int header = (int) values[i];

            if ((((header >> 12) & 15) & fieldBit) != 0) {
                int tickRange = header & 4095;
                if ((tick & tickRange) == tickRange) {
                    // Bit layout: [interpolation:8] [sprite_id:8] [field_mask:4] [tick_range:12]
                    int spriteId = (header >> 16) & 255;
                    int interpolation = header >> 24;

                    float operand = values[i + 2];
                    float current = source[spriteId];
                    float adjusted;

                    // Apply interpolation operation
                    switch (interpolation) {
                        case 2:  // Additive blend
                            adjusted = current + operand;
                            break;
                        case 3:  // Multiplicative blend
                            adjusted = current * operand;
                            break;
                        default: // Set to value
                            adjusted = operand;
                            break;
                    }

                    // Repeat flag: apply the operation again for each further step
                    if ((header & 128) != 0) {
                        for (int t = 1; t < extend; t++) {
                            switch (interpolation) {
                                case 2:
                                    adjusted += operand;
                                    break;
                                case 3:
                                    adjusted *= operand;
                                    break;
                                default:
                                    adjusted = operand;
                                    break;
                            }
                        }
                    }

                    // Quantize to precision if specified: round(value * scale) / scale
                    float precision = values[i + 1];
                    if (precision > 0.0F) {
                        // Precision 100 turns 1.234 into round(123.4) / 100 = 1.23. Math.round on
                        // a float returns an int, so results beyond the int range saturate.
                        adjusted = Math.round(adjusted * precision) / precision;
                    }

                    source[spriteId] = adjusted;
                }
            }
        }
    }

    // Parse packed entries from a binary stream. Entries with id 0-9 fill the array from the front, the rest from the back
    public static PackedFloatArray parse(DataReader reader) {
        // Returns null for an empty list, so callers must handle null. A negative count makes the
        // array allocation throw.
        int count = reader.readShort();
        if (count == 0) return null;

        float[] data = new float[count * 3];
        int front = 0;
        int back = data.length - 3;

        for (int i = 0; i < count; i++) {
            // Flags encode presence of optional fields
            int flags = reader.readBits(8) << 1;
            int fieldMask = 7;  // Default: fields 0-2
            if ((flags >> 1 & 1) != 0) {
                // The stream must follow this read order: optional bytes in flag order, then the
                // sprite id, the value and the precision byte.
                fieldMask = 1 << reader.readByte();
            }

            // Tick mask bits
            int tickRange = 256;
            if ((flags >> 2 & 1) != 0) {
                tickRange = 256 | 64 << reader.readByte();
            }
            if ((flags >> 3 & 1) != 0) {
                tickRange |= 8 << reader.readByte();
            }
            if ((flags >> 4 & 1) != 0) {
                tickRange = tickRange & -257 | 256 << reader.readByte();
            }

            // Header: field mask in bits 12-15, tick range in low bits
            int header = tickRange | fieldMask << 12;
            int spriteId = reader.readByte();
            float value = reader.readFloat();

            // Interpolation mode: 1=set, 2=additive, 3=multiplicative
            int interpolation = 1;
            if ((flags >> 6 & 1) != 0) {
                interpolation = 2;
            }
            if ((flags >> 7 & 1) != 0) {
                interpolation = 3;
            }

            // Precision flag: encode quantization scale as power of 10
            float precision = 0.0F;
            if ((flags >> 8 & 1) != 0) {
                precision = (float) Math.pow(10.0, reader.readByte());
            }

            header |= spriteId << 16 | interpolation << 24;

            // Sprites 0-9 inserted at start of the array, rest at end
            int writePos;
            // valueFor stops at count, so it sees only ids 0 to 9. Back entries sit after that
            // section in reverse read order.
            if (spriteId < 10) {
                writePos = front;
                front += 3;
            } else {
                writePos = back;
                back -= 3;
            }

            data[writePos] = header;
            data[writePos + 1] = precision;
            data[writePos + 2] = value;
        }

        PackedFloatArray result = new PackedFloatArray();
        result.values = data;
        // Two front entries give a count of 6.
        result.count = front;
        return result;
    }

    // Append value to array with dynamic resizing
    public void add(float value) {
        int newSize = count + 1;
        // Grows once the next count would reach the array length. Length 4 with count 3 grows to
        // max(4, 10) = 10.
        if (newSize >= values.length) {
            float[] resized = new float[Math.max(newSize, count * 2 + 4)];
            MainActivity activity = Platform.activity;
            System.arraycopy(values, 0, resized, 0, count);
            values = resized;
        }
        values[count++] = value;
    }

    // Return the value of the first entry matching sprite ID and field
    public float valueFor(int spriteId, int fieldBit) {
        int fieldFlag = 1 << fieldBit;

        // Returns the first match in the front section. A return of 0 also means no match, so a
        // stored 0 looks the same.
        for (int i = 0; i < count; i += 3) {
            int header = (int) values[i];
            if ((((header >> 12) & 15) & fieldFlag) != 0) {
                int id = (header >> 16) & 255;
                if (id == spriteId) {
                    return values[i + 2];
                }
            }
        }
        return 0.0F;
    }
}
