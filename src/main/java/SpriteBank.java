/*
 * Holds one decoded sprite set and draws it through the shared static graphics. load parses
 * palettes, modules, frames and animations from a byte array. applyPalette must then build a
 * palette before anything drawn in it appears, rendering every module into Images, optionally at
 * several sizes. drawAnimFrame maps an animation step to a frame, drawFrame draws each of its
 * parts, and paintFrame picks the module image for currentPalette and the size level.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite set, read from a SPRITE1.pak resource. Layout (little-endian):
 * u8 paletteCount, u8 colourCount, paletteCount x colourCount rgb;
 * u8 moduleCount, per module u8 width, u8 height, u8 colour index, u8 kind (0 box, 1 bitmap: height rows of
 * (width + 7) / 8 bytes follow, high bit first; 2 the same bitmap with a shadow one pixel down and right in the
 * next colour, so that the font reads on light and dark backgrounds); u8 frameCount, per frame u8 partCount, per part u8 module,
 * s8 dx, s8 dy; u8 animCount, per animation u8 length, per step u8 frame, u8 duration in ticks (0 = hold).
 */
public final class SpriteBank {
    /**
     * Shared drawing target for every bank; it must be set before drawing.
     */
    public static Graphics graphics;

    public int paletteCount;

    public int currentPalette;

    public int[] heights;

    public int[] moduleWidths;

    /**
     * Frame f owns the parts frameOffsets[f] to frameOffsets[f + 1] - 1; the extra last entry ends
     * the final frame.
     */
    public int[] frameOffsets;

    /**
     * Module number of each part, flattened over all frames.
     */
    public byte[] frameData;

    private byte[] partX;

    private byte[] partY;

    private int colourCount;

    private int[] colours;

    private int[] moduleColours;

    private byte[][] moduleBits;

    private boolean[] shadowed;

    private byte[][] animFrames;

    private byte[][] animDurations;

    private Image[][] images;

    private int[] levels;

    private byte[] data;

    private int position;

    /**
     * Returns the next byte as 0..255; part offsets are read directly instead, so they keep their
     * sign.
     */
    private int next() {
        return data[position++] & 0xff;
    }

    public void load(byte[] bytes, int offset) {
        data = bytes;
        position = offset;
        paletteCount = next();
        colourCount = next();
        colours = new int[paletteCount * colourCount];
        for (int i = 0; i < colours.length; i++) {
            // Evaluated left to right, so the bytes are red, green, blue: ff 80 00 gives 0xff8000.
            colours[i] = next() << 16 | next() << 8 | next();
        }
        int moduleCount = next();
        moduleWidths = new int[moduleCount];
        heights = new int[moduleCount];
        moduleColours = new int[moduleCount];
        moduleBits = new byte[moduleCount][];
        shadowed = new boolean[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleWidths[m] = next();
            heights[m] = next();
            moduleColours[m] = next();
            int kind = next();
            shadowed[m] = kind == 2;
            if (kind >= 1) {
                // Rows are padded to whole bytes: a width of 10 takes 2 bytes a row.
                moduleBits[m] = new byte[(moduleWidths[m] + 7) / 8 * heights[m]];
                System.arraycopy(data, position, moduleBits[m], 0, moduleBits[m].length);
                position += moduleBits[m].length;
            }
        }
        int frameCount = next();
        frameOffsets = new int[frameCount + 1];
        // The frame table is read twice: the first pass only counts parts to size the flat arrays,
        // and the second fills them.
        int start = position;
        int parts = 0;
        for (int f = 0; f < frameCount; f++) {
            frameOffsets[f] = parts;
            int count = next();
            parts += count;
            position += 3 * count;
        }
        frameOffsets[frameCount] = parts;
        frameData = new byte[parts];
        partX = new byte[parts];
        partY = new byte[parts];
        position = start;
        for (int f = 0; f < frameCount; f++) {
            // Skips the part count already known from the first pass.
            next();
            for (int k = frameOffsets[f]; k < frameOffsets[f + 1]; k++) {
                frameData[k] = data[position++];
                partX[k] = data[position++];
                partY[k] = data[position++];
            }
        }
        int animCount = next();
        animFrames = new byte[animCount][];
        animDurations = new byte[animCount][];
        for (int a = 0; a < animCount; a++) {
            int length = next();
            animFrames[a] = new byte[length];
            animDurations[a] = new byte[length];
            for (int i = 0; i < length; i++) {
                animFrames[a][i] = data[position++];
                animDurations[a][i] = data[position++];
            }
        }
        images = new Image[paletteCount][];
        levels = new int[paletteCount];
        // The source bytes are released once parsed; later calls use only the decoded arrays.
        data = null;
    }

    public void applyPalette(int palette, int first, int last, int copyFrom) {
        applyPalette(palette, first, last, copyFrom, 1);
    }

    /**
     * Builds the images of palette for modules first..last (-1: to the last one); copyFrom is -1 everywhere,
     * as the colours always come from the set itself. sizes is the number of size levels built: level l is
     * (l + 1) / sizes of the module's size, so the last level is the full size.
     */
    public void applyPalette(int palette, int first, int last, int copyFrom, int sizes) {
        int moduleCount = moduleWidths.length;
        if (last < 0) {
            last = moduleCount - 1;
        }
        levels[palette] = sizes;
        if (images[palette] == null) {
            // Three slots per module, image m x 3 + level.
            images[palette] = new Image[moduleCount * 3];
        }
        for (int m = first; m <= last; m++) {
            int colour = 0xff000000 | colours[palette * colourCount + moduleColours[m]];
            // The shadow takes the palette's next colour, wrapping to colour 0 after the last.
            int shadow = 0xff000000 | colours[palette * colourCount + (moduleColours[m] + 1) % colourCount];
            int below = shadowed[m] ? 1 : 0;
            for (int level = 0; level < sizes; level++) {
                // A 12 x 9 module with sizes 3 gives 4 x 3, 8 x 6 and 12 x 9; every level is at
                // least 1 x 1.
                int width = Math.max(1, moduleWidths[m] * (level + 1) / sizes);
                int height = Math.max(1, heights[m] * (level + 1) / sizes);
                // Shadowed modules get one extra row, so the bottom row's shadow fits.
                int[] rgb = new int[width * (height + below)];
                for (int y = 0; y < height + below; y++) {
                    for (int x = 0; x < width; x++) {
                        // Pixels are sampled nearest-neighbour from the full-size module. An unlit
                        // pixel whose up-left neighbour is lit gets the shadow colour, and the
                        // rest stay 0, which is transparent.
                        if (lit(m, x * moduleWidths[m] / width, y * heights[m] / height)) {
                            rgb[y * width + x] = colour;
                        } else if (below == 1 && x > 0 && y > 0
                                && lit(m, (x - 1) * moduleWidths[m] / width, (y - 1) * heights[m] / height)) {
                            rgb[y * width + x] = shadow;
                        }
                    }
                }
                images[palette][m * 3 + level] = Image.createRGBImage(rgb, width, height + below, true);
            }
        }
    }

    /**
     * Box modules, with no bitmap, are lit everywhere, and rows at or past the height, the shadow
     * row, are never lit. With width 10, x 9 reads byte 1 of the row, bit 6.
     */
    private boolean lit(int m, int x, int y) {
        return y < heights[m] && (moduleBits[m] == null
                || (moduleBits[m][y * ((moduleWidths[m] + 7) / 8) + x / 8] >> (7 - x % 8) & 1) != 0);
    }

    public void paintFrame(int frame, int part, int x, int y, int flags, int extra) {
        Image[] set = images[currentPalette];
        // Nothing is drawn in a palette not yet built by applyPalette.
        if (set == null) {
            return;
        }
        int sizes = levels[currentPalette];
        // flags selects the size level, clamped to the largest built; part offsets shrink by the
        // same ratio, so at level 0 of 3 an offset of 9 becomes 3.
        int level = flags < sizes ? flags : sizes - 1;
        int k = frameOffsets[frame] + part;
        Image image = set[(frameData[k] & 0xff) * 3 + level];
        if (image != null) {
            graphics.drawImage(image, x + partX[k] * (level + 1) / sizes, y + partY[k] * (level + 1) / sizes, 0);
        }
    }

    public void drawFrame(int frame, int x, int y, int flags) {
        for (int part = 0; part < frameOffsets[frame + 1] - frameOffsets[frame]; part++) {
            paintFrame(frame, part, x, y, flags, -1);
        }
    }

    public void drawAnimFrame(int anim, int aframe, int x, int y, int flags) {
        drawFrame(animFrames[anim][aframe], x, y, flags);
    }

    public int frameCount(int anim) {
        return animFrames[anim].length;
    }

    public int frameDuration(int anim, int aframe) {
        return animDurations[anim][aframe];
    }
}
