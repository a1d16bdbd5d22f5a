import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the level loader as a step machine: phase names the next step, and each loader method runs
 * from phase up to step 16.
 */
public final class GameCanvas extends Canvas implements Runnable, SpanTables {

    private static byte[] soundData;
    private static Sound[] sounds;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics gfx;
    private static int screenOffsetX;
    private static int screenOffsetY;
    private StringBuffer logBuffer;
    private int[] colorTable;
    public byte[] cacheBytes;
    private byte[] stateBytes;
    public static Sprite2[] sprites;
    private static Sprite2 cursor;
    private static byte[] mapData;
    public Sprite2 background;
    private Sprite2 bossSprite;
    private int[][] frameTable;
    private Sprite2 stageSprite;
    private int frameCounter;
    private int tickCounter;
    private boolean fastMode;
    private int elapsedTime;
    private static byte vibration;
    private static byte backlight;
    private static byte[] charRows;
    private static byte[] charCols;
    private static boolean[] fixedTiles;
    private byte phase;
    private boolean finished;
    private static byte currentLevel;
    private static int mapWidth;
    private static int mapHeight;
    private byte[][] tiles;
    private byte[][] spawnPoints;
    public byte[][] spriteData;
    private byte[][] animData2;
    private short tileSize;
    public long timestamp;
    private byte menuSelection;
    private boolean[] buttonHeld;
    private short[] currentX;
    private short[] currentY;
    public int[] combinedPosition;
    private byte savedActiveIndex;
    private byte enemyState;
    private byte[][] enemyFrames;
    private byte[][] enemyMasks;
    private byte[][] enemyPalettes;
    private int bulletCount;
    private byte activeIndex;
    private boolean twoPlayers;
    private short[] targetX;
    private short[] targetY;
    private int[] flags;
    public static short[][][] enemyData;
    private byte[] animFrames;
    private byte[] animOffsets;
    private byte[][][] animData;
    private byte[] actorDirection;
    private byte[] cutsceneFrames;
    private byte[] attackTimer;
    private byte[] cutsceneTimers;
    private byte cursorIndex;
    private short cameraX;
    public short cameraY;
    private short damage;
    private short halfCameraY;
    private short mapPixelWidth;
    private short mapPixelHeight;
    private int[] energy;
    private int[] baseX;
    private byte energyDrain;
    private boolean checkpointReached;
    private Player[] enemies;
    private Player[] actors;
    private static int actorCount;
    private Sprite[] triggers;
    private static int triggerCount;
    private Player player;
    private byte cooldown;
    private short[] bulletX2;
    private short[] bulletY;
    private byte[] bulletFlags;
    private byte[] actorTimers;
    private byte[] actorDirs;
    private byte[] actorHealth;
    private byte savedStage;
    private int cameraXFixed;
    private int cameraYFixed;
    private int cameraPixelX;
    private int cameraPixelY;
    private byte scrollDirX;
    private byte scrollDirY;
    private boolean hardMode;
    public short[][][] animTable;
    private byte[] animIndex;
    private boolean animLooping;
    private byte animSpeed;
    private boolean animDone;
    private boolean[] animFlags;
    private byte[] collectedCounts;
    private boolean[] doorFlags;
    private boolean cameraLocked;
    private boolean bossDefeated;
    private byte bossPhase;
    private boolean creditsScroll;
    public static int[][] keyCodeGroups;

    // Tile codes read from the level data
    private static int groundTile;
    private static int movingGroundTile;
    private static int portalTile;
    private static int animatedGroundTile;
    private static int brittleGroundTile;
    private static int animatedTile;
    private static int iceGroundTile;
    private static int stickyGroundTile;
    private static int slideGroundTile;
    private static int sawTile;
    private static int enemyTile;
    private static int crumbleTile;
    private static int keyTile;
    private static int springTile;
    private static int bombTile;
    private static int reverseGravityTile;

    private static Sprite[] bullets;
    private static int eventCount;
    private static byte[] objectTiles;
    private static Sprite2 activeSprite;

// ------------------------------------------------------------------
// loadStages() — loading step machine (steps 1..16)
// ------------------------------------------------------------------

/**
 * Runs the level loading steps from the current phase up to step 16,
 * stopping early once finished is set.
 */
private void loadStages() {
    // Runs each step once per pass. Phases with no case here (5, 6 and 7) fall to default and only
    // advance. On normal exit phase is 17.
    while (phase <= 16) {
        switch (phase) {

            // --------------------------------------------------------
            case 1: // Level layout setup

                // Levels 97, 98, 13 and 14 turn on hardMode. Later steps read this flag for
                // frameTable, animTable/animIndex, animFrames[0] and flags[0] bit 0x10.
                if (currentLevel == 97 || currentLevel == 98 || currentLevel == 13 || currentLevel == 14) {
                    hardMode = true;
                } else {
                    hardMode = false;
                }

                System.gc();
                checkpointReached = true;
                player = null;

                // Hero sprite frame: (flags[0]&0x10)!=0 ? 11 : 25
                animFrames[0] = (byte) ((flags[0] & 0x10) != 0 ? 11 : 25);
                animFrames[1] = 22;
                animOffsets[0] = 0;
                animOffsets[1] = 0;
                twoPlayers = false;
                cameraLocked = false;
                bossDefeated = false;
                bossPhase = 0;
                buttonHeld[0] = false;
                buttonHeld[1] = false;
                creditsScroll = true;
                activeIndex = 0;

                animData = null;

                // Clear projectile pool
                if (bullets != null) {
                    bullets = null;
                }

                eventCount = 0;
                // The pool has 200 slots, and step 10 fills one per animated tile. A 201st
                // animated tile throws inside step 10's try, which ends that pass for the
                // remaining tiles.
                bullets = new Sprite[200];
                clearMessage();
                bulletCount = 0;

                openResource("/5");

                stageSprite = loadSprite(4, true, true);

                resetStream();

                // frameTable = hardMode ? new int[2][3] : new int[2][1]
                frameTable = hardMode ? new int[2][3] : new int[2][1];
                frameTable[0][0] = hardMode ? 3 : 9;
                if (hardMode) {
                    frameTable[0][1] = 4;
                    frameTable[0][2] = 5;
                }
                break;

            // --------------------------------------------------------
            case 2: // Enemy sprite palette

                try {
                    openResource("/6");

                    // Only the sprite slots listed for the current level are loaded
                    sprites = new Sprite2[19];
                    enemyData = new short[sprites.length][][];

                    for (int slot = 0; slot < enemyData.length; slot++) {
                        int slotId = slot;

                        // currentLevel is 1-based here, so level n reads row n-1. Slots not listed
                        // in that row stay null in both sprites and enemyData.
                        int[] spanIndices = keyCodeGroups[currentLevel - 1];
                        int pos = 0;
                        // Linear search for the slot number in the level's list. A duplicate entry
                        // changes nothing, because only presence is tested.
                        while (pos < spanIndices.length && spanIndices[pos] != slotId) {
                            pos++;
                        }
                        if (pos >= spanIndices.length) {
                            continue;
                        }

                        sprites[slot] = loadSprite(slot, true, true);
                        enemyData[slot] = new short[sprites[slot].getFrameCount()][4];

                        for (int part = 0; part < enemyData[slot].length; part++) {
                            int[] parts = new int[4];
                            // Frame type 0 gives its box through separate getters. Other types
                            // fill parts through getFrameBounds. Either way, each value is
                            // narrowed to short.
                            if (sprites[slot].getFrameType(part) == 0) {
                                parts[0] = sprites[slot].getFrameX(part);
                                parts[1] = sprites[slot].getFrameY(part);
                                parts[2] = sprites[slot].getFrameWidth(part);
                                parts[3] = sprites[slot].getFrameHeight(part);
                            } else {
                                sprites[slot].getFrameBounds(part, 0, parts);
                            }
                            enemyData[slot][part][0] = (short) parts[0];
                            enemyData[slot][part][1] = (short) parts[1];
                            enemyData[slot][part][2] = (short) parts[2];
                            enemyData[slot][part][3] = (short) parts[3];
                        }
                    }
                } catch (Exception e) {
                    String msg = "error reading enemy data: " + e;
                }
                break;

            // --------------------------------------------------------
            case 3: // Boss sprites

                openResource("/4");

                loadSprite(0, true, true);

                // bossSprite ← loadSprite(1, true, true)
                bossSprite = loadSprite(1, true, true);

                // activeSprite ← loadSprite(2, true, true)
                activeSprite = loadSprite(2, true, true);

                new TileAnimator(activeSprite, 0, 0).startSequence(25, -1);
                new TileAnimator(activeSprite, 0, 0).startSequence(24, -1);
                new TileAnimator(activeSprite, 0, 0);

                resetStream();
                break;

            // --------------------------------------------------------
            case 4: // Cursor

                // The cursor must be loaded here, before step 9, which passes it to
                // TileAnimator.loadSlot.
                openResource("/8");

                // cursor ← loadSprite(0, true, true)
                cursor = loadSprite(0, true, true);

                resetStream();
                TileAnimator.init();
                break;

            // --------------------------------------------------------
            case 8: // Enemy arrays

                // enemies = 30, actors = 30, actorCount = 0
                enemies = new Player[30];
                actors = new Player[30];
                actorCount = 0;

                // triggers = 20, triggerCount = 0
                triggers = new Sprite[20];
                triggerCount = 0;

                // enemies[0..29] ← new Player() for each
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = new Player();
                }

                // 6-element arrays
                bulletX2 = new short[6];
                bulletY = new short[6];
                actorHealth = new byte[6];
                bulletFlags = new byte[6];
                actorTimers = new byte[6];
                actorDirs = new byte[6];

                // player = null
                player = null;

                // arrays sized 0
                collectedCounts = new byte[0];
                animFlags = new boolean[0];
                doorFlags = new boolean[0];
                break;

            // --------------------------------------------------------
            case 9: // Level map data

                // The resource number is 9 + currentLevel - 1. Level 1 opens "/9" and level 3
                // opens "/11".
                int parseInt = Integer.parseInt("/9".substring(1));
                openResource("/" + (parseInt + currentLevel - 1));

                // first two data blocks go into slot 0 together with the cursor sprite
                TileAnimator.loadSlot(0,
                        loadCompressedData(0),
                        loadCompressedData(1),
                        cursor);

                mapData = loadCompressedData(2);
                // The map size is read back from slot 0, so it is only valid after the loadSlot
                // call above.
                mapWidth = TileAnimator.slots[0][2];
                mapHeight = TileAnimator.slots[0][3];
                objectTiles = loadCompressedData(3);
                resetStream();
                break;

            // --------------------------------------------------------
            case 10: // Enemy pass — spawns Players into enemies[] from mapData tiles
				try {
					// Scans the map row by row; idx maps to col = idx % mapWidth and row = idx /
					// mapWidth. For example, with mapWidth 10 and tileSize 16, idx 23 gives col 3,
					// row 2, and pixels (48, 32).
					int count = mapWidth * mapHeight;
					for (int idx = 0; idx < count; idx++) {
						int tile;
						int code;

						// Map tile codes to spawn codes (-1: nothing to spawn)
						code = -1;
						// Masking with 0xff compares tile codes as 0..255; without it, codes above
						// 127 would read as negative bytes.
						int tile2 = mapData[idx] & 0xff;

						if (tile2 == portalTile) {
							code = 16;
						} else if (tile2 == enemyTile) {
							code = 0;
						} else if (tile2 == springTile) {
							code = 19;
						} else if (tile2 == crumbleTile) {
							code = 3;
						} else if (tile2 == keyTile) {
							code = 15;
						} else if (tile2 == bombTile) {
							code = 27;
						} else if (tile2 == reverseGravityTile) {
							code = 28;
						} else if (tile2 == sawTile) {
							code = 22;
						} else {
							tile = tile2;
							if (tile == animatedGroundTile || tile == animatedTile) {
								code = 69;
							}
						}
						if (code == -1) {
							continue;
						}

						short col = (short) (idx % mapWidth);
						short row = (short) (idx / mapWidth);
						short px = (short) (col * tileSize);
						short py = (short) (row * tileSize);

						if (code == 69) {
							// Animated tiles do not spawn a Player. They become visible Sprites in
							// the bullets pool, built on activeSprite from step 3.
							bullets[eventCount] = new Sprite(activeSprite, px, py);
							bullets[eventCount].setAnimation(30);
							bullets[eventCount].setVisible(true);
							eventCount++;
						} else {
							// Codes 5, 1, 13, 9 and 22 end loading here
							if (code == 5 || code == 1) {
								return;
							}
							if ((code == 13 || code == 9) != false) {
								return;
							}
							// A saw tile returns from loadStages without advancing phase. The next
							// call then starts again at step 10, from the first tile.
							if (code == 22) {
								return;
							}
							Player actor = spawnSprite((byte) code, px, py, 0, 0);

							// A null spawn stops the whole scan; the remaining tiles are not
							// checked.
							if (actor == null) break;

							if (code == 3) {
								// collectedCounts ← new byte[collectedCounts.length+1]
								collectedCounts = new byte[collectedCounts.length + 1];
								// animFlags       ← new boolean[animFlags.length+1]
								animFlags = new boolean[animFlags.length + 1];
								// centerIndex = last index in animFlags
								actor.centerIndex = (byte) (animFlags.length - 1);
							} else if (code == 15) {
								// doorFlags ← new boolean[doorFlags.length+1]
								doorFlags = new boolean[doorFlags.length + 1];
								// centerIndex = last index in doorFlags
								actor.centerIndex = (byte) (doorFlags.length - 1);
							} else if (code == 0) {
								// more health on later levels
								if (currentLevel > 5 && currentLevel < 10) {
									actor.health = 120;
								} else if (currentLevel > 10) {
									actor.health = 150;
								}
							}
						}
					}
				} catch (Exception e) {
					String msg = "Error adding enemies: " + e;
				}
				break;

            // --------------------------------------------------------
            case 11: // Map size and per-level tables

                // The pixel size is stored as a short and wraps once mapWidth * tileSize exceeds
                // 32767.
                mapPixelWidth = (short) (mapWidth * tileSize);
                mapPixelHeight = (short) (mapHeight * tileSize);

                // tiles = new byte[mapWidth][mapHeight]
                tiles = new byte[mapWidth][mapHeight];

                animTable = null;
                animIndex = null;

                // spawnPoints = new byte[0][]
                spawnPoints = new byte[0][];

                // spriteData = new byte[0][]
                spriteData = new byte[0][];

                // animData2 = new byte[0][]
                animData2 = new byte[0][];

                if (hardMode) {
                    // animTable = new short[0][][]
                    animTable = new short[0][][];

                    // animIndex = new byte[0]
                    animIndex = new byte[0];
                }

                parseMapCodes();

                parseScript();
                break;

            // --------------------------------------------------------
            case 12: // Camera init — frameTable[1], Y alignment, scroll direction, camera x/y

                if (twoPlayers) {
                    frameTable[1][0] = 2;
                }

                // Enemy Y snap — drop ground-walking Players onto the first solid tile below them
                for (int idx = 0; idx < enemies.length; idx++) {
                    // These kinds keep their spawn Y. Every enemies slot is non-null here, because
                    // step 8 filled all 30.
                    if (enemies[idx].kind == 5 || enemies[idx].kind == 16 || enemies[idx].kind == 15 || enemies[idx].kind == 19 || enemies[idx].kind == 6) {
                        continue;
                    }
                    if (enemies[idx].hasFlag(2)) {
                        short row;
                        // Scans down from the enemy's own row for the first ground-type tile. If
                        // none is found before mapHeight, row keeps the starting row.
                        short scanRow = row = (short) (enemies[idx].originY / tileSize);
                        short col = (short) (enemies[idx].originX / tileSize);
                        while (scanRow < mapHeight) {
                            if (tileIs(col, scanRow, groundTile) || tileIs(col, scanRow, animatedGroundTile) || tileIs(col, scanRow, brittleGroundTile) || tileIs(col, scanRow, iceGroundTile)
                                    || tileIs(col, scanRow, movingGroundTile) || tileIs(col, scanRow, stickyGroundTile) || tileIs(col, scanRow, slideGroundTile)) {
                                row = scanRow;
                                break;
                            }
                            scanRow++;
                        }
                        // Centres the sprite's first frame half a tile below the top of the found
                        // row. With tileSize 16, row 5 and frame height 24: 80 - 12 + 8 = 76.
                        // Kinds 18 and 29 drop another half tile, to 84. sprites[stage] must have
                        // been loaded in step 2.
                        short x = (short) (row * tileSize - (sprites[enemies[idx].stage].getFrameHeight(0) >> 1) + (tileSize >> 1));
                        enemies[idx].originY = x;
                        if (enemies[idx].kind == 18 || enemies[idx].kind == 29) {
                            enemies[idx].originY = (short) (x + (tileSize >> 1));
                        }
                    }
                }

                // Set scroll direction according to motion
                if (cameraXFixed / 1000 > cameraPixelX) {
                    scrollDirX = -1;
                } else {
                    scrollDirX = 1;
                }
                if (cameraYFixed / 1000 > cameraPixelY) {
                    scrollDirY = -1;
                } else {
                    scrollDirY = 1;
                }

                // Move the camera x towards a point 25px ahead of the active player
                if ((flags[activeIndex] & 4) == 0 && targetX[activeIndex] > cameraX - 25) {
                    // lerping right
                    if (targetX[activeIndex] > cameraX - 25 + ((flags[activeIndex] & 0x20) != 0 ? 0 : 7)) {
                        cameraX += (flags[activeIndex] & 0x20) != 0 ? 7 : 7 * (fastMode ? 2 : 1);
                    } else {
                        cameraX = (short) (targetX[activeIndex] + 25);
                    }
                } else if ((flags[activeIndex] & 4) == 0) {
                    // snap right (already past threshold)
                    cameraX = (short) (targetX[activeIndex] + 25);
                } else if ((flags[activeIndex] & 4) != 0 && targetX[activeIndex] < cameraX + 25) {
                    // lerping left
                    if (targetX[activeIndex] < cameraX + 25 - ((flags[activeIndex] & 0x20) != 0 ? 0 : 7)) {
                        cameraX -= (flags[activeIndex] & 0x20) != 0 ? 7 : 7 * (fastMode ? 2 : 1);
                    } else {
                        cameraX = (short) (targetX[activeIndex] - 25);
                    }
                } else if ((flags[activeIndex] & 4) != 0) {
                    // snap left
                    cameraX = (short) (targetX[activeIndex] - 25);
                }

                // Y: dead-zone ±3px around cameraY
                if (targetY[activeIndex] > cameraY + 3) {
                    cameraY = (short) (targetY[activeIndex] - 3);
                } else if (targetY[activeIndex] < cameraY - 3) {
                    cameraY = (short) (targetY[activeIndex] + 3);
                }

                // Place the camera 25px ahead of the player's facing side
                if (buttonHeld[activeIndex]) {
                    cameraX = (short) (targetX[activeIndex] - 25);
                } else {
                    cameraX = (short) (targetX[activeIndex] + 25);
                }

                cameraY = targetY[activeIndex];

                // Clamp to map bounds
                if (cameraX < (short) (64)) {
                    cameraX = (short) 64;
                } else if (cameraX > mapPixelWidth - 64) {
                    cameraX = (short) (mapPixelWidth - 64);
                }
                if (cameraY < (short) (64)) {
                    cameraY = (short) 64;
                } else if (cameraY > mapPixelHeight - 64) {
                    cameraY = (short) (mapPixelHeight - 64);
                }

                // Parallax offsets = cameraX/2 and cameraY/2
                damage = (short) (cameraX >> 1);
                halfCameraY = (short) (cameraY >> 1);
                break;

            // --------------------------------------------------------
            case 13: // Reset the players' state flags

                System.gc();

                // Bit 4 mirrors buttonHeld for each player.
                if (buttonHeld[0]) {
                    flags[0] |= 4;
                } else {
                    flags[0] &= ~4;
                }

                flags[0] |= 8;
                // Player 0 gets bit 2 cleared and player 1 gets it set. Player 1 keeps its 0x10,
                // 0x200 and 0x20 bits, which player 0 has cleared.
                flags[0] &= ~2;
                flags[0] &= ~0x10;
                flags[0] &= ~0x40;
                flags[0] &= ~0x80;
                flags[0] &= ~0x400;
                flags[0] &= ~0x800;
                flags[0] &= ~0x2000;
                flags[0] &= ~0x1000;
                flags[0] &= ~0x200;
                flags[0] &= ~0x20;

                if (buttonHeld[1]) {
                    flags[1] |= 4;
                } else {
                    flags[1] &= ~4;
                }
                flags[1] |= 8;
                flags[1] |= 2;
                flags[1] &= ~0x40;
                flags[1] &= ~0x80;
                flags[1] &= ~0x400;
                flags[1] &= ~0x800;
                flags[1] &= ~0x2000;
                flags[1] &= ~0x1000;
                break;

            // --------------------------------------------------------
            case 14: // Player data — baseX, energy, animFrames, cursorIndex, flags, animFlags

                baseX[0] = 500;
                baseX[1] = 500;
                energyDrain = 1;
                energy[0] = 100;
                energy[1] = 100;
                // animFrames[0] = hardMode ? 11 : 25
                animFrames[0] = (byte) (hardMode ? 11 : 25);
                // animFrames[1] = (currentLevel==95) ? 23 : 22
                if (currentLevel == 95) {
                    animFrames[1] = 23;
                } else {
                    animFrames[1] = 22;
                }
                cutsceneFrames[0] = 0;
                cutsceneFrames[1] = 0;
                attackTimer[0] = 0;
                attackTimer[1] = 0;
                cutsceneTimers[0] = 0;
                cutsceneTimers[1] = 0;
                actorDirection[0] = -1;
                actorDirection[1] = -1;

				updateHitBoxes();

				cursorIndex = 0;
                cooldown = 0;

                if (currentLevel == 4) {
                    savedStage = 0;
                }

				// This runs after step 13 clears bit 0x10, so in hardMode bit 0x10 is set again
				// before line 641 reads it.
				if (hardMode) {
					flags[0] |= 0x10;
				}

                animSpeed = 100;
                animLooping = false;
                animDone = false;

                short[] xs = {(flags[0] & 0x10) != 0 ? (short) 200 : SpanTables.spanX[0], SpanTables.spanX[1]};
                short[] ys = {(flags[0] & 0x10) != 0 ? (short) 200 : SpanTables.spanY[0], SpanTables.spanY[1]};

                // Reset animFlags array (all false)
                for (int i = 0; i < animFlags.length; i++) {
                    animFlags[i] = false;
                }

                // Reset doorFlags array (all false)
                for (int i = 0; i < doorFlags.length; i++) {
                    doorFlags[i] = false;
                }

                // collectedCounts sync
                for (int i = 0; i < animFlags.length; i++) {
                    if (!animFlags[i]) {
                        collectedCounts[i] = 0;
                    } else {
                        collectedCounts[i] = 100;
                    }
                }
                break;

            // --------------------------------------------------------
            case 15: // Checkpoint snapshot

                // Saves the current state as the checkpoint. The enemy tables are copied value by
                // value, so later changes to spawnPoints, spriteData or animData2 do not reach the
                // snapshot.
                currentX[0] = targetX[0];
                currentX[1] = targetX[1];
                currentY[0] = targetY[0];
                currentY[1] = targetY[1];
                combinedPosition[0] = baseX[0];
                combinedPosition[1] = baseX[1];
                enemyState = savedStage;
                savedActiveIndex = activeIndex;

                enemyFrames = new byte[spawnPoints.length][2];
                enemyMasks = new byte[spriteData.length][2];
                enemyPalettes = new byte[animData2.length][2];

                // enemyFrames[i][0/1] ← spawnPoints[i][0/1]
                for (int i = 0; i < spawnPoints.length; i++) {
                    enemyFrames[i][0] = spawnPoints[i][0];
                    enemyFrames[i][1] = spawnPoints[i][1];
                }

                // enemyMasks[i][0/1] ← spriteData[i][0/1]
                for (int i = 0; i < spriteData.length; i++) {
                    enemyMasks[i][0] = spriteData[i][0];
                    enemyMasks[i][1] = spriteData[i][1];
                }

                // enemyPalettes[i][0/1] ← animData2[i][0/1]
                for (int i = 0; i < animData2.length; i++) {
                    enemyPalettes[i][0] = animData2[i][0];
                    enemyPalettes[i][1] = animData2[i][1];
                }
                break;

            // --------------------------------------------------------
            case 16:

                sortSpritesByType();

                collectSpawns();
                break;

            default:
                break;
        }

        // Collects garbage after every step to limit peak memory between large loads.
        System.gc();

        // When finished is set, phase is not advanced, so phase still names the step that just
        // ran.
        if (finished) {
            break;
        }

        phase++;
    }
}

// ------------------------------------------------------------------
// skipStages() — advances the phase to the end without loading anything
// ------------------------------------------------------------------
private void skipStages() {
    // Moves phase to 17 without loading anything, unless finished is already set.
    while (phase <= 16 && !finished) {
        phase++;
    }
}

   // ------------------------------------------------------------------
   // loadMenu() — lightweight menu-only loading (step 1)
   // ------------------------------------------------------------------
   private void loadMenu() {
       // Menu loading does work only at step 1; every other phase just advances.
       while (phase <= 16) {
           switch (phase) {
               // --------------------------------------------------------
               case 1: // Resource /5 → background sprite only
                   openResource("/5");
                   // background ← loadSprite(0, true, true)
                   background = loadSprite(0, true, true);
                   resetStream();
                   break;
               default:
                   break;
           }

           if (finished) break;
           phase++;
       }
   }

   // ------------------------------------------------------------------
   // initBuffers() — buffer and sprite setup (steps 2, 3 and 5)
   // ------------------------------------------------------------------
   private void initBuffers() {
       // Only steps 2, 3 and 5 do work here; the loop otherwise advances phase the same way as
       // loadStages.
       while (phase <= 16) {
           switch (phase) {
               // --------------------------------------------------------
               case 2: // Allocate reusable buffers once
                   // Each buffer is allocated only when null, so calling this again keeps the
                   // existing contents.
                   if (logBuffer == null) {
                       logBuffer  = new StringBuffer(10);
                   }
                   if (colorTable == null) {
                       colorTable    = new int[2];
                   }
                   if (cacheBytes == null) {
                       cacheBytes    = new byte[2];
                   }
                   if (stateBytes == null) {
                       stateBytes = new byte[50];
                   }
                   // If both tables already exist, the rest of step 2 is skipped, but phase still
                   // advances.
                   if (charRows != null && charCols != null) break;
                   charRows = new byte[8];
                   charCols = new byte[8];

                   byte rowCount = 1;
                   byte runCount = 1;

                   // Number the entries not set in fixedTiles[]; set entries get -1
                   for (int i = 0; i < fixedTiles.length; i++) {

                       // Row numbering restarts at entries 5 and 10
                       if (i == 5 || i == 10) {
                           rowCount = 1;
                       }

                       if (fixedTiles[i]) {
                           charCols[i] = -1;
                           charRows[i] = -1;
                       } else {
                           charCols[i] = runCount;
                           charRows[i] = rowCount;
                           runCount++;
                           rowCount++;
                       }
                   }
                   break;
               // --------------------------------------------------------
               case 3: // Resource /5 → background sprite
                   openResource("/5");

                   // The resource is opened and reset even when the background is already loaded.
                   if (background == null) {
                       background = loadSprite(0, true, true);
                   }

                   resetStream();
                   break;
               // --------------------------------------------------------
               case 5:
                   readHeader((byte) 1);
                   break;

               // --------------------------------------------------------
               default:
                   break;
           }

           if (finished) break;
           phase++;
       }
   }

   // ------------------------------------------------------------------
   // skipToEnd() — advances the phase to the end without loading anything
   // ------------------------------------------------------------------
   private void skipToEnd() {
       // Moves phase to 17, stopping early only if finished is set.
       while (phase <= 16) {
           if (finished) break;
           phase++;
       }
   }

   // ------------------------------------------------------------------
   // skipRest() — advances the phase to the end without loading anything
   // ------------------------------------------------------------------
   private void skipRest() {
       // Moves phase to 17, stopping early only if finished is set.
       while (phase <= 16) {
           if (finished) break;
           phase++;
       }
   }
}
