import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen whose updateGame step advances the active character, nearby actors, the energy
 * reserve and the scripted sequences once per frame.
 */
public final class GameCanvas extends Canvas implements Runnable, SpanTables {
    private static byte[] dataBuffer;
    private static String[] labels2;
    private static long startTime;
    private static Sound[] sounds;
    private static Sound music;
    private static String currentMessage;
    public boolean active;
    private static int count;
    private static Graphics graphics;
    private static String currentMessage2;
    private byte cheatIndex;
    private boolean infiniteHealth;
    private boolean ammoFull;
    private boolean infiniteLives;
    private boolean dirty;
    private static int deathTimer;
    private StringBuffer logBuffer;
    public byte[] cacheBytes;
    private byte[] stateBytes;
    public static Sprite2[] frameSets;
    private static TileAnimator[] sprites2;
    private static int[] bodyHeights;
    public Sprite2 background;
    private Sprite2 auxSprite;
    private int frameCounter2;
    private static byte phase;
    private static byte nextScreen;
    private static byte gameVariant;
    private static byte cameraMode;
    private byte menuIndex;
    private static byte currentLevel;
    private static byte savedLevel;
    private static int mapWidth;
    private byte[][] tiles;
    private byte[][] spawnPoints;
    public byte[][] spriteData;
    private byte[][] animData2;
    private byte lives;
    private short tileSize;
    public long seed;
    private byte lives2;
    private boolean lifeLost;
    private byte activeIndex;
    private short[] targetX;
    private short[] targetY;
    private short[] prevX;
    private short[] prevY;
    private byte[] animSpeed2;
    private int[] flags;
    public static short[][][] enemyData;
    private byte[] animFrames;
    private byte[][][] animData;
    private byte[] animFrame;
    private byte[] actorDirection;
    private byte[] cutsceneFrames;
    private byte[] attackTimer;
    private byte[] cutsceneTimers;
    private byte cursorIndex;
    private short cameraX;
    public short cameraY;
    private short mapPixelWidth;
    private short mapPixelHeight;
    private int[] energy;
    private int[] baseX;
    private byte energyDrain;
    private byte energyRegen;
    private int invulnerableTime;
    private int[] bonusEnergy;
    private boolean checkpointReached;
    private short[][][] hitBoxes;
    private Player[] enemies;
    private Player[] actors;
    private static int actorCount;
    private Sprite[] triggers;
    private static int triggerCount;
    private Player player;
    private Player boss;
    private byte cooldown;
    private byte hitCount;
    private boolean gameOver;
    private boolean hardMode;
    private boolean animLooping;
    private byte animSpeed;
    private boolean animDone;
    private byte animPriority;
    private boolean[] animFlags;
    private boolean dialogOpen;
    private byte[] collectedCounts;
    private byte dialogIndex;
    private boolean boss2;
    private boolean[] doorFlags;
    private byte aiState;
    private static boolean cheatsEnabled2;
    private byte aiTimer;
    private String statusText2;
    private short bestScore;
    private short cursorY;
    private boolean cameraLocked;
    private short bossTargetX;
    private boolean bossDefeated;
    private byte bossPhase;
    private byte stepTimer;
    private int airTime;
    private boolean dead;
    private static int keyLeft;
    private static int keyDown;
    private static int colorBackground;
    private static int colorDefault;
    private static int colorHighlight;
    private static int colorSelected;
    private static int cancelKeyMask;
    private boolean inputLocked;
    private int exitTimer;
    private byte prevAction;
    private byte currentAction;
    private static String statusText;
    private boolean audioReady;
    private int playTime;
    private int coins;
    private int itemsCollected;
    private int levelTime;
    private static int codeBarrier;
    private static int switchTileCode;
    private static Sprite[] bullets;
    private static short[][] hitBoxOffsets;
    private static boolean quitRequested;
    public static int frameDelta;

    /**
     * One frame of play. Each character action state is a bit in flags[activeIndex], and later
     * steps read bits set by earlier ones in this same frame, so keep the order of the blocks
     * below. The cheat overrides run last so that nothing earlier in the frame can undo them.
     */
    private void updateGame() {
        if (quitRequested) {
            stopPlayback();
            nextScreen = 11;
            gameVariant = 6;
            restartLevel(false);
        }
        // Key 19 or the cancel mask leaves to screen 11. The rest of the frame still runs after
        // restartLevel(false).
        if (isAnyKeyHeld(19) || isAnyKeyHeld(cancelKeyMask)) {
            stopAllSounds();
            nextScreen = 11;
            gameVariant = 6;
            restartLevel(false);
        }
        // playTime counts every frame. levelTime stops while phase is 1, so the level-8 time limit
        // below counts only frames that are not paused on a message.
        playTime += frameDelta;
        if (phase != 1) {
            levelTime += frameDelta;
        }

        // Collect the enemies that are near the camera or otherwise always relevant
        actorCount = 0;
        // Rebuilds actors[0..actorCount) every frame from enemies that have flag 2. actors must be
        // at least as long as enemies. An enemy is kept if it is within 64 px of the camera on
        // both axes, or within 128 px horizontally with its feet (rect 3) within 24 px of the
        // active character's y. Types 7, 8, 11 and 12 are always kept.
        for (int i = 0; i < enemies.length; i++) {
            Player enemy;
            if ((enemy = enemies[i]) != null && enemy.hasFlag(2)) {
                hitBoxOffsets = enemy.rects;
                short originX = enemy.originX;
                short originY = enemy.originY;
                int left = originX + hitBoxOffsets[4][0];
                int top = originY + hitBoxOffsets[4][1];
                int right = originX + hitBoxOffsets[5][0];
                // The horizontal extent comes from rects 4 and 5, the top from rect 4 and the
                // bottom from rect 7.
                int bottom = originY + hitBoxOffsets[7][1];
                int feet = originY + hitBoxOffsets[3][1];
                if (right > cameraX - 64 && bottom > cameraY - 64 && left < cameraX + 64 && top < cameraY + 64
                        || right > cameraX - 128 && left < cameraX + 128 && Math.abs(targetY[activeIndex] - feet) < 24
                        || enemy.type == 11 || enemy.type == 12 || enemy.type == 7 || enemy.type == 8) {
                    actors[actorCount++] = enemy;
                }
            }
        }

        // Collect the active triggers near the camera
        triggerCount = 0;
        // Projectiles use their own bounds to widen the window: bounds[0] widens the left side,
        // bounds[1] the right side, and bounds[2] both vertical sides. For example, with the
        // camera at x 100 and bounds[0] 10, x must be above 26.
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i] != null && bullets[i].isActive()) {
                int[] bounds = bullets[i].bounds;
                if (bullets[i].x > cameraX - 64 - bounds[0] && bullets[i].x < cameraX + 64 + bounds[1]
                        && bullets[i].y > cameraY - 64 - bounds[2] && bullets[i].y < cameraY + 64 + bounds[2]) {
                    triggers[triggerCount++] = bullets[i];
                }
            }
        }
        initCamera();
        currentAction = (byte) sprites2[activeIndex].getFrame();
        if (currentAction != prevAction) {
            prevAction = currentAction;
        }
        dead = false;
        // Runs once while seed is 0, because adding frameDelta makes seed non-zero when frameDelta
        // is positive. The string id is 111 + level - 1, so level 13 shows id 123.
        if (hardMode && seed == 0L && (currentLevel == 97 || currentLevel == 98 || currentLevel == 13 || currentLevel == 14)) {
            seed += (long) frameDelta;
            phase = 1;
            showMessage(getStringById(111 + currentLevel - 1), 55);
        }
        // Phase 1 is a modal message. Only the message and the cancel keys are handled, and the
        // method returns before any movement, so every timer below is frozen while it is shown.
        if (phase == 1) {
            // Shows statusText2 again when audioReady is set or the canvas is inactive. The second
            // argument depends on whether the character's y is above 64.
            if (audioReady || !active) {
                audioReady = false;
                statusText = statusText2;
                if (targetY[activeIndex] > 64) {
                    showMessage(statusText2, 55);
                } else {
                    showMessage(statusText2, 73);
                }
            }
            if (isAnyKeyHeld(19) || isAnyKeyHeld(cancelKeyMask)) {
                stopAllSounds();
                changeScreen((byte) 11, false);
            }
            setBytePair((byte) 1, (byte) 3);
            return;
        }
        // Reset to -1 each running frame. The dialog and door blinking further down may overwrite
        // it later in the same frame.
        setBytePair((byte) -1, (byte) 3);

        updatePlayer2();
        if (animSpeed <= 0) {
            animLooping = false;
            animDone = true;
        }
        // Gravity while airborne
        if ((flags[activeIndex] & 2) != 0 && animFrames[activeIndex] != animData[activeIndex][4][2]) {
            // Bit 2 marks the character as airborne (set further down when its frame is not
            // animData[4][2]). While animLooping is set, the frame drains animSpeed by 2 instead
            // of applying a fall.
            if (animLooping) {
                animSpeed -= 2;
                if (animSpeed < 0) {
                    animSpeed = 0;
                }
            } else if ((flags[activeIndex] & 0x20) == 0 || (flags[activeIndex] & 0x10) != 0) {
                // Fall speed grows only while airTime is -1. Otherwise it is held but still added
                // to y.
                if (airTime == -1) {
                    // The speed rises by 5 below 12, then by 4 up to the cap (30 in hard mode, 60
                    // otherwise). From 0 it goes 5, 10, 15, 19 … 59, 63, then drops to 60. It can
                    // pass the cap by up to 3 for one frame.
                    if (animSpeed2[activeIndex] < 12) {
                        animSpeed2[activeIndex] = (byte) (animSpeed2[activeIndex] + 5);
                    } else if (animSpeed2[activeIndex] < (hardMode ? 30 : 60)) {
                        animSpeed2[activeIndex] = (byte) (animSpeed2[activeIndex] + 4);
                    } else {
                        animSpeed2[activeIndex] = (byte) (hardMode ? 30 : 60);
                    }
                }
                targetY[activeIndex] += animSpeed2[activeIndex];
            }
        }
        if ((flags[activeIndex] & 0x40) != 0) {
            // An actorDirection of -1 means the landing frame has not been recorded yet. The frame
            // index is 13 or 12 for character 0 depending on hard mode, and 10 for others.
            int frame = findFrameIndex(activeIndex, activeIndex == 0 ? hardMode ? 13 : 12 : 10);
            setDirection(2, false);
            if ((flags[activeIndex] & 0x10) == 0) {
                if (actorDirection[activeIndex] == -1 && sprites2[activeIndex].frame == frame) {
                    actorDirection[activeIndex] = animFrame[activeIndex];
                }
            } else if (actorDirection[activeIndex] == -1) {
                actorDirection[activeIndex] = 0;
            }
        }
        if ((flags[activeIndex] & 0x80) != 0) {
            // This block compares the raw frame number against animFrames, not a findFrameIndex
            // result as the 0x40 block does.
            int frame = activeIndex == 0 ? hardMode ? 15 : 12 : 10;
            if ((flags[activeIndex] & 0x10) == 0) {
                setDirection(3, false);
                if (actorDirection[activeIndex] == -1) {
                    if (animFrames[activeIndex] == frame) {
                        actorDirection[activeIndex] = animFrame[activeIndex];
                    }
                } else if (animSpeed2[activeIndex] > 0 && animFrames[activeIndex] == frame) {
                    actorDirection[activeIndex]++;
                }
                // On the last frame of animation 3, holding keyLeft or keyDown switches to frame
                // 23 (character 0) or 22.
                if (animFrame[activeIndex] == animData[activeIndex][3].length - 1 && (isAnyCodeHeld(keyLeft) || isAnyCodeHeld(keyDown))) {
                    animFrames[activeIndex] = (byte) (activeIndex == 0 ? 23 : 22);
                }
                // An actorDirection of -2 while airborne ends the 0x80 state and applies fall
                // damage at the current position.
                if ((flags[activeIndex] & 2) != 0 && actorDirection[activeIndex] == -2) {
                    flags[activeIndex] &= ~0x80;
                    applyFallDamage(targetX[activeIndex], targetY[activeIndex]);
                }
            } else {
                setDirection(3, false);
                if (actorDirection[activeIndex] == -1) {
                    actorDirection[activeIndex] = (byte) frame;
                }
            }
        }
        if ((flags[activeIndex] & 0x100) != 0) {
            // With no dialog zone touched (or, for character 1, no door), this chooses direction 6
            // or 7 from the held codes. Otherwise input is reset and direction 12 is played.
            if (!dialogOpen && (!boss2 || activeIndex != 1)) {
                if (!isAnyCodeHeld(colorBackground) && !isAnyCodeHeld(colorSelected)) {
                    setDirection(6, true);
                } else {
                    setDirection(7, true);
                }
            } else {
                resetInput();
                setDirection(12, true);
            }
        }
        if ((flags[activeIndex] & 0x200) != 0) {
            setDirection(8, false);
            if (sprites2[activeIndex].isEnded()) {
                flags[activeIndex] &= ~0x200;
                // The shot is spawned only after the animation ends. It appears 10 px ahead in the
                // facing direction (bit 4 means facing left, so negative) and 11 px up, with speed
                // ±12.
                Player shot = spawnSprite((byte) 7, targetX[activeIndex] + ((flags[activeIndex] & 4) != 0 ? -10 : 10), targetY[activeIndex] - 11,
                        (flags[activeIndex] & 4) != 0 ? -12 : 12, 0);
                // Decremented even when spawnSprite returns null.
                hitCount--;
                if (shot != null && (flags[activeIndex] & 4) != 0) {
                    shot.setFlag(16);
                }
            }
        }
        if ((flags[activeIndex] & 0x400) != 0 && (flags[activeIndex] & 0x10) == 0) {
            int frame = findFrameIndex(activeIndex, activeIndex == 0 ? hardMode ? 0 : 17 : 15);
            // The frame is recorded only once the sprite actually shows the target frame.
            if (actorDirection[activeIndex] == -1 && sprites2[activeIndex].getFrame() == (activeIndex == 0 ? hardMode ? 0 : 17 : 15)) {
                actorDirection[activeIndex] = (byte) frame;
            }
            setDirection(9, false);
            if (animFrame[activeIndex] == animData[activeIndex][9].length - 1) {
                flags[activeIndex] &= ~0x400;
                applyFallDamage(targetX[activeIndex], targetY[activeIndex]);
            }
        }
        if ((flags[activeIndex] & 0x800) != 0) {
            setDirection(10, false);
            // The timer is checked before it is decremented, so the state lasts timer + 1 frames.
            // A hit sets 6, which gives 7 frames.
            if (attackTimer[activeIndex] <= 0) {
                flags[activeIndex] &= ~0x800;
                animFrames[activeIndex] = (byte) (activeIndex == 0 ? (flags[activeIndex] & 0x10) != 0 ? 11 : 25 : 22);
            }
            attackTimer[activeIndex]--;
        }
        if ((flags[activeIndex] & 0x2000) != 0) {
            // Hits set this to attackTimer + 20 = 26 or attackTimer + 6 = 12, which gives 27 or 13
            // frames of hit immunity.
            if (cutsceneTimers[activeIndex] <= 0) {
                flags[activeIndex] &= ~0x2000;
            }
            cutsceneTimers[activeIndex]--;
        }
        if ((flags[activeIndex] & 0x1000) != 0) {
            setDirection(11, true);
            // Set to 12 by the key-18 dialog action, which holds animation 11 for 13 frames.
            if (cutsceneFrames[activeIndex] <= 0) {
                flags[activeIndex] &= ~0x1000;
                animFrames[activeIndex] = (byte) (activeIndex == 0 ? 25 : 22);
            }
            cutsceneFrames[activeIndex]--;
        }
        if ((flags[activeIndex] & 0x4000) != 0) {
            flags[activeIndex] &= ~0x4000;
            // One-shot request that does not restart animation 12 if it is already playing.
            if (sprites2[activeIndex].animation != 12) {
                setDirection(12, true);
                exitTimer = -1;
            }
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Cooldown is decremented above, before this test. Attack direction 1 fires when cooldown
        // equals shotFrame - 1, shotFrame or 1 for character 0, or 5 or 6 for others. Outside hard
        // mode that is 4, 5 or 1. In hard mode it is 9, 10 or 1, except on level 14.
        int shotFrame;
        if (hardMode) {
            shotFrame = 10;
            if (currentLevel == 14) {
                shotFrame = 5;
            }
        } else {
            shotFrame = 5;
        }
        if ((cooldown == (activeIndex == 0 ? shotFrame - 1 : 5) || cooldown == (activeIndex == 0 ? shotFrame : 6) || cooldown == 1 && activeIndex == 0)
                && !isAnyCodeHeld(keyLeft) && !isAnyCodeHeld(keyDown) && (flags[activeIndex] & 0x100) == 0
                && (isAnyCodeHeld(colorDefault) || isAnyCodeHeld(colorHighlight) || isAnyCodeHeld(colorBackground))
                && ((flags[activeIndex] & 0x10) == 0 || (flags[activeIndex] & 2) == 0) && (flags[activeIndex] & 0x200) == 0) {
            setDirection(1, true);
        }
        // While bit 0x10 is set, animSpeed charges by 1 per frame up to 100. Above 20 it clears
        // animDone, and reaching 100 starts a 12-frame animPriority countdown.
        if ((flags[activeIndex] & 0x10) != 0 && animSpeed < 100 && !animLooping) {
            animSpeed++;
            if (animSpeed > 20) {
                animDone = false;
            }
            if (animSpeed >= 100) {
                animSpeed = 100;
                animPriority = 12;
            }
        }
        if (animPriority > 0) {
            animPriority--;
        }
        // Keep the player inside the map horizontally
        if (targetX[activeIndex] > mapPixelWidth - hitBoxes[activeIndex][3][0]) {
            // Clamps x so that the hitbox edges from rect 2 (left) and rect 3 (right) stay within
            // 0..mapPixelWidth.
            targetX[activeIndex] = (short) (mapPixelWidth - hitBoxes[activeIndex][3][0]);
        } else if (targetX[activeIndex] < 0 - hitBoxes[activeIndex][2][0]) {
            targetX[activeIndex] = (short) (0 - hitBoxes[activeIndex][2][0]);
        }
        // Falling below the map kills the player
        if (targetY[activeIndex] - 2 * bodyHeights[3] > mapPixelHeight) {
            // Falling more than twice bodyHeights[3] below the map clears bit 8. Bit 8 is tested
            // first so the death music starts only once. Clearing bits 8 and 2 triggers the death
            // handling below.
            if ((flags[activeIndex] & 8) != 0) {
                stopPlayback();
                playMusicTrack(2);
            }
            flags[activeIndex] &= ~8;
            flags[activeIndex] &= ~2;
        } else if (animFrames[activeIndex] == animData[activeIndex][4][2]) {
            flags[activeIndex] &= ~2;
        } else {
            flags[activeIndex] |= 2;
        }
        updateHitBoxes();
        updatePlayer();

        // Collisions between the player and the nearby actors
        dialogOpen = false;
        // Both flags are recomputed from this frame's contacts and are read afterwards by the
        // key-18 action and the blinking.
        boss2 = false;
        collision:
        for (int i = 0; i < actorCount; i++) {
            Player actor = actors[i];
            // In hard mode, contact processing stops once player has no health left.
            if (hardMode && player != null && player.health <= 0) {
                break;
            }
            // The box spans rect 2 to rect 3 horizontally, starting at rect 0's y. The targetX
            // terms in the last argument cancel, leaving rects[1][1] - rects[0][1]. Types 21 and
            // 22 never collide here.
            if (actor.hasFlag(4) && actor.hasFlag(2) && actor.type != 21 && actor.type != 22 && actor.hitTest(targetX[activeIndex] + hitBoxes[activeIndex][2][0],
                    targetY[activeIndex] + hitBoxes[activeIndex][0][1],
                    targetX[activeIndex] + hitBoxes[activeIndex][3][0] - (targetX[activeIndex] + hitBoxes[activeIndex][2][0]),
                    targetX[activeIndex] + hitBoxes[activeIndex][1][1] - (targetX[activeIndex] + hitBoxes[activeIndex][0][1]))) {
                switch (actor.type) {
                    case 0:
                    case 9:
                    case 11:
                    case 13:
                    case 23:
                    case 24:
                    case 28:
                        // Light contact hurts only a living character that is not already hit or
                        // immune. Types 23 and 24 hurt only while visible and alive.
                        if (energy[activeIndex] > 0 && (flags[activeIndex] & 0x800) == 0 && (flags[activeIndex] & 0x20) == 0
                                && (flags[activeIndex] & 0x2000) == 0 && (actor.type != 24 && actor.type != 23 || actor.visible && actor.health > 0)) {
                            if ((flags[activeIndex] & 0x10) == 0) {
                                flags[activeIndex] &= ~0x40;
                                flags[activeIndex] &= ~0x80;
                            }
                            flags[activeIndex] &= ~0x400;
                            flags[activeIndex] &= ~0x200;
                            flags[activeIndex] &= ~0x100;
                            flags[activeIndex] &= ~0x1000;
                            actorDirection[activeIndex] = -1;
                            flags[activeIndex] |= 0x800;
                            flags[activeIndex] |= 0x2000;
                            attackTimer[activeIndex] = 6;
                            // Knocks the character back 2 px away from the actor.
                            cutsceneTimers[activeIndex] = (byte) (attackTimer[activeIndex] + 20);
                            if (targetX[activeIndex] < actor.originX) {
                                targetX[activeIndex] -= 2;
                            } else {
                                targetX[activeIndex] += 2;
                            }
                            // Damage waits for checkpointReached, and type 11 never deals it.
                            if (!gameOver && checkpointReached && actor.type != 11) {
                                applyDamage(-15);
                            }
                            // Marks the actor with flag 512 and a delay of 6 only once, and only
                            // while it is alive.
                            if (!actor.hasFlag(512) && actor.health > 0) {
                                actor.setFlag(512);
                                actor.delay = 6;
                            }
                            if (activeIndex == 0) {
                                playMusicTrack(15);
                                break;
                            }
                            if (activeIndex == 1) {
                                playMusicTrack(16);
                            }
                        }
                        break;
                    case 2:
                    case 10:
                    case 12:
                    case 14:
                    case 30:
                        // Heavy contact consumes the actor (clears its flag 2) in both branches.
                        // Type 30 takes 75 energy, type 12 takes 50 and the others take 45.
                        if ((flags[activeIndex] & 0x800) == 0 && (flags[activeIndex] & 0x2000) == 0) {
                            if ((flags[activeIndex] & 0x20) == 0) {
                                if ((flags[activeIndex] & 0x10) == 0) {
                                    flags[activeIndex] &= ~0x40;
                                    flags[activeIndex] &= ~0x80;
                                }
                                flags[activeIndex] &= ~0x400;
                                flags[activeIndex] &= ~0x200;
                                flags[activeIndex] &= ~0x100;
                                flags[activeIndex] &= ~0x1000;
                                actorDirection[activeIndex] = -1;
                                flags[activeIndex] |= 0x800;
                                flags[activeIndex] |= 0x2000;
                                attackTimer[activeIndex] = 6;
                                cutsceneTimers[activeIndex] = (byte) (attackTimer[activeIndex] + 6);
                                // Outside hard mode, knockback is a quarter of the width of
                                // animation 10's first frame.
                                if (!hardMode) {
                                    if (targetX[activeIndex] < actor.originX) {
                                        targetX[activeIndex] -= frameSets[activeIndex].frameWidth(animData[activeIndex][10][0]) >> 2;
                                    } else {
                                        targetX[activeIndex] += frameSets[activeIndex].frameWidth(animData[activeIndex][10][0]) >> 2;
                                    }
                                }
                            }
                            // After the ending has started, contact empties energy instead of
                            // applying damage.
                            if (bossDefeated) {
                                energy[activeIndex] = 0;
                                flags[activeIndex] &= ~0x800;
                                flags[activeIndex] &= ~0x2000;
                            } else if (!gameOver && checkpointReached) {
                                if (actor.type == 30) {
                                    applyDamage(-75);
                                } else if (actor.type == 12) {
                                    applyDamage(-50);
                                } else {
                                    applyDamage(-45);
                                }
                                if (activeIndex == 0) {
                                    playMusicTrack(15);
                                } else if (activeIndex == 1) {
                                    playMusicTrack(16);
                                }
                            }
                            actor.clearFlag(2);
                            break;
                        }
                        // A character already in a hit state loses half its energy instead. For
                        // example, 80 energy loses 40.
                        if (!gameOver && checkpointReached) {
                            applyDamage(-(energy[activeIndex] >> 1));
                        }
                        actor.clearFlag(2);
                        break;
                    case 3:
                        // Only on the ground, outside states 0x40 and 0x80, and only for a zone
                        // whose animFlags entry is still false. Each aiTimer bit (4, 0x10, 0x20,
                        // 0x40) gates a hint message that is shown once.
                        if (!animFlags[actor.counter] && (flags[activeIndex] & 2) == 0 && (flags[activeIndex] & 0x40) == 0
                                && (flags[activeIndex] & 0x80) == 0) {
                            dialogOpen = true;
                            dialogIndex = actor.counter;
                            if ((aiTimer & 4) == 0) {
                                aiTimer |= 4;
                                phase = 1;
                                statusText2 = getStringById(72);
                                setBytePair((byte) 1, (byte) 3);
                            }
                        }
                        break;
                    case 4:
                        // counter 1 marks the pickup as taken, so it pays out once. Its health
                        // goes to bonusEnergy, which trickles into the reserve 10 per frame.
                        if (actor.counter != 1) {
                            actor.counter = 1;
                            actor.visible = true;
                            bonusEnergy[activeIndex] += actor.health;
                            coins++;
                        }
                        break;
                    case 8:
                        {
                            // Push strength for each phase of the actor's animation
                            byte[] pushPercent = {20, 40, 80, 100, 60, 30, 30, 10, 0, 0, 0, 0};
                            if (!gameOver && checkpointReached) {
                                // At phase 3, 30 * 100 / 100 = 30 damage.
                                applyDamage(-(30 * pushPercent[actor.getPhase()] / 100));
                            }
                            // The push is half the actor's frame width scaled by the phase
                            // percent. A width of 48 at 80% gives 19, and the character moves half
                            // of that, 9 px.
                            int push = (enemyData[actor.stage][actor.frameIndex][2] >> 1) * pushPercent[actor.getPhase()] / 100;
                            // Tiles are 12 px. The character moves only if the target column stays
                            // inside 1..mapWidth-2 and that tile equals codeBarrier.
                            int row = targetY[activeIndex] / 12;
                            if (targetX[activeIndex] <= actor.originX) {
                                int column;
                                if ((column = (targetX[activeIndex] - push) / 12) > 0 && tileIs(column, row, codeBarrier)) {
                                    targetX[activeIndex] -= push >> 1;
                                }
                                break;
                            }
                            int column;
                            if ((column = (targetX[activeIndex] + push) / 12) < mapWidth - 1 && tileIs(column, row, codeBarrier)) {
                                targetX[activeIndex] += push >> 1;
                            }
                            break;
                        }
                    case 15:
                        // Unused doors react only while the character is on the ground and before
                        // the ending. Only character 1 gets the hint.
                        if (!doorFlags[actor.counter] && (flags[activeIndex] & 2) == 0 && !bossDefeated) {
                            boss2 = true;
                            aiState = actor.counter;
                            if ((aiTimer & 0x40) == 0 && activeIndex == 1) {
                                aiTimer |= 0x40;
                                phase = 1;
                                statusText2 = getStringById(75);
                                setBytePair((byte) 1, (byte) 3);
                            }
                        }
                        break;
                    case 16:
                        // The first contact only shows text 74.
                        if ((aiTimer & 0x20) == 0) {
                            aiTimer |= 0x20;
                            phase = 1;
                            statusText2 = getStringById(74);
                            setBytePair((byte) 1, (byte) 3);
                            break;
                        }
                        // On level 12 this starts the ending. The character walks to the nearest
                        // type-15 actor. The search starts from mapPixelWidth, so if no type-15
                        // actor is closer than that, bossTargetX keeps its old value.
                        if (currentLevel == 12 && !bossDefeated) {
                            flags[activeIndex] &= ~0x40;
                            flags[activeIndex] &= ~0x80;
                            actorDirection[activeIndex] = -1;
                            updateHitBoxes();
                            bossDefeated = true;
                            // Walk towards the nearest type-15 actor
                            int nearest = mapPixelWidth;
                            for (int j = 0; j < enemies.length; j++) {
                                if (enemies[j].type == 15
                                        && distance(targetX[activeIndex], targetY[activeIndex], enemies[j].originX, enemies[j].originY) < nearest) {
                                    bossTargetX = enemies[j].originX;
                                    nearest = distance(targetX[activeIndex], targetY[activeIndex], enemies[j].originX, enemies[j].originY);
                                }
                            }
                            actor.clearFlag(2);
                            break;
                        }
                        // Anywhere else, the second contact leaves to screen 16 and stops checking
                        // further actors.
                        stopPlayback();
                        nextScreen = 16;
                        gameVariant = 6;
                        restartLevel(false);
                        break collision;
                    case 19:
                        // Only character 0 collects. On level 4 the first pickup (hitCount below 2
                        // after the increment) shows text 88. Elsewhere the first pickup shows 73
                        // once and sets cheatsEnabled2. The sound plays only when no message is
                        // shown.
                        if (activeIndex == 0) {
                            actor.clearFlag(2);
                            hitCount++;
                            itemsCollected++;
                            boolean playSound = true;
                            if (currentLevel == 4) {
                                if (hitCount < 2) {
                                    phase = 1;
                                    statusText2 = getStringById(88);
                                    setBytePair((byte) 1, (byte) 3);
                                    playSound = false;
                                    audioReady = true;
                                }
                            } else if ((aiTimer & 0x10) == 0) {
                                aiTimer |= 0x10;
                                phase = 1;
                                statusText2 = getStringById(73);
                                setBytePair((byte) 1, (byte) 3);
                                cheatsEnabled2 = true;
                                playSound = false;
                            }
                            if (playSound) {
                                playMusicTrack(17);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Death handling and respawn timer
        if ((flags[activeIndex] & 8) == 0 && (flags[activeIndex] & 2) == 0 || currentLevel == 8 && levelTime >= 150000L) {
            // Runs once the character is dead (bit 8 clear) and has landed, or on level 8 after
            // 150000 of levelTime. cursorIndex counts down from 12: frames 11–9 show
            // animData[4][0], 8–7 show [4][1], and 6–0 show [4][2].
            flags[activeIndex] &= ~0x800;
            energy[activeIndex] = 0;
            if (cursorIndex > 0) {
                cursorIndex--;
                if (cursorIndex > 8) {
                    animFrames[activeIndex] = animData[activeIndex][4][0];
                } else if (cursorIndex > 6) {
                    animFrames[activeIndex] = animData[activeIndex][4][1];
                } else {
                    animFrames[activeIndex] = animData[activeIndex][4][2];
                }
            } else if ((!bossDefeated && invulnerableTime <= 0 || currentLevel == 8 && levelTime >= 150000L) && (deathTimer += frameDelta) >= 1000) {
                deathTimer = 0;
                lives2--;
                if (lives2 < 0) {
                    nextScreen = 13;
                    gameVariant = 6;
                    restartLevel(false);
                } else {
                    lifeLost = true;
                    nextScreen = 12;
                    gameVariant = 6;
                    restartLevel(false);
                }
            }
        }
        // Above level 10, an empty reserve drains energy every other frame.
        if (!gameOver && checkpointReached && baseX[activeIndex] <= 0 && !bossDefeated && currentLevel > 10 && frameCounter2 % 2 == 0) {
            applyDamage(-energyDrain);
        }
        if (energy[activeIndex] > 100) {
            energy[activeIndex] = 100;
        } else if (energy[activeIndex] <= 0 && (hardMode || (flags[activeIndex] & 0xce0) == 0)) {
            // 0xce0 covers bits 0x20, 0x40, 0x80, 0x400 and 0x800, so outside hard mode death
            // waits until those states end. Testing bit 8 first makes this transition happen once.
            if ((flags[activeIndex] & 8) != 0) {
                cursorIndex = 12;
                setDirection(4, false);
                if (bossDefeated && currentLevel == 12) {
                    playMusicTrack(16);
                } else {
                    stopPlayback();
                    playMusicTrack(2);
                }
                if (hardMode) {
                    animSpeed = 0;
                }
            }
            flags[activeIndex] &= ~8;
            energy[activeIndex] = 0;
        }
        // Refill energy from the reserve
        if (energy[activeIndex] < 100 && energy[activeIndex] > 0) {
            // Refills energy from the reserve. If the reserve holds less than energyRegen, only
            // what is left is added, but energyRegen is still subtracted. For example, a reserve
            // of 3 with a regen of 5 adds 3 and drops to -2, which is clamped to 0 below. Positive
            // amounts are passed to applyDamage here, negative ones for hits.
            if (baseX[activeIndex] >= energyRegen) {
                applyDamage(energyRegen);
            } else {
                applyDamage(baseX[activeIndex]);
            }
            baseX[activeIndex] -= energyRegen;
        }
        if (invulnerableTime > 0) {
            invulnerableTime -= energyRegen;
            if (invulnerableTime < 0) {
                invulnerableTime = 0;
            }
        }
        // The reserve drains every other frame while the character is alive.
        if (frameCounter2 % 2 == 0 && !gameOver && checkpointReached && energy[activeIndex] > 0) {
            baseX[activeIndex] -= energyDrain;
        }
        if (bonusEnergy[activeIndex] > 0) {
            baseX[activeIndex] += 10;
            bonusEnergy[activeIndex] -= 10;
        }
        // The reserve stays within 0..9999.
        if (baseX[activeIndex] < 0) {
            baseX[activeIndex] = 0;
        } else if (baseX[activeIndex] > 9999) {
            baseX[activeIndex] = 9999;
        }
        // Each held frame adds 25 and the decay below removes 2. The check for 100 runs before
        // that decay, so from 0 it goes 23, 46, 69, 92 and completes on the fifth held frame. The
        // byte never goes past 125.
        if (isAnyKeyHeld(18) && !bossDefeated) {
            if (dialogOpen) {
                collectedCounts[dialogIndex] += 25;
                if (collectedCounts[dialogIndex] > 100) {
                    collectedCounts[dialogIndex] = 100;
                }
                flags[activeIndex] |= 0x1000;
                cutsceneFrames[activeIndex] = 12;
            }
            // Character 1 at a door marks it as used.
            if (boss2 && activeIndex == 1) {
                playMusicTrack(10);
                setBytePair((byte) -1, (byte) 3);
                doorFlags[aiState] = true;
                setDirection(11, true);
                // Level 4 turns every spawn tile into codeBarrier, wakes the type-17 enemies,
                // moves the camera and saves the state. audioReady makes the message show again.
                if (currentLevel == 4) {
                    flags[0] &= ~4;
                    phase = 1;
                    statusText2 = getStringById(87);
                    setBytePair((byte) 1, (byte) 3);
                    for (int i = 0; i < spawnPoints.length; i++) {
                        tiles[spawnPoints[i][0]][spawnPoints[i][1]] = (byte) codeBarrier;
                    }
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hasFlag(2) && enemies[i].type == 17) {
                            enemies[i].setFlag(1024);
                            enemies[i].timer = 4;
                            enemies[i].counter = 1;
                        }
                    }
                    if ((flags[activeIndex] & 2) == 0) {
                        if (currentLevel == 4) {
                            setMoveTarget(targetX[activeIndex] + ((flags[activeIndex] & 4) != 0 ? -25 : 25), targetY[activeIndex],
                                    spriteData[0][0] * tileSize, spriteData[0][1] * tileSize);
                        }
                        updateBoss();
                    }
                    saveState();
                    audioReady = true;
                } else if (currentLevel == 12 && tileIs(animData2[0][0], animData2[0][1], switchTileCode)) {
                    // On level 12 with the switch tile present, the type-29 enemies are emptied,
                    // and every one after the first also gets flag 64.
                    boolean first = true;
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hasFlag(2) && enemies[i].type == 29) {
                            enemies[i].health = 0;
                            enemies[i].fadeDelay = 12;
                            if (first) {
                                first = false;
                            } else {
                                enemies[i].setFlag(64);
                            }
                        }
                    }
                    setMoveTarget(cameraX, cameraY, bestScore, cursorY);
                    cameraLocked = true;
                } else if (currentLevel == 12) {
                    // Otherwise on level 12, the type-6 enemies are woken, and the camera target
                    // follows the last one found.
                    for (int i = 0; i < spawnPoints.length; i++) {
                        tiles[spawnPoints[i][0]][spawnPoints[i][1]] = (byte) codeBarrier;
                    }
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hasFlag(2) && enemies[i].type == 6) {
                            enemies[i].setFlag(1024);
                            enemies[i].timer = 24;
                            enemies[i].counter = 1;
                            setMoveTarget(targetX[activeIndex] + ((flags[activeIndex] & 4) != 0 ? -25 : 25), targetY[activeIndex],
                                    enemies[i].originX, enemies[i].originY);
                        }
                    }
                    cameraLocked = true;
                }
            }
        }
        // frameCounter2 % 4 blinks the marker every 2 frames.
        if (dialogOpen && phase != 1) {
            if (frameCounter2 % 4 >= 2) {
                setBytePair((byte) -1, (byte) 3);
            } else {
                setBytePair((byte) 5, (byte) 3);
            }
            // Completing a zone grants 200 bonus energy, which is paid into the reserve at 10 per
            // frame over 20 frames, and saves the state.
            if (collectedCounts[dialogIndex] == 100) {
                setBytePair((byte) -1, (byte) 3);
                animFlags[dialogIndex] = true;
                bonusEnergy[activeIndex] = 200;
                saveState();
                inputLocked = true;
                showMessage(getStringById(108), 55);
            }
        }
        if (boss2 && phase != 1 && activeIndex == 1) {
            if (frameCounter2 % 4 >= 2) {
                setBytePair((byte) -1, (byte) 3);
            } else {
                setBytePair((byte) 7, (byte) 3);
            }
        }
        // Unfinished zones lose 2 per frame, never going below 0.
        for (int i = 0; i < animFlags.length; i++) {
            if (!animFlags[i]) {
                collectedCounts[i] -= 2;
            }
            if (collectedCounts[i] < 0) {
                collectedCounts[i] = 0;
            }
        }
        // Recorded after all of this frame's movement.
        prevX[activeIndex] = targetX[activeIndex];
        prevY[activeIndex] = targetY[activeIndex];
        // In hard mode every running frame that reaches this point leaves to screen 16.
        if (hardMode) {
            stopPlayback();
            nextScreen = 16;
            gameVariant = 6;
            restartLevel(false);
        }
        // Scripted ending sequence
        if (bossDefeated) {
            // The character walks 7 px per frame and snaps once within 7 px of bossTargetX.
            if (targetX[activeIndex] < bossTargetX) {
                flags[activeIndex] &= ~4;
                targetX[activeIndex] += 7;
                if (targetX[activeIndex] > bossTargetX - 7 && targetX[activeIndex] < bossTargetX + 7) {
                    targetX[activeIndex] = bossTargetX;
                }
                // Overwrites every state bit and leaves only 8, so no action state survives the
                // walk.
                flags[activeIndex] = 8;
                setDirection(0, true);
            } else {
                if (bossPhase < 5) {
                    setDirection(11, true);
                }
                // Steps that show a message set phase to 1. The next step waits for phase to leave
                // 1, that is, for the message to be dismissed. stepTimer counts 24 running frames.
                switch (bossPhase) {
                    case 0:
                        cameraLocked = true;
                        stepTimer = 24;
                        bossPhase++;
                        boss = null;
                        break;
                    case 1:
                        if (stepTimer <= 0) {
                            phase = 1;
                            statusText2 = getStringById(92);
                            bossPhase++;
                        }
                        stepTimer--;
                        break;
                    case 2:
                        if (phase != 1) {
                            animFrames[activeIndex] = 23;
                            setMoveTarget(cameraX, cameraY, targetX[0], targetY[0]);
                            bossPhase++;
                        }
                        break;
                    case 3:
                        if (!gameOver) {
                            phase = 1;
                            statusText2 = getStringById(93);
                            bossPhase++;
                        }
                        break;
                    case 4:
                        if (phase != 1) {
                            cameraLocked = false;
                            setMoveTarget(cameraX, cameraY, targetX[1] + 25, targetY[1]);
                            player = spawnSpriteWithFlag((byte) 13, targetX[1] + 64, targetY[1], 4);
                            player.setFlag(16);
                            bossPhase++;
                        }
                        break;
                    case 5:
                        if (!gameOver) {
                            if (energy[1] > 0) {
                                player.setFlag(16);
                                // originY cancels out, so this is rects[1][1]. After the frame
                                // change, originY shifts by the change in height. For example,
                                // going from 30 to 40 moves it up 10.
                                int oldHeight = player.originY + player.rects[1][1] - player.originY;
                                player.updateFrame((byte) 1, false);
                                player.computeRects(enemyData[player.stage]);
                                int newHeight = player.originY + player.rects[1][1] - player.originY;
                                player.originY = (short) (player.originY - (newHeight - oldHeight));
                                // Spawned once, when phase is 0 and boss is null. After that it
                                // moves 10 px left per frame.
                                if (player.getPhase() == 0 && boss == null) {
                                    boss = spawnSprite((byte) 14, player.originX + (player.hasFlag(16) ? -25 : 25), player.originY - 22,
                                            player.hasFlag(16) ? -10 : 10, 0);
                                    if (boss != null && player.hasFlag(16)) {
                                        boss.setFlag(16);
                                    }
                                }
                            } else {
                                player.clearFlag(16);
                                player.originX = (short) (player.originX + 3);
                                player.updateFrame((byte) 0, true);
                            }
                            // When the right half of the frame reaches the map edge, the actor is
                            // removed and the camera returns to character 0.
                            if (player.originX + (enemyData[player.stage][player.frameIndex][2] >> 1) >= this.mapPixelWidth) {
                                cameraLocked = true;
                                setMoveTarget(cameraX, cameraY, targetX[0], targetY[0]);
                                player.clearFlag(4);
                                player.clearFlag(2);
                                player = null;
                                bossPhase++;
                            }
                            if (boss != null && boss.hasFlag(2)) {
                                boss.originX = (short) (boss.originX - 10);
                            }
                        }
                        break;
                    case 6:
                        if (!gameOver) {
                            phase = 1;
                            statusText2 = getStringById(94);
                            bossPhase++;
                        }
                        break;
                    case 7:
                        if (phase != 1) {
                            setMoveTarget(cameraX, cameraY, targetX[1], targetY[1]);
                            stepTimer = 24;
                            bossPhase++;
                        }
                        break;
                    case 8:
                        if (!gameOver) {
                            if (stepTimer <= 0) {
                                bossPhase++;
                            }
                            stepTimer--;
                        }
                        break;
                    case 9:
                        stopPlayback();
                        nextScreen = 16;
                        gameVariant = 6;
                        restartLevel(false);
                        break;
                    default:
                        break;
                }
            }
        }
        // Applied after everything else, so these values hold at the end of every frame that
        // reaches this point.
        if (infiniteHealth) {
            energy[activeIndex] = 100;
        }
        if (ammoFull) {
            baseX[activeIndex] = 9999;
        }
        if (infiniteLives) {
            lives2 = 3;
        }
        if (dirty) {
            hitCount = 1;
        }
        swapPanels();
    }
}
