import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, SpanTables {
    private static byte[] dataBuffer;
    private static int bufferPos;
    private static String[] texts;
    private static long startTime;
    private static Sound[] sounds;
    private static Sound currentSound;
    public boolean running;
    private static int menuScroll;
    private static int bgOffset;
    private static int mode;
    private static Image backdrop;
    private static Graphics graphics;
    private static String currentMessage2;
    public static short[] glyphWidths;
    private boolean blinking;
    private boolean dirty;
    private static Sprite2[] fonts;
    private StringBuffer logBuffer;
    private int[] playerFrames;
    public byte[] playerOrder;
    private byte[] byteTable;
    public static Sprite2[] sprites;
    public static Sprite2[] frameSets;
    private static TileAnimator[] sprites2;
    private Sprite2 hudFont;
    private Sprite2 bossSprite;
    private int[][] frameTable;
    private Sprite2 auxSprite;
    public byte difficulty2;
    private byte[] bytePair;
    public String statusText;
    private int frameCounter2;
    private int frameCounter;
    private static byte phase2;
    private static byte hudBlinkState;
    private static byte subMenuState;
    private SelectList menu;
    // Item indexes of the main menu, the options menu and the sub menu
    private static byte thirdMainItem;
    private static byte lastMainItem;
    private static byte optionsDifficultyItem;
    private static byte optionsSecondItem;
    private static byte optionsCheatItem;
    private static byte firstMainItem;
    private static byte secondMainItem;
    private static byte mainDifficultyItem;
    private static byte fifthMainItem;
    private static byte mainCheatItem;
    private static byte subMenuFirstItem;
    private static byte subMenuSecondItem;
    private static byte subMenuThirdItem;
    private static String[] menuItems;
    private ScrollText currentLevel2;
    private static boolean[] fixedTiles;
    private static byte currentLevel;
    private static byte cameraMode;
    private static int cameraX2;
    private static int cameraY2;
    public long messageTimer;
    private byte lives;
    private byte activePlayer;
    private boolean twoPlayers;
    private short[] playerX;
    private short[] playerY;
    public boolean[] playerActive;
    private int[] playerFlags;
    private byte[] playerHitTimers;
    private short viewX;
    public short viewY;
    private int[] playerEnergy;
    private int[] playerAmmo;
    private Sprite[] actors;
    private static int actorCount;
    private Trigger[] triggers;
    private static int triggerCount;
    private Sprite boss;
    private short[] bulletX;
    private short[] bulletY;
    private byte[] bulletFlags;
    private byte[] bulletFrames;
    private byte[] bulletTypes;
    private byte[] bulletExplodeFrames;
    private byte timeLeft;
    private boolean bossFight;
    private byte weaponCharge;
    private boolean weaponReady;
    private byte weaponCooldown;
    private byte[] actorHeights;
    private static boolean ammoBlink;
    private static boolean timerBlink;
    private boolean menuDirty;
    private boolean loaded;
    private boolean forceFirst;
    private byte introStep;
    private byte fadeAmount;
    private int creditsY;
    private int creditsSpeed;
    private int explosionFrame;
    private static String levelTitle;
    private static boolean blinkOn;
    private static boolean sfxMuted;
    private static boolean showBottom;
    private int screenOffsetX;
    private int coins;
    private int killCount;
    private int clipTop;
    private int clipRight;
    private static String optionLabelA;
    private static String killLabel;
    private static String coinLabel;
    private static String deathLabel;
    private int elapsedTime;
    private int targetsHit;
    public static Graphics screenGraphics = null;
    public static int frameDelta;
    private static int tickCount;

    private void drawText(Graphics graphics, String str) {
        graphics.setColor(0);
        // TOP BOX
        int y = 20;
        // For example, with an 8 px font the text top is 20 - 4 - 11 = 5.
        y -= (getFontHeight(0) >> 1);
        y -= 11;
        // The font frame is saved and restored so callers keep whatever frame they had set.
        int oldFi = getFontFrameCount(0);
        setFontFrame(0, 1);
        drawScrollingText(graphics, str, 5, y, 118, 1, 0, frameCounter2 << 1, 32, 3);
        setFontFrame(0, oldFi);
    }

    private void drawNumber(Graphics graphics, StringBuffer logBuffer, int x, int y, int len) {
        int dx = bossSprite.getFrameWidth(2) + 1;
        int i;
        for (i = 0; i < logBuffer.length(); i++) {
            // digit frames start at frame 2
            bossSprite.drawFrame(graphics, 2 + (logBuffer.charAt(i) - 48), x, 3, 0, 0, 0);
            x += dx;
        }
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(534576);
        graphics.fillRect(0, 0, 128, 128);
    }

    private void drawGame(Graphics graphics) {
        graphics.setColor(924454);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        // The origin is offset by half the 128 px screen, so the view point lands in the screen
        // centre.
        TileAnimator.setOrigin(0, viewX - 64, viewY - 64);
        updateCamera();
        TileAnimator.drawLayer(graphics, 0, 0, 0);
        int originX = cameraX2;
        int originY = cameraY2;
        // Triggers and their labels
        for (int i = 0; i < triggerCount; i++) {
            // When player 1 is active, triggers of type 104 with subtype 30 are not drawn at all.
            if (activePlayer != 1 || triggers[i].type != 104 || triggers[i].subtype != 30) {
                Trigger trigger = triggers[i];
                switch (trigger.type) {
                    case 102:
                    case 104:
                    case 107:
                        // Only types 102, 104 and 107 have an animator. Other triggers show at
                        // most their label.
                        trigger.animator.x = trigger.x - originX;
                        trigger.animator.y = trigger.y - originY;
                        break;
                    default:
                        break;
                }
                // Both -1 and 255 mean no label, and type 105 never gets one.
                if (trigger.labelId != -1 && trigger.labelId != 255 && trigger.type != 105) {
                    setFontFrame(0, 0);
                    drawTextSimple(screenGraphics, getString(trigger.labelId),
                            trigger.x - originX + trigger.labelOffsetX, trigger.y - originY + trigger.labelOffsetY, 1);
                }
                switch (trigger.type) {
                    case 102:
                    case 104:
                    case 107:
                        trigger.animator.draw();
                        break;
                    default:
                        break;
                }
            }
        }
        // Actors
        if (actors != null) {
            for (int i = 0; i < actorCount; i++) {
                Sprite actor = actors[i];
                if (actor.visible) {
                    byte spriteSet = actor.spriteSet;
                    int flip = 0;
                    int variant = 0;
                    if (actor.hasFlag(16)) {
                        variant = 2;
                        flip = 1;
                    }
                    actor.animator.setVariant(variant);
                    if (actor.kind == 3) {
                        // The extra frame is raised by 14 percent of the actor's height plus 14
                        // px. For example, a height of 50 lifts it 7 + 14 = 21 px.
                        sprites[spriteSet].drawFrame(graphics, 4, 64 + (actor.x - viewX) + 3,
                                64 + (actor.y - viewY) - actorHeights[actor.heightIndex] * 14 / 100 - 14, flip, 0, 0);
                    }
                    actor.animator.x = 64 + (actor.x - viewX);
                    actor.animator.y = 64 + (actor.y - viewY);
                    actor.animator.draw();
                    // Each actor leaves the clip back at the full 128x128 screen for the next
                    // draw.
                    graphics.setClip(0, 0, 128, 128);
                }
            }
        }
        // Players, the active one is drawn last
        playerFrames[0] = 0;
        playerFrames[1] = 0;
        // With two players the inactive one goes first and the active one second, so the active
        // player is painted on top. With one player, only slot 0 is drawn.
        playerOrder[0] = (byte) (twoPlayers ? activePlayer == 0 ? 1 : 0 : 0);
        playerOrder[1] = (byte) (activePlayer == 0 ? 0 : 1);
        for (int i = 0; i < (twoPlayers ? 2 : 1); i++) {
            if (playerActive[i]) {
                int player = playerOrder[i];
                boolean shaded = false;
                playerFrames[player] = 0;
                if ((playerFlags[player] & 4) != 0) {
                    playerFrames[player] = 2;
                    shaded = true;
                }
                // A finished animation in any state other than 4 marks the player with flag
                // 0x4000.
                if (sprites2[player].isFinished() && sprites2[player].state != 4) {
                    playerFlags[player] |= 0x4000;
                }
                if (shaded) {
                    sprites2[player].setVariant(2);
                } else {
                    sprites2[player].setVariant(0);
                }
                sprites2[player].x = 64 + (playerX[player] - viewX);
                sprites2[player].y = 64 + (playerY[player] - viewY);
                // Flag 0x2000 makes the player flicker by drawing only on even frames.
                if ((playerFlags[player] & 0x2000) == 0 || frameCounter2 % 2 == 0) {
                    sprites2[player].draw();
                }
                if (playerHitTimers[player] < 0 && !this.running) {
                    sprites2[player].advance(frameDelta);
                }
            }
        }
        // Bullets and explosions
        boolean advanceFrame = false;
        // Player 1 uses explosion animation 1. Player 0 uses 2 during a boss fight and 0
        // otherwise.
        int anim = activePlayer == 0 ? bossFight ? 2 : 0 : 1;
        if ((tickCount >> 3) % auxSprite.getFrameCount(anim) != explosionFrame) {
            explosionFrame = (tickCount >> 2) % auxSprite.getFrameCount(anim);
            advanceFrame = true;
        }
        for (int i = 0; i < 6; i++) {
            // Six bullet slots. Flag 2 draws the bullet, flag 8 draws its explosion instead, and
            // flag 4 mirrors either one.
            if ((bulletFlags[i] & 2) != 0 && (bulletFlags[i] & 8) == 0) {
                auxSprite.drawFrame(graphics, frameTable[bulletTypes[i]][bulletFrames[i]], 64 + (bulletX[i] - viewX),
                        64 + (bulletY[i] - viewY), (bulletFlags[i] & 4) != 0 ? 1 : 0, 0, 0);
            } else if ((bulletFlags[i] & 8) != 0) {
                int flip = (bulletFlags[i] & 4) != 0 ? 1 : 0;
                auxSprite.drawAnimFrame(graphics, anim, bulletExplodeFrames[i], 64 + (bulletX[i] - viewX),
                        64 + (bulletY[i] - viewY), flip, 0, 0);
                if (advanceFrame) {
                    bulletExplodeFrames[i]++;
                }
                // The frame steps by one, so this equality is reached exactly once. Clearing flag
                // 8 then frees the slot.
                if (bulletExplodeFrames[i] == auxSprite.getFrameCount(anim)) {
                    bulletFlags[i] &= ~8;
                }
            }
        }
        // HUD
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 18);
        // Above 100 ammo the icon stays on frame 0. Otherwise it shows frame 1 for 7 of every 12
        // frames.
        bossSprite.drawFrame(graphics, 0 + (playerAmmo[activePlayer] > 100 ? 0 : frameCounter2 % 12 > 6 ? 0 : 1), 0, 0, 0, 0, 0);
        if (!bossFight && activePlayer == 0) {
            bossSprite.drawFrame(graphics, 1 + (timeLeft == 0 ? frameCounter2 % 12 > 6 ? 1 : 0 : 0), 128, -1, 0, 0, 0);
            setFontFrame(0, 0);
            // Only the first 10 chars are deleted, so this fully clears the buffer only while the
            // HUD numbers stay at most 10 chars long.
            logBuffer.delete(0, 10);
            // Pads the timer to two digits, so 7 is shown as "07".
            if (timeLeft < 10) {
                logBuffer.append('0');
            }
            logBuffer.append(timeLeft);
            if (hudBlinkState != 1) {
                drawNumber(graphics, logBuffer, 101, 3, 2);
                timerBlink = false;
            } else if (!timerBlink || (System.currentTimeMillis() & 0x100L) != 0L) {
                drawNumber(graphics, logBuffer, 101, 3, 2);
            }
        }
        graphics.setColor(4799549);
        graphics.fillRect(43, 4, 50, 3);
        graphics.setColor(3047504);
        graphics.drawRect(43, 4, 50, 3);
        int barWidth;
        // Width fills the inside of the 50 px outline: energy 100 gives 50*100/100-1 = 49 px
        // starting at x 44, energy 2 gives 0 and nothing is drawn.
        if ((barWidth = 50 * playerEnergy[activePlayer] / 100 - 1) > 0) {
            // Below half energy the bar alternates between two colours every 512 ms.
            if (playerEnergy[activePlayer] < 50) {
                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                    graphics.setColor(16447538);
                } else {
                    graphics.setColor(12715025);
                }
            } else {
                graphics.setColor(9101737);
            }
            graphics.fillRect(44, 5, barWidth, 2);
        }
        setFontFrame(0, 1);
        drawTextSimple(graphics, getString(129) + " " + lives, 1, 9, 20);
        logBuffer.delete(0, 10);
        // Ammo is always shown with at least four digits: 5 becomes "0005" and 150 becomes "0150".
        // Values of 1000 and above get five digits.
        logBuffer.append('0');
        if (playerAmmo[activePlayer] < 100) {
            logBuffer.append('0');
        }
        if (playerAmmo[activePlayer] < 10) {
            logBuffer.append('0');
        }
        logBuffer.append(playerAmmo[activePlayer]);
        if (hudBlinkState != 1) {
            drawNumber(graphics, logBuffer, 20, 3, 2);
            ammoBlink = false;
        } else if (!ammoBlink || (System.currentTimeMillis() & 0x100L) != 0L) {
            drawNumber(graphics, logBuffer, 20, 3, 2);
        }
        // The weapon gauge appears only with flag 0x10, and only while cooling down or not fully
        // charged.
        if ((playerFlags[activePlayer] & 0x10) != 0 && (weaponCooldown > 0 || weaponCharge < 100)) {
            bossSprite.drawFrame(graphics, 12 + (weaponReady && frameCounter2 % 2 != 0 ? 1 : 0), 168, 18, 3, 0, 0);
            int chargeWidth = 45 * weaponCharge / 100;
            // Gauge colour runs linearly from (255,0,0) at charge 0 to (130,191,223) at charge
            // 100.
            graphics.setColor(130 + 125 * (100 - weaponCharge) / 100, 191 + -191 * (100 - weaponCharge) / 100,
                    223 + -223 * (100 - weaponCharge) / 100);
            // The bar grows leftward from its right edge at x 151: charge 100 gives width 45
            // starting at x 106, matching the outline, and charge 40 gives 18 px starting at x
            // 133.
            graphics.fillRect(151 - 45 * weaponCharge / 100, 9, chargeWidth, 4);
            graphics.setColor(16777215);
            graphics.drawRect(106, 9, 45, 4);
        }
        if (bossFight && boss != null) {
            int healthWidth;
            if (boss.health <= 0) {
                healthWidth = 0;
            } else {
                healthWidth = 85 * (boss.health * 1000 / 0 / 10) / 100;
            }
            graphics.setColor(15902502);
            graphics.fillRect(45, 190, healthWidth, 6);
            graphics.setColor(16777215);
            graphics.drawRect(45, 190, 85, 6);
        }
        if (currentLevel == 8) {
            setFontFrame(0, 1);
            // The remaining time is clamped so it never shows below 0.
            drawTextSimple(graphics,
                    getString(127) + " " + (toSeconds(150000L - elapsedTime) > 0 ? toSeconds(150000L - elapsedTime) : 0),
                    40, 9, 20);
            // This shows 12 minus the number of targets hit.
            drawTextSimple(graphics, getString(128) + " " + (10 - targetsHit + 2), 88, 9, 20);
        }
        // A zero timer means the level title has not been shown yet. Setting it to 1000000 stops
        // the title from being shown again until the timer is reset.
        if (messageTimer == 0L) {
            messageTimer = 1000000L;
            hudBlinkState = 1;
            // Level titles are consecutive strings starting at 111 for level 1.
            String title = getString(111 + currentLevel - 1);
            // Only the first title shown is kept in levelTitle.
            if (levelTitle == null) {
                levelTitle = title;
            }
            showMessage(title, 55);
        }
    }

    private void drawPanels(Graphics graphics, boolean showPlayer, boolean showMenu) {
        clearScreen(graphics);
        drawText(graphics, statusText);
        if (showPlayer && currentLevel2 != null) {
            if (phase2 == 9) {
                Graphics gfx = graphics;
                if (GameCanvas.graphics != null) {
                    gfx.setClip(0, 20, 128, 90);
                    // The backdrop is drawn twice, 100 px apart, so scrolling by bgOffset leaves
                    // no gap inside the clip.
                    gfx.drawImage(backdrop, 0, 10 - bgOffset, Graphics.TOP | Graphics.LEFT);
                    gfx.drawImage(backdrop, 0, 10 + 100 - bgOffset, Graphics.TOP | Graphics.LEFT);
                    gfx.setClip(0, 0, 128, 128);
                    drawStripedFill(gfx, 64, 118, 1, 6, 16704410);
                }
            } else {
                currentLevel2.paint(graphics);
            }
        }
        if (showMenu && menu != null) menu.paint(graphics);
    }

    private void drawIcons(Graphics graphics) {
        if (phase2 == 4) return;
        // A negative entry means no icon. Entry 0 sits in the bottom-left corner and entry 1 in
        // the bottom-right, 2 px in from the edges.
        if (bytePair[0] >= 0) {
            creditsY = 2;
            creditsSpeed = 126 - hudFont.getFrameHeight(bytePair[0]);
            hudFont.drawFrame(graphics, bytePair[0], creditsY, creditsSpeed, 0, 0, 0);
        }
        if (bytePair[1] >= 0) {
            creditsY = 126 - hudFont.getFrameWidth(bytePair[1]);
            creditsSpeed = 126 - hudFont.getFrameHeight(bytePair[1]);
            if (phase2 == 6) {
                hudFont.drawFrame(graphics, bytePair[1], creditsY, creditsSpeed, 0, 0, 0);
                return;
            }
            hudFont.drawFrame(graphics, bytePair[1], creditsY, creditsSpeed, 0, 0, 0);
        }
    }

    private void drawCredits(Graphics graphics) {
        switch (screenOffsetX) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                // The clip height shrinks by 2 px per introStep, e.g. step 5 leaves 72 px.
                graphics.setClip(0, 23, 128, 82 - (introStep << 1));
                if (glyphWidths != null) fonts[0].drawString(graphics, currentMessage2, glyphWidths, 64, menuScroll, 0, -1, 17, -1);
                graphics.setClip(0, 0, 128, 128);
                if (sfxMuted) drawStripedFill(graphics, 64, 23 - fadeAmount - (introStep << 1), 0, fadeAmount, 16771229);
                if (showBottom) drawStripedFill(graphics, 64, 105, 1, fadeAmount, 16771229);
                // BUTTONS
                if (blinkOn && (System.currentTimeMillis() & 0x200L) != 0L) {
                    setFontFrame(0, 0);
                    drawTextSimple(graphics, getString(104), 64, 108, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            default:
                break;
        }
    }

    private void drawStats(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(ScrollText.borderColor);
        graphics.fillRect(0, 18, currentLevel2.sprites.getFrameWidth(8), currentLevel2.sprites.getFrameHeight(8));
        currentLevel2.sprites.drawFrame(graphics, 8, 0, 18, 0, 0, 0);
        drawText(graphics, getString(55));
        String what = getString(85) + " " + (currentLevel - 1);
        setFontFrame(0, 1);
        String timeString;
        drawTextSimple(graphics, what, 64 - (measureText(what, 0) >> 1), 28, Graphics.TOP | Graphics.LEFT);
        // DRAW STATISTICS
        setFontFrame(0, 0);
        timeString = "" + coins + " s";
        // From 60 seconds on, the value is split into minutes and seconds: 75 becomes "1 m  15 s".
        if (coins >= 60) timeString = "" + (coins / 60) + " m  " + (coins % 60) + " s";
        int yPos = 43;
        drawTextSimple(graphics, optionLabelA, 9, yPos, Graphics.TOP | Graphics.LEFT);
        drawTextSimple(graphics, "" + timeString, 116, yPos, Graphics.TOP | Graphics.RIGHT);
        // Statistic rows are spaced 14 px apart, starting at y 43.
        yPos = 43 + 14;
        drawTextSimple(graphics, killLabel, 9, yPos, Graphics.TOP | Graphics.LEFT);
        drawTextSimple(graphics, "" + killCount, 116, yPos, Graphics.TOP | Graphics.RIGHT);
        yPos = 43 + 28;
        drawTextSimple(graphics, coinLabel, 9, yPos, Graphics.TOP | Graphics.LEFT);
        drawTextSimple(graphics, "" + clipTop, 116, yPos, Graphics.TOP | Graphics.RIGHT);
        yPos = 43 + 28 + 14;
        drawTextSimple(graphics, deathLabel, 9, yPos, Graphics.TOP | Graphics.LEFT);
        drawTextSimple(graphics, "" + clipRight, 116, yPos, Graphics.TOP | Graphics.RIGHT);
        // PRINT BUTTONS
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
            setFontFrame(0, 0);
            drawTextSimple(graphics, getString(104), 64, 118, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void showOptionsMenu() {
        byte rowY;
        statusText = getString(39);
        int i = 1;
        // The options menu has two items, or three when blinking adds the cheat entry.
        i++;
        if (blinking) i++;
        menuItems = new String[i];
        menuItems[0] = getString(34) + " " + (difficulty2 > 0 ? getString(32) : getString(33));
        optionsDifficultyItem = 0;
        menuItems[1] = getString(36);
        optionsSecondItem = 1;
        // Menu ITEMS CHEATS
        if (blinking) {
            menuItems[2] = "CHEAT";
            optionsCheatItem = 2;
        }
        // SHOW MENU, shrinking the row spacing until it fits
        rowY = 5;
        // Row spacing tries 5 and then 3. It stops once getIndex is at most 88, or at 3
        // regardless.
        while (true) {
            menu.setContent(menuItems, 64, 69, rowY, true);
            if (rowY == 3 || menu.getIndex() <= 88) break;
            rowY -= 2;
        }
        menuDirty = false;
        if (!loaded) menu.setSize((int) optionsSecondItem);
    }

    private void showMainMenu() {
        byte rowY;
        statusText = getString(16);
        menuItems = null;
        int i = 5;
        firstMainItem = -1;
        secondMainItem = -1;
        mainDifficultyItem = -1;
        fifthMainItem = -1;
        mainCheatItem = -1;
        thirdMainItem = -1;
        lastMainItem = -1;
        // The main menu has six items, or seven when blinking adds the cheat entry.
        i++;
        if (blinking) i++;
        menuItems = new String[i];
        menuItems[0] = getString(38);
        firstMainItem = 0;
        menuItems[1] = getString(52);
        secondMainItem = 1;
        menuItems[2] = getString(40);
        thirdMainItem = 2;
        menuItems[3] = getString(34) + " " + (difficulty2 > 0 ? getString(32) : getString(33));
        mainDifficultyItem = 3;
        menuItems[4] = getString(41);
        fifthMainItem = 4;
        menuItems[5] = getString(49);
        lastMainItem = 5;
        if (blinking) {
            menuItems[6] = "CHEAT";
            mainCheatItem = 6;
        }
        rowY = 6;
        while (true) {
            menu.setContent(menuItems, 64, 69, rowY, true);
            if (rowY == 3 || menu.getIndex() <= 88) break;
            rowY -= 2;
        }
        menuDirty = false;
    }

    private void showSubMenu() {
        byte rowY;
        menuItems = null;
        menuItems = new String[3];
        menuItems[0] = getString(65);
        subMenuFirstItem = 0;
        menuItems[1] = getString(66);
        subMenuSecondItem = 1;
        menuItems[2] = getString(67);
        subMenuThirdItem = 2;
        rowY = 5;
        // Spacing tries 5, 3 and then 1, stopping early once getIndex is at most 88.
        while (true) {
            menu.setContent(menuItems, 64, 69, rowY, true);
            if (rowY == 1 || menu.getIndex() <= 88) break;
            rowY -= 2;
        }
        statusText = getString(12);
        // For example, with a 16 px frame height the text is 72 px wide, centred at x 76.
        int textWidth = 128 - hudFont.getFrameHeight(0) - 40;
        int textX = 128 - hudFont.getFrameHeight(0) - (textWidth >> 1);
        currentLevel2.setText(" ", textX, 115, textWidth, false);
        subMenuState = 0;
    }

    private void showLevelMenu() {
        byte rowY;

        statusText = getString(29);
        // SHOW ALL LEVELS IN MENU
        String prefix = getString(85) + " ";
        String[] levelLabels = new String[8];
        int levelIndex = 0;
        // The labels read the prefix followed by 1 through 8.
        for (int i = 1; i <= levelLabels.length; i++) levelLabels[i - 1] = prefix + ++levelIndex;
        rowY = 5;
        while (true) {
            menu.setContent(levelLabels, 64, 69, rowY, true);
            if (rowY == 1 || menu.getIndex() <= 88) break;
            rowY -= 2;
        }
        // Selects the entry for cameraMode (index cameraMode - 1), or the first entry when
        // forceFirst is set.
        ListState.setSelectedIndex((byte) (forceFirst ? 0 : cameraMode - 1));
        // levels past the reached one and the locked ones are disabled
        int i;
        // Every entry from index cameraMode onward gets setSize. For example, cameraMode 3 affects
        // the entries for levels 4 to 8.
        for (i = cameraMode; i < levelLabels.length; i++) menu.setSize(i);
        for (i = 0; i < levelLabels.length; i++) {
            if (fixedTiles[i]) menu.setSize(i);
        }
        // With cameraMode 1, only the first entry is left, and the menu flags are cleared.
        if (cameraMode == 1) menu.setFlags(false, false);
    }
}
