/*
 * Item definition read from data records. readDatum indexes each item by the hash of its tag,
 * keeps its localised name and description, icon, level and optional stackable flag, and decodes a
 * list of target filters before adding the item to the static registry. draw renders the icon.
 * matchesTarget tests a unit against the filters.
 */
package game.ui;

import app.draw.PackedFloatArray;
import app.render.Figure;
import app.runtime.RuntimeBase;
import game.GameApp;
import geom.AffineTransform;
import mojo.Base;
import mojo.DataReader;
import mojo.PoolableObject;

public final class ItemType extends PoolableObject {
    public static int count;
    public static final ItemType[] registry = new ItemType[103];
    public long nameHash;
    public String name;
    public String description;
    public int[] flags;
    public short level;
    public short iconId, typeId;
    public boolean stackable;
    public PackedFloatArray model;

    @Override
    public final void readDatum(DataReader data) {
        String tag = data.readString();
        typeId = (short) data.objectIndex;
        long hash = RuntimeBase.hashString(tag);
        // Items can be looked up through GameApp.stringTable by the hash of their tag string.
        GameApp.stringTable.put(hash, this);
        nameHash = hash;
        name = Base.NLS(data.readString());
        description = Base.NLS(data.readString());
        iconId = (short) data.readShort();
        level = (short) data.readByte();
        // Only when a presence bit is set; otherwise stackable stays false.
        if (data.readBit()) {
            stackable = data.readBoolean();
        }

        int entryCount = data.readShort();
        if (entryCount > 0) {
            flags = new int[entryCount];
            // Two presence bits per entry: a type in the low half, a type id in the high half.
            int packedFlags = data.readBits(entryCount * 2) << 1;

            for (int i = 0; i < entryCount; ++i) {
                // Because of the extra left shift, bit 1 here tests the entry's even presence bit
                // (type byte), and after the shift by two, bit 0 tests its odd bit (id short). For
                // example, one entry with bits 0b10 reads no byte but one short, so the value is
                // id<<16 with type 0.
                int value = (packedFlags >> 1 & 1) != 0 ? data.readByte() : 0;
                packedFlags >>= 2;
                if ((packedFlags & 1) != 0) {
                    value |= data.readShort() << 16;
                }

                flags[i] = value;
            }
        }

        model = PackedFloatArray.parse(data);
        // Items are appended in read order. count is static, so it runs across every item read.
        registry[count++] = this;
    }

    public final void draw(int x, int y) {
        AffineTransform transform = game.RenderUtils.shadePaint;
        transform.setScale(0.8f, 0.8f);
        transform.m02 = x;
        transform.m12 = y;
        Figure.figures[iconId].sampleTransform(0.0f, transform, -1);
    }

    public final boolean matchesTarget(Unit2 unit) {
        // An item without filters matches no unit.
        if (flags == null) {
            return false;
        }

        int unitType = unit.kind;
        int unitTypeId = unit.dataIndex;

        for (int i = 0; i < flags.length; ++i) {
            int value = flags[i];
            int requiredType = value & '\uffff';
            int requiredTypeId = value >> 16;

            // A zero half acts as a wildcard. The value (7<<16)|3 matches only kind 3 with
            // dataIndex 7, and the value 3 matches any unit of kind 3.
            if ((requiredType == 0 || unitType == requiredType)
                    && (requiredTypeId == 0 || requiredTypeId == unitTypeId)) {
                return true;
            }
        }

        return false;
    }
}
