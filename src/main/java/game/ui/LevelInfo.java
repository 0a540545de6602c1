package game.ui;

import game.RenderUtils;
import mojo.DataReader;
import mojo.PoolableObject;

// Level entry read from data: two header values and a list of effect definitions.
public final class LevelInfo extends PoolableObject {
    public int seed;
    public int flags;
    public EffectDef[] entries;

    @Override
    public final void readDatum(DataReader reader) {
        this.seed = reader.readUnsignedByte();
        // The second byte is a frame count; it is kept in ticks.
        this.flags = RenderUtils.framesToTicks(reader.readUnsignedByte());
        // The entry count is signed; a negative value makes the allocation throw.
        int len = reader.readShort();
        this.entries = new EffectDef[len];
        for (int i = 0; i < len; i++) {
            EffectDef entry = new EffectDef();
            entry.readFields(reader);
            this.entries[i] = entry;
        }
    }
}
