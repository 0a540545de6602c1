/*
 * Describes a pooled sprite effect as an array of SpriteFrame entries parsed from a binary record.
 * readDatum reads a tick range, then for each frame two presence bitmasks (19 and 30 bits) that
 * choose which optional fields follow in the stream. It then derives half-acceleration, maximum
 * radius, animation speed, UV and quad rectangles and packed colors, and keeps only frames whose
 * flag bit 0 is clear. It relies on shared static state: the nextFrameId counter and SpriteFrame's
 * tileSet, frameIndexMap and tmpVector4, which must be prepared before readDatum runs. createNew
 * deep-copies the frame list, and dispose releases geometry and vertex cache.
 */
package app.sprite;

import geom.Vector4;

import game.RenderUtils;

import mojo.DataReader;
import mojo.GeometryData;
import mojo.Platform;
import mojo.PoolableObject;
import mojo.Texture;
import mojo.VertexBuffer;

import app.runtime.RuntimeBase;

import net.hexage.redcon.MainActivity;

import app.render.TileSet;

public final class SpriteData extends PoolableObject
{
    public short layer;
    
    /**
     * Stored in ticks, converted from the frame number read by readDatum.
     */
    public int startFrame;
    
    /**
     * Tick length of the inclusive frame range read by readDatum.
     */
    public int frameCount;
    
    /**
     * Holds only the frames kept by readDatum, so its length can be smaller than the count in the
     * stream.
     */
    public SpriteFrame[] frames;
    
    public int tileWidth;
    
    public int tileHeight;
    
    public int tileCount;
    
    public boolean needsUpdate;
    
    public boolean paused;
    
    /**
     * -1 is the value dispose restores.
     */
    public int currentIndex = -1;
    
    public float[] vertexBufferData;
    
    public VertexBuffer vertexBuffer;
    
    public VertexBuffer vertexCache;
    
    public Texture material;
    
    public GeometryData geometry;
    
    public int state;
    
    public Transform2D transform;
    
    public SpriteData parent;
    
    /**
     * Shared by every instance; the loader sets it back to 0 before it reads the sprites.
     * Each id indexes SpriteFrame.frameIndexMap.
     */
    public static int nextFrameId;
    
    public static final geom.Box tmpVecA = new geom.Box();
    
    public static final geom.Box tmpVecB = new geom.Box();
    
    @Override
    public final void setup(PoolableObject poolableObject)
    {
        needsUpdate = false;
        paused = false;
    }
    
    @Override
    public final PoolableObject copyObject()
    {
        PoolableObject newCopy = obtain();
        newCopy.setup(this);
        return newCopy;
    }
    
    @Override
    public final void dispose()
    {
        currentIndex = -1;
        vertexBufferData = null;
        if (geometry != null)
        {
            geometry.destroy();
            geometry = null;
        }
        if (vertexCache != null)
        {
            vertexCache.release();
            vertexCache = null;
        }
    }
    
    @Override
    public final PoolableObject createNew()
    {
        SpriteData frames = new SpriteData();
        frames.layer = layer;
        frames.startFrame = startFrame;
        frames.frameCount = frameCount;
        SpriteFrame[] sourceFrames = this.frames;
        int length = sourceFrames.length;
        SpriteFrame[] copies = new SpriteFrame[length];
        for (int i = 0; i < length; i++)
        {
            SpriteFrame original = sourceFrames[i];
            SpriteFrame source = original;
            SpriteFrame copy = new SpriteFrame();
            copy.id = source.id;
            copy.flags = source.flags;
            copy.speedScale = source.speedScale;
            copy.spawnRadius = source.spawnRadius;
            copy.spawnWidth = source.spawnWidth;
            copy.spawnHeight = source.spawnHeight;
            copy.emitRate = source.emitRate;
            copy.startDelay = source.startDelay;
            copy.angleMin = source.angleMin;
            copy.angleMax = source.angleMax;
            copy.emitStart = source.emitStart;
            copy.emitEnd = source.emitEnd;
            copy.lifetime = source.lifetime;
            copy.lifetimeVariance = source.lifetimeVariance;
            copy.rotation = source.rotation;
            copy.rotationVariance = source.rotationVariance;
            copy.speed = source.speed;
            copy.speedVariance = source.speedVariance;
            copy.startSize = source.startSize;
            copy.endSize = source.endSize;
            copy.startSizeVariance = source.startSizeVariance;
            copy.endSizeVariance = source.endSizeVariance;
            copy.blendMode = source.blendMode;
            copy.spinMin = source.spinMin;
            copy.spinMax = source.spinMax;
            copy.accelMin = source.accelMin;
            copy.accelMax = source.accelMax;
            copy.startColor = source.startColor;
            copy.endColor = source.endColor;
            copy.fadeInTime = source.fadeInTime;
            copy.fadeOutTime = source.fadeOutTime;
            copy.fadeDelay = source.fadeDelay;
            copy.alphaMode = source.alphaMode;
            copy.tileIndex = source.tileIndex;
            copy.rowCount = source.rowCount;
            copy.animated = source.animated;
            copy.originOffsetX = source.originOffsetX;
            copy.originOffsetY = source.originOffsetY;
            copy.startFrame = source.startFrame;
            copy.firstRow = source.firstRow;
            copy.animFrames = source.animFrames;
            copy.animStartDelay = source.animStartDelay;
            copy.animEndDelay = source.animEndDelay;
            copy.additive = source.additive;
            copy.drawLayer = source.drawLayer;
            copy.burstCount = source.burstCount;
            copy.burstInterval = source.burstInterval;
            copy.maxParticles = source.maxParticles;
            copy.mappedIndex = source.mappedIndex;
            copy.speedTrack0 = source.speedTrack0;
            copy.speedTrack1 = source.speedTrack1;
            copy.speedTrack2 = source.speedTrack2;
            copy.speedTrack3 = source.speedTrack3;
            copy.scaleTrack0 = source.scaleTrack0;
            copy.scaleTrack1 = source.scaleTrack1;
            copy.scaleTrack2 = source.scaleTrack2;
            copy.scaleTrack3 = source.scaleTrack3;
            copy.alphaTrack0 = source.alphaTrack0;
            copy.alphaTrack1 = source.alphaTrack1;
            copy.alphaTrack2 = source.alphaTrack2;
            copy.alphaTrack3 = source.alphaTrack3;
            copy.cachedValue = source.cachedValue;
            copy.halfAcceleration = source.halfAcceleration;
            copy.speedTrackAverage = source.speedTrackAverage;
            copy.maxRadius = source.maxRadius;
            copy.animSpeed = source.animSpeed;
            copy.frameUvHeight = source.frameUvHeight;
            copy.quadLeft = source.quadLeft;
            copy.quadTop = source.quadTop;
            copy.quadRight = source.quadRight;
            copy.quadBottom = source.quadBottom;
            copy.uvLeft = source.uvLeft;
            copy.uvTop = source.uvTop;
            copy.uvRight = source.uvRight;
            copy.uvBottom = source.uvBottom;
            copies[i] = copy;
        }
        frames.frames = copies;
        return frames;
    }
    
    @Override
    public final void readDatum(DataReader r)
    {
        // Example: start byte 10 and end short 19 give a span of 19 − 10 + 1 = 10 frames; both
        // values then pass through framesToTicksAlt.
        int startFrame = r.readByte();
        int nextFrame = r.readShort();
        this.startFrame = RenderUtils.framesToTicksAlt(startFrame);
        this.frameCount = RenderUtils.framesToTicksAlt(nextFrame - startFrame + 1);
        // Read and discarded so the reader stays aligned with the stream.
        r.readByte();
        int frameCount = r.readShort();
        // Sized for every frame in the stream; trimmed after the loop if any are dropped.
        SpriteFrame[] tempFrames = new SpriteFrame[frameCount];
        int actualFrameCount = 0;
        for (int i = 0; i < frameCount; i++)
        {
            SpriteFrame frame = new SpriteFrame();
            // The counter keeps rising across all sprites until the loader resets it, and the id
            // later indexes frameIndexMap, so that map must be longer than the highest id.
            frame.id = (short) nextFrameId++;
            int flags = r.readBits(19);
            // Shifting left by one means stream bit k is tested as (flags0 >> (k + 1)) & 1; the
            // fields below must be read in exactly this order or every later read is misaligned.
            int flags0 = flags << 1;
            // Copies mask bit 0 into bit 0 of frame.flags; -(b) & 1 equals b for b of 0 or 1.
            frame.flags = (short)((frame.flags & 65535) | (-((flags0 >> 1) & 1) & 1));
            if (((flags0 >> 2) & 1) != 0)
            {
                frame.speedScale = r.readFloat();
            }
            if (((flags0 >> 3) & 1) != 0)
            {
                frame.spawnRadius = r.readFloat();
            }
            if (((flags0 >> 4) & 1) != 0)
            {
                frame.spawnWidth = r.readFloat();
            }
            if (((flags0 >> 5) & 1) != 0)
            {
                frame.spawnHeight = r.readFloat();
            }
            frame.tileIndex = (short) r.readShort();
            frame.rowCount = (byte) r.readByte();
            frame.animated = r.readBoolean();
            if (((flags0 >> 6) & 1) != 0)
            {
                frame.originOffsetX = (short) r.readShort();
            }
            if (((flags0 >> 7) & 1) != 0)
            {
                frame.originOffsetY = (short) r.readShort();
            }
            if (((flags0 >> 8) & 1) != 0)
            {
                frame.startFrame = (byte) r.readByte();
            }
            // animFrames defaults to rowCount and is replaced only if the bit-10 test below finds
            // its value present.
            frame.animFrames = frame.rowCount;
            if (((flags0 >> 9) & 1) != 0)
            {
                frame.firstRow = (byte) r.readByte();
            }
            if (((flags0 >> 10) & 1) != 0)
            {
                frame.animFrames = (byte) r.readByte();
            }
            if (((flags0 >> 11) & 1) != 0)
            {
                // Present value read and discarded to keep the stream aligned.
                r.readByte();
            }
            if (((flags0 >> 12) & 1) != 0)
            {
                frame.animStartDelay = (short)r.readBitMask();
            }
            if (((flags0 >> 13) & 1) != 0)
            {
                frame.animEndDelay = (short)r.readBitMask();
            }
            if (((flags0 >> 14) & 1) != 0)
            {
                frame.startColor = r.readInt();
            }
            // endColor falls back to startColor when its own value is absent.
            frame.endColor = frame.startColor;
            if (((flags0 >> 15) & 1) != 0)
            {
                frame.endColor = r.readInt();
            }
            if (((flags0 >> 16) & 1) != 0)
            {
                // Present value read and discarded to keep the stream aligned.
                r.readInt();
            }
            if (((flags0 >> 17) & 1) != 0)
            {
                frame.fadeInTime = (short) r.readShort();
            }
            if (((flags0 >> 18) & 1) != 0)
            {
                frame.fadeDelay = (short) r.readShort();
            }
            if (((flags0 >> 19) & 1) != 0)
            {
                frame.fadeOutTime = (short) r.readShort();
            }
            frame.alphaMode = (byte) r.readByte();
            // Second mask, shifted the same way, so its 30 stream bits are tested as shifts 1
            // through 30.
            int flags2 = r.readBits(30) << 1;
            if (((flags2 >> 1) & 1) != 0)
            {
                frame.burstCount = (short) r.readShort();
            }
            if (((flags2 >> 2) & 1) != 0)
            {
                frame.burstInterval = (short) r.readShort();
            }
            if (((flags2 >> 3) & 1) != 0)
            {
                frame.maxParticles = (short) r.readShort();
            }
            // emitRate, lifetime and speed are read unconditionally between the optional fields.
            frame.emitRate = (short) r.readShort();
            if (((flags2 >> 4) & 1) != 0)
            {
                frame.startDelay = (short) r.readShort();
            }
            if (((flags2 >> 5) & 1) != 0)
            {
                frame.angleMin = (short) r.readShort();
            }
            short m = frame.angleMin;
            frame.angleMax = m;
            // Turns a delta into a range around angleMin: m 90 and delta 30 give 60 to 120, delta
            // −30 gives 60 to 90, and m 10 with delta 30 gives 0 to 40 because the lower end is
            // clamped at 0. Delta 0 leaves both at m.
            if (((flags2 >> 6) & 1) != 0)
            {
                short delta = (short) r.readShort();
                if (delta > 0)
                {
                    frame.angleMax = (short) (m + delta);
                    frame.angleMin = (short) Math.max(m - delta, 0);
                }
                else
                {
                    frame.angleMax = (short) m;
                    frame.angleMin = (short) Math.max(m + delta, 0);
                }
            }
            if (((flags2 >> 7) & 1) != 0)
            {
                frame.emitStart = RenderUtils.framesToTicksAlt(r.readShort());
            }
            if (((flags2 >> 8) & 1) != 0)
            {
                frame.emitEnd = RenderUtils.framesToTicksAlt(r.readShort());
            }
            frame.lifetime = (short) r.readShort();
            if (((flags2 >> 9) & 1) != 0)
            {
                frame.lifetimeVariance = (short) r.readShort();
            }
            if (((flags2 >> 10) & 1) != 0)
            {
                frame.rotation = r.readFloat();
            }
            if (((flags2 >> 11) & 1) != 0)
            {
                frame.rotationVariance = r.readFloat();
            }
            frame.speed = r.readFloat();
            if (((flags2 >> 12) & 1) != 0)
            {
                frame.speedVariance = r.readFloat();
            }
            if (((flags2 >> 13) & 1) != 0)
            {
                frame.startSize = (short) r.readShort();
            }
            if (((flags2 >> 14) & 1) != 0)
            {
                frame.endSize = (short) r.readShort();
            }
            if (((flags2 >> 15) & 1) != 0)
            {
                frame.startSizeVariance = (short) r.readShort();
            }
            if (((flags2 >> 16) & 1) != 0)
            {
                frame.endSizeVariance = (short) r.readShort();
            }
            if (((flags2 >> 17) & 1) != 0)
            {
                frame.blendMode = (short) r.readByte();
            }
            if (((flags2 >> 18) & 1) != 0)
            {
                frame.spinMin = (short) r.readShort();
            }
            if (((flags2 >> 19) & 1) != 0)
            {
                frame.spinMax = (short) r.readShort();
            }
            if (((flags2 >> 20) & 1) != 0)
            {
                frame.accelMin = r.readFloat();
            }
            if (((flags2 >> 21) & 1) != 0)
            {
                frame.accelMax = r.readFloat();
            }
            if (((flags2 >> 22) & 1) != 0)
            {
                // Present values at shifts 22, 23 and 30 are read and discarded to keep the stream
                // aligned.
                r.readShort();
            }
            if (((flags2 >> 23) & 1) != 0)
            {
                r.readShort();
            }
            // readTrack and adjustColorChannels leave their result in this shared scratch vector,
            // whose four components are copied out right after each call; the track at shift 26 is
            // read but not stored.
            Vector4 color = SpriteFrame.tmpVector4;
            if (((flags2 >> 24) & 1) != 0)
            {
                SpriteFrame.readTrack(r);
                RuntimeBase.adjustColorChannels();
                frame.speedTrack0 = color.x;
                frame.speedTrack1 = color.y;
                frame.speedTrack2 = color.z;
                frame.speedTrack3 = color.w;
            }
            if (((flags2 >> 25) & 1) != 0)
            {
                SpriteFrame.readTrack(r);
                RuntimeBase.adjustColorChannels();
                frame.scaleTrack0 = color.x;
                frame.scaleTrack1 = color.y;
                frame.scaleTrack2 = color.z;
                frame.scaleTrack3 = color.w;
            }
            if (((flags2 >> 26) & 1) != 0)
            {
                SpriteFrame.readTrack(r);
                RuntimeBase.adjustColorChannels();
            }
            if (((flags2 >> 27) & 1) != 0)
            {
                SpriteFrame.readTrack(r);
                RuntimeBase.adjustColorChannels();
                frame.alphaTrack0 = color.x;
                frame.alphaTrack1 = color.y;
                frame.alphaTrack2 = color.z;
                frame.alphaTrack3 = color.w;
            }
            // additive comes from the mask bit alone and has no payload in the stream.
            frame.additive = ((flags2 >> 28) & 1) != 0;
            if (((flags2 >> 29) & 1) != 0)
            {
                frame.drawLayer = (byte) r.readByte();
            }
            if (((flags2 >> 30) & 1) != 0)
            {
                r.readFloat();
            }
            frame.mappedIndex = SpriteFrame.frameIndexMap[frame.id];
            // Longest lifetime divided by 30, for example lifetime 45 plus variance 15 gives 2.0.
            float time = (frame.lifetime + frame.lifetimeVariance) / 30.0F;
            float maxTrack0 = frame.speedScale;
            float velocity = (frame.speed + frame.speedVariance) * maxTrack0;
            // The larger of the two accelerations is taken before abs, so accelMin −4 and accelMax
            // 2 give |2| × 0.5 = 1.0.
            float acceleration = Math.abs(Math.max(frame.accelMin, frame.accelMax)) * 0.5F;
            float r0 = frame.speedTrack0;
            float g0 = frame.speedTrack1;
            float b0 = frame.speedTrack2;
            float a0 = frame.speedTrack3;
            Vector4 track = SpriteFrame.tmpVector4;
            track.x = r0;
            track.y = g0;
            track.z = b0;
            track.w = a0;
            // Plain mean of the four speed track values, stored as speedTrackAverage.
            float trackAverage = a0 * 0.25F + (b0 * 0.25F + (g0 * 0.25F + r0 * 0.25F));
            Math.abs(acceleration * time * time + velocity * time * trackAverage);
            TileSet tileSet = SpriteFrame.tileSet;
            short[] cellData = tileSet.cellData;
            // cellData stores four shorts per tile, x, y, width and height, so tile n starts at n
            // × 4.
            int x = frame.tileIndex << 2;
            short[] cells = cellData;
            short cellWidth = cells[x + 2];
            short cellHeight = cellData[x + 3];
            short posX = cells[x];
            // Half of the larger of cell width and per-row height, for example width 64, height
            // 128 and rowCount 4 give max(64, 32) × 0.5 = 32; this is integer division, so
            // rowCount 0 throws ArithmeticException.
            float max1 = Math.max(cellWidth, cellHeight / frame.rowCount) * 0.5F;
            float r2 = frame.scaleTrack0;
            float g2 = frame.scaleTrack1;
            float b2 = frame.scaleTrack2;
            float a2 = frame.scaleTrack3;
            float max0 = Math.max(Math.max(Math.max(r2, g2), b2), a2);
            frame.halfAcceleration = acceleration;
            // Largest scale track value times that half-extent.
            frame.maxRadius = max0 * max1;
            frame.speedTrackAverage = trackAverage;
            short posY = cellData[x + 1];
            TileSet pageSet = SpriteFrame.tileSet;
            // pageOf maps a tile to its page, and boundsData holds a width, height pair per page.
            int tileIndex = pageSet.pageOf[frame.tileIndex];
            int j = tileIndex * 2;
            float sheetW = pageSet.boundsData[j];
            float sheetH = pageSet.boundsData[j + 1];
            short frameW = cellWidth;
            int frameH = cellHeight / frame.rowCount;
            // Float division because sheetH is a float; frameUvHeight is set only when there is
            // more than one animation frame.
            if (frame.animFrames > 1)
            {
                frame.frameUvHeight = frameH / sheetH;
            }
            // Stretches animation over the time left after both delays, for example lifetime 60
            // with delays 10 and 20 gives 60 / 30 = 2.0; if no time is left, speed stays 1.
            if (frame.animated && frame.animFrames > 1)
            {
                frame.animSpeed = 1.0F;
                if (frame.animStartDelay != 0 || frame.animEndDelay != 0)
                {
                    float delta = frame.lifetime - frame.animEndDelay - frame.animStartDelay;
                    if (delta > 0.0f)
                    {
                        frame.animSpeed = frame.lifetime / delta;
                    }
                }
            }
            // Starts at the cell's y plus firstRow whole rows. Example: posX 0, posY 64, frame 32
            // × 32, firstRow 1, sheet 256 × 256 gives sy 96, UV left 0, top 0.375, right 0.125,
            // bottom 0.5.
            int cellRow = posY + frameH * frame.firstRow;
            int sx = posX;
            int sy = cellRow;
            int sw = frameW;
            int sh = frameH;
            frame.uvLeft = sx / sheetW;
            frame.uvTop = sy / sheetH;
            frame.uvRight = (sx + sw) / sheetW;
            frame.uvBottom = (sy + sh) / sheetH;
            // The quad is centred on the origin and shifted by the origin offsets, for example
            // width 32 and originOffsetX 4 give halfW 20, so left −20 and right 12.
            int halfW = frameW / 2 + frame.originOffsetX;
            int halfH = frameH / 2 + frame.originOffsetY;
            
            int x0 = -halfW;
            int y0 = -halfH;
            frame.quadLeft = x0;
            frame.quadTop = y0;
            int x1 = x0 + frameW;
            int y1 = y0 + frameH;
            frame.quadRight = x1;
            frame.quadBottom = y1;
            short fadeIn = frame.fadeInTime;
            
            int baseColor = frame.startColor;
            // Top byte of both colors comes from alphaMode - 1
            int alphaBits = (frame.alphaMode - 1) & ~0xffffff;
            // Masking keeps only the top byte of alphaMode − 1, so alphaMode 0 gives 0xFF000000
            // and alphaMode 1 to 127 gives 0.
            frame.startColor = baseColor & 0xffffff | alphaBits;
            frame.endColor = frame.endColor & 0xffffff | alphaBits;
            int life = frame.lifetime;
            short fadeOut = frame.fadeOutTime;
            if (fadeOut != 0)
            {
                life = Math.max(fadeOut, fadeIn);
            }
            Math.min(frame.fadeInTime, life);
            // Frames with bit 0 of their flags set are dropped
            if ((frame.flags & 1) == 0)
            {
                tempFrames[actualFrameCount] = frame;
                actualFrameCount++;
            }
        }
        SpriteFrame[] frames;
        // Example: 5 frames read with 2 dropped produces a new 3-element array; when none are
        // dropped the temporary array is used as is.
        if (actualFrameCount < frameCount)
        {
            frames = new SpriteFrame[actualFrameCount];
            SpriteFrame[] src = tempFrames;
            int dstStart = 0;
            int srcStart = 0;
            int arraycopy = actualFrameCount;
            MainActivity mainActivity = Platform.activity;
            System.arraycopy(src, srcStart, frames, dstStart, arraycopy);
        }
        else
        {
            frames = tempFrames;
        }
        this.frames = frames;
    }
}
