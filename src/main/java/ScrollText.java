/*
 * Shows wrapped text inside a tiled sprite frame with paging and blinking scroll arrows.
 * loadSprites must run before setContent, because setContent divides by frame sizes taken from the
 * sprite sheet and would throw ArithmeticException while they are 0. setContent wraps the text and
 * fills the layout fields, paint draws the frame, the current page and the arrows from them, and
 * handleInput moves scrollOffset one page at a time. Most layout fields are static, so every
 * instance shares the geometry of the last setContent call, and the static getters expose it
 * without an instance.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText extends Widget
{
    public static int fillColor = 0x121B22;
    private int arrowColor = 0xFEE39A;
    public boolean centered = true;
    private static int centerX = 0;
    private static int centerY = 0;
    private static int outerWidth = 0;
    private static int outerHeight = 0;
    private boolean frozen = false;
    private static int textAreaX = 0;
    private static int textAreaY = 0;
    private static int textAreaWidth = 0;
    private static int textAreaHeight = 0;
    private static int linesPerView = 0;
    private static int rightMargin = 0;
    private static int arrowSize = 0;
    private int lineHeight = 0;
    private int lineGap = 2;
    private int innerCols = 0;
    private int innerRows = 0;
    private int scrollOffset = 0;
    private String[] lines = null;
    private int lineCount = 0;
    public Sprite2 sprites;
    public int topEdgeHeight;
    private int topTileWidth;
    public int bottomEdgeHeight;
    private int bottomTileWidth;
    private int leftEdgeWidth;
    private int leftTileHeight;
    private int rightEdgeWidth;
    private int rightTileHeight;
    private int cornerWidth;
    private int cornerHeight;
    
    public ScrollText() {
    }
    
    public ScrollText(final byte yPos) {
        super(0);
        // Font 0 is passed to every GameCanvas text call in this class.
        this.lineHeight = GameCanvas.getFontHeight(this.font = 0);
        // rightMargin and arrowSize are static, so this assignment also changes them for every
        // other instance.
        this.rightMargin = 7;
        this.arrowSize = 4;
    }
    
    public void setContent(final String text, final int y, final int w, final int h, final boolean centered) {
        this.frozen = false;
        this.lineHeight = GameCanvas.getFontHeight(this.font = 0);
        this.lineGap = 2;
        // Width left for text after both side borders, the right margin and 8 more pixels; w 100 with
        // 6-pixel borders gives 100 - 12 - 7 - 8 = 73.
        ScrollText.textAreaWidth = w - (this.leftEdgeWidth + this.rightEdgeWidth) - this.rightMargin - 8;
        ScrollText.textAreaHeight = h - (this.topEdgeHeight + this.bottomEdgeHeight);
        this.lines = GameCanvas.wrapText(text, ScrollText.textAreaWidth, this.font, 200);
        this.lineCount = this.lines.length;
        // 64 is half of the 128-pixel clip that paint restores, so the frame is always centred
        // horizontally.
        ScrollText.centerX = 64;
        ScrollText.centerY = y;
        ScrollText.outerWidth = w + 6;
        ScrollText.outerHeight = h;
        ScrollText.textAreaX = ScrollText.centerX - (w >> 1) + (this.leftEdgeWidth + 8);
        // Tile counts get one extra tile so a partial last tile covers the remainder; outerWidth
        // 106 with 16-pixel tiles gives 106 / 16 + 1 = 7 tiles, spanning 112 pixels.
        this.innerCols = ScrollText.outerWidth / this.topTileWidth + 1;
        this.innerRows = ScrollText.outerHeight / this.leftEdgeWidth + 1;
        this.scrollOffset = 0;
        // The line pitch is font height plus lineGap; a 60-pixel area with 10-pixel font gives
        // 60 / 12 = 5 lines.
        ScrollText.linesPerView = (byte)(ScrollText.textAreaHeight / (GameCanvas.getFontHeight(this.font) + this.lineGap));
        // Subtraction binds tighter than the shift, so half of the space left under the whole
        // lines is added to the area's top; a 64-pixel area holding 5 lines at a 12-pixel pitch
        // gets (64 - 60) >> 1 = 2 pixels of offset.
        ScrollText.textAreaY = ScrollText.centerY - (ScrollText.textAreaHeight >> 1) + (ScrollText.textAreaHeight - ScrollText.linesPerView * (GameCanvas.getFontHeight(this.font) + this.lineGap) >> 1);
        this.centered = centered;
    }
    
    @Override
    public void tick() {
        ++this.frame;
    }
    
    @Override
    public void loadSprites() {
        this.sprites = GameCanvas.loadSprite(1, true, true);
        this.topTileWidth = this.sprites.getFrameWidth(4);
        this.topEdgeHeight = this.sprites.getFrameHeight(4);
        this.bottomTileWidth = this.sprites.getFrameWidth(5);
        this.bottomEdgeHeight = this.sprites.getFrameHeight(5);
        this.leftEdgeWidth = this.sprites.getFrameWidth(6);
        this.leftTileHeight = this.sprites.getFrameHeight(6);
        this.rightEdgeWidth = this.sprites.getFrameWidth(7);
        this.rightTileHeight = this.sprites.getFrameHeight(7);
        this.cornerWidth = this.sprites.getFrameWidth(0);
        this.cornerHeight = this.sprites.getFrameHeight(0);
    }
    
    @Override
    public void paint(final Graphics g) {
        // Fills the inner area, extended 2 pixels under each border so no gap shows between fill
        // and edge tiles.
        g.setColor(this.fillColor);
        g.fillRect(ScrollText.centerX - (ScrollText.outerWidth >> 1) + this.leftEdgeWidth - 2, ScrollText.centerY - (ScrollText.outerHeight >> 1) + this.topEdgeHeight - 2, ScrollText.outerWidth - this.leftEdgeWidth - this.rightEdgeWidth + 4, ScrollText.outerHeight - this.topEdgeHeight - this.bottomEdgeHeight + 4);
        // The clip trims half a corner width on each side so the top and bottom tiles stop where
        // the corner sprites will cover them.
        g.setClip(ScrollText.centerX - (ScrollText.outerWidth >> 1) + (this.cornerWidth >> 1), ScrollText.centerY - (ScrollText.outerHeight >> 1), ScrollText.outerWidth - this.cornerWidth, ScrollText.outerHeight);
        for (int col = 0; col < this.innerCols; ++col) {
            this.sprites.drawFrame(g, 4, ScrollText.centerX - (ScrollText.outerWidth >> 1) + col * this.topTileWidth, ScrollText.centerY - (ScrollText.outerHeight >> 1), 0, 0, 0);
            this.sprites.drawFrame(g, 5, ScrollText.centerX - (ScrollText.outerWidth >> 1) + col * this.bottomTileWidth, ScrollText.centerY + (ScrollText.outerHeight >> 1), 0, 0, 0);
        }
        g.setClip(ScrollText.centerX - (ScrollText.outerWidth >> 1), ScrollText.centerY - (ScrollText.outerHeight >> 1) + (this.cornerHeight >> 1), ScrollText.outerWidth, ScrollText.outerHeight - this.cornerHeight);
        for (int row = 0; row < this.innerRows; ++row) {
            this.sprites.drawFrame(g, 6, ScrollText.centerX - (ScrollText.outerWidth >> 1), ScrollText.centerY - (ScrollText.outerHeight >> 1) + row * this.leftTileHeight, 0, 0, 0);
            this.sprites.drawFrame(g, 7, ScrollText.centerX + (ScrollText.outerWidth >> 1), ScrollText.centerY - (ScrollText.outerHeight >> 1) + row * this.rightTileHeight, 0, 0, 0);
        }
        // The clip is reset before the corners are drawn so they are not cut by the edge clips.
        g.setClip(0, 0, 128, 128);
        this.sprites.drawFrame(g, 0, ScrollText.centerX - (ScrollText.outerWidth >> 1) + this.leftEdgeWidth, ScrollText.centerY - (ScrollText.outerHeight >> 1) + this.topEdgeHeight, 0, 0, 0);
        this.sprites.drawFrame(g, 1, ScrollText.centerX + (ScrollText.outerWidth >> 1) - this.rightEdgeWidth, ScrollText.centerY - (ScrollText.outerHeight >> 1) + this.topEdgeHeight, 0, 0, 0);
        this.sprites.drawFrame(g, 2, ScrollText.centerX + (ScrollText.outerWidth >> 1) - this.rightEdgeWidth, ScrollText.centerY + (ScrollText.outerHeight >> 1) - this.bottomEdgeHeight, 0, 0, 0);
        this.sprites.drawFrame(g, 3, ScrollText.centerX - (ScrollText.outerWidth >> 1) + this.leftEdgeWidth, ScrollText.centerY + (ScrollText.outerHeight >> 1) - this.bottomEdgeHeight, 0, 0, 0);
        // The font frame is switched to 0 for the text and restored at the end of paint.
        final int savedFrame = GameCanvas.getFontFrame(this.font);
        GameCanvas.setFontFrame(this.font, 0);
        int line = 0;
        int startY = 0;
        int visibleLines = 0;
        // Centred mode places the block of lines shown on the page around centerY; 3 remaining
        // lines at a 12-pixel pitch with centerY 64 start at 64 - 18 = 46.
        if (this.centered) {
            // count the lines shown on this page to center them vertically
            for (int index = this.scrollOffset; index < this.lineCount && visibleLines < ScrollText.linesPerView; ++visibleLines, ++index) {}
            startY = ScrollText.centerY - (visibleLines * (this.lineHeight + this.lineGap) >> 1);
        }
        // Any exception while drawing lines, such as a null lines array before setContent, is
        // dropped so the arrows, font restore and clip reset still run.
        try {
            for (int index = this.scrollOffset; index < this.lineCount && line < ScrollText.linesPerView; ++line, ++index) {
                if (this.centered) {
                    GameCanvas.drawAlignedText(g, this.lines[index], ScrollText.textAreaX, startY + (this.lineHeight + this.lineGap) * line, ScrollText.textAreaWidth, 3, this.font);
                }
                else {
                    GameCanvas.drawAlignedText(g, this.lines[index], ScrollText.textAreaX - 6, ScrollText.textAreaY + (this.lineHeight + this.lineGap) * line, ScrollText.textAreaWidth, 4, this.font);
                }
            }
        }
        catch (Exception ex) {}
        // Arrows are hidden while frozen and on every tenth frame, which makes them blink.
        if (!this.frozen && this.frame % 10 != 0) {
            if (this.scrollOffset > 0) {
                GameCanvas.drawArrow(g, ScrollText.textAreaX + ScrollText.textAreaWidth - 2, ScrollText.textAreaY + 1, 0, this.arrowSize, this.arrowColor);
            }
            // The down arrow appears only while lines remain past the current page; its y is the
            // bottom of the last line slot, excluding the trailing gap, less the arrow size and 1
            // pixel.
            if (this.lineCount > ScrollText.linesPerView && this.scrollOffset < this.lineCount - ScrollText.linesPerView) {
                GameCanvas.drawArrow(g, ScrollText.textAreaX + ScrollText.textAreaWidth - 2, ScrollText.textAreaY + (ScrollText.linesPerView * (GameCanvas.getFontHeight(this.font) + this.lineGap) - this.lineGap) - this.arrowSize - 1, 1, this.arrowSize, this.arrowColor);
            }
        }
        GameCanvas.setFontFrame(this.font, savedFrame);
        g.setClip(0, 0, 128, 128);
    }
    
    @Override
    public void handleInput(final int key) {
        // The key argument is not read; key state is polled from GameCanvas.
        if (!this.frozen) {
            if (GameCanvas.isAnyKeyPressed(GameCanvas.keyUp)) {
                // keyUp pages back one full page, clamped at the first line.
                this.scrollOffset -= ScrollText.linesPerView;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }
            // Paging forward stops once the offset reaches lineCount - linesPerView; with 12 lines
            // and 5 per page the offsets go 0, 5, 10, and the last page shows 2 lines.
            if (GameCanvas.isAnyKeyPressed(GameCanvas.keyDown) && this.scrollOffset < this.lineCount - ScrollText.linesPerView) {
                this.scrollOffset += ScrollText.linesPerView;
            }
        }
        else {
            // While frozen, only keyContinue pages forward, and resetInput clears the pressed keys
            // so they are not handled again.
            if (GameCanvas.isAnyKeyPressed(GameCanvas.keyContinue) && this.scrollOffset < this.lineCount - ScrollText.linesPerView) {
                this.scrollOffset += ScrollText.linesPerView;
            }
            GameCanvas.resetInput();
        }
    }
    
    public static int getCenterX() {
        return ScrollText.centerX;
    }
    
    public static int getCenterY() {
        return ScrollText.centerY;
    }
    
    public static int getWidth() {
        return ScrollText.outerWidth;
    }
    
    public static int getHeight() {
        return ScrollText.outerHeight;
    }
    
    public static int getLinesPerPage() {
        return ScrollText.linesPerView;
    }
    
    /**
     * With fewer lines than one page the right side is negative, so this is true at once; with 12
     * lines and 5 per page it turns true at offset 10.
     */
    public boolean isAtEnd() {
        return this.scrollOffset >= this.lineCount - ScrollText.linesPerView;
    }
    
    /**
     * Freezing hides the arrows and limits paging to keyContinue; the next setContent call clears
     * it.
     */
    public void freeze() {
        this.frozen = true;
    }
}
