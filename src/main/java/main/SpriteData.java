/*
 * Loads sprite animation data from a stream of big-endian shorts and paints composed frames from
 * it. load reads four sections in a fixed order. First a frame index, then source rectangles of
 * five shorts each. Then, per frame, a part list and eight animTable values. Last, per type,
 * three-short entries, four motion values and a flags short. The per-type getters decode those
 * entries and flag bits, and draw walks one frame's parts through the rectangle table and
 * GameScreen.actorImages to Painter. Every lookup depends on load having completed first.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import unnamed.Painter;

final class SpriteData {
    /**
     * Set only at the end of load; a null stream leaves it false, and a stream that ends early
     * throws before reaching it, leaving earlier arrays filled.
     */
    boolean loaded = false;
    short[] frameIndex;
    /**
     * Five shorts per rectangle: source x, y, width, height, then an index into
     * GameScreen.actorImages.
     */
    private short[] frameRects;
    /**
     * Eight shorts per frame, with frame f starting at f * 8.
     */
    short[] animTable;
    private short[] flags;
    /**
     * One array per frame made of four-short parts: rectangle index, transform bits, x offset, y
     * offset.
     */
    private short[][] frameSequences;
    /**
     * One array per type made of three-short entries: frame id, duration, then the packed 4-bit
     * fields.
     */
    private short[][] frameData;
    /**
     * Entry count per type; the entry getters use it as their index bound.
     */
    byte[] counts;
    /**
     * Four shorts per type, with type t starting at t * 4.
     */
    short[] motions;

    final void load(InputStream is) throws IOException {
        if (is == null) {
            return;
        }
        DataInputStream dis = new DataInputStream(is);
        // Each count is a signed short, so a negative count makes the array allocation throw
        // NegativeArraySizeException.
        int len = dis.readShort();
        this.frameIndex = new short[len];
        for (int i = 0; i < this.frameIndex.length; i++) {
            this.frameIndex[i] = dis.readShort();
        }
        int len2 = dis.readShort();
        this.frameRects = new short[len2 * 5];
        for (int i2 = 0; i2 < this.frameRects.length; i2++) {
            this.frameRects[i2] = dis.readShort();
        }
        int frameCount = dis.readShort();
        // Sized for eight slots per frame; each frame's slots are read right after that frame's
        // part list, so the two are interleaved in the stream.
        this.animTable = new short[frameCount << 3];
        this.frameSequences = new short[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            int seqLen = dis.readShort();
            // seqLen counts parts, and each part takes four shorts.
            this.frameSequences[f] = new short[seqLen << 2];
            for (int j = 0; j < this.frameSequences[f].length; j++) {
                this.frameSequences[f][j] = dis.readShort();
            }
            for (int j2 = 0; j2 < 8; j2++) {
                this.animTable[(f << 3) + j2] = dis.readShort();
            }
        }
        int typeCount = dis.readShort();
        this.counts = new byte[typeCount];
        this.flags = new short[typeCount];
        this.frameData = new short[typeCount][];
        this.motions = new short[typeCount << 2];
        for (int t = 0; t < typeCount; t++) {
            int entityCount = dis.readShort();
            this.counts[t] = (byte) entityCount;
            // Three shorts per entry, so entry i starts at i * 3.
            this.frameData[t] = new short[entityCount * 3];
            for (int j3 = 0; j3 < this.frameData[t].length; j3++) {
                this.frameData[t][j3] = dis.readShort();
            }
            for (int j4 = 0; j4 < 4; j4++) {
                this.motions[(t << 2) + j4] = dis.readShort();
            }
            // Flags come last in each type's record, after its four motion values.
            this.flags[t] = dis.readShort();
        }
        this.loaded = true;
    }

    /**
     * Type flag bit 1; the flag getters index flags without any range check, unlike the entry
     * getters, so entityType must be below the loaded type count.
     */
    final boolean canClash(int entityType) {
        return (this.flags[entityType] & 1) != 0;
    }

    final boolean forcesLightHit(int entityType) {
        return (this.flags[entityType] & 2) != 0;
    }

    final boolean isInvulnerable(int entityType) {
        return (this.flags[entityType] & 4) != 0;
    }

    final boolean isWater(int entityType) {
        return (this.flags[entityType] & 8) != 0;
    }

    final boolean isSuperArmor(int entityType) {
        return (this.flags[entityType] & 16) != 0;
    }

    final boolean needsGround(int entityType) {
        return (this.flags[entityType] & 32) != 0;
    }

    // Reads the 4-bit field nibbleIdx from the third value of an entry.
    private int getNibble(int type, int index, int nibbleIdx) {
        if (this.counts == null) {
            return -1;
        }
        if (type < 0 || type >= this.counts.length) {
            return -1;
        }
        if (index < 0 || index >= this.counts[type]) {
            return -1;
        }
        // Example: a value of 0x2A53 with nibbleIdx 2 shifts right by 8 to give 0x2A, and the mask
        // leaves 10; for a negative short the shift sign-extends, but the mask still keeps just
        // four bits.
        int val = this.frameData[type][(index * 3) + 2] >> (nibbleIdx << 2);
        return val & 15;
    }

    final int getLowNibble(int entityType, int index) {
        return getNibble(entityType, index, 0);
    }

    final int getMidNibble(int entityType, int index) {
        return getNibble(entityType, index, 1);
    }

    final int getHighNibble(int entityType, int index) {
        return getNibble(entityType, index, 2);
    }

    // Forward push of the frame in pixels (0 = none).
    final int getMoveSpeed(int entityType, int index) {
        // getNibble returns -1 for a bad type or index, and max turns that into 0.
        return Math.max(getNibble(entityType, index, 2), 0);
    }

    /**
     * Nibble 3 holds a single code; each of these tests compares it with one value, and getHitType
     * returns it unchanged, or -1 on bad input.
     */
    final boolean isPercentHit(int entityType, int index) {
        return getNibble(entityType, index, 3) == 2;
    }

    final boolean isType3(int entityType, int index) {
        return getNibble(entityType, index, 3) == 3;
    }

    final boolean isHalfDamage(int entityType, int index) {
        return getNibble(entityType, index, 3) == 4;
    }

    final boolean isBoostedDamage(int entityType, int index) {
        return getNibble(entityType, index, 3) == 5;
    }

    final boolean isReversed(int entityType, int index) {
        return getNibble(entityType, index, 3) == 6;
    }

    final boolean isType7(int entityType, int index) {
        return getNibble(entityType, index, 3) == 7;
    }

    final boolean isType8(int entityType, int index) {
        return getNibble(entityType, index, 3) == 8;
    }

    final boolean isRumbleFrame(int entityType, int index) {
        return getNibble(entityType, index, 3) == 9;
    }

    final boolean triggersShake(int entityType, int index) {
        return getNibble(entityType, index, 3) == 10;
    }

    final boolean isType11(int entityType, int index) {
        return getNibble(entityType, index, 3) == 11;
    }

    final boolean isType15(int entityType, int index) {
        return getNibble(entityType, index, 3) == 15;
    }

    final int getHitType(int entityType, int index) {
        return getNibble(entityType, index, 3);
    }

    final int getFrameDuration(int entityType, int index) {
        if (this.counts == null) {
            return -1;
        }
        if (entityType < 0 || entityType >= this.counts.length) {
            return -1;
        }
        if (index < 0 || index >= this.counts[entityType]) {
            return -1;
        }
        int val = this.frameData[entityType][(index * 3) + 1];
        // A negative stored duration comes back as -1, the same value as an out-of-range lookup.
        if (val < 0) {
            return -1;
        }
        return val;
    }

    final int getFrameId(int entityType, int index) {
        if (this.counts == null) {
            return -1;
        }
        if (entityType < 0 || entityType >= this.counts.length) {
            return -1;
        }
        if (index < 0 || index >= this.counts[entityType]) {
            return -1;
        }
        // The short is returned as stored, so a negative id passes through unchanged.
        return this.frameData[entityType][index * 3];
    }

    // Transform bits: 1 mirrors horizontally, 2 mirrors vertically, 4 swaps the axes.
    final void draw(int i, int i2, boolean z, boolean z2, int frame) {
        // The frame number indexes the part lists directly with no range check.
        short[] infa = this.frameSequences[frame];
        for (int m = 0; m < infa.length; m += 4) {
            // Rectangle index times five gives the start of that rectangle's five shorts.
            int j = infa[m] * 5;
            int k = infa[m + 1];
            int x = this.frameRects[j];
            int y = this.frameRects[j + 1];
            int width = this.frameRects[j + 2];
            int height = this.frameRects[j + 3];
            short ImgId = this.frameRects[j + 4];
            if (GameScreen.actorImages[ImgId] == null) {
                GameData.log(new StringBuffer().append("RenderSprite ERR: imgID=").append(ImgId).append(" Frame=").append(frame).toString());
            } else {
                int _w = GameScreen.actorImages[ImgId].getWidth();
                int _h = GameScreen.actorImages[ImgId].getHeight();
                // Trims the source region to the image; for example, x 100 with width 40 on a
                // 120-wide image gives width 20, and a non-positive result skips the part.
                if (x + width > _w) {
                    width = _w - x;
                }
                if (y + height > _h) {
                    height = _h - y;
                }
                if (width > 0 && height > 0) {
                    int dx = i;
                    int dy = i2;
                    // Horizontal flip: the offset is subtracted, and the on-screen width (the
                    // source height when bit 4 swaps the axes) is also subtracted, so the part
                    // extends left of the anchor; toggling bit 1 turns a mirrored part back to
                    // plain.
                    if (z) {
                        dx -= infa[m + 2];
                        if ((k & 4) == 0) {
                            dx -= width;
                        } else {
                            dx -= height;
                        }
                        k ^= 1;
                    } else {
                        dx += infa[m + 2];
                    }
                    // Vertical flip, done the same way as the horizontal one, using bit 2 and the
                    // on-screen height.
                    if (z2) {
                        dy -= infa[m + 3];
                        if ((k & 4) == 0) {
                            dy -= height;
                        } else {
                            dy -= width;
                        }
                        k ^= 2;
                    } else {
                        dy += infa[m + 3];
                    }
                    // When the axes are swapped, the on-screen height is the source width and the
                    // on-screen width is the source height.
                    int h2 = (k & 4) != 0 ? width : height;
                    int w2 = (k & 4) != 0 ? height : width;
                    // Moves the source origin as required for each transform code; 0 and any code
                    // above 7 reset k to 0 and keep x and y as they are.
                    switch (k) {
                        case 1:
                            x = _w - x - width;
                            break;
                        case 2:
                            y = _h - y - height;
                            break;
                        case 3:
                            x = _w - x - width;
                            y = _h - y - height;
                            break;
                        case 4: {
                            int temp = x;
                            x = _h - y - height;
                            y = temp;
                            break;
                        }
                        case 5: {
                            int temp = x;
                            x = y;
                            y = temp;
                            break;
                        }
                        case 6: {
                            int temp = x;
                            x = _h - y - height;
                            y = _w - temp - width;
                            break;
                        }
                        case 7: {
                            int temp = x;
                            x = y;
                            y = _w - temp - width;
                            break;
                        }
                        default:
                            k = 0;
                            break;
                    }
                    // Draws only parts that overlap rows 0 to 319, clipping to that band; for
                    // example, dy -10 with h2 30 clips from row 0 with height 20.
                    if (dy < 320 && dy + h2 >= 0) {
                        if (dy < 0) {
                            Painter.setClip(Globals.graphics, dx, 0, w2, h2 + dy);
                        } else if (dy + h2 > 320) {
                            Painter.setClip(Globals.graphics, dx, dy, w2, 320 - dy);
                        } else {
                            Painter.setClip(Globals.graphics, dx, dy, w2, h2);
                        }
                        // The clip set just above limits this draw, and the transform k goes along
                        // with the adjusted source origin.
                        Painter.drawRegion(Globals.graphics, GameScreen.actorImages[ImgId], dx, dy, k, x, y);
                    }
                }
            }
        }
    }
}
