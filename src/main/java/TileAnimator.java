/*
 * Instances step through one sequence of a shared Sprite2: startSequence picks it, update advances
 * frames against the sprite's scaled durations, and draw renders the current frame to
 * GameCanvas.screenGraphics. The static side keeps four tile-map slots in parallel arrays indexed
 * by slot. init must run first. loadSlot then fills slot 0 from a header and 16-bit tile numbers
 * and sizes its off-screen buffer, and setScroll stores its scroll. drawSlot redraws the tile rows
 * and columns that scrolling brings into the buffer, then copies the view to the screen in up to
 * four pieces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one animation sequence of a Sprite2, frame by frame. The static members keep tile-map
 * slots. A slot is drawn either straight to the screen tile by tile, or through an off-screen
 * image that wraps around in both directions.
 */
public final class TileAnimator implements Runnable {
    public int originX;
    public int originY;
    /**
     * Passed to drawFrame on each draw; setTransform maps orientation values into it.
     */
    private int transform;
    public Sprite2 sprite;
    /**
     * NONE (-1) means no sequence, and seekFrame, getFrameCount, getFrameTile, isEnded, draw and
     * update all treat it as nothing to play.
     */
    public int sequenceIndex;
    public int frameIndex;
    /**
     * Time spent in the current frame, in the units update receives; seekFrame resets it.
     */
    private int frameTimer;
    /**
     * Zero makes the current pass the last and a positive value counts the restarts still to come.
     * A negative value loops without end, because update never counts it down.
     */
    private int repeatsLeft;
    private boolean ended;
    /**
     * Frame durations from the Sprite2 are multiplied by this before they are compared with elapsed
     * time. For example, a duration of 3 needs 120 units.
     */
    private static int TIME_SCALE = 40;
    /**
     * -1 draws with the Sprite2's own anchor; any other value is swapped in for each draw.
     */
    private int anchor;
    private static int NONE = -1;
    private static boolean initialized = false;
    private static int SLOT_COUNT = 4;
    /**
     * [0] and [1] are the view width and height in pixels, and [2] and [5] the tile width and
     * height; init sets a 128 by 128 view of 12-pixel tiles.
     */
    private static int[] layout;
    // Per-slot state: [0],[1] enabled, [2],[3] map size in tiles, [5],[6] map size in pixels,
    // [7],[8] buffer size, [9]-[12] buffered column/row range, [13],[14] scroll, [15] flags.
    public static int[][] slots;
    /**
     * Per slot, [0] holds 16-bit tile numbers and [1] an optional byte per cell that is passed
     * along with each tile.
     */
    private static byte[][][] slotData;
    /**
     * One buffer image per slot, with its Graphics kept at the same index in slotGraphics.
     */
    private static Image[][] slotImages;
    private static Graphics[][] slotGraphics;
    /**
     * The Sprite2 that each slot draws its tiles with.
     */
    private static Sprite2[] slotSequences;

    public TileAnimator() {
        resetState();
    }

    public TileAnimator(final Sprite2 sprite, final int originX, final int originY) {
        this.resetState();
        this.originX = originX;
        this.originY = originY;
        this.setSprite(sprite);
    }

    private void resetState() {
        this.originX = 0;
        this.originY = 0;
        this.sequenceIndex = TileAnimator.NONE;
        this.frameIndex = 0;
        this.sprite = null;
        this.transform = 0;
        this.frameTimer = 0;
        this.repeatsLeft = 1;
        this.anchor = -1;
        this.ended = true;
    }

    /**
     * A non-null sprite still leaves the index at NONE. A sequence must then be chosen with
     * startSequence.
     */
    public final void setSprite(final Sprite2 sprite) {
        if ((this.sprite = sprite) != null) {
            // Leaves the index at NONE with ended cleared; seekFrame returns at once because there
            // is no sequence.
            this.startSequence(TileAnimator.NONE, -1);
            return;
        }
        this.sequenceIndex = TileAnimator.NONE;
    }

    /**
     * Asking again for the sequence that is still playing keeps its frame and timer; any other
     * call restarts at frame 0. The count is stored minus one, so 1 plays once, 3 plays three
     * times and -1 loops.
     */
    public final void startSequence(final int sequenceIndex, final int repeatsLeft) {
        if (!this.ended && sequenceIndex == this.sequenceIndex) {
            return;
        }
        this.sequenceIndex = sequenceIndex;
        this.seekFrame(0);
        this.repeatsLeft = repeatsLeft - 1;
        this.ended = false;
    }

    public final int seekFrame(final int frameIndex) {
        if (this.sequenceIndex < 0) {
            return -1;
        }
        final int frameCount = this.getFrameCount();
        int index = frameIndex;
        // Folds an index past the end back by whole sequence lengths, so 7 with 3 frames becomes
        // 1; negative indexes pass through unchanged.
        while (index >= frameCount) {
            index -= frameCount;
        }
        this.frameIndex = index;
        this.frameTimer = 0;
        return index;
    }

    public final int getFrameTile() {
        if (this.sprite == null || this.sequenceIndex == TileAnimator.NONE) {
            return -1;
        }
        return this.sprite.getFrameId(this.sequenceIndex, this.frameIndex);
    }

    /**
     * Swaps orientation pairs 1 and 2, 4 and 5, and 6 and 7, and keeps 0 and 3. A value outside 0
     * to 7 leaves the current transform.
     */
    public final void setTransform(final int orientation) {
        switch (orientation) {
            case 0: {
                this.transform = 0;
                break;
            }
            case 1: {
                this.transform = 2;
                break;
            }
            case 2: {
                this.transform = 1;
                break;
            }
            case 3: {
                this.transform = 3;
                break;
            }
            case 4: {
                this.transform = 5;
                break;
            }
            case 5: {
                this.transform = 4;
                break;
            }
            case 6: {
                this.transform = 7;
                break;
            }
            case 7: {
                this.transform = 6;
                break;
            }
        }
    }

    public final int getFrameCount() {
        if (this.sequenceIndex >= 0) {
            return this.sprite.getFrameCount(this.sequenceIndex);
        }
        return -1;
    }

    public final boolean isEnded() {
        if (this.sequenceIndex < 0) {
            return true;
        }
        // A looping sequence reports false even after its last frame, because it restarts instead
        // of ending. A finite one reports true once update has passed the last frame on the last
        // pass.
        if (this.repeatsLeft < 0) {
            return false;
        }
        return this.ended;
    }

    public final void draw() {
        if (this.sequenceIndex >= 0) {
            // The anchor is set on the shared Sprite2 only for this draw and then put back. Later
            // draws of the same Sprite2 keep its own anchor.
            if (this.anchor != -1) {
                final int savedAnchor = this.sprite.anchor;
                this.sprite.setAnchor(this.anchor);
                this.sprite.drawFrame(GameCanvas.screenGraphics, this.sequenceIndex, this.frameIndex, this.originX, this.originY, this.transform, 0, 0);
                this.sprite.setAnchor(savedAnchor);
                return;
            }
            this.sprite.drawFrame(GameCanvas.screenGraphics, this.sequenceIndex, this.frameIndex, this.originX, this.originY, this.transform, 0, 0);
        }
    }

    /**
     * Checks the timer before adding elapsed, so a frame changes on the call after its time is
     * reached, and at most one frame advances per call, with the excess carried over. With a
     * duration of 3 (120 units) and 50 per call, the timer reads 0, 50, 100 and 150. The fourth
     * call advances the frame and leaves 30 + 50 = 80.
     */
    public final void update(final int elapsed) {
        if (this.ended || this.sequenceIndex < 0) {
            return;
        }
        int frameDuration;
        if ((frameDuration = ((this.sequenceIndex >= 0) ? (this.sprite.getFrameDuration(this.sequenceIndex, this.frameIndex) * TileAnimator.TIME_SCALE) : 0)) == 0) {
            // A zero duration holds the frame, and the timer stops growing.
            return;
        }
        if (this.frameTimer >= frameDuration) {
            this.frameTimer -= frameDuration;
            if (this.frameIndex < this.sprite.getFrameCount(this.sequenceIndex) - 1) {
                ++this.frameIndex;
            }
            else if (this.repeatsLeft == 0) {
                // On the last pass the sequence stays on its final frame.
                this.ended = true;
            }
            else {
                // Negative counts restart without counting down.
                if (this.repeatsLeft > 0) {
                    --this.repeatsLeft;
                }
                this.frameIndex = 0;
            }
        }
        this.frameTimer += elapsed;
    }

    public final void run() {
    }

    public static boolean isBusy() {
        return false;
    }

    public static int findFreeSlot() {
        return -1;
    }

    /**
     * loadSlot, resetSlot and drawSlot do nothing until this has run. setScroll and getScrollY
     * index the slot arrays without that check.
     */
    public static void init() {
        TileAnimator.layout = new int[8];
        TileAnimator.slots = new int[TileAnimator.SLOT_COUNT][16];
        TileAnimator.slotData = new byte[TileAnimator.SLOT_COUNT][2][];
        TileAnimator.slotImages = new Image[TileAnimator.SLOT_COUNT][1];
        TileAnimator.slotGraphics = new Graphics[TileAnimator.SLOT_COUNT][1];
        TileAnimator.slotSequences = new Sprite2[TileAnimator.SLOT_COUNT];
        TileAnimator.layout[0] = 128;
        TileAnimator.layout[1] = 128;
        TileAnimator.layout[2] = 12;
        TileAnimator.layout[4] = 0;
        TileAnimator.layout[5] = 12;
        TileAnimator.layout[7] = 0;
        TileAnimator.initialized = true;
    }

    private static final void setSlotFlag(final int slot, final int flag, final boolean set) {
        if (set) {
            TileAnimator.slots[slot][15] |= flag;
        }
        else {
            TileAnimator.slots[slot][15] &= ~flag;
        }
    }

    /**
     * Always fills slot 0. The header's first two 16-bit values are the map's columns and rows,
     * and the map's pixel size is those times the tile size.
     */
    public static void loadSlot(final int layer, final byte[] header, final byte[] tiles, final Sprite2 sprite) {
        if (!TileAnimator.initialized) {
            return;
        }
        resetSlot(0, false);
        TileAnimator.slotData[0][0] = tiles;
        TileAnimator.slotData[0][1] = null;
        TileAnimator.slots[0][2] = GameCanvas.readShort(header, 0);
        TileAnimator.slots[0][3] = GameCanvas.readShort(header, 2);
        TileAnimator.slots[0][5] = TileAnimator.slots[0][2] * TileAnimator.layout[2];
        TileAnimator.slots[0][6] = TileAnimator.slots[0][3] * TileAnimator.layout[5];
        TileAnimator.slotSequences[0] = sprite;
        try {
            final int remainderX = TileAnimator.layout[0] % TileAnimator.layout[2];
            final int baseWidth = TileAnimator.layout[0] - remainderX;
            int extraColumn;
            if (remainderX != 0) {
                extraColumn = 1;
            }
            else {
                extraColumn = 0;
            }
            // The buffer is the view rounded down to whole tiles plus one tile, and one more tile
            // when the view is not a whole number of tiles: 128 - 8 = 120, plus 2 * 12, gives 144.
            TileAnimator.slots[0][7] = baseWidth + (1 + extraColumn) * TileAnimator.layout[2];
            final int remainderY = TileAnimator.layout[1] % TileAnimator.layout[5];
            final int baseHeight = TileAnimator.layout[1] - remainderY;
            int extraRow;
            if (remainderY != 0) {
                extraRow = 1;
            }
            else {
                extraRow = 0;
            }
            TileAnimator.slots[0][8] = baseHeight + (1 + extraRow) * TileAnimator.layout[5];
            // A buffer that already has this size is reused. Flag 4 (buffered) is set only if no
            // exception is thrown; otherwise drawSlot draws the slot straight to the screen.
            if (TileAnimator.slotImages[0][0] == null || TileAnimator.slotImages[0][0].getWidth() != TileAnimator.slots[0][7] || TileAnimator.slotImages[0][0].getHeight() != TileAnimator.slots[0][8]) {
                TileAnimator.slotImages[0][0] = Image.createImage(TileAnimator.slots[0][7], TileAnimator.slots[0][8]);
                TileAnimator.slotGraphics[0][0] = TileAnimator.slotImages[0][0].getGraphics();
            }
            setSlotFlag(0, 4, true);
        }
        catch (Exception ex) {}
        // No rows or columns count as buffered yet, so at a scroll of 0, 0 the first buffered
        // drawSlot fills all 12 rows.
        TileAnimator.slots[0][9] = -1;
        TileAnimator.slots[0][10] = -1;
        TileAnimator.slots[0][11] = -1;
        TileAnimator.slots[0][12] = -1;
        // drawSlot skips the slot unless both of these are 1.
        TileAnimator.slots[0][0] = 1;
        TileAnimator.slots[0][1] = 1;
        TileAnimator.slots[0][13] = 0;
        TileAnimator.slots[0][14] = 0;
        // Wrapping (1, 2) and the bottom-up Y scroll (8) end up off. 16 and 32 end up on: under
        // them setScroll clamps the scroll to the map, and drawSlot and drawTiles skip their own
        // edge handling.
        setSlotFlag(0, 1, false);
        setSlotFlag(0, 16, true);
        setSlotFlag(0, 2, false);
        setSlotFlag(0, 32, true);
        setSlotFlag(0, 8, false);
    }

    /**
     * Zeroing the int array also clears the enable values and flags, so the slot is not drawn
     * until it is loaded again. Images survive unless reallocateImages is true, which lets
     * loadSlot reuse a buffer of the same size.
     */
    public static void resetSlot(final int slot, final boolean reallocateImages) {
        if (!TileAnimator.initialized) {
            return;
        }
        TileAnimator.slots[slot] = new int[16];
        if (reallocateImages) {
            TileAnimator.slotImages[slot] = new Image[1];
            TileAnimator.slotGraphics[slot] = new Graphics[1];
        }
        TileAnimator.slotData[slot] = new byte[2][];
        TileAnimator.slotSequences[slot] = null;
    }

    public static void drawSlot(Graphics screenGraphics, int x, int y, final int slot) {
        if (!TileAnimator.initialized) {
            return;
        }
        final int viewWidth = TileAnimator.layout[0];
        final int viewHeight = TileAnimator.layout[1];
        if (slot == -1) {
            // -1 draws every slot in index order at the same position, so later slots cover
            // earlier ones.
            for (int i = 0; i < TileAnimator.SLOT_COUNT; ++i) {
                drawSlot(screenGraphics, x, y, i);
            }
            return;
        }
        final int[] info = TileAnimator.slots[slot];
        if (info[0] != 1 || info[1] != 1) {
            return;
        }
        int scrollX = info[13];
        int scrollY = info[14];
        if ((TileAnimator.slots[slot][15] & 0x4) != 0x0) {
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            if (screenGraphics != null) {
                clipX = screenGraphics.getClipX();
                clipY = screenGraphics.getClipY();
                clipWidth = screenGraphics.getClipWidth();
                clipHeight = screenGraphics.getClipHeight();
            }
            int alignedX = scrollX;
            int alignedY = scrollY;
            // Moves a negative scroll back one tile before dividing, since integer division
            // truncates toward zero: -5 gives -17 / 12 = -1 rather than 0.
            if (scrollX < 0) {
                alignedX -= TileAnimator.layout[2];
            }
            if (scrollY < 0) {
                alignedY -= TileAnimator.layout[5];
            }
            final int firstColumn = alignedX / TileAnimator.layout[2];
            final int firstRow = alignedY / TileAnimator.layout[5];
            // The range spans the buffer, not just the view: a 144-pixel buffer of 12-pixel tiles
            // covers firstColumn to firstColumn + 11.
            final int lastColumn = firstColumn + info[7] / TileAnimator.layout[2] - 1;
            final int lastRow = firstRow + info[8] / TileAnimator.layout[5] - 1;
            // Rows that are not yet in the buffer
            int rowStart = 0;
            int rowEnd = 0;
            if (info[10] == firstRow && info[12] == lastRow) {
                rowStart = (rowEnd = 0);
            }
            else if (info[10] >= firstRow && info[12] >= lastRow) {
                if (info[10] > lastRow) {
                    rowStart = firstRow;
                    rowEnd = lastRow;
                }
                else {
                    rowStart = firstRow;
                    rowEnd = info[10] - 1;
                }
            }
            else if (info[12] < firstRow) {
                rowStart = firstRow;
                rowEnd = lastRow;
            }
            else {
                rowStart = info[12] + 1;
                rowEnd = lastRow;
            }
            // Columns follow the same cases as the rows.
            if (info[9] != firstColumn || info[11] != lastColumn) {
                int columnStart;
                int columnEnd;
                if (info[9] >= firstColumn && info[11] >= lastColumn) {
                    if (info[9] > lastColumn) {
                        columnStart = firstColumn;
                        columnEnd = lastColumn;
                    }
                    else {
                        columnStart = firstColumn;
                        columnEnd = info[9] - 1;
                    }
                }
                else if (info[11] < firstColumn) {
                    columnStart = firstColumn;
                    columnEnd = lastColumn;
                }
                else {
                    columnStart = info[11] + 1;
                    columnEnd = lastColumn;
                }
                // New columns are drawn only for the rows that the row step below will not redraw,
                // so the corner is not drawn twice. Moving one tile right and down from rows and
                // columns 0 to 11, column 12 gets rows 1 to 11 here (rowCount 10). Row 12 then
                // gets columns 1 to 12.
                int rowCount = lastRow - firstRow;
                int rowFrom = firstRow;
                if (info[10] != firstRow || info[12] != lastRow) {
                    // When the new rows sit at the top, the column refresh starts below them.
                    if (info[10] >= firstRow && info[12] >= lastRow) {
                        rowCount -= rowEnd - rowStart + 1;
                        rowFrom += rowEnd - rowStart + 1;
                    }
                    else {
                        rowCount -= rowEnd - rowStart + 1;
                    }
                }
                // rowCount is negative when every row is new, and the row step then covers the new
                // columns as well.
                if (rowCount >= 0) {
                    drawTiles(TileAnimator.slotGraphics[slot][0], slot, columnStart, rowFrom, columnEnd - columnStart, rowCount, 0, 0);
                }
                info[9] = firstColumn;
                info[11] = lastColumn;
            }
            if (info[10] != firstRow || info[12] != lastRow) {
                drawTiles(TileAnimator.slotGraphics[slot][0], slot, firstColumn, rowStart, lastColumn - firstColumn, rowEnd - rowStart, 0, 0);
                info[10] = firstRow;
                info[12] = lastRow;
            }
            // A null Graphics only refreshes the buffer.
            if (screenGraphics == null) {
                return;
            }
            boolean clamped = false;
            // Without wrapping or setScroll clamping on this axis, an out-of-map scroll is clamped
            // and the overflow moves the drawing instead. A scrollX of -10 draws from buffer x 0
            // ten pixels further right, and clamped makes drawRegion also clip to the canvas.
            if ((TileAnimator.slots[slot][15] & 0x11) == 0x0) {
                if (scrollX < 0) {
                    x -= scrollX;
                    scrollX = 0;
                    clamped = true;
                }
                else if (scrollX > info[5] - viewWidth) {
                    x -= scrollX - (info[5] - viewWidth);
                    scrollX = info[5] - viewWidth;
                    clamped = true;
                }
            }
            else {
                // A negative scroll is raised by whole buffer widths so the modulo below stays
                // non-negative.
                while (scrollX < 0) {
                    scrollX += info[7];
                }
            }
            if ((TileAnimator.slots[slot][15] & 0x22) == 0x0) {
                if (scrollY < 0) {
                    y -= scrollY;
                    scrollY = 0;
                    clamped = true;
                }
                else if (scrollY > info[6] - viewHeight) {
                    y -= scrollY - (info[6] - viewHeight);
                    scrollY = info[6] - viewHeight;
                    clamped = true;
                }
            }
            else {
                while (scrollY < 0) {
                    scrollY += info[8];
                }
            }
            // Gives where the view starts and ends inside the wrapping buffer. With a 144-pixel
            // buffer and scrollX 100, offsetX is 100 and endX is 228 % 144 = 84, so the view
            // splits into 44 pixels from buffer x 100 and 84 pixels from buffer x 0.
            final int offsetX = scrollX % info[7];
            final int offsetY = scrollY % info[8];
            final int endX = (scrollX + viewWidth) % info[7];
            final int endY = (scrollY + viewHeight) % info[8];
            // The buffer wraps around, so the view may need up to four pieces
            GameCanvas.setClipRegion(screenGraphics, clipX, clipY, clipWidth, clipHeight);
            if (endX > offsetX) {
                if (endY > offsetY) {
                    drawRegion(screenGraphics, slot, offsetX, offsetY, viewWidth, viewHeight, x + 0, y + 0, clamped);
                }
                else {
                    drawRegion(screenGraphics, slot, offsetX, offsetY, viewWidth, viewHeight - endY, x + 0, y + 0, clamped);
                    // Each drawRegion narrows the clip, so the saved clip is put back before the
                    // next piece and again at the end.
                    GameCanvas.setClipRegion(screenGraphics, clipX, clipY, clipWidth, clipHeight);
                    drawRegion(screenGraphics, slot, offsetX, 0, viewWidth, endY, x + 0, viewHeight - endY + y, clamped);
                }
            }
            else if (endY > offsetY) {
                drawRegion(screenGraphics, slot, offsetX, offsetY, viewWidth - endX, viewHeight, x + 0, y + 0, clamped);
                GameCanvas.setClipRegion(screenGraphics, clipX, clipY, clipWidth, clipHeight);
                drawRegion(screenGraphics, slot, 0, offsetY, endX, viewHeight, viewWidth - endX + x, y + 0, clamped);
            }
            else {
                drawRegion(screenGraphics, slot, offsetX, offsetY, viewWidth - endX, viewHeight - endY, x + 0, y + 0, clamped);
                GameCanvas.setClipRegion(screenGraphics, clipX, clipY, clipWidth, clipHeight);
                drawRegion(screenGraphics, slot, offsetX, 0, viewWidth - endX, endY, x + 0, viewHeight - endY + y, clamped);
                GameCanvas.setClipRegion(screenGraphics, clipX, clipY, clipWidth, clipHeight);
                drawRegion(screenGraphics, slot, 0, offsetY, endX, viewHeight - endY, viewWidth - endX + x, y + 0, clamped);
                GameCanvas.setClipRegion(screenGraphics, clipX, clipY, clipWidth, clipHeight);
                drawRegion(screenGraphics, slot, 0, 0, endX, endY, viewWidth - endX + x, viewHeight - endY + y, clamped);
            }
            GameCanvas.setClipRegion(screenGraphics, clipX, clipY, clipWidth, clipHeight);
            return;
        }
        else {
            if (screenGraphics == null) {
                return;
            }
            int alignedX = scrollX;
            int alignedY = scrollY;
            if (scrollX < 0) {
                alignedX -= TileAnimator.layout[2];
            }
            if (scrollY < 0) {
                alignedY -= TileAnimator.layout[5];
            }
            final int firstColumn = alignedX / TileAnimator.layout[2];
            final int firstRow = alignedY / TileAnimator.layout[5];
            // Covers the view rounded up to whole tiles, 11 for 128 / 12. drawTiles draws one more
            // than it is given, which covers a view that starts partway into a tile.
            int columns = viewWidth / TileAnimator.layout[2];
            if (columns * TileAnimator.layout[2] < viewWidth) {
                ++columns;
            }
            int rows = viewHeight / TileAnimator.layout[5];
            if (rows * TileAnimator.layout[5] < viewHeight) {
                ++rows;
            }
            // A scrollX of 30 gives firstColumn 2, drawn at x - 6, so its first 6 pixels fall left
            // of the view.
            drawTiles(screenGraphics, slot, firstColumn, firstRow, columns, rows, firstColumn * TileAnimator.layout[2] - scrollX + x, firstRow * TileAnimator.layout[5] - scrollY + y);
        }
    }

    /**
     * Draws the whole buffer image, shifted so srcX, srcY lands on destX, destY, with the clip
     * narrowed to the piece; anchor 0 is top-left in MIDP. The caller restores the clip
     * afterwards.
     */
    private static void drawRegion(final Graphics graphics, final int slot, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY, final boolean clipToScreen) {
        final int canvasWidth = GameCanvas.canvasWidth;
        final int canvasHeight = GameCanvas.canvasHeight;
        if (!clipToScreen) {
            GameCanvas.intersectClip(graphics, destX, destY, width, height);
            graphics.drawImage(TileAnimator.slotImages[slot][0], destX - srcX, destY - srcY, 0);
            return;
        }
        // Clamped views skip pieces that lie wholly off the canvas and also clip to the canvas.
        if (destX <= canvasWidth && destY <= canvasHeight && destX + width >= 0 && destY + height >= 0) {
            GameCanvas.intersectClip(graphics, destX, destY, width, height);
            GameCanvas.intersectClip(graphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            graphics.drawImage(TileAnimator.slotImages[slot][0], destX - srcX, destY - srcY, 0);
        }
    }

    /**
     * columns and rows are one less than the counts drawn, so 0, 0 draws one tile. Cells are
     * row-major, with 16-bit tile numbers, and 65535 leaves a cell empty. The optional byte layer
     * gives a per-cell value passed to the Sprite2.
     */
    private static void drawTiles(final Graphics graphics, final int slot, int column, int row, int columns, int rows, int x, int y) {
        final boolean buffered = (TileAnimator.slots[slot][15] & 0x4) != 0x0;
        final boolean wrapX = (TileAnimator.slots[slot][15] & 0x1) != 0x0;
        final boolean wrapY = (TileAnimator.slots[slot][15] & 0x2) != 0x0;
        final int mapColumns = TileAnimator.slots[slot][2];
        final int mapRows = TileAnimator.slots[slot][3];
        final int tileWidth = TileAnimator.layout[2];
        final int tileHeight = TileAnimator.layout[5];
        if (buffered) {
            // In the buffer, drawing starts at the column's place in the wrapped buffer: column 13
            // lands at 156 % 144 = 12. A negative result is raised by one buffer width.
            x += column * TileAnimator.layout[2] % TileAnimator.slots[slot][7];
            y += row * TileAnimator.layout[5] % TileAnimator.slots[slot][8];
            if (x < 0) {
                x += TileAnimator.slots[slot][7];
            }
            if (y < 0) {
                y += TileAnimator.slots[slot][8];
            }
        }
        // A wrapping axis folds the start into the map. Otherwise, unless flag 16 is set, the
        // block is trimmed at the map edges, and a negative start moves the drawing right past the
        // trimmed tiles.
        if (wrapX) {
            while (column < 0) {
                column += mapColumns;
            }
            while (column >= mapColumns) {
                column -= mapColumns;
            }
        }
        else if ((TileAnimator.slots[slot][15] & 0x10) == 0x0) {
            if (column < 0) {
                x -= column * tileWidth;
                columns += column;
                column = 0;
                if (buffered && x >= TileAnimator.slots[slot][7]) {
                    x = 0;
                }
            }
            if (column + columns >= mapColumns) {
                // columns stays one less than the count, so the last column drawn is the map's
                // last.
                columns = mapColumns - column - 1;
            }
            if (columns < 0) {
                return;
            }
        }
        if (wrapY) {
            while (row < 0) {
                row += mapRows;
            }
            while (row >= mapRows) {
                row -= mapRows;
            }
        }
        else if ((TileAnimator.slots[slot][15] & 0x20) == 0x0) {
            if (row < 0) {
                y -= row * tileHeight;
                rows += row;
                row = 0;
                if (buffered && y >= TileAnimator.slots[slot][8]) {
                    y = 0;
                }
            }
            if (row + rows >= mapRows) {
                rows = mapRows - row - 1;
            }
            if (rows < 0) {
                return;
            }
        }
        int drawY = y;
        // The post-decrement runs rows + 1 times, matching the count-minus-one convention.
        while (rows-- >= 0) {
            int drawX = x;
            int remaining = columns;
            int currentColumn = column;
            while (remaining-- >= 0) {
                final int cell = currentColumn + row * mapColumns;
                // Cells past the end of the map are skipped.
                if (cell < mapColumns * mapRows) {
                    final int tile = readTile(slot, 0, cell, true);
                    if (tile != 65535) {
                        int cellTransform;
                        if (TileAnimator.slotData[slot][1] == null) {
                            cellTransform = 0;
                        }
                        else {
                            cellTransform = readTile(slot, 1, cell, false);
                        }
                        // In the other tile mode, bits 0 and 1 of the cell value move the draw
                        // point one tile right and one tile down before drawTileTransformed.
                        if (TileAnimator.slotSequences[slot].getTileMode() == 0) {
                            TileAnimator.slotSequences[slot].drawTile(graphics, tile, drawX, drawY, cellTransform);
                        }
                        else {
                            int tileX = drawX;
                            int tileY = drawY;
                            if ((cellTransform & 0x1) != 0x0) {
                                tileX += tileWidth;
                            }
                            if ((cellTransform & 0x2) != 0x0) {
                                tileY += tileHeight;
                            }
                            TileAnimator.slotSequences[slot].drawTileTransformed(graphics, tile, tileX, tileY, cellTransform, 0, 0);
                        }
                    }
                }
                drawX += tileWidth;
                // A non-wrapping map ends the row at its last column, and a wrapping one continues
                // from column 0. In the buffer, drawing past its width continues at x 0.
                if (++currentColumn >= mapColumns) {
                    if (!wrapX) {
                        break;
                    }
                    currentColumn = 0;
                }
                if (!buffered || drawX < TileAnimator.slots[slot][7]) {
                    continue;
                }
                drawX = 0;
            }
            drawY += tileHeight;
            // Rows end or wrap the same way.
            if (++row >= mapRows) {
                if (!wrapY) {
                    break;
                }
                row = 0;
            }
            if (!buffered || drawY < TileAnimator.slots[slot][8]) {
                continue;
            }
            drawY = 0;
        }
    }

    /**
     * Always writes slot 0. Flag 8 measures Y from the map's bottom: with a 240-pixel-tall map and
     * a 128 view, scrollY 0 becomes 112.
     */
    public static final void setScroll(final int layer, final int scrollX, int scrollY) {
        TileAnimator.slots[0][13] = scrollX;
        if ((TileAnimator.slots[0][15] & 0x8) != 0x0) {
            scrollY = TileAnimator.slots[0][6] - TileAnimator.layout[1] - scrollY;
        }
        TileAnimator.slots[0][14] = scrollY;
        // Flags 16 and 32 clamp the stored scroll to between 0 and map size - view - 1, so a
        // 240-pixel map with a 128 view allows at most 111.
        if ((TileAnimator.slots[0][15] & 0x10) != 0x0) {
            if (TileAnimator.slots[0][13] < 0) {
                TileAnimator.slots[0][13] = 0;
            }
            else if (TileAnimator.slots[0][13] + TileAnimator.layout[0] >= TileAnimator.slots[0][5]) {
                TileAnimator.slots[0][13] = TileAnimator.slots[0][5] - TileAnimator.layout[0] - 1;
            }
        }
        if ((TileAnimator.slots[0][15] & 0x20) != 0x0) {
            if (TileAnimator.slots[0][14] < 0) {
                TileAnimator.slots[0][14] = 0;
            }
            else if (TileAnimator.slots[0][14] + TileAnimator.layout[1] >= TileAnimator.slots[0][6]) {
                TileAnimator.slots[0][14] = TileAnimator.slots[0][6] - TileAnimator.layout[1] - 1;
            }
        }
    }

    /**
     * Undoes the flag-8 flip, so callers get back the value they gave setScroll unless it was
     * clamped.
     */
    public static final int getScrollY() {
        if ((TileAnimator.slots[0][15] & 0x8) != 0x0) {
            return TileAnimator.slots[0][6] - TileAnimator.layout[1] - TileAnimator.slots[0][14];
        }
        return TileAnimator.slots[0][14];
    }

    /**
     * Wide reads take a 16-bit value at index * 2 through GameCanvas.readShort, masked to 0 to
     * 65535; narrow reads take one byte as 0 to 255.
     */
    private static int readTile(final int slot, final int layer, final int index, final boolean wide) {
        if (wide) {
            return GameCanvas.readShort(TileAnimator.slotData[slot][layer], index << 1) & 0xFFFF;
        }
        return TileAnimator.slotData[slot][layer][index] & 0xFF;
    }
}
