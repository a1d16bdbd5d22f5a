import javax.microedition.lcdui.Graphics;

/**
 * Paged text box with a tiled border. Layout lives in static fields, so every instance shares one
 * box and the static getters return the last layout set.
 */
public final class ScrollText extends Widget
{
    public static int borderColor = 0x121B22;
    private int scrollbarColor = 0xFEE39A;
    public boolean scrollMode = true;
    private static int centerX = 0;
    private static int centerY = 0;
    private static int outerWidth = 0;
    private static int outerHeight = 0;
    private boolean isIdle = false;
    private static int textAreaX = 0;
    private static int textAreaY = 0;
    private static int textAreaWidth = 0;
    private static int textAreaHeight = 0;
    private static int linesPerView = 0;
    private static int verticalSpacing = 0;
    private static int scrollbarHeight = 0;
    private int lineHeight = 0;
    private int scrollSpeed = 2;
    private int innerCols = 0;
    private int innerRows = 0;
    private int scrollOffset = 0;
    private String[] textBuffer = null;
    private int lineCount = 0;
    public Sprite2 sprites;
    public int borderThick;
    private int innerTilesPerTile;
    public int borderVThick;
    private int innerVTilesPerTile;
    private int borderEdge;
    private int innerEdgesPerEdge;
    private int vBorderEdge;
    private int vInnerEdgesPerEdge;
    private int innerMargin;
    private int outerMargin;
    
    public ScrollText() {
    }
    
    public ScrollText(final byte yPos) {
        super(0);
        // Font 0 is passed to every GameCanvas text call in this class.
        this.lineHeight = GameCanvas.getFontHeight(this.font = 0);
        this.verticalSpacing = 7;
        this.scrollbarHeight = 4;
    }
    
    public void setContent(final String text, final int y, final int w, final int h, final boolean isStatic) {
        this.isIdle = false;
        this.lineHeight = GameCanvas.getFontHeight(this.font = 0);
        this.scrollSpeed = 2;
        // Width left for text after both side borders, the spacing and 8 more pixels; w 100 with
        // 6-pixel borders gives 100 - 12 - 7 - 8 = 73.
        ScrollText.textAreaWidth = w - (this.borderEdge + this.vBorderEdge) - this.verticalSpacing - 8;
        ScrollText.textAreaHeight = h - (this.borderThick + this.borderVThick);
        // Call loadSprites first: the border sizes read here and the tile divisions below are zero
        // until then, and dividing by zero throws.
        this.textBuffer = GameCanvas.wrapText(text, ScrollText.textAreaWidth, this.font, 200);
        this.lineCount = this.textBuffer.length;
        ScrollText.centerX = 64;
        ScrollText.centerY = y;
        ScrollText.outerWidth = w + 6;
        ScrollText.outerHeight = h;
        ScrollText.textAreaX = ScrollText.centerX - (w >> 1) + (this.borderEdge + 8);
        this.innerCols = ScrollText.outerWidth / this.innerTilesPerTile + 1;
        this.innerRows = ScrollText.outerHeight / this.borderEdge + 1;
        this.scrollOffset = 0;
        // The line pitch is font height plus scrollSpeed; a 60-pixel area with 10-pixel font gives
        // 60 / 12 = 5 lines.
        ScrollText.linesPerView = (byte)(ScrollText.textAreaHeight / (GameCanvas.getFontHeight(this.font) + this.scrollSpeed));
        // Centers the leftover space: height 64, 5 lines of 12, centerY 64 gives 64 - 32 + (64 -
        // 60) / 2 = 34.
        ScrollText.textAreaY = ScrollText.centerY - (ScrollText.textAreaHeight >> 1) + (ScrollText.textAreaHeight - ScrollText.linesPerView * (GameCanvas.getFontHeight(this.font) + this.scrollSpeed) >> 1);
        this.scrollMode = isStatic;
    }
    
    @Override
    public void tick() {
        // Drives the arrow blinking in paint.
        ++this.frame;
    }
    
    @Override
    public void loadSprites() {
        this.sprites = GameCanvas.loadSprite(1, true, true);
        this.innerTilesPerTile = this.sprites.getFrameWidth(4);
        this.borderThick = this.sprites.getFrameHeight(4);
        this.innerVTilesPerTile = this.sprites.getFrameWidth(5);
        this.borderVThick = this.sprites.getFrameHeight(5);
        this.borderEdge = this.sprites.getFrameWidth(6);
        this.innerEdgesPerEdge = this.sprites.getFrameHeight(6);
        this.vBorderEdge = this.sprites.getFrameWidth(7);
        this.vInnerEdgesPerEdge = this.sprites.getFrameHeight(7);
        this.innerMargin = this.sprites.getFrameWidth(0);
        this.outerMargin = this.sprites.getFrameHeight(0);
    }
    
    @Override
    public void paint(final Graphics g) {
        g.setColor(this.borderColor);
        // The fill extends 2 pixels under each border so no gap shows between the fill and the
        // tiles.
        g.fillRect(ScrollText.centerX - (ScrollText.outerWidth >> 1) + this.borderEdge - 2, ScrollText.centerY - (ScrollText.outerHeight >> 1) + this.borderThick - 2, ScrollText.outerWidth - this.borderEdge - this.vBorderEdge + 4, ScrollText.outerHeight - this.borderThick - this.borderVThick + 4);
        // The clip stops the repeated edge tiles short of the corners by half a corner frame on
        // each side.
        g.setClip(ScrollText.centerX - (ScrollText.outerWidth >> 1) + (this.innerMargin >> 1), ScrollText.centerY - (ScrollText.outerHeight >> 1), ScrollText.outerWidth - this.innerMargin, ScrollText.outerHeight);
        for (int col = 0; col < this.innerCols; ++col) {
            this.sprites.drawFrame(g, 4, ScrollText.centerX - (ScrollText.outerWidth >> 1) + col * this.innerTilesPerTile, ScrollText.centerY - (ScrollText.outerHeight >> 1), 0, 0, 0);
            this.sprites.drawFrame(g, 5, ScrollText.centerX - (ScrollText.outerWidth >> 1) + col * this.innerVTilesPerTile, ScrollText.centerY + (ScrollText.outerHeight >> 1), 0, 0, 0);
        }
        g.setClip(ScrollText.centerX - (ScrollText.outerWidth >> 1), ScrollText.centerY - (ScrollText.outerHeight >> 1) + (this.outerMargin >> 1), ScrollText.outerWidth, ScrollText.outerHeight - this.outerMargin);
        for (int row = 0; row < this.innerRows; ++row) {
            this.sprites.drawFrame(g, 6, ScrollText.centerX - (ScrollText.outerWidth >> 1), ScrollText.centerY - (ScrollText.outerHeight >> 1) + row * this.innerEdgesPerEdge, 0, 0, 0);
            this.sprites.drawFrame(g, 7, ScrollText.centerX + (ScrollText.outerWidth >> 1), ScrollText.centerY - (ScrollText.outerHeight >> 1) + row * this.vInnerEdgesPerEdge, 0, 0, 0);
        }
        // Restore the full clip before the corners so they are not cut off.
        g.setClip(0, 0, 128, 128);
        this.sprites.drawFrame(g, 0, ScrollText.centerX - (ScrollText.outerWidth >> 1) + this.borderEdge, ScrollText.centerY - (ScrollText.outerHeight >> 1) + this.borderThick, 0, 0, 0);
        this.sprites.drawFrame(g, 1, ScrollText.centerX + (ScrollText.outerWidth >> 1) - this.vBorderEdge, ScrollText.centerY - (ScrollText.outerHeight >> 1) + this.borderThick, 0, 0, 0);
        this.sprites.drawFrame(g, 2, ScrollText.centerX + (ScrollText.outerWidth >> 1) - this.vBorderEdge, ScrollText.centerY + (ScrollText.outerHeight >> 1) - this.borderVThick, 0, 0, 0);
        this.sprites.drawFrame(g, 3, ScrollText.centerX - (ScrollText.outerWidth >> 1) + this.borderEdge, ScrollText.centerY + (ScrollText.outerHeight >> 1) - this.borderVThick, 0, 0, 0);
        // Saved and restored at the end so the shared font frame is left as it was found.
        final int savedFrame = GameCanvas.getFontFrame(this.font);
        GameCanvas.setFontFrame(this.font, 0);
        int line = 0;
        int startY = 0;
        int visibleLines = 0;
        if (this.scrollMode) {
            // count the lines shown on this page to center them vertically
            for (int index = this.scrollOffset; index < this.lineCount && visibleLines < ScrollText.linesPerView; ++visibleLines, ++index) {}
            // With 3 lines of pitch 12, the block starts 18 pixels above centerY.
            startY = ScrollText.centerY - (visibleLines * (this.lineHeight + this.scrollSpeed) >> 1);
        }
        try {
            for (int index = this.scrollOffset; index < this.lineCount && line < ScrollText.linesPerView; ++line, ++index) {
                if (this.scrollMode) {
                    GameCanvas.drawAlignedText(g, this.textBuffer[index], ScrollText.textAreaX, startY + (this.lineHeight + this.scrollSpeed) * line, ScrollText.textAreaWidth, 3, this.font);
                }
                else {
                    GameCanvas.drawAlignedText(g, this.textBuffer[index], ScrollText.textAreaX - 6, ScrollText.textAreaY + (this.lineHeight + this.scrollSpeed) * line, ScrollText.textAreaWidth, 4, this.font);
                }
            }
        }
        catch (Exception ex) {}
        // Arrows are hidden one frame in ten, which makes them blink; none are drawn once frozen.
        if (!this.isIdle && this.frame % 10 != 0) {
            if (this.scrollOffset > 0) {
                GameCanvas.drawArrow(g, ScrollText.textAreaX + ScrollText.textAreaWidth - 2, ScrollText.textAreaY + 1, 0, this.scrollbarHeight, this.scrollbarColor);
            }
            // The down arrow shows only while lines remain past the current page.
            if (this.lineCount > ScrollText.linesPerView && this.scrollOffset < this.lineCount - ScrollText.linesPerView) {
                GameCanvas.drawArrow(g, ScrollText.textAreaX + ScrollText.textAreaWidth - 2, ScrollText.textAreaY + (ScrollText.linesPerView * (GameCanvas.getFontHeight(this.font) + this.scrollSpeed) - this.scrollSpeed) - this.scrollbarHeight - 1, 1, this.scrollbarHeight, this.scrollbarColor);
            }
        }
        GameCanvas.setFontFrame(this.font, savedFrame);
        g.setClip(0, 0, 128, 128);
    }
    
    @Override
    public void handleInput(final int key) {
        if (!this.isIdle) {
            if (GameCanvas.isAnyKeyPressed(GameCanvas.keyUp)) {
                // Fire pages back one full page, clamped at the first line.
                this.scrollOffset -= ScrollText.linesPerView;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }
            // Pages forward while more than one page remains, so the last page may be only partly
            // filled.
            if (GameCanvas.isAnyKeyPressed(GameCanvas.keyDown) && this.scrollOffset < this.lineCount - ScrollText.linesPerView) {
                this.scrollOffset += ScrollText.linesPerView;
            }
        }
        else {
            // Once frozen, only this key pages forward, and input is cleared on every call.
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
    
    public boolean isAtEnd() {
        // Also true when all lines fit on one page.
        return this.scrollOffset >= this.lineCount - ScrollText.linesPerView;
    }
    
    public void freeze() {
        // Stays in effect until the next setContent call.
        this.isIdle = true;
    }
}
