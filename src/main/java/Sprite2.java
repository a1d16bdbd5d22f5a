/*
 * Parses one packed entry into PNG images, frame rows and sequence rows, then draws frames, tiles
 * and bitmap text from them. The constructor walks the bytes with the shared cursor pos; next
 * reads one little-endian s16 and read gathers a whole variable-length row. The drawing methods
 * place a frame's box by its stored offset, turned by the transform bits. The font methods need
 * setData first, because glyph looks characters up in charMap. wrapText builds a line table that
 * drawString then lays out line by line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet, tile set and bitmap font in one class. Entry layout (little-endian):
 * u8 image count, then per image u16 length and PNG bytes (more than one image are palettes:
 * the same frames in other colours). Then s16 values: frame count; per frame sx, sy, w, h (the
 * box in the PNG), x, y (its top-left relative to the draw point), n, then n extra rects of
 * x, y, w, h; sequence count; per sequence step count and per step frame id and duration
 * (units of 40 ms, 0 holds the frame).
 * Transform bits: 1 mirrors x, 2 mirrors y, 4 swaps the axes after the mirrors; the frame
 * turns about the draw point.
 */
public final class Sprite2 {
    /** Sprite2 codes to MIDP transforms; the table swaps bits 1 and 2. */
    private static final int[] MIDP = {0, 2, 1, 3, 4, 6, 5, 7};
    /** Kept for TileAnimator, which saves and restores it; frames place themselves by x, y. */
    public int anchor = -1;
    /** Font colour frame (GameCanvas setFontFrame): the image drawn from. */
    public int palette;
    /**
     * Font line height; a line's pitch is glyphHeight + lineGap, both set by setData.
     */
    public int glyphHeight;
    public int lineGap;
    /**
     * drawFrame picks one image as palette % images.length (palette 3 with 2 images draws image
     * 1), but drawTile always uses images[0].
     */
    private Image[] images;
    /**
     * One row per frame: [0..3] sx, sy, w, h in the PNG, [4..5] offset x, y, [6] n, then 4n rect
     * values; with n = 1 the row holds 11 values.
     */
    private short[][] frames;
    /**
     * One row per sequence: [0] step count, then a frame id and a duration for each step, so step
     * s sits at 1 + 2s and 2 + 2s.
     */
    private short[][] sequences;
    /** From setData: [0] glyph height, [1] line gap, [2 + c - 32] glyph frame of char c, or -1. */
    private short[] charMap;
    /**
     * Byte cursor into the data; only the constructor and its helpers move it.
     */
    private int pos;

    public Sprite2(byte[] data) {
        // data[0] is a signed byte, so the image count must be in 0..127 for the array size to be
        // non-negative.
        this.images = new Image[data[0]];
        this.pos = 1;
        for (int i = 0; i < this.images.length; ++i) {
            // Masked to 0..65535 as a u16; next has already moved pos past the length, so pos now
            // points at the PNG bytes.
            int length = this.next(data) & 0xFFFF;
            this.images[i] = Image.createImage(data, this.pos, length);
            // Skips the PNG so the next length, or the frame count, is read from the right place.
            this.pos += length;
        }
        this.frames = new short[this.next(data)][];
        for (int f = 0; f < this.frames.length; ++f) {
            // Six head values (sx, sy, w, h, x, y), then n and n rects of four values.
            this.frames[f] = this.read(data, 6, 4);
        }
        this.sequences = new short[this.next(data)][];
        for (int s = 0; s < this.sequences.length; ++s) {
            // No head values: the step count, then a frame id and duration pair per step.
            this.sequences[s] = this.read(data, 0, 2);
        }
    }

    /**
     * The low byte is masked and the high byte is left sign-extended, so bytes 0x34 0x12 give
     * 0x1234 and 0xFF 0xFF give -1.
     */
    private short next(byte[] data) {
        this.pos += 2;
        return (short) ((data[this.pos - 2] & 0xFF) | (data[this.pos - 1] << 8));
    }

    /** Reads head values, a count n and n * size more values into one row. */
    private short[] read(byte[] data, int head, int size) {
        // Peeks at the count after the head, then rewinds so one loop reads head, count and body
        // in order. Example: head 6, n = 2 gives 6 + 1 + 8 = 15 values, and pos ends 30 bytes
        // later.
        int start = this.pos;
        this.pos += 2 * head;
        short[] row = new short[head + 1 + this.next(data) * size];
        this.pos = start;
        for (int i = 0; i < row.length; ++i) {
            row[i] = this.next(data);
        }
        return row;
    }

    public final int getFrameCount() {
        return this.frames.length;
    }

    public final int getSequenceCount() {
        return this.sequences.length;
    }

    public final int getFrameCount(int sequence) {
        return this.sequences[sequence][0];
    }

    public final int getFrameId(int sequence, int step) {
        return this.sequences[sequence][1 + 2 * step];
    }

    public final int getFrameDuration(int sequence, int step) {
        return this.sequences[sequence][2 + 2 * step];
    }

    public final int getFrameX(int frame) {
        return this.frames[frame][4];
    }

    public final int getFrameY(int frame) {
        return this.frames[frame][5];
    }

    public final int getFrameWidth(int frame) {
        return this.frames[frame][2];
    }

    public final int getFrameHeight(int frame) {
        return this.frames[frame][3];
    }

    /** 0 means the frame box is the only rect. */
    public final int getRectCount(int frame) {
        return this.frames[frame][6];
    }

    /**
     * rect counts the extra rects from 0 to n - 1 (rect 0 is values 7..10); out needs at least
     * four slots.
     */
    public final void getFrameRect(int frame, int rect, int[] out) {
        for (int i = 0; i < 4; ++i) {
            out[i] = this.frames[frame][7 + 4 * rect + i];
        }
    }

    /** The frame box: x, y, w, h. */
    public final void loadBounds(int[] out, int frame) {
        // Takes the frame's offset from the draw point, not its position in the PNG.
        short[] f = this.frames[frame];
        out[0] = f[4];
        out[1] = f[5];
        out[2] = f[2];
        out[3] = f[3];
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    /** dx and dy are added to the draw point. */
    public final void drawFrame(Graphics g, int frame, int x, int y, int transform, int dx, int dy) {
        // Works out where the box's top-left lands once the transform has turned it about the draw
        // point. Example: x = -2, w = 10 spans -2..8; mirrored in x, fx = 2 - 10 = -8, so it spans
        // -8..2.
        short[] f = this.frames[frame];
        int fx = f[4];
        int fy = f[5];
        if ((transform & 1) != 0) {
            fx = -fx - f[2];
        }
        if ((transform & 2) != 0) {
            fy = -fy - f[3];
        }
        // The swap comes after both mirrors, matching the order of the transform bits.
        if ((transform & 4) != 0) {
            int swap = fx;
            fx = fy;
            fy = swap;
        }
        // MIDP[transform & 7] converts the bit order for drawRegion, and TOP | LEFT puts the
        // turned region's corner at the point worked out above.
        g.drawRegion(this.images[this.palette % this.images.length], f[0], f[1], f[2], f[3], MIDP[transform & 7], x + fx + dx, y + fy + dy, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawFrame(Graphics g, int sequence, int step, int x, int y, int transform, int dx, int dy) {
        // The step's duration is not used here; only its frame id is.
        this.drawFrame(g, this.getFrameId(sequence, step), x, y, transform, dx, dy);
    }

    /** Tiles are always drawn with drawTile. */
    public final int getTileMode() {
        return 0;
    }

    /** Draws the tile's box with its top-left at x, y; the transform turns it in place. */
    public final void drawTile(Graphics g, int tile, int x, int y, int transform) {
        short[] f = this.frames[tile];
        // Leaves out the frame's x, y offset and the palette, unlike drawFrame.
        g.drawRegion(this.images[0], f[0], f[1], f[2], f[3], MIDP[transform & 7], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The transform turns the tile about x, y, so the caller moves x, y by a tile first. */
    public final void drawTileTransformed(Graphics g, int tile, int x, int y, int transform, int dx, int dy) {
        // Goes through drawFrame, so the tile's offset and the current palette apply.
        this.drawFrame(g, tile, x, y, transform, dx, dy);
    }

    /**
     * Returns the pixels of a w x h result (sizes after the transform) from pixels whose size is
     * h x w when bit 4 is set, else w x h.
     */
    public static int[] transform(int[] pixels, int w, int h, int transform) {
        int[] out = new int[w * h];
        // sw and sh are the source's size: the result's size swapped when bit 4 is set.
        int sw = (transform & 4) != 0 ? h : w;
        int sh = (transform & 4) != 0 ? w : h;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // Example: w = 2, h = 3, transform 4: the source is 3 x 2, so out at x = 1, y = 2
                // reads px = 2, py = 1, that is pixels[5].
                int px = (transform & 4) != 0 ? y : x;
                int py = (transform & 4) != 0 ? x : y;
                // The mirrors act on source coordinates, after the swap.
                if ((transform & 1) != 0) {
                    px = sw - 1 - px;
                }
                if ((transform & 2) != 0) {
                    py = sh - 1 - py;
                }
                out[x + y * w] = pixels[px + py * sw];
            }
        }
        return out;
    }

    /**
     * Frame cache hints for the player sprites (all frames for the active one, sequence 12 for
     * the idle one). Every frame is decoded at load here, so they have nothing to do.
     */
    public final void setAnimation(int a, int b, int c, int d) {
    }

    public final void setSequence(int a, int b, int c) {
    }

    public final void update() {
    }

    public final void reset() {
    }

    // ---- Font ----

    public final void setData(short[] table) {
        // The table is kept as given, not copied; glyph, stringWidth, wrapText and drawString all
        // read charMap, so this must be called before them.
        this.charMap = table;
        this.glyphHeight = table[0];
        this.lineGap = table[1];
    }

    /** Selects the palette (font colour frame). */
    public final void setStyle(int palette) {
        this.palette = palette;
    }

    /** Glyphs need no preparing here: all are in the images from load. */
    public final void setCaption(String text, Object unused) {
    }

    private int glyph(char c) {
        // Shifts char 32 (space) to index 2, past the height and gap slots; 'A' (65) maps to index
        // 35. Chars below 32 and chars past the end of the table give -1.
        int i = c - 30;
        return i >= 2 && i < this.charMap.length ? this.charMap[i] : -1;
    }

    /** Width in pixels of text[start, end). */
    public final int stringWidth(String text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; ++i) {
            int f = this.glyph(text.charAt(i));
            if (f >= 0) {
                // Only glyph frame widths add up: chars with no glyph add 0, and no spacing is put
                // between glyphs.
                w += this.frames[f][2];
            }
        }
        return w;
    }

    /**
     * Breaks text into lines no wider than width, at '\n', else at the last space (a word wider
     * than a line is cut). Returns {n, start0, end0, start1, end1, ...}; ends are exclusive and
     * leave out the space or '\n' at the break. The flag is not used (callers pass false).
     */
    public final short[] wrapText(String text, int width, boolean unused) {
        int length = text.length();
        // Every line takes at least one char, so at most length lines fit in 2 * length + 1 slots.
        short[] t = new short[2 * length + 1];
        int n = 0;
        int start = 0;
        while (start < length) {
            int end = start;
            int space = -1;
            int w = 0;
            while (end < length && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                w += this.stringWidth(text, end, end + 1);
                // end > start keeps at least one char on a line, even a single glyph wider than
                // width.
                if (w > width && end > start) {
                    break;
                }
                ++end;
            }
            // Backs up to the last space only when the line was cut by width; a space at start
            // itself does not count. Example with 6-pixel glyphs and width 20: "ab cd" breaks
            // after 'c' at 24 px, backs up to the space at 2 and gives {2, 0, 2, 3, 5}.
            if (end < length && text.charAt(end) != '\n' && space > start) {
                end = space;
            }
            // ++n comes first, so line n's start lands at 2n - 1 and its end at 2n.
            t[++n * 2 - 1] = (short) start;
            t[n * 2] = (short) end;
            // Steps past the space or '\n' the line ended on; a trailing '\n' adds no empty line
            // after it.
            start = end < length && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        t[0] = (short) n;
        short[] lines = new short[2 * n + 1];
        // Trims the table to the n lines actually found.
        System.arraycopy(t, 0, lines, 0, lines.length);
        return lines;
    }

    /** The same breaks, joined with '\n'. */
    public final String wrapText(String text, int width) {
        short[] t = this.wrapText(text, width, false);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < t[0]; ++i) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(text.substring(t[2 * i + 1], t[2 * i + 2]));
        }
        return sb.toString();
    }

    /** Draws text[start, start + length), which may hold '\n'; the anchor places the block. */
    public final void drawString(Graphics g, String text, int x, int y, int anchor, int start, int length) {
        String part = text.substring(start, start + length);
        // A width of 32767 means only '\n' breaks the text, and the whole block is drawn with no
        // char limit.
        this.drawString(g, part, this.wrapText(part, 32767, false), x, y, 0, -1, anchor, -1);
    }

    /**
     * Draws count lines (-1: to the end) of a wrapText table from line first. The anchor places
     * the block of lines (HCENTER or RIGHT also each line); maxChars >= 0 shows only the chars
     * before that offset.
     */
    public final void drawString(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int maxChars) {
        // A negative count, or one that runs past the table, is cut down to the lines left after
        // first.
        if (count < 0 || first + count > lines[0]) {
            count = lines[0] - first;
        }
        int pitch = this.glyphHeight + this.lineGap;
        if ((anchor & Graphics.BOTTOM) != 0) {
            // The block height leaves out the gap after the last line. Example: height 8, gap 2, 3
            // lines gives 3 * 10 - 2 = 28, so BOTTOM lifts y by 28 and VCENTER by 14.
            y -= count * pitch - this.lineGap;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (count * pitch - this.lineGap) >> 1;
        }
        for (int i = first; i < first + count; ++i) {
            int start = lines[2 * i + 1];
            int end = lines[2 * i + 2];
            // maxChars is an offset into text, not a count per line; a line that starts past it
            // gets end < start and draws nothing.
            if (maxChars >= 0 && end > maxChars) {
                end = maxChars;
            }
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Each line is centred or right-aligned on its own width.
                lx -= this.stringWidth(text, start, end) >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= this.stringWidth(text, start, end);
            }
            for (int c = start; c < end; ++c) {
                int f = this.glyph(text.charAt(c));
                if (f >= 0) {
                    // Transform 0, so the glyph's x, y offset still places it, and lx moves on by
                    // the frame's width.
                    this.drawFrame(g, f, lx, y, 0, 0, 0);
                    lx += this.frames[f][2];
                }
            }
            y += pitch;
        }
    }
}
