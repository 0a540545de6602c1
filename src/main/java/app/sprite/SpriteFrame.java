package app.sprite;

import app.render.TileSet;
import geom.Vector4;
import mojo.DataReader;

/**
 * One emitter of a particle effect (SpriteData). The statics hold the tables of asset 4110 while
 * it is read: the "particles" tile set, the frame index runs and the track table.
 */
public final class SpriteFrame {
    public static TileSet tileSet;
    public static int[] frameIndexMap;
    public static short[] shapes, colors, sizes;
    /** Four samples per track. */
    public static float[] curves;
    /** The track readTrack read last. */
    public static final Vector4 tmpVector4 = new Vector4();

    public short id, flags, tileIndex, originOffsetX, originOffsetY, animStartDelay, animEndDelay;
    public short fadeInTime, fadeDelay, fadeOutTime, burstCount, burstInterval, maxParticles, emitRate;
    public short startDelay, angleMin, angleMax, lifetime, lifetimeVariance, startSize, endSize;
    public short startSizeVariance, endSizeVariance, blendMode, spinMin, spinMax;
    public byte rowCount, startFrame, firstRow, animFrames, alphaMode, drawLayer;
    public boolean animated, additive;
    public int startColor, endColor, emitStart, emitEnd, mappedIndex;
    public int quadLeft, quadTop, quadRight, quadBottom;
    public float speedScale, spawnRadius, spawnWidth, spawnHeight, rotation, rotationVariance, speed;
    public float speedVariance, accelMin, accelMax, cachedValue, halfAcceleration, speedTrackAverage;
    public float maxRadius, animSpeed, frameUvHeight, uvLeft, uvTop, uvRight, uvBottom;
    public float speedTrack0, speedTrack1, speedTrack2, speedTrack3;
    public float scaleTrack0, scaleTrack1, scaleTrack2, scaleTrack3;
    public float alphaTrack0, alphaTrack1, alphaTrack2, alphaTrack3;

    /** Reads a track: an unsigned short index into curves, four samples from there. */
    public static void readTrack(DataReader r) {
        int i = r.readUnsignedShort() * 4;
        float[] c = curves;
        Vector4 v = tmpVector4;
        v.x = c[i];
        v.y = c[i + 1];
        v.z = c[i + 2];
        v.w = c[i + 3];
    }
}
