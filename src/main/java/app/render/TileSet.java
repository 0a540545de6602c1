/*
 * Loads tile-set descriptions from one asset and serves sub-regions of their page textures.
 * loadAll must run before findByName; it reads each set's bounds and each region's page and
 * rectangle, and sizes the page array without loading any texture. Pages are loaded on demand by
 * loadTextures or setLoadMask and tracked by bit i of loadedMask. getTile builds regions relative
 * to their page and caches them, and setLoadMask drops that cache whenever it disposes a page.
 */
package app.render;

import app.runtime.RuntimeBase;
import mojo.Assets;
import mojo.DataReader;
import mojo.Platform;
import mojo.TextureRegion;

public final class TileSet {
    public static TileSet[] tileSets;

    public short[] boundsData;
    public short[] cellData;
    public TextureRegion[] tileCache;
    public int baseIndex;
    public int loadedMask;
    public String name;
    public short[] pageOf;
    public TextureRegion[] textures;

    /**
     * Linear scan of tileSets that returns null when no set matches; name must be non-null.
     */
    public static TileSet findByName(String name) {
        for (int i = 0; i < tileSets.length; i++) {
            TileSet ts = tileSets[i];
            if (name.equals(ts.name)) return ts;
        }
        return null;
    }

    /*----- Static initialization ------------------------------------------------------------------*/

    public static void loadAll() {
        DataReader reader = Platform.openReader(Assets.get(4096));
        int count = reader.readShort();
        tileSets = new TileSet[count];
        reader.skip(count * 2 + 2);

        for (int i = 0; i < count; i++) {
            TileSet ts = new TileSet();

            ts.name = reader.readString();
            ts.baseIndex = reader.readShort();

            int n = reader.readShort() * 2;
            short[] bounds = new short[n];
            ts.boundsData = bounds;
            reader.readShorts(bounds, 0, n);
            if ((RuntimeBase.capabilities & 2) == 0) {
                for (int k = 0; k < ts.boundsData.length; k++) {
                    ts.boundsData[k] = (short) RuntimeBase.nextPowerOfTwo(ts.boundsData[k]);
                }
            }

            int numRegions = reader.readShort();
            ts.pageOf = new short[numRegions];
            ts.cellData = new short[numRegions * 4];
            int maxPage = 0;

            // Each region record is a page number followed by four shorts that getTile reads as x,
            // y, width and height within that page.
            for (int j = 0; j < numRegions; j++) {
                int page = reader.readShort();
                reader.readShorts(ts.cellData, j * 4, 4);
                ts.pageOf[j] = (short) page;
                maxPage = Math.max(maxPage, page);
            }
            // maxPage starts at 0, so even a set with no regions gets one page slot.
            ts.textures = new TextureRegion[maxPage + 1];
            ts.loadedMask = 0;
            tileSets[i] = ts;
        }
    }

    /*----- Region access --------------------------------------------------------------------------*/

    public final TextureRegion getTile(int index) {
        // The cache has one slot per region and is filled lazily.
        if (tileCache == null) tileCache = new TextureRegion[pageOf.length];
        TextureRegion r = tileCache[index];
        if (r == null) {
            int page = pageOf[index];
            TextureRegion base = textures[page];
            int j = index * 4;
            short tx = cellData[j];
            short ty = cellData[j + 1];
            short tw = cellData[j + 2];
            short th = cellData[j + 3];
            r = new TextureRegion();
            // The region's origin is the page region's origin plus the stored offset, so it shares
            // the page texture.
            r.x = base.x + tx;
            r.y = base.y + ty;
            r.width = tw;
            r.height = th;
            r.texture = base.texture;
            r.key = TextureRegion.computeKey(r);
            tileCache[index] = r;
        }
        return r;
    }

    /**
     * Loads every page whose loadedMask bit is clear, using asset id baseIndex + page.
     */
    public final void loadTextures() {
        for (int i = 0; i < textures.length; i++) {
            if ((loadedMask & (1 << i)) == 0) {
                textures[i] = Assets.load(baseIndex + i);
                loadedMask |= (1 << i);
            }
        }
    }

    /**
     * With loadedMask 0b011 and newMask 0b110, page 0 is disposed, page 2 is loaded and page 1 is
     * kept. The tile cache is dropped only when a page is disposed, because cached regions point
     * at page textures.
     */
    public final void setLoadMask(int newMask) {
        int pageCount = textures.length;
        for (int i = 0; i < pageCount; i++) {
            int bit = 1 << i;
            if ((loadedMask & bit) != 0 && (~newMask & bit) != 0) {
                textures[i].dispose();
                textures[i] = null;
                tileCache = null;
            }
        }
        for (int i = 0; i < pageCount; i++) {
            int bit = 1 << i;
            if ((loadedMask & bit) == 0 && (newMask & bit) != 0) {
                textures[i] = Assets.load(baseIndex + i);
            }
        }
        loadedMask = newMask;
    }
}
