import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, SpanTables {
  private static byte[] dataBuffer;
  private static Sound[] sounds;         // list of sound effects
  private static Sound music;
  private static int bgOffset;
  private static int mode;
  private static int lastScrollRow;
  private static int pageY;
  private static Image backdrop;         // offscreen image for the level screen
  private static Graphics graphics;
  private static int prevStage;
  private static String currentMessage2;
  public static short[] glyphWidths;
  private static Sprite2[] fonts;
  public byte[] cacheBytes;
  public static Sprite2[] frameSets;     // list of sprites with animation data
  private static TileAnimator[] sprites2;  // animators for the player sprites
  private static byte[] mapData;         // current map data
  public String statusText;
  private int state;
  private byte phase;
  private boolean finished;
  private static byte currentLevel;
  private static int mapWidth;   // number of map tiles in the horizontal direction
  private static int mapHeight;  // number of map tiles in the vertical direction
  private byte[][] tiles;
  private byte[][] spawnPoints;
  public byte[][] spriteData;
  private byte[][] animData2;
  private byte lives;
  private byte bombs;
  private short tileSize;
  public long seed;
  private boolean[] buttonHeld;
  private byte activeIndex;       // index of the currently active player
  private boolean twoPlayers;
  private short[] targetX;
  private short[] targetY;
  public boolean[] actorActive;       // whether each player is active
  private short[] prevX;
  private short[] prevY;
  private byte[] animFrames;
  private byte[][][] animData;
  private short cameraX;
  public short cameraY;
  private short[][][] hitBoxes;
  private int cameraXFixed;
  private int cameraYFixed;
  private int cameraPixelX;
  private int cameraPixelY;
  private byte scrollDirY;
  private int stepX;
  private int stepY;
  private boolean hardMode;
  public short[][][] animTable;
  private byte[] animIndex;
  private short bestScore;
  private short cursorY;
  private static String appVersion;
  private static int codeBarrier;
  private static int codeLedge;
  private static int codeWater;
  private static int codeStart;
  private static int codeTarget;
  private static int codeExit;
  private static int codeSolid;
  private static int codeHazard;
  private static int codeSlow;
  private static int codeFast;
  private static int codeSticky;
  private static int codeSlide;
  private static int codeSpawn1;
  private static int codeSpawn2;
  private static int actionAttack;
  private static int actionDefend;
  private static int actionItem;
  private static int actionRun;
  private static int codeNone;
  private static int codeExtra;
  private static int codeMode;
  private static int codeFlagA;
  private static int codeFire;
  private static boolean ignoreInput;


    private void parseMapCodes() {
        try {
            // parse the map data for codes and store compound variables
            int mapSize = mapWidth * mapHeight;

            actorActive[0] = false;
            actorActive[1] = false;
            for (int i = 0; i < mapSize; i++) {
                // Masking reads the byte as 0 to 255, and 255 becomes -1 in tiles.
                int mapObject = mapData[i] & 0xFF;
                // Row-major order: with mapWidth 20, i = 45 is column 5, row 2.
                int mapX = (i % (mapWidth));
                int mapY = i / mapWidth; // int arithmetic 
                if (mapObject == 255) {
                    mapObject = -1;
                }

                tiles[mapX][mapY] = (byte) mapObject;

                // If a code appears more than once, the last tile in scan order wins for single
                // positions.
                if (tileIs(mapX, mapY, codeSpawn1)){
                    // spawn point for player 0
                    targetX[0] = (short) (mapX * tileSize);
                    targetY[0] = (short) (mapY * tileSize);
                    prevX[0] = (short) targetX[0];
                    prevY[0] = (short) targetY[0];
                    // Overwritten by the camera start set after the ground search.
                    cameraPixelX = targetX[0];
                    cameraPixelY = targetY[0];
                    actorActive[0] = true;
                } else if (tileIs(mapX, mapY, codeSpawn2)){
                    // spawn point for player 1
                    twoPlayers = true;
                    targetX[1] = (short) (mapX * tileSize);
                    targetY[1] = (short) (mapY * tileSize);
                    prevX[1] = (short) targetX[1];
                    prevY[1] = (short) targetY[1];
                    actorActive[1] = true;
                } else if (tileIs(mapX, mapY, codeTarget)) {
                    // ignore input and move the camera from this point
                    cameraXFixed = (mapX * tileSize * 1000);
                    cameraYFixed = (mapY * tileSize * 1000);
                    ignoreInput = true;
                } else if (tileIs(mapX, mapY, codeExit)) {
                    // map exit
                    ignoreInput = true;
                    // lives and bombs hold the exit tile's column and row here; values above 127
                    // wrap when cast to byte.
                    lives = (byte) mapX;
                    bombs = (byte) mapY;
                } else if (tileIs(mapX, mapY, codeStart)) {
                    // ignore input and move the camera from this point
                    ignoreInput = true;
                    cameraXFixed = (mapX * tileSize * 1000);
                    cameraYFixed = (mapY * tileSize * 1000);
                } else if (tileIs(mapX, mapY, actionAttack)) {
                    // append the tile to the list
                    byte[][] tiles2 = new byte[spawnPoints.length + 1][2];
                    System.arraycopy(spawnPoints, 0, tiles2, 0, spawnPoints.length);
                    tiles2[tiles2.length - 1][0] = (byte) mapX;
                    tiles2[tiles2.length - 1][1] = (byte) mapY;
                    spawnPoints = tiles2;
                } else if (tileIs(mapX, mapY, actionDefend)) {
                    // append the tile to the list
                    byte[][] tiles2 = new byte[spriteData.length + 1][2];
                    System.arraycopy(spriteData, 0, tiles2, 0, spriteData.length);
                    tiles2[tiles2.length - 1][0] = (byte) mapX;
                    tiles2[tiles2.length - 1][1] = (byte) mapY;
                    spriteData = tiles2;
                } else if (tileIs(mapX, mapY, actionItem)) {
                    // append the tile to the list
                    byte[][] tiles2 = new byte[animData2.length + 1][2];
                    System.arraycopy(animData2, 0, tiles2, 0, animData2.length);
                    tiles2[tiles2.length - 1][0] = (byte) mapX;
                    tiles2[tiles2.length - 1][1] = (byte) mapY;
                    animData2 = tiles2;
                } else if (tileIs(mapX, mapY, actionRun)) {
                    // centre of this tile
                    bestScore = (short) ((mapX * tileSize) + (tileSize >> 1));
                    cursorY = (short) ((mapY * tileSize) + (tileSize >> 1));
                } else if (tileIs(mapX, mapY, codeNone)) {
                    // blank
                } else if (tileIs(mapX, mapY, codeExtra)) {
                    // append the column to the list
                    byte[] coords = new byte[animIndex.length + 1];
                    System.arraycopy(animIndex, 0, coords, 0, animIndex.length);
                    coords[coords.length - 1] = (byte) mapX;
                    animIndex = coords;
                } else if (tileIs(mapX, mapY, codeMode)) {
                    // With two players, this makes the camera start on player 1.
                    activeIndex = 1;
                } else if (tileIs(mapX, mapY, codeFlagA)) {
                    // camera offset to the left of player 0
                    buttonHeld[0] = true;
                } else if (tileIs(mapX, mapY, codeFire)) {
                    // camera offset to the left of player 1
                    buttonHeld[1] = true;
                }
            }

            // no further use for this
            mapData = null;

            short[] xspeed = new short[]{(hardMode ? (short) 200 : spanX[0]), spanX[1]};
            short[] yspeed = new short[]{(hardMode ? (short) 200 : spanY[0]), spanY[1]};

            // A slot stays null when its player has no spawn tile.
            animData = new byte[][][]{null, null};

            openResource("/7");

            // cache the frame tiles of every sequence of the player sprites
            frameSets = new Sprite2[2];
            sprites2 = new TileAnimator[2];
            if (actorActive[0]) {
                frameSets[0] = loadSprite(1, false, false);
                sprites2[0] = new TileAnimator(frameSets[0], 0, 0);
                // Caches the tile of every frame: entry [j][k] is the tile for frame k of sequence
                // j.
                byte[][] animDataTmp = new byte[sprites2[0].sequence.getSequenceCount()][];
                for (int j = 0; j < animDataTmp.length; j++) {
                    sprites2[0].startSequence(j, -1);
                    // The frame count is cast to byte, so a sequence must have fewer than 128
                    // frames or the array size goes negative.
                    animDataTmp[j] = new byte[(byte) sprites2[0].getFrameCount()];
                    for (int k = 0; k < animDataTmp[j].length; k++) {
                        sprites2[0].seekFrame(k);
                        animDataTmp[j][k] = (byte) (sprites2[0].getFrameTile());
                    }
                }
                // Caching leaves the last sequence selected, so sequence 12 is set as the starting
                // one.
                sprites2[0].startSequence(12, -1);
                animData[0] = animDataTmp;
            }
            if (actorActive[1]) {
                frameSets[1] = loadSprite(0, false, false);
                sprites2[1] = new TileAnimator(frameSets[1], 0, 0);
                byte[][] animDataTmp = new byte[sprites2[1].sequence.getSequenceCount()][];
                for (int j = 0; j < animDataTmp.length; j++) {
                    sprites2[1].startSequence(j, -1);
                    animDataTmp[j] = new byte[(byte) sprites2[1].getFrameCount()];
                    for (int k = 0; k < animDataTmp[j].length; k++) {
                        sprites2[1].seekFrame(k);
                        animDataTmp[j][k] = (byte) (sprites2[1].getFrameTile());
                    }
                }
                sprites2[1].startSequence(12, -1);
                animData[1] = animDataTmp;
            }

            resetStream();

            // The map must contain a codeSpawn1 tile; otherwise frameSets[0] is null here and the
            // handler at the end aborts the rest of the method.
            if (twoPlayers) {
                frameSets[1].setAnimation(0, 0, -1, -1);
                frameSets[0].setSequence(0, 12, -1);
                // On level 4 neither sprite is updated here.
                if (currentLevel != 4) {
                    frameSets[1].update();
                    frameSets[0].update();
                }
            } else {
                frameSets[0].setAnimation(0, 0, -1, -1);
                frameSets[0].update();
            }

            if (spawnPoints.length > 0) {
                if (currentLevel == 4) {
                    // Level 4 places two type 17 sprites on the last recorded tile's row, the
                    // second 7 tiles to the left.
                    spawnSprite((byte) 17, spawnPoints[spawnPoints.length - 1][0] * tileSize, spawnPoints[spawnPoints.length - 1][1] * tileSize, 0, 0);
                    spawnSprite((byte) 17, (spawnPoints[spawnPoints.length - 1][0] - 7) * tileSize, spawnPoints[spawnPoints.length - 1][1] * tileSize, 0, 0);
                } else if ((currentLevel == 11) || (currentLevel == 12)) {
                    // Levels 11 and 12 place a type 6 sprite 32 pixels above the last recorded
                    // tile.
                    spawnSprite((byte) 6, spawnPoints[spawnPoints.length - 1][0] * tileSize, spawnPoints[spawnPoints.length - 1][1] * tileSize - 32, 0, 0);
                }
            }
            if (spriteData.length > 0) {
                if (currentLevel == 4) {
                    spawnSprite((byte) 18, spriteData[spriteData.length - 1][0] * tileSize, spriteData[spriteData.length - 1][1] * tileSize + (tileSize >> 1), 0, 0).timer = 500;
                } else if ((currentLevel == 11) || (currentLevel == 12)) {
                    Player p1;
                    // The two type 29 sprites sit half a tile below the row under the tile. The
                    // first is 8 tiles left plus half a tile, the second half a tile left of the
                    // tile. Only the first receives flag 16.
                    p1 = spawnSprite((byte) 29, (spriteData[spriteData.length - 1][0] - 8) * tileSize + (tileSize >> 1), (spriteData[spriteData.length - 1][1] + 1) * tileSize + (tileSize >> 1), 0, 0);
                    if (p1 != null) {
                        p1.setFlag(16);
                    }
                    spawnSprite((byte) 29, spriteData[spriteData.length - 1][0] * tileSize - (tileSize >> 1), (spriteData[spriteData.length - 1][1] + 1) * tileSize + (tileSize >> 1), 0, 0);
                }
            }

            // collect runs of ledge tiles, separated by barrier tiles
            if (hardMode) {
                for (int y = 0; y < tiles[0].length; y++) {
                    for (int x = 0; x < tiles.length; x++) {
                        if (tileIs(x, y, codeBarrier)) {
                            // start a new run
                            if ((animTable.length > 0) && (animTable[animTable.length - 1][0].length > 0)) {
                                short[][][] tiles2 = new short[animTable.length + 1][][];
                                System.arraycopy(animTable, 0, tiles2, 0, animTable.length);
                                // The second slot of the new run stays null until its first ledge
                                // tile is added.
                                tiles2[tiles2.length - 1] = new short[2][];
                                tiles2[tiles2.length - 1][0] = new short[0];
                                animTable = tiles2;
                            }
                        } else if (tileIs(x, y, codeLedge)) {
                            if (animTable.length == 0) {
                                animTable = new short[1][2][];
                                animTable[animTable.length - 1][0] = new short[0];
                            }
                            // add to or create the array
                            short[] tiles;
                            tiles = new short[animTable[animTable.length - 1][0].length + 1];
                            System.arraycopy(animTable[animTable.length - 1][0], 0, tiles, 0, animTable[animTable.length - 1][0].length);
                            tiles[tiles.length - 1] = (short) x;
                            // store in animTable
                            animTable[animTable.length - 1][0] = tiles;
                            animTable[animTable.length - 1][1] = new short[2];
                            // The run's X centre assumes contiguous columns: for columns 4, 5 and
                            // 6 with tileSize 16, this is (6 - 1) * 16 + 8 = 88, the centre of
                            // column 5.
                            animTable[animTable.length - 1][1][0] = (short) ((x - (animTable[animTable.length - 1][0].length >> 1)) * tileSize + (tileSize >> 1));
                            animTable[animTable.length - 1][1][1] = (short) (y * tileSize + (tileSize >> 1));
                        }
                    }
                }
            }

            // place each player just above the ground beneath it
            for (int currentPlayer = 0; currentPlayer < ((twoPlayers) ? 2 : 1); currentPlayer++) {
                // find the ground level; stays at the start row if none is found
                short groundY;
                // The search starts at the player's own row, inclusive.
                short row = groundY = (short) (targetY[currentPlayer] / tileSize);
                short groundX = (short) (targetX[currentPlayer] / tileSize);
                for (; row < tiles[0].length; row++) {
                    if (tileIs(groundX, row, codeLedge) || tileIs(groundX, row, codeSolid)
                            || tileIs(groundX, row, codeHazard) || tileIs(groundX, row, codeSlow)
                            || tileIs(groundX, row, codeFast) || tileIs(groundX, row, codeWater)
                            || tileIs(groundX, row, codeSticky) || tileIs(groundX, row, codeSlide)) {
                        groundY = row;
                        break;
                    }
                }

                // activeIndex is restored after updateHitBoxes so the camera choice below still
                // sees the value set by codeMode.
                byte temp;   // saves the activeIndex to restore later
                temp = activeIndex;
                activeIndex = (byte) currentPlayer;
                if (hardMode) {
                    animFrames[0] = 11;
                }
                updateHitBoxes();

                activeIndex = temp;

                short position;
                // The hit box offset is lined up with the centre of the ground tile, then moved
                // one pixel up. With groundY 10, tileSize 16 and offset 12: 10 * 16 + 8 - 12 =
                // 156, so targetY is 155.
                position = (short) ((groundY * tileSize + (tileSize >> 1)
                        - hitBoxes[currentPlayer][1][1]));
                targetY[currentPlayer] = (short) (position - 1);
            }

            // start camera position
            if (twoPlayers && activeIndex == 1) {
                // The camera leads 25 pixels to the right of the player, or to the left when
                // codeFlagA or codeFire set the flag.
                cameraPixelX = (short) (targetX[1] + (((buttonHeld[1])) ? (-25) : 25));
                cameraPixelY = targetY[1];
            } else {
                cameraPixelX = (short) (targetX[0] + (((buttonHeld[0])) ? (-25) : 25));
                cameraPixelY = targetY[0];
            }

            if (hardMode) {
                cameraX = (short) (targetX[0] + (((buttonHeld[0])) ? (-25) : 25));
                cameraY = targetY[0];
            }

            // set the camera motion vector
            stepX = (((cameraPixelX) * 1000) - (cameraXFixed)) / 36;
            stepY = (((cameraPixelY) * 1000) - (cameraYFixed)) / 36;
            // Only the size of each step is kept; the sign is dropped here.
            if (stepX < 0) {
                stepX = -stepX;
            }
            if (stepY < 0) {
                stepY = -stepY;
            }


        } catch (Exception e) {
            String test1 = "Error reading map codes: " + e;
        }
    }





    /**
     * Runs phases up to 16 and leaves phase at 17 unless finished stops it first; only phase 1
     * does any work. If phase already exceeds 16, nothing happens.
     */
    private void loadLevelScreen() {

        while (phase <= 16) {
            switch (phase) {
                case 1: {
                    statusText = getString(14);

                    // 128 by 100 offscreen image.
                    backdrop = Image.createImage(128, 100);
                    graphics = backdrop.getGraphics();

                    // plain background
                    graphics.setColor(0x222222);
                    graphics.fillRect(0, 0, 128, 100);
                    bgOffset = 0;
                    mode = 0;
                    lastScrollRow = 0;
                    pageY = 0;
                    currentMessage2 = getString(64);

                    // the version is the only argument for the %s placeholders
                    String version;
                    version = appVersion;
                    String text = currentMessage2;
                    String[] args = new String[] { version };

                    String result = "";
                    String formatted;
                    if (text.indexOf('%') < 0) {
                        formatted = text;
                    } else {
                        int startIndex = 0;
                        // go through %s and replace with the arguments
                        int index = 0;
                        do {
                            // A '%' as the last character stops the scan and is copied as it
                            // stands.
                            if (((index = text.indexOf('%', index)) >= 0) && (index != (text.length() - 1))) {
                                if (text.charAt(index + 1) == 's') {
                                    int argIndex = -1;
                                    // A placeholder is "%s" followed by one digit that indexes
                                    // args, and all three characters are replaced: "v%s0" gives
                                    // "v" followed by the version. Only index 0 exists, so the
                                    // text may use only "%s0". A "%s" without a digit is left in
                                    // the text.
                                    if (index + 2 < text.length()) {
                                        argIndex = ((text.charAt(index + 2)) - '0');
                                    }
                                    if ((argIndex >= 0) && (argIndex <= 9)) {
                                        result += text.substring(startIndex, index) + args[argIndex];
                                        startIndex = (index = index + 3);
                                    } else {
                                        // char 2 was not a valid digit
                                        index++;
                                    }
                                } else {
                                    index++;
                                }
                            } else {
                                // no more placeholders
                                result += text.substring(startIndex);
                                index = -1;// terminate loop
                            }
                        } while (index >= 0);
                        formatted = result;
                    }
                    currentMessage2 = formatted;

                    fonts[0].setStyle(1);
                    // Wraps to 123 pixels, inside the 128-pixel-wide image.
                    glyphWidths = fonts[0].wrapText(currentMessage2, 123, false);
                    prevStage = glyphWidths[0];
                    break;
                }
                default:
                    break;
            }
            if (finished) {
                break;
            }
            phase++;
        }
    }

}
