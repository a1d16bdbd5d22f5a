import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, SpanTables {
    private static final byte KIND_DYNAMITE = 30;
    private static final byte STAGE_NORMAL = 21;
    private static Sound[] sounds;
    public boolean running;
    private static int mode;
    private boolean infiniteHealth;
    private boolean ammoFull;
    private boolean infiniteLives;
    private byte startLevel;
    private boolean dirty;
    public Sprite2 background;
    private byte[] bytePair;
    public String statusText;
    private static byte gameVariant;
    private SelectList menu;
    private static byte cheatIndex;
    private static byte confirmSel;
    private static byte centerOption;
    private byte[][] spawnPoints;
    public byte[][] spriteData;
    private byte[][] animData2;
    private byte lives2;
    private short[] currentX;
    private short[] currentY;
    public int[] combinedPosition;
    private byte ammo;
    private byte enemyState;
    private byte[][] enemyFrames;
    private byte[][] enemyMasks;
    private byte[][] enemyPalettes;
    private byte activeIndex;
    private short[] targetX;
    private short[] targetY;
    private short mapPixelWidth;
    private short mapPixelHeight;
    private int[] baseX;
    private int[] bonusEnergy;
    private Player[] enemies;
    private byte savedIndex;
    private int cameraXFixed;
    private int cameraYFixed;
    private int cameraPixelX;
    private int cameraPixelY;
    private boolean gameOver;
    private byte scrollDirX;
    private byte scrollDirY;
    private int stepX;
    private int stepY;
    private static int[] keyCodeMap;

    private void showCheatMenu() {
        // Reset on every call, so the start-level row always reads 1 when the menu opens.
        startLevel = 1;
        statusText = "CHEAT MODE";
        byte spacing;
        String[] lines;
        // Variant 11 shows "SKIP LEVEL" in the fifth row instead of a start-level entry.
        if (gameVariant == 11) {
            lines = new String[]{ new StringBuffer().append("INFINATE HEALTH: ").append(this.infiniteHealth ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE T-ENG: ").append(this.ammoFull ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE LIVES: ").append(this.infiniteLives ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE GRENADES: ").append(this.dirty ? "ON" : "OFF").toString(), "SKIP LEVEL" };
        } else {
            lines = new String[]{ new StringBuffer().append("INFINATE HEALTH: ").append(this.infiniteHealth ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE T-ENG: ").append(this.ammoFull ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE LIVES: ").append(this.infiniteLives ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE GRENADES: ").append(this.dirty ? "ON" : "OFF").toString(), new StringBuffer().append("START ON LEVEL: ").append(this.startLevel).toString() };
        }
        // Stepping by 2 from 5 gives 5, 3, 1, so the loop ends on exactly 1. An even start would
        // skip 1 and go negative.
        spacing = 5;
        // Shrink the spacing until the list fits, down to a minimum of 1
        while (true) {
            this.menu.setContent(lines, 64, 84, spacing, true);
            if (spacing == 1 || this.menu.getIndex() <= 88) {
                break;
            }
            spacing = (byte) (spacing - 2);
        }
        ListState.setSelectedIndex((byte) 0);
    }

    private void setBytePair(final byte first, final byte second) {
        this.bytePair[0] = first;
        this.bytePair[1] = second;
    }

    private void saveState() {
        this.currentX[0] = this.targetX[0];
        this.currentX[1] = this.targetX[1];
        this.currentY[0] = this.targetY[0];
        this.currentY[1] = this.targetY[1];
        this.combinedPosition[0] = this.baseX[0] + this.bonusEnergy[0];
        this.combinedPosition[1] = this.baseX[1] + this.bonusEnergy[1];
        this.enemyState = this.savedIndex;
        this.ammo = this.activeIndex;
        // Fresh arrays each call, so an earlier snapshot never shares rows with the live data.
        // Every source row needs at least two entries.
        this.enemyFrames = new byte[this.spawnPoints.length][2];
        this.enemyMasks = new byte[this.spriteData.length][2];
        this.enemyPalettes = new byte[this.animData2.length][2];
        for (int index = 0; index < this.spawnPoints.length; ++index) {
            this.enemyFrames[index][0] = this.spawnPoints[index][0];
            this.enemyFrames[index][1] = this.spawnPoints[index][1];
        }
        for (int index = 0; index < this.spriteData.length; ++index) {
            this.enemyMasks[index][0] = this.spriteData[index][0];
            this.enemyMasks[index][1] = this.spriteData[index][1];
        }
        for (int index = 0; index < this.animData2.length; ++index) {
            this.enemyPalettes[index][0] = this.animData2[index][0];
            this.enemyPalettes[index][1] = this.animData2[index][1];
        }
        // Runs only after the snapshot is complete.
        this.collectSpawns();
    }

    private static int distance(final int x1, final int y1, final int x2, final int y2) {
        try {
            FixedPoint.setPrecision(6);
            return FixedPoint.toInt(FixedPoint.sqrt(
                    FixedPoint.add(
                            FixedPoint.multiply(
                                    FixedPoint.fromInt(x2 - x1), FixedPoint.fromInt(x2 - x1)),
                            FixedPoint.multiply(
                                    FixedPoint.fromInt(y2 - y1), FixedPoint.fromInt(y2 - y1))
                    )
            ));
        } finally {
            // Precision is shared state, so it is restored even if the calculation throws.
            FixedPoint.setPrecision(12);
        }
    }

    // Positions are kept in thousandths of a pixel; the move takes 36 steps
    private void setMoveTarget(int fromX, int fromY, int toX, int toY) {
        // Both ends are clamped to [64, size - 64] on each axis.
        if (fromX < 64) {
            fromX = 64;
        } else if (fromX > this.mapPixelWidth - 64) {
            fromX = (short) (this.mapPixelWidth - 64);
        }
        if (fromY < 64) {
            fromY = 64;
        } else if (fromY > this.mapPixelHeight - 64) {
            fromY = (short) (this.mapPixelHeight - 64);
        }
        this.cameraXFixed = fromX * 1000;
        this.cameraYFixed = fromY * 1000;
        // This flag is set for every move.
        this.gameOver = true;
        this.cameraPixelX = (short) toX;
        this.cameraPixelY = (short) toY;
        if (this.cameraPixelX < 64) {
            this.cameraPixelX = 64;
        } else if (this.cameraPixelX > this.mapPixelWidth - 64) {
            this.cameraPixelX = (short) (this.mapPixelWidth - 64);
        }
        if (this.cameraPixelY < 64) {
            this.cameraPixelY = 64;
        } else if (this.cameraPixelY > this.mapPixelHeight - 64) {
            this.cameraPixelY = (short) (this.mapPixelHeight - 64);
        }
        // When start equals target the direction is 1 and the step is 0.
        if (this.cameraXFixed / 1000 > this.cameraPixelX) {
            this.scrollDirX = -1;
        } else {
            this.scrollDirX = 1;
        }
        if (this.cameraYFixed / 1000 > this.cameraPixelY) {
            this.scrollDirY = -1;
        } else {
            this.scrollDirY = 1;
        }
        // The step is a magnitude, and the sign lives in scrollDir. For example, 100 to 460 px
        // gives 360000 / 36 = 10000, or 10 px per step. Truncation can leave up to 35 thousandths
        // short: 100 to 101 gives 27 per step, and 36 × 27 = 972.
        this.stepX = (this.cameraPixelX * 1000 - this.cameraXFixed) / 36;
        this.stepY = (this.cameraPixelY * 1000 - this.cameraYFixed) / 36;
        if (this.stepX < 0) {
            this.stepX = -this.stepX;
        }
        if (this.stepY < 0) {
            this.stepY = -this.stepY;
        }
    }

    // Compacts the active sprites to the front, moving the listed kinds ahead of the others
    private void sortSpritesByType() {
        GameCanvas canvas = this;
        Player[] sorted = new Player[0];
        // Stops at the first inactive slot and never visits the last slot.
        for (int i = 0; i < canvas.enemies.length - 1 && canvas.enemies[i].hasFlag(2); ++i) {
            Player[] grown = new Player[sorted.length + 1];
            System.arraycopy(sorted, 0, grown, 0, sorted.length);
            grown[grown.length - 1] = canvas.enemies[i];
            sorted = grown;
            for (int j = grown.length - 1; j > 0; --j) {
                byte kind = sorted[j].kind;
                byte previousKind = sorted[j - 1].kind;
                // The previous-kind test leaves out 27. Kinds 3, 6, 15, 16, 17, 18 and 29
                // therefore end up first, then kind 27, then all the rest. Order within each group
                // is kept.
                if (kind != 3 && kind != 6 && kind != 15 && kind != 16 && kind != 17 && kind != 18 && kind != 29 && kind != 27
                        || previousKind == 3 || previousKind == 6 || previousKind == 15 || previousKind == 16 || previousKind == 17 || previousKind == 18 || previousKind == 29) {
                    break;
                }
                Player swap = sorted[j];
                sorted[j] = sorted[j - 1];
                sorted[j - 1] = swap;
            }
        }
        // Only the leading run is rewritten. Slots past it keep their old references.
        for (int i = 0; i < sorted.length; ++i) {
            canvas.enemies[i] = sorted[i];
        }
        System.gc();
    }

    private Player spawnSpriteWithFlag(final byte kind, final int x, final int y, final int flag) {
        final Player sprite = this.spawnSprite(kind, x, y, 0, 0);
        sprite.setFlag(flag, true);
        return sprite;
    }

    /**
     * Takes the first slot whose flag 2 is clear and returns null when every slot is active.
     */
    private Player spawnSprite(final byte kind, final int x, final int y, final int offsetX, final int offsetY) {
        final int spawnX = x;
        for (int i = 0; i < this.enemies.length; ++i) {
            if (!this.enemies[i].hasFlag(2)) {
                this.enemies[i].reset();
                // Coordinates are stored as shorts and wrap outside that range.
                this.enemies[i].originX = (short) spawnX;
                this.enemies[i].originY = (short) y;
                this.enemies[i].setFlag(2);
                this.enemies[i].setFlag(4);
                this.enemies[i].offsetX = (short) offsetX;
                this.enemies[i].offsetY = (short) offsetY;
                this.enemies[i].kind = kind;
                byte stageKind = kind;
                // Dynamite takes its stage from the STAGE_NORMAL entry instead of its own. For
                // every other kind, keyCodeMap must have an entry at that kind.
                if (kind == KIND_DYNAMITE) {
                    stageKind = STAGE_NORMAL;
                }
                this.enemies[i].setStage((byte) keyCodeMap[stageKind]);
                return this.enemies[i];
            }
        }
        return null;
    }

}
