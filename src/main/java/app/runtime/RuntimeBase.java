/*
 * Gathers static helpers for an Android game runtime: parsing system properties, two pseudo-random
 * generators, base64 decoding, fixed-point and clamping math, a GPU budget estimate, install and
 * signature info, and an encoded integer store. The store keeps every word XORed with bitKey and
 * keeps bitChecksum in step. newCounter allocates slots, the setters and bit-field writers change
 * them, and flushBits re-keys them all with a key drawn from nextRandom, so that generator's seeds
 * are shared with the store. The base64 tables are built on the first decode, and gpuScore is
 * computed on the first estimate; both are then reused. Subclasses supply view lookup, intent
 * building and result handling.
 */
package app.runtime;

import props.SystemProps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.u_2;

import compat.ThrowableSupport;

import geom.Vector4;

import game.ui.ItemType;

import java.util.HashMap;
import java.util.Set;

import mojo.Platform;

import net.hexage.redcon.MainActivity;

import result.SyncResult;

import app.sprite.SpriteData;
import app.sprite.SpriteFrame;
import app.sprite.Transform2D;

import app.draw.CharBuilder;
import util.HexChars;
import app.draw.LongHashMap;
import app.draw.TextUtil;

public abstract class RuntimeBase {
    public static LongHashMap gameBridge;
    public static u_2 handlerOwner;
    public static Context appContext;

    public static Boolean featureFlag, isWatch, hasCnGoogle, flagE, flagF;

    public static char[] base64Alphabet;
    public static byte[] base64Table;
    public static boolean isTrialPeriod;
    public static int[] tmpInts;
    public static String installerPackage, signatureHex;

    // state of the 48-bit linear congruential generator
    public static long lcgState;
    /**
     * Zero means not yet computed. estimateGpuFrameBudget fills it on its first call and reuses it
     * afterwards, so the renderer string passed on later calls has no effect.
     */
    public static int gpuScore;
    /**
     * These are the two multiply-with-carry states advanced in place by nextRandom. Every new
     * bitKey chosen in flushBits comes from them.
     */
    public static int rngSeed1 = 362436069, rngSeed2 = 521288629;
    public static SpriteData[] spriteData;
    public static Transform2D sceneState;
    public static SpriteData sceneBlock;
    public static int[] links;
    // bitWords entries are stored XOR-ed with bitKey; bitChecksum tracks the XOR of the decoded words and the key
    public static int bitKey;
    /**
     * After flushBits this equals the XOR of all decoded in-use words and bitKey. Each writer XORs
     * out the old decoded word and XORs in the new one, so no rescan is needed.
     */
    public static int bitChecksum;
    /**
     * Number of bitWords slots in use. newCounter appends at this index, and flushBits re-encodes
     * only this many words.
     */
    public static int bitCount;
    public static int[] bitWords;
    public static int cachedValue;
    public static String cachedString;
    /** GPU features: value 2 = textures of any size (not only powers of two). */
    public static int capabilities;

    public abstract View findViewById(int id);

    public abstract boolean hasView();

    public abstract Object onResult(int requestCode, Intent data);

    public abstract Intent buildIntent(Context context, Parcelable data);

    /**
     * The base implementation yields null, so callers must handle null unless a subclass overrides
     * it.
     */
    public SyncResult createResult(Context context, Parcelable data) {
        return null;
    }

    /**
     * Returns defaultValue when the property is absent or reading it throws SecurityException. A
     * present value must be an optional sign followed only by decimal digits that fit in a long,
     * and the result must lie in [min, max]; otherwise IllegalStateException is thrown. For
     * example "-5" gives -5, while "", "+" and "12a" all throw.
     */
    public static final long getLongProperty(String name, long defaultValue, long min, long max) {
        int propsValue = SystemProps.value;
        String v = null;
        try {
            v = System.getProperty(name);
        } catch (SecurityException e) {
        }
        if (v != null) {
            Long l = null;
            int length = v.length();
            if (length != 0) {
                int i = 0;
                char first = v.charAt(0);
                // The most negative value the accumulator may reach: -Long.MAX_VALUE for unsigned
                // or '+' input, Long.MIN_VALUE after a '-'.
                long limit = -Long.MAX_VALUE;
                boolean negative = false;
                boolean valid = true;
                // A first character below '0' can only be a sign; a lone sign or any other such
                // character makes the value invalid.
                if (first < '0') {
                    if (length == 1) {
                        valid = false;
                    } else if (first == '-') {
                        negative = true;
                        limit = Long.MIN_VALUE;
                        i = 1;
                    } else if (first == '+') {
                        i = 1;
                    } else {
                        valid = false;
                    }
                }
                if (valid) {
                    // digits are accumulated as a negative number to reach Long.MIN_VALUE
                    long accumulated = 0L;
                    // The first time accumulated falls below this preset bound, the bound is
                    // recomputed as limit / 10 and checked again. Falling below that second bound
                    // means the multiply by 10 would overflow.
                    long limitBeforeMul = -256204778801521550L;
                    while (i < length) {
                        int digit = Character.digit((int) v.charAt(i), 10);
                        if (digit < 0) {
                            break;
                        }
                        if (accumulated < limitBeforeMul) {
                            if (limitBeforeMul != -256204778801521550L) {
                                break;
                            }
                            limitBeforeMul = limit / 10;
                            if (accumulated < limitBeforeMul) {
                                break;
                            }
                        }
                        accumulated *= 10;
                        // Rejects a digit whose subtraction would pass limit. For
                        // "9223372036854775808" the last step compares -9223372036854775800 with
                        // -9223372036854775799 and breaks; with a leading '-' the limit is
                        // Long.MIN_VALUE and the same digits are accepted.
                        if (accumulated < limit + digit) {
                            break;
                        }
                        accumulated -= digit;
                        i++;
                    }
                    // Only a string consumed to its end is accepted. A break on a non-digit or on
                    // overflow leaves l null.
                    if (i >= length) {
                        l = negative ? accumulated : -accumulated;
                    }
                }
            }
            if (l == null) {
                throw new IllegalStateException(("System property '" + name + "' has unrecognized value '" + v + "'").toString());
            }
            defaultValue = l.longValue();
            if (min > defaultValue || defaultValue > max) {
                throw new IllegalStateException(("System property '" + name + "' should be in range " + min + ".." + max + ", but is '" + defaultValue + "'").toString());
            }
        }
        return defaultValue;
    }

    // flags 4 and 8 in defaultsMask replace min with 1 and max with Integer.MAX_VALUE
    public static int getIntProperty(String name, int defaultValue, int min, int max, int defaultsMask) {
        long min2 = (defaultsMask & 4) != 0 ? 1L : min;
        // The range check in getLongProperty keeps the result within the int bounds passed in, so
        // the cast back to int does not wrap.
        return (int) getLongProperty(name, defaultValue, min2, (defaultsMask & 8) != 0 ? 2147483647L : max);
    }

    /**
     * Each system feature is queried once per process and cached in a static Boolean. The result
     * is true only when the second feature is present and the API level is 30 or later.
     */
    public static boolean isCnGoogleSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        if (isWatch == null)
            isWatch = pm.hasSystemFeature("android.hardware.type.watch");
        isWatch.booleanValue();
        if (hasCnGoogle == null)
            hasCnGoogle = context.getPackageManager().hasSystemFeature("cn.google");
        return hasCnGoogle && Build.VERSION.SDK_INT >= 30;
    }

    /**
     * Decodes one slot with the current key; reading never checks bitChecksum.
     */
    public static int readBit(int index) {
        return bitKey ^ bitWords[index];
    }

    /**
     * Reads at most three decimal digits from pos. If a character above space follows within that
     * three-character window, its code is ORed in shifted left by 16. "52 " gives 52, but "12X"
     * gives 12 | ('X' << 16) = 5767180, which is above every threshold estimateGpuFrameBudget
     * compares with. Three digits fill the window, so a suffix after them is never seen.
     */
    public static int parseLeadingInt(int pos, String s) {
        int result = 0;
        int k = Math.min(pos + 3, s.length());
        while (pos < k) {
            int i = pos + 1;
            int ch = s.charAt(pos) - '0';
            if (0 <= ch && ch <= 9) {
                result = (result * 10) + ch;
                pos = i;
            } else {
                break;
            }
        }
        if (pos < k) {
            int ch2 = s.charAt(pos);
            if (ch2 > 32) {
                result |= ch2 << 16;
            }
        }
        return result;
    }

    public static float degreesToRadians(float degrees) {
        return (degrees / 180.0f) * 3.1415927f;
    }

    /**
     * Advances the 48-bit state using the multiplier and increment of java.util.Random, then
     * returns its top bitsNeeded bits. With 31 bits the result lies in 0..2^31-1, so callers'
     * modulo never goes negative.
     */
    public static int nextLcgBits(int bitsNeeded) {
        lcgState = ((lcgState * 25214903917L) + 11) & 281474976710655L;
        return (int) (lcgState >> (48 - bitsNeeded));
    }

    /**
     * Returns a value in [min, max] inclusive; randomInRange(3, 5), for example, takes the bits
     * modulo 3 and adds 3.
     */
    public static int randomInRange(int min, int max) {
        return (nextLcgBits(31) % ((max - min) + 1)) + min;
    }

    // XORs the bytes with a multiply-with-carry keystream seeded by seedA
    public static void xorBytesWithRandom(int seedA, byte[] data, int offset, int len) {
        // XOR is its own inverse, so calling this again with the same seed and range restores the
        // original bytes.
        int w = seedA;
        int z = w & 65535;
        int w2 = (w >> 16) & 65535;
        // Each full word is XORed little-endian with z + (w2 << 16). Then both halves take the
        // same steps nextRandom uses, with w2 in the role of rngSeed1 and z in the role of
        // rngSeed2.
        int wordCount = len / 4;
        for (int i = 0; i < wordCount; i++) {
            int value = z + (w2 << 16);
            data[offset] = (byte) (data[offset] ^ value);
            data[offset + 1] = (byte) (data[offset + 1] ^ (value >> 8));
            data[offset + 2] = (byte) (data[offset + 2] ^ (value >> 16));
            data[offset + 3] = (byte) (data[offset + 3] ^ (value >> 24));
            offset += 4;
            w2 = 36969 * (w2 & 65535) + ((w2 >> 16) & 65535);
            z = 18000 * (z & 65535) + ((z >> 16) & 65535);
        }
        // The 0 to 3 trailing bytes use the low bytes of the next keystream word. With len 6, for
        // example, one word is filled and then two bytes take bits 0-7 and 8-15 of the following
        // word.
        int remainder = len & 3;
        int remainingValue = z + (w2 << 16);
        for (int i2 = 0; i2 < remainder; i2++) {
            data[offset] = (byte) (data[offset] ^ (remainingValue >> (i2 * 8)));
            offset++;
        }
    }

    /**
     * Logs only when the prefixed tag is loggable at level 6 (Log.ERROR). logDebug does the same
     * at level 3 (Log.DEBUG) and formats the message with its single argument.
     */
    public static void logError(String tag, String message, Exception e) {
        String tag2 = "TRuntime.".concat(tag);
        if (Log.isLoggable(tag2, 6)) {
            Log.e(tag2, message, e);
        }
    }

    public static void logDebug(String tag, String message, Object arg) {
        String tag2 = "TRuntime.".concat(tag);
        if (Log.isLoggable(tag2, 3)) {
            Log.d(tag2, String.format(message, arg));
        }
    }

    /**
     * Accepts both the standard and the URL-safe alphabet ('-' and '_' map to 62 and 63) after
     * stripping trailing '=' padding. No character is rejected: each is mapped through the table
     * by its low eight bits.
     */
    public static byte[] base64Decode(String s) {
        if (base64Table == null) {
            base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
            base64Table = new byte[256];
            for (int i = 0; i < 255; i++) {
                base64Table[i] = -1;
            }
            for (int i2 = 0; i2 < 64; i2++) {
                base64Table[base64Alphabet[i2]] = (byte) i2;
            }
            char[] urlAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
            urlAlphabet[62] = '-';
            urlAlphabet[63] = '_';
            base64Table[45] = 62;
            base64Table[95] = 63;
            base64Table[32] = -2;
            base64Table[10] = -2;
            base64Table[13] = -2;
            base64Table[9] = -2;
        }
        byte[] lookup = base64Table;
        int length = s.length();
        while (length > 0 && s.charAt(length - 1) == '=') {
            length--;
        }
        // Output size is three bytes per full group, plus 2 for a 3-character tail, 1 for a
        // 2-character tail and none otherwise. A trimmed length of 3 gives min(3, 4 - 3) = 1 and 2
        // bytes; a length of 8 gives min(3, 4) = 3, so no tail bytes.
        int paddingDecodeChars = Math.min(3, 4 - (length & 3));
        int fullGroups = length / 4;
        byte[] out = new byte[((3 - paddingDecodeChars) + (fullGroups * 3))];
        int outPos = 0;
        int pos = 0;
        while (fullGroups > 0) {
            byte b1 = lookup[s.charAt(pos) & 255];
            byte b2 = lookup[s.charAt(pos + 1) & 255];
            byte b3 = lookup[s.charAt(pos + 2) & 255];
            byte b4 = lookup[s.charAt(pos + 3) & 255];
            // Four 6-bit values become three bytes. The first byte holds all six bits of b1 and
            // the top two of b2, and so on; the masks drop the sign bits of the lookup bytes.
            out[outPos] = (byte) (((b1 << 2) & 252) | ((b2 >> 4) & 3));
            out[outPos + 1] = (byte) (((b2 << 4) & 240) | ((b3 >> 2) & 15));
            out[outPos + 2] = (byte) ((192 & (b3 << 6)) | (63 & b4));
            outPos += 3;
            pos += 4;
            fullGroups--;
        }
        if (paddingDecodeChars == 1) {
            byte b12 = lookup[s.charAt(pos) & 255];
            byte b22 = lookup[s.charAt(pos + 1) & 255];
            byte b32 = lookup[s.charAt(pos + 2) & 255];
            out[outPos] = (byte) (((b12 << 2) & 252) | ((b22 >> 4) & 3));
            out[outPos + 1] = (byte) (((b22 << 4) & 240) | ((b32 >> 2) & 15));
        } else if (paddingDecodeChars == 2) {
            byte b13 = lookup[s.charAt(pos) & 255];
            out[outPos] = (byte) (((b13 << 2) & 252) | ((lookup[s.charAt(pos + 1) & 255] >> 4) & 3));
        }
        return out;
    }

    /**
     * Adds to the decoded value, re-encodes it with the current key and swaps prev for newValue in
     * the checksum. Returns the decoded sum, which wraps on int overflow.
     */
    public static int addToBitWord(int index, int value) {
        int prev = bitKey ^ bitWords[index];
        int newValue = prev + value;
        bitWords[index] = newValue ^ bitKey;
        bitChecksum = (bitChecksum ^ prev) ^ newValue;
        return newValue;
    }

    /**
     * Sets bits in the decoded word and keeps the encoding and the checksum consistent, in the
     * same way as addToBitWord.
     */
    public static void orBitsAt(int index, int bits) {
        int prev = bitKey ^ bitWords[index];
        int newValue = bits | prev;
        bitWords[index] = newValue ^ bitKey;
        bitChecksum = (bitChecksum ^ prev) ^ newValue;
    }

    // branch-free clamp of value into [min, max]
    public static int clampInt(int value, int min, int max) {
        int a = min - value;
        int b = max - value;
        // For value 15 in [0, 10]: a = -15 contributes 0, b = -5 contributes -5, giving 10. For
        // value -3: a = 3 contributes 3, b = 13 contributes 0, giving 0.
        return value + (a & ((a >> 31) ^ -1)) + (b & (b >> 31));
    }

    public static float clampFloat(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Rewrites y and z of the shared SpriteFrame.tmpVector4 from all four of its components and
     * leaves x and w unchanged. z is solved first because the new y depends on it.
     */
    public static void adjustColorChannels() {
        Vector4 colorVec = SpriteFrame.tmpVector4;
        float r = colorVec.x;
        float g = colorVec.y;
        float b = colorVec.z;
        float a = colorVec.w;
        float t = g - (0.29629624f * r);
        float t2 = t - (0.03703704f * a);
        float t3 = b - (0.03703703f * r);
        float t4 = t3 - (0.29629633f * a);
        float b2 = (t2 - (t4 * 2.0f)) / -0.6666667f;
        colorVec.y = (t2 - (b2 * 0.22222222f)) / 0.44444442f;
        colorVec.z = b2;
    }

    public static int randomBelow(int max) {
        // The modulus is max + 1, so the result ranges over 0..max inclusive.
        return nextLcgBits(31) % (max + 1);
    }

    public static float angleBetween(float p1, float p2) {
        float a1 = (float) Math.cos((double) p1);
        float a2 = (float) Math.sin((double) p1);
        float b1 = (float) Math.cos((double) p2);
        float b2 = (float) Math.sin((double) p2);
        // By the angle-difference identities this is atan2(sin(p2 - p1), cos(p2 - p1)): the signed
        // turn from p1 to p2, wrapped into [-π, π]. From 350° to 10° (in radians) it gives about
        // +20°, not -340°.
        return (float) Math.atan2((a1 * b2) + ((-a2) * b1), (a2 * b2) + (a1 * b1));
    }

    public static int lerpInt(int start, int end, int factor, int divisor) {
        // Multiplying before dividing truncates only once; for example lerpInt(0, 10, 1, 3) = 10 *
        // 1 / 3 = 3.
        return ((end - start) * factor / divisor) + start;
    }

    public static float lerpFloat(float start, float end, float t) {
        return ((end - start) * t) + start;
    }

    /**
     * Computes gpuScore once from the renderer string, then scales it inversely to pixelCount, so
     * a larger pixel count gets a proportionally smaller budget. pixelCount must be nonzero.
     */
    public static int estimateGpuFrameBudget(int pixelCount, String rendererString) {
        if (gpuScore == 0) {
            // Normalizes the name: skips leading characters up to and including space, drops
            // non-ASCII and control characters, and uppercases a-z ('{' is the character after
            // 'z').
            int len = rendererString.length();
            StringBuilder cleaned = new StringBuilder(len);
            int i = 0;
            while (i < len && rendererString.charAt(i) <= ' ') {
                i++;
            }
            while (i < len) {
                int ch = rendererString.charAt(i);
                i++;
                if (32 <= ch && ch < 128) {
                    if ('a' <= ch && ch < '{') {
                        ch -= 32;
                    }
                    cleaned.append((char) ch);
                }
            }
            String rendererName = cleaned.toString();
            // Each known prefix reads the model number after it with parseLeadingInt and takes a
            // base score from descending thresholds. An unrecognized renderer gets the lowest
            // tier.
            if (rendererName.startsWith("ADRENO (TM) ")) {
                int modelNumber = parseLeadingInt(12, rendererName);
                if (modelNumber >= 740) {
                    gpuScore = scaleByPixels(1090, 2592000);
                } else if (modelNumber >= 730) {
                    gpuScore = scaleByPixels(720, 2592000);
                } else if (modelNumber >= 725) {
                    gpuScore = scaleByPixels(660, 2592000);
                } else if (modelNumber >= 650) {
                    gpuScore = scaleByPixels(490, 2592000);
                } else if (rendererName.startsWith("642L", 12)) {
                    gpuScore = scaleByPixels(280, 2592000);
                } else if (modelNumber == 642) {
                    gpuScore = scaleByPixels(350, 2592000);
                } else if (modelNumber >= 640) {
                    gpuScore = scaleByPixels(410, 2592000);
                } else if (modelNumber >= 630) {
                    gpuScore = scaleByPixels(330, 2592000);
                } else if (modelNumber >= 619) {
                    gpuScore = scaleByPixels(170, 2592000);
                } else if (modelNumber >= 618) {
                    gpuScore = scaleByPixels(150, 2527200);
                } else if (modelNumber >= 616) {
                    gpuScore = scaleByPixels(120, 2527200);
                } else if (modelNumber >= 610) {
                    gpuScore = scaleByPixels(60, 2592000);
                } else if (modelNumber >= 512) {
                    gpuScore = scaleByPixels(75, 2527200);
                } else if (modelNumber >= 509) {
                    gpuScore = scaleByPixels(59, 2462400);
                } else {
                    gpuScore = scaleByPixels(30, 2073600);
                }
            } else if (rendererName.startsWith("MALI-G")) {
                int modelNumber2 = parseLeadingInt(6, rendererName);
                if (modelNumber2 >= 715) {
                    gpuScore = scaleByPixels(730, 2592000);
                } else if (modelNumber2 >= 710) {
                    gpuScore = scaleByPixels(590, 2592000);
                } else if (modelNumber2 >= 610) {
                    gpuScore = scaleByPixels(460, 2592000);
                } else if (modelNumber2 >= 78) {
                    gpuScore = scaleByPixels(570, 2592000);
                } else if (modelNumber2 >= 77) {
                    gpuScore = scaleByPixels(440, 2592000);
                } else if (modelNumber2 >= 76) {
                    gpuScore = scaleByPixels(160, 2527200);
                } else if (modelNumber2 < 68 || 70 <= modelNumber2) {
                    if (modelNumber2 >= 72) {
                        gpuScore = scaleByPixels(140, 2592000);
                    } else if (modelNumber2 >= 57) {
                        gpuScore = scaleByPixels(120, 2592000);
                    } else if (modelNumber2 >= 52) {
                        gpuScore = scaleByPixels(90, 2592000);
                    } else {
                        gpuScore = scaleByPixels(30, 2073600);
                    }
                } else {
                    gpuScore = scaleByPixels(230, 2527200);
                }
            } else {
                gpuScore = scaleByPixels(30, 2073600);
            }
        }
        // Example: base 490 with target 2592000 gives gpuScore = 490 * 2592000 / 2073600 = 612.
        // For pixelCount 2592000 the result is 612 * 2073600 / 2592000 = 489.
        return (int) ((gpuScore * 2073600L) / ((long) pixelCount));
    }

    public static int scaleByPixels(int baseScore, int targetPixels) {
        // The product is taken in long because it can pass the int range: 1090 * 2592000 is about
        // 2.8e9.
        return (int) ((((long) baseScore) * ((long) targetPixels)) / 2073600);
    }

    public static int fixedMultiply(int a, int b) {
        // Both arguments are 16.16 fixed-point; for example 1.5 (98304) times 2.0 (131072) gives
        // 196608, which is 3.0.
        return (int) (((long) a * (long) b) >> 16);
    }

    public static int fixedDivide(int a, int b) {
        // Shifting a left by 32 and the quotient right by 16 keeps 16 extra fraction bits through
        // the division. 3.0 / 2.0 gives 98304, which is 1.5. b = 0 throws ArithmeticException.
        return (int) (((((long) a) << 32) / ((long) b)) >> 16);
    }

    public static int nextPowerOfTwo(int x) {
        // Subtracting 1 first makes exact powers map to themselves. The shifts then copy the top
        // set bit into every lower bit: 5 becomes 4, 7 and then 8, while 8 stays 8. An input of 0
        // returns 0.
        int x2 = x - 1;
        int x3 = x2 | (x2 >> 16);
        int x4 = x3 | (x3 >> 8);
        int x5 = x4 | (x4 >> 4);
        int x6 = x5 | (x5 >> 2);
        return (x6 | (x6 >> 1)) + 1;
    }

    public static int nextRandom() {
        rngSeed1 = 36969 * (rngSeed1 & 65535) + ((rngSeed1 >> 16) & 65535);
        rngSeed2 = 18000 * (rngSeed2 & 65535) + ((rngSeed2 >> 16) & 65535);
        // The 32-bit output combines both 16-bit multiply-with-carry states, with the high half
        // taken from rngSeed1.
        return (rngSeed1 << 16) + rngSeed2;
    }

    /**
     * Appends a slot holding a decoded zero at bitCount. bitWords is not grown here, so it must
     * already have room.
     */
    public static int newCounter() {
        int i = bitCount;
        bitCount = i + 1;
        // an encoded zero
        bitWords[i] = bitKey;
        bitChecksum = (bitChecksum ^ 0);
        return i;
    }

    /**
     * Packs elements of bitsPerElement bits (below 32) in consecutive words starting at slot.
     * Element k begins at bit k * bitsPerElement, counted across word boundaries.
     */
    public static void writeBitField(int slot, int bitsPerElement, int elementIndex, int value) {
        int totalBitsPerElement = bitsPerElement;
        int elementBitOffset = totalBitsPerElement * elementIndex;
        int elementMask = (1 << totalBitsPerElement) - 1;
        int wordIndex = slot + (elementBitOffset / 32);
        int bitShift = elementBitOffset & 31;
        int decodedWord = bitWords[wordIndex] ^ bitKey;
        // Clears the element's bits in the decoded word and inserts the masked value; the checksum
        // swaps the old decoded word for the new one.
        int cleared = decodedWord & ((elementMask << bitShift) ^ -1);
        int inserted = cleared | ((elementMask & value) << bitShift);
        bitWords[wordIndex] = inserted ^ bitKey;
        int xorState = inserted ^ (bitChecksum ^ decodedWord);
        bitChecksum = xorState;
        int overflowShift = 32 - bitShift;
        // An element that crosses a 32-bit boundary puts its high bits in the low bits of the next
        // word. For example, 5-bit element 6 starts at bit 30, so 2 bits go into slot and 3 into
        // slot + 1.
        if (overflowShift < totalBitsPerElement) {
            int nextWordIndex = wordIndex + 1;
            int overflowMask = (1 << (totalBitsPerElement - overflowShift)) - 1;
            int decoded = bitWords[nextWordIndex] ^ bitKey;
            int inserted2 = (decoded & (overflowMask ^ -1)) | ((value >> overflowShift) & overflowMask);
            bitWords[nextWordIndex] = inserted2 ^ bitKey;
            bitChecksum = xorState ^ (decoded ^ inserted2);
        }
    }

    /**
     * Reads back the layout used by writeBitField. The >>> keeps the decoded word's sign bit from
     * spreading into the element.
     */
    public static int readBitField(int slot, int bitsPerElement, int elementIndex) {
        int elementBitOffset = bitsPerElement * elementIndex;
        int bitShift = elementBitOffset & 31;
        int primaryWordIndex = slot + (elementBitOffset / 32);
        int mask = (1 << bitsPerElement) - 1;
        int value = ((bitWords[primaryWordIndex] ^ bitKey) >>> bitShift) & mask;
        int overflowShift = 32 - bitShift;
        if (overflowShift < bitsPerElement) {
            int overflowMask = (1 << (bitsPerElement - overflowShift)) - 1;
            value |= ((bitWords[primaryWordIndex + 1] ^ bitKey) & overflowMask) << overflowShift;
        }
        return value;
    }

    /**
     * Overwrites a slot with a decoded value and swaps the old value for the new one in the
     * checksum.
     */
    public static void setBitWord(int slot, int value) {
        int old = bitKey ^ bitWords[slot];
        bitWords[slot] = bitKey ^ value;
        bitChecksum = (bitChecksum ^ old) ^ value;
    }

    /**
     * Re-encodes every in-use word under a fresh key from nextRandom and rebuilds bitChecksum from
     * scratch. Decoded values stay the same, so readBit results do not change.
     */
    public static void flushBits() {
        int prevKey = bitKey;
        int newKey = nextRandom();
        bitKey = newKey;
        int xorState = 0;
        for (int i = 0; i < bitCount; i++) {
            int decoded = prevKey ^ bitWords[i];
            bitWords[i] = newKey ^ decoded;
            xorState ^= decoded;
        }
        bitChecksum = xorState ^ newKey;
    }

    /**
     * Writes a JSON object in HashMap iteration order, quoting each key and String value as-is and
     * writing null for null values; an empty map gives "{}". Any value that is not a String makes
     * the cast throw ClassCastException.
     */
    public static void appendJsonMap(StringBuilder sb, HashMap map) {
        sb.append("{");
        boolean first = true;
        for (String key : (Set<String>) map.keySet()) {
            if (!first) {
                sb.append(",");
            }
            String value = (String) map.get(key);
            sb.append("\"");
            sb.append(key);
            sb.append("\":");
            if (value == null) {
                sb.append("null");
            } else {
                sb.append("\"");
                sb.append(value);
                sb.append("\"");
            }
            first = false;
        }
        sb.append("}");
    }

    public static void addSuppressedException(Throwable thrown, Throwable suppressed) {
        // Skips attaching a throwable to itself; the actual attach is done by
        // ThrowableSupport.impl.
        if (thrown != suppressed) {
            ThrowableSupport.impl.addSuppressed(thrown, suppressed);
        }
    }

    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        // Uses half-open bounds, so a point at x + w or y + h lies outside.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    // removes item by identity, shifting later entries down; returns the new count
    public static int removeFromArray(Object[] items, int count, ItemType item) {
        // Scans from the end, so with duplicates only the last identical reference is removed.
        // With count 4 and the item at index 1, indices 2-3 are copied down to 1-2, index 3 is
        // nulled and 3 is returned. If the item is absent, count comes back unchanged.
        int index = count - 1;
        while (index >= 0) {
            if (item != items[index]) {
                index--;
                continue;
            }
            if (index != --count) {
                MainActivity activity = Platform.activity;
                System.arraycopy(items, index + 1, items, index, count - index);
            }
            items[count] = null;
            break;
        }
        return count;
    }

    /**
     * Records whether the current time falls in the trial window, the installer package name
     * (which PackageManager may report as null), and a hex string of the digest of the first
     * signing certificate.
     */
    public static void loadInstallInfo(MainActivity activity, PackageManager packageManager, PackageInfo packageInfo) {
        // trial lasts 5 days (extended) or 3 days after a fixed timestamp
        long trialWindow = MainActivity.extendedTrial ? 432000000L : 259200000L;
        isTrialPeriod = System.currentTimeMillis() < 1736785917144L + trialWindow;
        installerPackage = packageManager.getInstallerPackageName(activity.getPackageName());
        Signature[] signatures = packageInfo.signatures;
        // Without signatures, signatureHex keeps its previous value.
        if (signatures != null && signatures.length > 0) {
            byte[] signatureBytes = signatures[0].toByteArray();
            byte[] digest = Platform.digest(signatureBytes, signatureBytes.length);
            CharBuilder charBuilder = TextUtil.scratchBuilder;
            char[] hexDigits = HexChars.digits;
            char[] hexChars = new char[digest.length * 2];
            // Each digest byte becomes two hex characters, high nibble first; masking with 15
            // drops the sign extension of negative bytes.
            for (int i = 0; i < digest.length; i++) {
                int i2 = digest[i];
                hexChars[i * 2] = hexDigits[(i2 >> 4) & 15];
                hexChars[(i * 2) + 1] = hexDigits[i2 & 15];
            }
            MainActivity currentActivity = Platform.activity;
            signatureHex = new String(hexChars, 0, hexChars.length);
        }
    }

    public static String normalizeLocale(String locale, String country) {
        // Any locale starting with "zh" maps to one of two script tags. "zh_Hant" itself, or
        // country TW, HK or MO, gives "zh_Hant", while "zh" with CN gives "zh_Hans". Other locales
        // pass through unchanged.
        if (locale.startsWith("zh")) {
            if (locale.endsWith("Hant") || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                return "zh_Hant";
            }
            return "zh_Hans";
        }
        return locale;
    }

    public static long hashString(String str) {
        // Mixes each character into a 64-bit accumulator, with one step for even indices and
        // another for odd ones. The int start value is sign-extended to long, and an empty string
        // returns it unchanged.
        long acc = -1431655766;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            int ch = str.charAt(i);
            if ((i & 1) == 0) {
                acc ^= (acc << 7) ^ (ch * (acc >> 3));
            } else {
                acc ^= (-1) ^ ((ch + (acc << 11)) ^ (acc >> 5));
            }
        }
        return acc;
    }

    public static boolean isNearlyEqual(float a, float b, float epsilon) {
        // The tolerance is inclusive; a NaN argument makes the difference NaN and the result
        // false.
        return Math.abs(a - b) <= epsilon;
    }

    /**
     * Evaluates p1 / (cos(p3) * sqrt(2 * (tan(p3) * p1 - p2) / p4)). It returns 0 when the value
     * under the root is zero or negative, which also avoids dividing by a zero root.
     */
    public static float solveForDistance(float p1, float p2, float p3, float p4) {
        float tangentP3 = (float) Math.tan((double) p3);
        float cosP3 = (float) Math.cos((double) p3);
        float radicandProduct = (tangentP3 * p1) - p2;
        float discriminant = (2.0f * radicandProduct) / p4;
        if (discriminant <= 0.0f) {
            return 0.0f;
        }
        return p1 / (cosP3 * ((float) Math.sqrt((double) discriminant)));
    }
}
