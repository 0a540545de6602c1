/*
 * Holds integer x and y offsets and scales. Both scales are set to 65536 by the constructor and
 * cannot change afterwards, so equals in effect compares only the offsets.
 */
package geom;

import mojo.Base;

public final class FixedScale extends Base {
    public int xOffset;
    public int yOffset;
    public final int xScale;
    public final int yScale;

    static {
        new FixedScale();
    }

    public FixedScale() {
        xScale = 65536;
        yScale = 65536;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof FixedScale)) {
            return false;
        }
        FixedScale fixedScale = (FixedScale) obj;
        return fixedScale != null && xScale == fixedScale.xScale && xOffset == fixedScale.xOffset && yScale == fixedScale.yScale && yOffset == fixedScale.yOffset;
    }
}
