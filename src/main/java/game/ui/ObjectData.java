/*
 * Animation description read from a data record. readFrom first copies every field from a defaults
 * object, then overrides the ones whose presence bits are set. It resolves a missing sheet id from
 * the figure table and decodes the keyframe list into a flat short array, seven shorts per entry.
 */
package game.ui;

import app.render.Figure;
import mojo.DataReader;

public final class ObjectData {
    public int duration;
    public short kind, sheetId = -1;
    public short[] entries;
    public short count;
    public short[] tags;
    public short scale = 1;
    public short angle = -1;

    public final void readFrom(DataReader data, ObjectData defaults) {
        scale = defaults.scale;
        duration = defaults.duration;
        count = defaults.count;
        entries = defaults.entries;
        tags = defaults.tags;
        kind = defaults.kind;
        sheetId = defaults.sheetId;
        angle = defaults.angle;
        // Shifted so that bit n (1 to 5) tests the nth optional field: scale, duration, kind,
        // sheetId and angle.
        int flags = data.readBits(5) << 1;
        if ((flags >> 1 & 1) != 0)
            scale = (short) data.readShort();
        if ((flags >> 2 & 1) != 0)
            duration = data.readShort() * 7920;
        // The tag array is always read, and an empty array falls back to the defaults' tags.
        tags = data.readShortArray();
        if (tags.length == 0)
            tags = defaults.tags;
        if ((flags >> 3 & 1) != 0)
            kind = (short) data.readShort();
        if ((flags >> 4 & 1) != 0)
            sheetId = (short) data.readByte();
        // A sheet id still at −1 after the defaults and the record comes from the chosen kind's
        // figure.
        if (sheetId == -1)
            sheetId = (short) Figure.figures[kind].actionId;
        if ((flags >> 5 & 1) != 0)
            angle = (short) data.readShort();
        count = (short) data.readShort();
        // Each entry takes seven shorts; float values are stored as 8.8 fixed point.
        entries = new short[count * 7];
        int pos = 0;
        for (int i = 0; i < count; ++i) {
            // Two presence bits for the optional sx and sy values; a value that is absent is
            // stored as 0.
            int f = data.readBits(2) << 1;
            int id = data.readShort();
            int t = game.RenderUtils.framesToTicks(data.readByte());
            float x = data.readFloat();
            int y = data.readShort();
            int px = data.readShort();
            float sx = (f >> 1 & 1) != 0 ? data.readFloat() : 0.0f;
            float sy = (f >> 2 & 1) != 0 ? data.readFloat() : 0.0f;
            // Stored order (id, t, x, sx, sy, y, px) differs from read order. A float such as 1.5
            // is stored as 384 and reads back by dividing by 256.
            entries[pos++] = (short) id;
            entries[pos++] = (short) t;
            entries[pos++] = (short) (x * 256.0f);
            entries[pos++] = (short) (sx * 256.0f);
            entries[pos++] = (short) (sy * 256.0f);
            entries[pos++] = (short) y;
            entries[pos++] = (short) px;
        }
    }
}
