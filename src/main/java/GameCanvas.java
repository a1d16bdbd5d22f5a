import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, SpanTables {
    private static final byte KIND_DYNAMITE = 30;
    private static final byte STAGE_NORMAL = 21;
   private static byte[] recordBytes;
    private static int recordPos;
   private static String[] textLines;
	private int currentTrack;
    private static long lastSoundTime;
   private static Sound[] gameSounds;
    private static Sound currentSound;
    private static String currentMessage;
	public boolean messageVisible;
	private static int storyScrollY;
  private static int bgOffset;
	private static int scrollRow;
  private static int nextCreditsRow;
  private static int creditsLine;
  private static Image backdrop;         // offscreen image for the credits screen
  private static Graphics creditsGraphics;
	private static int lineCount;
	private static String layoutString;
	public static short[] textLayout;
    private boolean cheatsUnlocked;
	private byte[] cheatCode;
	private byte cheatProgress;
	private boolean infiniteHealth;
    private boolean infiniteReserve;
	private boolean infiniteLives;
	private byte startLevel;
    private boolean infiniteGrenades;
    private static int deathTimer;
  private static Sprite2[] fonts = new Sprite2[1];
    private StringBuffer numberBuffer;
    private int[] playerTransforms;
    public byte[] playerOrder;
    private byte[] stateBytes;
    public static Sprite2[] sprites;
  public static Sprite2[] playerSprites;     // the two player sprites
  private static TileAnimator[] playerAnimators;  // animators for the player sprites
    private static int frameBounds[];
    private static Sprite2 tileSprite;
  private static byte[] mapData;         // current map data
	private Sprite2 splashImage;
    public Sprite2 background;
	private Sprite2 softKeySprite;
    private Sprite2 hudSprite;
    private int[][] bulletFrames;
    private Sprite2 bulletSprite;
    public byte soundLevel;
    private boolean firstRun;
    private byte[] softKeyIcons;
    public String statusText;
    private int frameCounter;
	private int totalTicks;
    private boolean loadingResources;
	private int inputKey;
	private static byte currentScreen;
	private static byte messageState;
	private static byte helpState;
    private static byte nextScreen;
	private static byte previousScreen;
	private SelectList menu;
	private static byte playOption;
	private static byte continueOption;
	private static byte newGameOption;
	private static byte levelSelectOption;
	private static byte optionsOption;
	private static byte helpOption;
	private static byte extraOption1;
	private static byte extraOption2;
	private static byte creditsOption;
	private static byte exitOption;
	private static byte soundOption;
	private static byte resetOption;
	private static byte backOption;
	private static byte cheatOption;
	private static byte resumeOption;
	private static byte restartOption;
	private static byte pauseSoundOption;
	private static byte mainMenuOption;
	private static byte pauseCheatOption;
	private static byte helpTopic1;
	private static byte helpTopic2;
	private static byte helpTopic3;
	private static String[] menuItems;
	private ScrollText textBox;
	private int fadeAlpha;
	private boolean fadingIn;
	private long fadeHoldStart;
    private static byte[] missionNumbers;
    private static byte[] levelNumbers;
    private static boolean[] skippedLevels = new boolean[8];
  private byte phase;
  private boolean showLoadingBar;
    private static byte currentLevel;
	private static byte highestLevel;
  private static int mapWidth;   // number of map tiles in the horizontal direction
  private static int mapHeight;  // number of map tiles in the vertical direction
    private static int mapScrollX;
    private static int mapScrollY;
  private byte[][] tiles;
  private byte[][] gateCells;
  public byte[][] openCells;
  private byte[][] solidCells;
   private byte markerTileX;
   private byte markerTileY;
    private short tileSize;
    public long messageTimer;
	private byte lives;
	private boolean lifeLost;
  private boolean[] startFacingLeft;
    private short[] savedX;
    private short[] savedY;
    public int[] savedReserve;
    private byte savedActiveIndex;
    private byte savedGrenades;
    private byte[][] savedGateCells;
    private byte[][] savedOpenCells;
    private byte[][] savedSolidCells;
    private short[] savedActors;
    private int savedActorCount;
  private byte activeIndex;       // index of the currently active player
  private boolean twoPlayers;
  private short[] playerX;
  private short[] playerY;
    private short[] playerTargetSpeed;
  public boolean[] playerPresent;       // whether each player has a spawn tile on the map
  private short[] prevX;
    private short[] takeoffPos;
    private byte[] fallSpeed;
    private byte[] playerFuel;
    private int[] flags;
   public static short[][][] frameRects;
  private byte[] animFrames;
    private byte frameIndices[];
  private byte[][][] animData;
    private byte[] animFrame;
    private byte[] playerBoost;
    private byte[] frameOverride;
    private byte[] zoneActionTimer;
    private byte[] hurtTimer;
    private byte[] immunityTimer;
    private byte dyingCountdown;
   private boolean[] pointHits;
    private short cameraX;
    public short cameraY;
    private short parallaxX;
    private short parallaxY;
    private short mapPixelWidth;
    private short mapPixelHeight;
    private int[] energy;
    private int[] energyReserve;
    private byte energyDrain;
    private byte energyRegen;
    private int recentDamage;
    private int[] bonusEnergy;
    private boolean damageEnabled;
    private short hitPoints[][][];
    private Player[] enemies;
    private Player[] actors;
    private static int actorCount;
    private Sprite[] triggers;
    private static int triggerCount;
    private Player endingActor;
    private Player boss;
    private byte cooldown;
    private short[] bulletX;
    private short[] bulletY;
    private byte[] bulletFlags;
    private byte[] bulletFrameIndex;
    private byte[] bulletOwners;
    private byte[] bulletExplodeFrames;
    private byte grenadeCount;
  private int cameraXFixed;
  private int cameraYFixed;
  private int panTargetX;
  private int panTargetY;
	private boolean cameraPanning;
    private byte scrollDirX;
  private byte scrollDirY;
  private int stepX;
  private int stepY;
  private boolean hardMode;
  public short[][][] ledgeRuns;
  private byte[] extraColumns;
    private boolean hovering;
    private byte hoverCharge;
    private boolean hoverEmpty;
	private byte hoverGaugeTimer;
    private boolean[] zoneCleared;
    private boolean inZone;
    private byte[] zoneProgress;
    private byte zoneIndex;
    private boolean atDoor;
    private boolean[] doorFlags;
    private byte doorIndex;
    private static boolean ammoBlink;
    private static boolean grenadeBlink;
    private byte shownHints;
    private String playMessage;
  private short focusX;
  private short focusY;
	private boolean menuDirty;
   private boolean updatesPaused;
   private static int[] enemyStages = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    private short walkTargetX;
    private boolean bossDefeated;
    private byte bossPhase;
    private byte stepTimer;
    private int jumpHoldFrames;
    public static String[] recordNames = {"settings", "progress"};
	private boolean saveExists;
    // Every level of the campaign loads all 19 /6 sprite slots
    public static int[][] levelSpriteSlots = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18}};
	private boolean forceFirst;
    private boolean movedThisFrame;
	private String dialogText;
	private String dialogTitle;
	private byte defaultChoice;
	private static boolean extraOption1Enabled;
	private static boolean extraOption2Enabled;
    public static Image logoImage;
	private static byte pauseReturnScreen;
    private byte arrowSize;
    private byte maxSpeedStep;
    private boolean optionsChanged;
    private boolean saveRequested;
  private static String appVersion;
    private static int musicResumeTimer;
	private static int keyLeft = 0x0A03;
    private static int keyRight = 0x0C04;
	public static int keyUp = 0x0801;
    public static int keyDown = 0x0E02;
    private static int keyFire = 0x0801;
	private static int keySelect = 0x0B05;
    private static int keyFireAlt = 6;
    private static int keyGrenade = 15;
    private static int keyJumpRight = 9;
    private static int keyJumpLeft = 7;
    private static int keyCrouchFire = 13;
	private static int keyBack = 19;
	public static int keyContinue = 0x0B05;
    private static long lastThrowTime;
    private int iconX;
	private boolean inputLocked;
	private boolean refreshMessage;
    private int lastSequence;
    private int iconY;
    private int explosionFrame;
    private byte lastFrameTile;
    private byte currentFrameTile;
    private static String levelTitle;
    private boolean forceMessage;
	private static boolean showPrompt;
	private static boolean showTop;
	private static boolean showBottom;
	private boolean extraPageEnabled;
    private boolean exitConfirmed;
    private boolean loaded;
	private int storyStep;
    private int playTime;
    private int killCount;
    private int dropsCollected;
   private int comboCount;
	private int specialLevelFlag;
	private static String timeLabel;
	private static String enemiesLabel;
	private static String itemsLabel;
	private static String bonusLabel;
    private int levelTime;
   private int targetKills;
  private static int codeBarrier = 1;
  private static int codeLedge = 2;
  private static int codeWater = 3;
  private static int codeCameraStart = 4;
  private static int codeCameraStart2 = 5;
  private static int codeExit = 6;
  private static int codeSolid = 0;
  private static int codeHazard = 7;
  private static int codeSlow = 8;
  private static int codeFast = 9;
  private static int codeSticky = 10;
  private static int codeSlide = 11;
  private static int codeSpawn1 = 12;
  private static int codeSpawn2 = 13;
  private static int codeGateCell = 14;
  private static int codeOpenCell = 15;
  private static int codeSolidCell = 16;
  private static int codeFocus = 17;
  private static int codeNone = 18;
  private static int codeExtra = 19;
  private static int codePlayer2First = 20;
  private static int codeFaceLeft1 = 21;
  private static int codeFaceLeft2 = 22;
  private static boolean ignoreInput;

    // Tile codes read from the level data
    private static int groundTile = 0;
    private static int movingGroundTile = 23;
    private static int portalTile = 24;
    private static int animatedGroundTile = 25;
    private static int brittleGroundTile = 26;
    private static int animatedTile = 27;
    private static int iceGroundTile = 28;
    private static int stickyGroundTile = 29;
    private static int slideGroundTile = 30;
    private static int sawTile = 31;
    private static int enemyTile = 32;
    private static int zoneTile = 33;
    private static int doorTile = 34;
    private static int itemTile = 35;
    private static int bombTile = 36;
    private static int enemyTile2 = 37;
   private static int tileOpen = 38;
   private static int tileSolid = 39;
   private static int tileLedge = 2;
   private static int tileWall = 41;
   private static int tilePlatform = 42;
   private static int tileBridge = 43;
   private static int tileBlock = 44;
   private static int tileBarrier = 1;
    private static int switchTileCode = 46;

    private static Sprite[] events;
    private static short[][] hitBoxOffsets;
    private static boolean quitRequested;
    private static int eventCount;
    private static byte[] scriptData;
    private static int scriptPos;
    private static Sprite2 objectSprite;
	public static Graphics screenGraphics = null;
    public static Graphics bufferGraphics = null;
    public static boolean paused;

    public static int runState;

    private static long currentTime;
    private static boolean justResumed;

    // Game state
    public static int canvasWidth = 128;
    public static int canvasHeight = 128;
    private static Display display;
    private static boolean paintBlocked;
    private static MIDlet midlet;
    private static int frameDelay = 66;
    private long frameStart;
	public static int frameDelta;
    private static long frameStartTime;
    public static GameCanvas instance;
    private static int elapsedTime;
    private static int tickCount;

    // Input state tracking
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int keysDown;
    private static int pendingPressed;
    private static int keysUp;
    private static int inputBlockTime;
    private static Hashtable keyCodeMap;
    private static Hashtable gameActionMap;

    private static int keyBitCount = 24;

    private static Random random;

    // Stream state
    private static String baseUrl;
    private static InputStream resourceStream;

    private static int streamSource;

    private static byte[] readBuffer;

    private static int resourceOffset;

    private static int streamOffset;

    private static short packEntryCount;

    private static int[] entryOffsets;

    private static short segmentTotal;

    private static short[] segmentStarts;

    private static int currentSegment;

    private static int lastFlag;

    // Decompression state
    private static boolean compressedFlag;

    private static byte[] skipBuffer;

    private static byte[] lzmaInput;

    private static int lzmaInputLength;

    private static long lzmaRange;

    private static long lzmaCode;

    private static byte[] lzmaOutput;

    private static int lzmaInputPos;

    private static short[] lzmaProbs;
    private static int bytesRead = 0;
    private static int stringCount;
    private static String encoding = "UTF-8";
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] encodedStrings;
    private static RecordStore recordStore;
    private static int fillValue;
    private static int[] colorBuffer;


    /**
     * Levels 1 and 5 give 3, level 8 gives 5, and every other value, including ones outside 1 to
     * 8, gives 4.
     */
    private static int getLevelMusicTrack() {
        switch (currentLevel) {
            case 1:
            case 5:
                return 3;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                return 4;
            case 8:
                return 5;
            default:
                return 4;
        }
    }

    // Pack /2 holds one tone sequence per sound id
    private static void loadSounds() {
        openResource("/2");
        gameSounds = new Sound[packEntryCount];
        for (int i = 0; i < packEntryCount; i++) {
            gameSounds[i] = new Sound(loadCompressedData(i), Sound.FORMAT_TONE);
        }
        resetStream();
    }

    // Ids 0 to 5 are music (0 menu, 1 results, 2 death, 3 to 5 levels) and loop; the others play
    // once. One sound plays at a time.
    private void playSound(int id) {
        if (soundLevel > 0 && id < gameSounds.length) {
            if (currentSound != null) {
                currentSound.stop();
            }
            if (id <= 5) {
                currentTrack = id;
            }
            (currentSound = gameSounds[id]).play(id <= 5 ? 0 : 1);
        }
    }

    private void stopPlayback() {
        if (currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }
        currentTrack = -1;
    }

    private void resumeMusicTrack() {
        if (currentTrack >= 0) {
            playSound(currentTrack);
        }
    }

    private void checkPendingAction() {
        int action = 0;
        // Only the highest released key bit is used, so when several keys are released, the
        // highest-numbered one wins. Unlisted bits leave action at 0.
        switch (highestReleasedBit()) {
            case 1: case 8: action = 21; break;
            case 2: case 14: action = 32; break;
            case 3: case 10: action = 23; break;
            case 4: case 12: action = 24; break;
            case 5: case 11: case 18: action = 25; break;
            case 19: action = 26; break;
        }

        /* Switch to the main menu when the platform accepts the action */
        if (!Platform.handleEvent(action)) {return;}
        // This state change happens only after the platform has accepted the action. Otherwise the
        // method returns before reaching it.
        nextScreen = 5; previousScreen = 97;
        startLoading(false);
    }

    private static void paintOverlay(Graphics g) {
        Platform.paint(g);
    }

    private void showMessage(String text, int boxY) {
        currentMessage = text;
        messageVisible = true;

        // The box is filled and then frozen before input is reset. The text is also kept in
        // currentMessage.
        textBox.setContent(text, boxY, 115, 50, false);
        textBox.freeze();
        resetInput();
    }

    private void clearMessage() {
        messageVisible = false;
        // Hiding the message also returns messageState to 0.
        messageState = 0;
    }

    public GameCanvas(Object midletObject, Object displayObject) {
        instance = this;
        // A value of -1 marks that the game loop is not running yet.
        runState = -1;
        paintBlocked = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        enterFullScreen();

        gameActionMap = new Hashtable();
        (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(6), new Integer(18));
        keyCodeMap.put(new Integer(7), new Integer(19));
        // Game actions 1 to 5 map to the same index, so they share key bits with the digit keys
        // mapped to those indexes.
        gameActionMap.put(new Integer(5), new Integer(5));
        gameActionMap.put(new Integer(1), new Integer(1));
        gameActionMap.put(new Integer(2), new Integer(2));
        gameActionMap.put(new Integer(3), new Integer(3));
        gameActionMap.put(new Integer(4), new Integer(4));
        frameStartTime = System.currentTimeMillis();
        frameStart = frameStartTime;
        currentTrack = -1;
        messageVisible = false;
        cheatsUnlocked = false;
        // The values are internal key indexes from keyCodeMap. For example, 16 is '*' and 17 is
        // '#'. cheatProgress tracks progress through the sequence.
        cheatCode = new byte[]{16, 17, 7, 15, 13, 9, 17};
        cheatProgress = 0;
        infiniteHealth = false;
        infiniteReserve = false;
        infiniteLives = false;
        startLevel = 0;
        infiniteGrenades = false;
        numberBuffer = null;
        bulletFrames = null;
        soundLevel = 1;
        firstRun = true;
        softKeyIcons = new byte[2];
        statusText = null;
        frameCounter = 0;
        totalTicks = 0;
        loadingResources = true;
        textBox = null;
        fadeAlpha = 0;
        fadingIn = true;
        fadeHoldStart = 0L;
        phase = 0;
        showLoadingBar = false;
        new Random(System.currentTimeMillis());
        tiles = null;
        gateCells = null;
        openCells = null;
        solidCells = null;
        markerTileX = 0;
        markerTileY = 0;
        tileSize = 12;
        messageTimer = 0L;
        lives = 0;
        lifeLost = false;
        startFacingLeft = new boolean[]{false, false};
        savedX = new short[2];
        savedY = new short[2];
        savedReserve = new int[2];
        savedActiveIndex = 0;
        savedGrenades = 0;
        savedGateCells = null;
        savedOpenCells = null;
        savedSolidCells = null;
        savedActors = new short[90];
        savedActorCount = 0;
        activeIndex = 0;
        twoPlayers = false;
        playerX = new short[2];
        playerY = new short[2];
        playerTargetSpeed = new short[2];
        playerPresent = new boolean[2];
        prevX = new short[]{0, 0};
        takeoffPos = new short[]{0, 0};
        fallSpeed = new byte[]{0, 0};
        playerFuel = new byte[]{10, 10};
        flags = new int[]{0, 0};
        animFrames = new byte[]{0, 0};
        frameIndices = new byte[]{0, 0};
        animData = new byte[][][]{null, null};
        animFrame = new byte[]{0, 0};
        playerBoost = new byte[]{0, 0};
        frameOverride = new byte[]{-1, -1};
        zoneActionTimer = new byte[]{0, 0};
        hurtTimer = new byte[]{0, 0};
        immunityTimer = new byte[]{0, 0};
        dyingCountdown = 0;
        pointHits = new boolean[8];
        cameraX = 0;
        cameraY = 0;
        parallaxX = 0;
        parallaxY = 0;
        mapPixelWidth = 0;
        mapPixelHeight = 0;
        energy = new int[]{100, 100};
        energyReserve = new int[]{999, 999};
        energyDrain = 1;
        energyRegen = 4;
        recentDamage = 0;
        bonusEnergy = new int[]{0, 0};
        damageEnabled = true;
        hitPoints = new short[2][8][2];
        enemies = null;
        actors = null;
        triggers = null;
        endingActor = null;
        boss = null;
        cooldown = 0;
        bulletX = null;
        bulletY = null;
        bulletFlags = null;
        bulletFrameIndex = null;
        bulletOwners = null;
        bulletExplodeFrames = null;
        grenadeCount = 0;
        cameraXFixed = 0;
        cameraYFixed = 0;
        panTargetX = 0;
        panTargetY = 0;
        cameraPanning = false;
        scrollDirX = 0;
        scrollDirY = 0;
        stepX = 0;
        stepY = 0;
        hardMode = false;
        ledgeRuns = null;
        extraColumns = null;
        hovering = false;
        hoverCharge = 100;
        hoverEmpty = false;
        hoverGaugeTimer = 0;
        zoneCleared = null;
        inZone = false;
        zoneProgress = null;
        zoneIndex = 0;
        atDoor = false;
        doorFlags = null;
        doorIndex = 0;
        shownHints = 0;
        playMessage = "";
        focusX = 0;
        focusY = 0;
        menuDirty = false;
        walkTargetX = 0;
        bossDefeated = false;
        bossPhase = 0;
        stepTimer = 0;
        jumpHoldFrames = 0;
        saveExists = false;
        forceFirst = false;
        movedThisFrame = false;
        dialogText = null;
        dialogTitle = null;
        defaultChoice = -1;
        arrowSize = 2;
        maxSpeedStep = 4;
        optionsChanged = false;
        saveRequested = false;
        iconX = -1;
        inputLocked = false;
        refreshMessage = false;
        lastSequence = -1;
        lastFrameTile = -1;
        currentFrameTile = -1;
        forceMessage = false;
        extraPageEnabled = false;
        exitConfirmed = false;
        loaded = false;
        storyStep = 2;
        putKeyMapping(false, 50, 8);
        putKeyMapping(false, 52, 10);
        putKeyMapping(false, 54, 12);
        putKeyMapping(false, 56, 14);
        putKeyMapping(false, 53, 11);
        openResource("/3");
        splashImage = loadSprite(0, true, true);
        byte[] logoData = loadCompressedData(1);
        logoImage = Image.createImage(logoData, 0, logoData.length);
        // The stream is reset after each resource is used, before the next openResource call.
        resetStream();

        loadGame((byte) 0);
        openResource("/1");
        fonts[0] = loadSprite(0, false, false);
        seekTo(1);
        // The counter is reset so that the stream path below moves streamOffset by exactly the bytes
        // this one object used.
        bytesRead = 0;
        Object spriteObject;
        // The sprite data comes either from a packed buffer or straight from the stream. Only the
        // stream path moves streamOffset.
        if (compressedFlag) {
            spriteObject = readObject(new ByteArrayInputStream(loadCompressedData(1)));
        } else {
            spriteObject = readObject(resourceStream);
            streamOffset += bytesRead;
        }

        fonts[0].setData((short[]) spriteObject);
        resetStream();
        openResource("/5");
        softKeySprite = loadSprite(3, true, true);

        currentScreen = 0;
        // The byte pair starts as (-1, -1), the same value startLoading sets.
        setSoftKeys((byte) -1, (byte) -1);
        menu = new ListView(128, 128);
        menu.loadSprites();
        ListState.selectedIndex = 0;
        textBox = new ScrollText((byte) 0);
        textBox.loadSprites();

        resetStream();
        appVersion = midlet.getAppProperty("MIDlet-Version");
        midlet.getAppProperty("MIDlet-Name");
        Platform.init(GloftLPL2.instance, instance);
        extraOption1Enabled = Platform.isSoundSupported();
        extraOption2Enabled = Platform.isVibraSupported();
    }

    public final void pauseGame() {
        // The flag is only set, never cleared, here. resumeGame clears it.
        if (!paused) {paused = true;}
        if (currentScreen == 10) {ListState.setSelectedIndex((byte) 1);}
        if (currentScreen == 13) {ListState.setSelectedIndex((byte) 0);}
        // Whatever stopPlayback does to currentSound, the value from before is put back, so the
        // track that was active can be found again on resume.
        int savedTrack = currentTrack;
        stopPlayback();
        currentTrack = savedTrack;
        // Pausing in menu state 16 marks the game to return to the menu when it resumes.
        if (messageState == 16) {extraPageEnabled = true;}
    }

    private void updateWaitTimer() {
        // If the wait timer is still going, just count down until we're at 0
        if (musicResumeTimer > 0) {musicResumeTimer -= frameDelta; return;}
        // If there is no wait timer set we can abort the function early
        if (musicResumeTimer == -1) {return;}
        // We reached 0. Resume the music on screens that play it
        switch (nextScreen) {
            case 12, 1, 7, 5, 9, 15, 16, 14, 96 -> resumeMusicTrack();
            case 8 -> {
                if (previousScreen == 5) {
                    resumeMusicTrack();
                }
            }
            case 10 -> {
                if (previousScreen == 5 || previousScreen == 7) {
                    resumeMusicTrack();
                }
            }
        };
        // Setting it back to -1 makes each timer resume the music once. Without this, every later
        // frame would call resumeMusicTrack again.
        musicResumeTimer = -1;
    }

    public final void resumeGame() {
        if (paused) {
            // All three frame clocks restart at the resume moment, so the first frame after a
            // pause does not count the paused time as frameDelta.
            currentTime = System.currentTimeMillis();
            frameStartTime = currentTime;
            frameStart = currentTime;
            paused = false;

            // State is set up again only on a real resume, where paused was true. justResumed
            // marks the first frame after it.
            enterFullScreen();
            justResumed = true;
            resetInput();
        }
        // This runs even when the game was not paused, so the next updateWaitTimer call resumes
        // the music for the current screen straight away.
        musicResumeTimer = 0;
    }

    private void startLoading(boolean withLoadingBar) {
        // The byte pair is cleared to -1 before the state changes to 4.
        setSoftKeys((byte) -1, (byte) -1);

        inputKey = 0;
        // Loading starts again from step 0 each time, whatever step a previous load had reached.
        phase = 0;
        currentScreen = 4;
        showLoadingBar = withLoadingBar;

        // Playback is stopped only for a full restart. A plain restart leaves the current sound
        // playing.
        if (withLoadingBar) {stopPlayback();}
    }

    // Leaves the intro for play; after the last level (8) the intro tells the ending and the
    // credits follow. After a lost life the kept level goes on from the last saveCheckpoint: the
    // characters stand where it left them, with its reserve and grenades, on full energy
    private void beginLevel() {
        if (lifeLost) {
            lifeLost = false;
            System.arraycopy(savedX, 0, playerX, 0, 2);
            System.arraycopy(savedY, 0, playerY, 0, 2);
            energyReserve[0] = savedReserve[0];
            energyReserve[1] = savedReserve[1];
            grenadeCount = savedGrenades;
            energy[activeIndex] = 100;
            flags[activeIndex] |= 8;
        }
        changeScreen(currentLevel > 8 ? (byte) 9 : (byte) 6, false);
    }

    private void exitGame() {
        runState = -1;
    }

    private void collectGarbage() {
        // The loading flag and progress are cleared around the collection, so -1 again means no
        // load is shown.
        loadingResources = false;
        System.gc();
        runState = -1;
    }

    private void resetInputKey() {
        inputKey = 0;
    }

    public final void keyReleased(int keycode) {
        // The mapped key index becomes one bit in the key masks. Indexes in keyCodeMap reach 19,
        // so the shift stays inside an int.
        int keyBit = 1 << getKeyMapping(keycode);
        // The bit is set in keysUp and cleared in keysDown at the same time, so a key is
        // never left both held and released by this call.
        keysUp |= keyBit;
        keysDown &= ~keyBit;

        // The change only happens when flags 0x10 and 2 are both set. Bit 0x80 is cleared before
        // 0x40 is set, and other flag bits are kept.
        if ((flags[activeIndex] & 0x10) != 0 && (flags[activeIndex] & 2) != 0) {
            flags[activeIndex] &= ~0x80;
            flags[activeIndex] |= 0x40;
        }
    }

    // The low byte holds one key; a second key may be packed into the high byte.
    public static boolean isAnyKeyPressed(int packedKeys) {
        // For example, 0x0B0A tests keys 10 and 11, and 0x000A tests only key 10. A negative
        // argument gives a negative high part, so only the low byte is tested.
        int low = packedKeys & 0xFF;
        final int high;
        if ((high = packedKeys >> 8) > 0) {return wasPressed(low) || wasPressed(high);
        } else {return wasPressed(low);}
    }

    /**
     * Same packing as isAnyKeyPressed, but each key is tested with isHeld instead of wasPressed.
     */
    private static boolean isAnyKeyHeld(int packedKeys) {
        int low = packedKeys & 0xFF;
        final int high;
        if ((high = packedKeys >> 8) > 0) {return isHeld(low) || isHeld(high);
        } else {return isHeld(low);}
    }


    private void parseMapCodes() {
        try {
            // parse the map data for codes and store compound variables
            int mapSize = mapWidth * mapHeight;

            playerPresent[0] = false;
            playerPresent[1] = false;
            for (int i = 0; i < mapSize; i++) {
                // Masking reads the byte as 0 to 255, and 255 becomes -1 in tiles.
                int tileCode = mapData[i] & 0xFF;
                // Row-major order: with mapWidth 20, i = 45 is column 5, row 2.
                int mapX = (i % (mapWidth));
                int mapY = i / mapWidth;
                if (tileCode == 255) {
                    tileCode = -1;
                }

                tiles[mapX][mapY] = (byte) tileCode;

                // If a code appears more than once, the last tile in scan order wins for single
                // positions.
                if (tileIs(mapX, mapY, codeSpawn1)){
                    // spawn point for player 0
                    playerX[0] = (short) (mapX * tileSize);
                    playerY[0] = (short) (mapY * tileSize);
                    prevX[0] = playerX[0];
                    takeoffPos[0] = playerY[0];
                    // Overwritten by the camera start set after the ground search.
                    panTargetX = playerX[0];
                    panTargetY = playerY[0];
                    playerPresent[0] = true;
                } else if (tileIs(mapX, mapY, codeSpawn2)){
                    // spawn point for player 1
                    twoPlayers = true;
                    playerX[1] = (short) (mapX * tileSize);
                    playerY[1] = (short) (mapY * tileSize);
                    prevX[1] = playerX[1];
                    takeoffPos[1] = playerY[1];
                    playerPresent[1] = true;
                } else if (tileIs(mapX, mapY, codeCameraStart2)) {
                    // ignore input and move the camera from this point
                    cameraXFixed = (mapX * tileSize * 1000);
                    cameraYFixed = (mapY * tileSize * 1000);
                    ignoreInput = true;
                } else if (tileIs(mapX, mapY, codeExit)) {
                    // map exit
                    ignoreInput = true;
                    // markerTileX and markerTileY hold the exit tile's column and row here; values
                    // above 127 wrap when cast to byte.
                    markerTileX = (byte) mapX;
                    markerTileY = (byte) mapY;
                } else if (tileIs(mapX, mapY, codeCameraStart)) {
                    // ignore input and move the camera from this point
                    ignoreInput = true;
                    cameraXFixed = (mapX * tileSize * 1000);
                    cameraYFixed = (mapY * tileSize * 1000);
                } else if (tileIs(mapX, mapY, codeGateCell)) {
                    // append the tile to the list
                    byte[][] tiles2 = new byte[gateCells.length + 1][2];
                    System.arraycopy(gateCells, 0, tiles2, 0, gateCells.length);
                    tiles2[tiles2.length - 1][0] = (byte) mapX;
                    tiles2[tiles2.length - 1][1] = (byte) mapY;
                    gateCells = tiles2;
                } else if (tileIs(mapX, mapY, codeOpenCell)) {
                    // append the tile to the list
                    byte[][] tiles2 = new byte[openCells.length + 1][2];
                    System.arraycopy(openCells, 0, tiles2, 0, openCells.length);
                    tiles2[tiles2.length - 1][0] = (byte) mapX;
                    tiles2[tiles2.length - 1][1] = (byte) mapY;
                    openCells = tiles2;
                } else if (tileIs(mapX, mapY, codeSolidCell)) {
                    // append the tile to the list
                    byte[][] tiles2 = new byte[solidCells.length + 1][2];
                    System.arraycopy(solidCells, 0, tiles2, 0, solidCells.length);
                    tiles2[tiles2.length - 1][0] = (byte) mapX;
                    tiles2[tiles2.length - 1][1] = (byte) mapY;
                    solidCells = tiles2;
                } else if (tileIs(mapX, mapY, codeFocus)) {
                    // centre of this tile
                    focusX = (short) ((mapX * tileSize) + (tileSize >> 1));
                    focusY = (short) ((mapY * tileSize) + (tileSize >> 1));
                } else if (tileIs(mapX, mapY, codeNone)) {
                    // blank
                } else if (tileIs(mapX, mapY, codeExtra)) {
                    // append the column to the list
                    byte[] coords = new byte[extraColumns.length + 1];
                    System.arraycopy(extraColumns, 0, coords, 0, extraColumns.length);
                    coords[coords.length - 1] = (byte) mapX;
                    extraColumns = coords;
                } else if (tileIs(mapX, mapY, codePlayer2First)) {
                    // With two players, this makes the camera start on player 1.
                    activeIndex = 1;
                } else if (tileIs(mapX, mapY, codeFaceLeft1)) {
                    // camera offset to the left of player 0
                    startFacingLeft[0] = true;
                } else if (tileIs(mapX, mapY, codeFaceLeft2)) {
                    // camera offset to the left of player 1
                    startFacingLeft[1] = true;
                }
            }

            // no further use for this
            mapData = null;


            // A slot stays null when its player has no spawn tile.
            animData = new byte[][][]{null, null};

            openResource("/7");

            // cache the frame tiles of every sequence of the player sprites
            playerSprites = new Sprite2[2];
            playerAnimators = new TileAnimator[2];
            if (playerPresent[0]) {
                playerSprites[0] = loadSprite(1, false, false);
                playerAnimators[0] = new TileAnimator(playerSprites[0], 0, 0);
                // Caches the tile of every frame: entry [j][k] is the tile for frame k of sequence
                // j.
                byte[][] animDataTmp = new byte[playerAnimators[0].sprite.getSequenceCount()][];
                for (int j = 0; j < animDataTmp.length; j++) {
                    playerAnimators[0].startSequence(j, -1);
                    // The frame count is cast to byte, so a sequence must have fewer than 128
                    // frames or the array size goes negative.
                    animDataTmp[j] = new byte[(byte) playerAnimators[0].getFrameCount()];
                    for (int k = 0; k < animDataTmp[j].length; k++) {
                        playerAnimators[0].seekFrame(k);
                        animDataTmp[j][k] = (byte) (playerAnimators[0].getFrameTile());
                    }
                }
                // Caching leaves the last sequence selected, so sequence 12 is set as the starting
                // one.
                playerAnimators[0].startSequence(12, -1);
                animData[0] = animDataTmp;
            }
            if (playerPresent[1]) {
                playerSprites[1] = loadSprite(0, false, false);
                playerAnimators[1] = new TileAnimator(playerSprites[1], 0, 0);
                byte[][] animDataTmp = new byte[playerAnimators[1].sprite.getSequenceCount()][];
                for (int j = 0; j < animDataTmp.length; j++) {
                    playerAnimators[1].startSequence(j, -1);
                    animDataTmp[j] = new byte[(byte) playerAnimators[1].getFrameCount()];
                    for (int k = 0; k < animDataTmp[j].length; k++) {
                        playerAnimators[1].seekFrame(k);
                        animDataTmp[j][k] = (byte) (playerAnimators[1].getFrameTile());
                    }
                }
                playerAnimators[1].startSequence(12, -1);
                animData[1] = animDataTmp;
            }

            resetStream();

            // The map must contain a codeSpawn1 tile; otherwise playerSprites[0] is null here and the
            // handler at the end aborts the rest of the method.
            if (twoPlayers) {
                playerSprites[1].setAnimation(0, 0, -1, -1);
                playerSprites[0].setSequence(0, 12, -1);
                // On level 4 neither sprite is updated here.
                if (currentLevel != 4) {
                    playerSprites[1].update();
                    playerSprites[0].update();
                }
            } else {
                playerSprites[0].setAnimation(0, 0, -1, -1);
                playerSprites[0].update();
            }

            if (gateCells.length > 0) {
                if (currentLevel == 4) {
                    // Level 4 places two type 17 sprites on the last recorded tile's row, the
                    // second 7 tiles to the left.
                    spawnSprite((byte) 17, gateCells[gateCells.length - 1][0] * tileSize, gateCells[gateCells.length - 1][1] * tileSize, 0, 0);
                    spawnSprite((byte) 17, (gateCells[gateCells.length - 1][0] - 7) * tileSize, gateCells[gateCells.length - 1][1] * tileSize, 0, 0);
                } else if ((currentLevel == 11) || (currentLevel == 12)) {
                    // Levels 11 and 12 place a type 6 sprite 32 pixels above the last recorded
                    // tile.
                    spawnSprite((byte) 6, gateCells[gateCells.length - 1][0] * tileSize, gateCells[gateCells.length - 1][1] * tileSize - 32, 0, 0);
                }
            }
            if (openCells.length > 0) {
                if (currentLevel == 4) {
                    spawnSprite((byte) 18, openCells[openCells.length - 1][0] * tileSize, openCells[openCells.length - 1][1] * tileSize + (tileSize >> 1), 0, 0).timer = 500;
                } else if ((currentLevel == 11) || (currentLevel == 12)) {
                    Player first;
                    // The two type 29 sprites sit half a tile below the row under the tile. The
                    // first is 8 tiles left plus half a tile, the second half a tile left of the
                    // tile. Only the first receives flag 16.
                    first = spawnSprite((byte) 29, (openCells[openCells.length - 1][0] - 8) * tileSize + (tileSize >> 1), (openCells[openCells.length - 1][1] + 1) * tileSize + (tileSize >> 1), 0, 0);
                    if (first != null) {
                        first.setFlag(16);
                    }
                    spawnSprite((byte) 29, openCells[openCells.length - 1][0] * tileSize - (tileSize >> 1), (openCells[openCells.length - 1][1] + 1) * tileSize + (tileSize >> 1), 0, 0);
                }
            }

            // collect runs of ledge tiles, separated by barrier tiles
            if (hardMode) {
                for (int y = 0; y < tiles[0].length; y++) {
                    for (int x = 0; x < tiles.length; x++) {
                        if (tileIs(x, y, codeBarrier)) {
                            // start a new run
                            if ((ledgeRuns.length > 0) && (ledgeRuns[ledgeRuns.length - 1][0].length > 0)) {
                                short[][][] tiles2 = new short[ledgeRuns.length + 1][][];
                                System.arraycopy(ledgeRuns, 0, tiles2, 0, ledgeRuns.length);
                                // The second slot of the new run stays null until its first ledge
                                // tile is added.
                                tiles2[tiles2.length - 1] = new short[2][];
                                tiles2[tiles2.length - 1][0] = new short[0];
                                ledgeRuns = tiles2;
                            }
                        } else if (tileIs(x, y, codeLedge)) {
                            if (ledgeRuns.length == 0) {
                                ledgeRuns = new short[1][2][];
                                ledgeRuns[ledgeRuns.length - 1][0] = new short[0];
                            }
                            // add to or create the array
                            short[] tiles;
                            tiles = new short[ledgeRuns[ledgeRuns.length - 1][0].length + 1];
                            System.arraycopy(ledgeRuns[ledgeRuns.length - 1][0], 0, tiles, 0, ledgeRuns[ledgeRuns.length - 1][0].length);
                            tiles[tiles.length - 1] = (short) x;
                            // store in ledgeRuns
                            ledgeRuns[ledgeRuns.length - 1][0] = tiles;
                            ledgeRuns[ledgeRuns.length - 1][1] = new short[2];
                            // The run's X centre assumes contiguous columns: for columns 4, 5 and
                            // 6 with tileSize 16, this is (6 - 1) * 16 + 8 = 88, the centre of
                            // column 5.
                            ledgeRuns[ledgeRuns.length - 1][1][0] = (short) ((x - (ledgeRuns[ledgeRuns.length - 1][0].length >> 1)) * tileSize + (tileSize >> 1));
                            ledgeRuns[ledgeRuns.length - 1][1][1] = (short) (y * tileSize + (tileSize >> 1));
                        }
                    }
                }
            }

            // place each player just above the ground beneath it
            for (int currentPlayer = 0; currentPlayer < ((twoPlayers) ? 2 : 1); currentPlayer++) {
                // find the ground level; stays at the start row if none is found
                short groundY;
                // The search starts at the player's own row, inclusive.
                short row = groundY = (short) (playerY[currentPlayer] / tileSize);
                short groundX = (short) (playerX[currentPlayer] / tileSize);
                for (; row < tiles[0].length; row++) {
                    if (isPlayerGround(groundX, row)) {
                        groundY = row;
                        break;
                    }
                }

                // activeIndex is restored after updateHitBoxes so the camera choice below still
                // sees the value set by codePlayer2First.
                byte prevActiveIndex;   // saves the activeIndex to restore later
                prevActiveIndex = activeIndex;
                activeIndex = (byte) currentPlayer;
                if (hardMode) {
                    animFrames[0] = 11;
                }
                updateHitBoxes();

                activeIndex = prevActiveIndex;

                short position;
                // The hit box offset is lined up with the centre of the ground tile, then moved
                // one pixel up. With groundY 10, tileSize 16 and offset 12: 10 * 16 + 8 - 12 =
                // 156, so playerY is 155.
                position = (short) ((groundY * tileSize + (tileSize >> 1)
                        - hitPoints[currentPlayer][1][1]));
                playerY[currentPlayer] = (short) (position - 1);
            }

            // start camera position
            if (twoPlayers && activeIndex == 1) {
                // The camera leads 25 pixels to the right of the player, or to the left when
                // codeFaceLeft1 or codeFaceLeft2 set the flag.
                panTargetX = (short) (playerX[1] + (((startFacingLeft[1])) ? (-25) : 25));
                panTargetY = playerY[1];
            } else {
                panTargetX = (short) (playerX[0] + (((startFacingLeft[0])) ? (-25) : 25));
                panTargetY = playerY[0];
            }

            if (hardMode) {
                cameraX = (short) (playerX[0] + (((startFacingLeft[0])) ? (-25) : 25));
                cameraY = playerY[0];
            }

            // set the camera motion vector
            stepX = (((panTargetX) * 1000) - (cameraXFixed)) / 36;
            stepY = (((panTargetY) * 1000) - (cameraYFixed)) / 36;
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
     * Runs phases up to 16 and leaves phase at 17 unless showLoadingBar stops it first; only phase 1
     * does any work. If phase already exceeds 16, nothing happens.
     */
    private void loadCredits() {

        while (phase <= 16) {
            switch (phase) {
                case 1: {
                    statusText = getString(14);

                    // 128 by 100 offscreen image.
                    backdrop = Image.createImage(128, 100);
                    creditsGraphics = backdrop.getGraphics();

                    // plain background
                    creditsGraphics.setColor(0x222222);
                    creditsGraphics.fillRect(0, 0, 128, 100);
                    bgOffset = 0;
                    scrollRow = 0;
                    nextCreditsRow = 0;
                    creditsLine = 0;
                    layoutString = getString(64);

                    // the version is the only argument for the %s placeholders
                    String text = layoutString;
                    String[] args = new String[] { appVersion };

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
                    layoutString = formatted;

                    fonts[0].setStyle(1);
                    // Wraps to 123 pixels, inside the 128-pixel-wide image.
                    textLayout = fonts[0].wrapText(layoutString, 123, false);
                    lineCount = textLayout[0];
                    break;
                }
                default:
                    break;
            }
            if (showLoadingBar) {
                break;
            }
            phase++;
        }
    }

// ------------------------------------------------------------------
// loadLevel() — loading step machine (steps 1..16)
// ------------------------------------------------------------------

/**
 * Runs the level loading steps from the current phase up to step 16,
 * stopping early once showLoadingBar is set.
 */
private void loadLevel() {
    // Runs each step once per pass. Phases with no case here (5, 6 and 7) fall to default and only
    // advance. On normal exit phase is 17.
    while (phase <= 16) {
        switch (phase) {

            // --------------------------------------------------------
            case 1: // Level layout setup

                // Levels 97, 98, 13 and 14 turn on hardMode. Later steps read this flag for
                // bulletFrames, ledgeRuns/extraColumns, animFrames[0] and flags[0] bit 0x10.
                if (currentLevel == 97 || currentLevel == 98 || currentLevel == 13 || currentLevel == 14) {
                    hardMode = true;
                } else {
                    hardMode = false;
                }

                System.gc();
                damageEnabled = true;
                endingActor = null;

                // Hero sprite frame: (flags[0]&0x10)!=0 ? 11 : 25
                animFrames[0] = (byte) ((flags[0] & 0x10) != 0 ? 11 : 25);
                animFrames[1] = 22;
                frameIndices[0] = 0;
                frameIndices[1] = 0;
                twoPlayers = false;
                menuDirty = false;
                bossDefeated = false;
                bossPhase = 0;
                startFacingLeft[0] = false;
                startFacingLeft[1] = false;
                saveExists = true;
                activeIndex = 0;

                animData = null;

                // Clear the event pool
                if (events != null) {
                    events = null;
                }

                eventCount = 0;
                // The pool has 200 slots, and step 10 fills one per animated tile. A 201st
                // animated tile throws inside step 10's try, which ends that pass for the
                // remaining tiles.
                events = new Sprite[200];
                clearMessage();
                savedActorCount = 0;

                openResource("/5");

                bulletSprite = loadSprite(4, true, true);

                resetStream();

                bulletFrames = hardMode ? new int[2][3] : new int[2][1];
                bulletFrames[0][0] = hardMode ? 3 : 9;
                if (hardMode) {
                    bulletFrames[0][1] = 4;
                    bulletFrames[0][2] = 5;
                }
                break;

            // --------------------------------------------------------
            case 2: // Enemy sprite palette

                try {
                    openResource("/6");

                    // Only the sprite slots listed for the current level are loaded
                    sprites = new Sprite2[19];
                    frameRects = new short[sprites.length][][];

                    for (int slot = 0; slot < frameRects.length; slot++) {

                        // currentLevel is 1-based here, so level n reads row n-1. Slots not listed
                        // in that row stay null in both sprites and frameRects.
                        int[] levelSlots = levelSpriteSlots[currentLevel - 1];
                        int pos = 0;
                        // Linear search for the slot number in the level's list. A duplicate entry
                        // changes nothing, because only presence is tested.
                        while (pos < levelSlots.length && levelSlots[pos] != slot) {
                            pos++;
                        }
                        if (pos >= levelSlots.length) {
                            continue;
                        }

                        sprites[slot] = loadSprite(slot, true, true);
                        frameRects[slot] = new short[sprites[slot].getFrameCount()][4];

                        for (int frame = 0; frame < frameRects[slot].length; frame++) {
                            int[] bounds = new int[4];
                            // Frame type 0 gives its box through separate getters. Other types
                            // fill parts through getFrameBounds. Either way, each value is
                            // narrowed to short.
                            if (sprites[slot].getRectCount(frame) == 0) {
                                bounds[0] = sprites[slot].getFrameX(frame);
                                bounds[1] = sprites[slot].getFrameY(frame);
                                bounds[2] = sprites[slot].getFrameWidth(frame);
                                bounds[3] = sprites[slot].getFrameHeight(frame);
                            } else {
                                sprites[slot].getFrameRect(frame, 0, bounds);
                            }
                            frameRects[slot][frame][0] = (short) bounds[0];
                            frameRects[slot][frame][1] = (short) bounds[1];
                            frameRects[slot][frame][2] = (short) bounds[2];
                            frameRects[slot][frame][3] = (short) bounds[3];
                        }
                    }
                } catch (Exception e) {
                    String msg = "error reading enemy data: " + e;
                }
                break;

            // --------------------------------------------------------
            case 3: // HUD and object sprites

                openResource("/4");

                loadSprite(0, true, true);

                hudSprite = loadSprite(1, true, true);

                objectSprite = loadSprite(2, true, true);

                new TileAnimator(objectSprite, 0, 0).startSequence(25, -1);
                new TileAnimator(objectSprite, 0, 0).startSequence(24, -1);
                new TileAnimator(objectSprite, 0, 0);

                resetStream();
                break;

            // --------------------------------------------------------
            case 4: // Tile sprite

                // The tile sprite must be loaded here, before step 9, which passes it to
                // TileAnimator.loadSlot.
                openResource("/8");

                tileSprite = loadSprite(0, true, true);

                resetStream();
                TileAnimator.init();
                break;

            // --------------------------------------------------------
            case 8: // Enemy arrays

                enemies = new Player[30];
                actors = new Player[30];
                actorCount = 0;

                triggers = new Sprite[20];
                triggerCount = 0;

                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = new Player();
                }

                // 6-element arrays
                bulletX = new short[6];
                bulletY = new short[6];
                bulletExplodeFrames = new byte[6];
                bulletFlags = new byte[6];
                bulletFrameIndex = new byte[6];
                bulletOwners = new byte[6];

                endingActor = null;

                // arrays sized 0
                zoneProgress = new byte[0];
                zoneCleared = new boolean[0];
                doorFlags = new boolean[0];
                break;

            // --------------------------------------------------------
            case 9: // Level map data

                // The resource number is 9 + currentLevel - 1. Level 1 opens "/9" and level 3
                // opens "/11".
                openResource("/" + (9 + currentLevel - 1));

                // first two data blocks go into slot 0 together with the tile sprite
                TileAnimator.loadSlot(0,
                        loadCompressedData(0),
                        loadCompressedData(1),
                        tileSprite);

                mapData = loadCompressedData(2);
                // The map size is read back from slot 0, so it is only valid after the loadSlot
                // call above.
                mapWidth = TileAnimator.slots[0][2];
                mapHeight = TileAnimator.slots[0][3];
                scriptData = loadCompressedData(3);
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
						} else if (tile2 == itemTile) {
							code = 19;
						} else if (tile2 == zoneTile) {
							code = 3;
						} else if (tile2 == doorTile) {
							code = 15;
						} else if (tile2 == bombTile) {
							code = 27;
						} else if (tile2 == enemyTile2) {
							code = 28;
						} else if (tile2 == sawTile) {
							code = 22;
						} else {
							if (tile2 == animatedGroundTile || tile2 == animatedTile) {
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
							// the events pool, built on objectSprite from step 3.
							events[eventCount] = new Sprite(objectSprite, px, py);
							events[eventCount].setSequence(30);
							events[eventCount].setActive(true);
							eventCount++;
						} else {
							// Codes 5, 1, 13 and 9 end loading here
							if (code == 5 || code == 1) {
								return;
							}
							if ((code == 13 || code == 9) != false) {
								return;
							}
							// A saw tile spawns nothing; the scan goes on with the next tile.
							if (code == 22) {
								continue;
							}
							Player actor = spawnSprite((byte) code, px, py, 0, 0);

							// A null spawn stops the whole scan; the remaining tiles are not
							// checked.
							if (actor == null) break;

							if (code == 3) {
								zoneProgress = new byte[zoneProgress.length + 1];
								zoneCleared = new boolean[zoneCleared.length + 1];
								actor.centerIndex = (byte) (zoneCleared.length - 1);
							} else if (code == 15) {
								doorFlags = new boolean[doorFlags.length + 1];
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

                tiles = new byte[mapWidth][mapHeight];

                ledgeRuns = null;
                extraColumns = null;

                gateCells = new byte[0][];

                openCells = new byte[0][];

                solidCells = new byte[0][];

                if (hardMode) {
                    ledgeRuns = new short[0][][];

                    extraColumns = new byte[0];
                }

                parseMapCodes();

                parseScript();
                break;

            // --------------------------------------------------------
            case 12: // Camera init — bulletFrames[1], Y alignment, scroll direction, camera x/y

                if (twoPlayers) {
                    bulletFrames[1][0] = 2;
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
                if (cameraXFixed / 1000 > panTargetX) {
                    scrollDirX = -1;
                } else {
                    scrollDirX = 1;
                }
                if (cameraYFixed / 1000 > panTargetY) {
                    scrollDirY = -1;
                } else {
                    scrollDirY = 1;
                }

                // Place the camera 25px ahead of the player's facing side
                if (startFacingLeft[activeIndex]) {
                    cameraX = (short) (playerX[activeIndex] - 25);
                } else {
                    cameraX = (short) (playerX[activeIndex] + 25);
                }

                cameraY = playerY[activeIndex];
                updateCamera();
                break;

            // --------------------------------------------------------
            case 13: // Reset the players' state flags

                System.gc();

                // Bit 4 mirrors startFacingLeft for each player.
                if (startFacingLeft[0]) {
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

                if (startFacingLeft[1]) {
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
            case 14: // Player data — energyReserve, energy, animFrames, dyingCountdown, flags, zoneCleared

                energyReserve[0] = 500;
                energyReserve[1] = 500;
                energyDrain = 1;
                energy[0] = 100;
                energy[1] = 100;
                animFrames[0] = (byte) (hardMode ? 11 : 25);
                if (currentLevel == 95) {
                    animFrames[1] = 23;
                } else {
                    animFrames[1] = 22;
                }
                zoneActionTimer[0] = 0;
                zoneActionTimer[1] = 0;
                hurtTimer[0] = 0;
                hurtTimer[1] = 0;
                immunityTimer[0] = 0;
                immunityTimer[1] = 0;
                frameOverride[0] = -1;
                frameOverride[1] = -1;

				updateHitBoxes();

				dyingCountdown = 0;
                cooldown = 0;
                levelTime = 0;
                targetKills = 0;
                playTime = 0;
                killCount = 0;

                if (currentLevel == 4) {
                    grenadeCount = 0;
                }

				// This runs after step 13 clears bit 0x10, so in hardMode bit 0x10 is set again.
				if (hardMode) {
					flags[0] |= 0x10;
				}

                hoverCharge = 100;
                hovering = false;
                hoverEmpty = false;


                // Reset zoneCleared array (all false)
                for (int i = 0; i < zoneCleared.length; i++) {
                    zoneCleared[i] = false;
                }

                // Reset doorFlags array (all false)
                for (int i = 0; i < doorFlags.length; i++) {
                    doorFlags[i] = false;
                }

                // zoneProgress sync
                for (int i = 0; i < zoneCleared.length; i++) {
                    if (!zoneCleared[i]) {
                        zoneProgress[i] = 0;
                    } else {
                        zoneProgress[i] = 100;
                    }
                }
                break;

            // --------------------------------------------------------
            case 15: // Checkpoint snapshot

                // Saves the current state as the checkpoint. The enemy tables are copied value by
                // value, so later changes to gateCells, openCells or solidCells do not reach the
                // snapshot.
                savedX[0] = playerX[0];
                savedX[1] = playerX[1];
                savedY[0] = playerY[0];
                savedY[1] = playerY[1];
                savedReserve[0] = energyReserve[0];
                savedReserve[1] = energyReserve[1];
                savedGrenades = grenadeCount;
                savedActiveIndex = activeIndex;

                savedGateCells = new byte[gateCells.length][2];
                savedOpenCells = new byte[openCells.length][2];
                savedSolidCells = new byte[solidCells.length][2];

                for (int i = 0; i < gateCells.length; i++) {
                    savedGateCells[i][0] = gateCells[i][0];
                    savedGateCells[i][1] = gateCells[i][1];
                }

                for (int i = 0; i < openCells.length; i++) {
                    savedOpenCells[i][0] = openCells[i][0];
                    savedOpenCells[i][1] = openCells[i][1];
                }

                for (int i = 0; i < solidCells.length; i++) {
                    savedSolidCells[i][0] = solidCells[i][0];
                    savedSolidCells[i][1] = solidCells[i][1];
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

        // When showLoadingBar is set, phase is not advanced, so phase still names the step that just
        // ran.
        if (showLoadingBar) {
            break;
        }

        phase++;
    }
}

// ------------------------------------------------------------------
// skipStages() — advances the phase to the end without loading anything
// ------------------------------------------------------------------
private void skipStages() {
    // Moves phase to 17 without loading anything, unless showLoadingBar is already set.
    while (phase <= 16 && !showLoadingBar) {
        phase++;
    }
}

   // ------------------------------------------------------------------
   // loadTitleScreen() — lightweight menu-only loading (step 1)
   // ------------------------------------------------------------------
   private void loadTitleScreen() {
       // Menu loading does work only at step 1; every other phase just advances.
       while (phase <= 16) {
           switch (phase) {
               // --------------------------------------------------------
               case 1: // Resource /5 → background sprite only
                   openResource("/5");
                   background = loadSprite(0, true, true);
                   resetStream();
                   break;
               default:
                   break;
           }

           if (showLoadingBar) break;
           phase++;
       }
   }

   // ------------------------------------------------------------------
   // loadMainMenu() — buffer and sprite setup (steps 2, 3 and 5)
   // ------------------------------------------------------------------
   private void loadMainMenu() {
       // Only steps 2, 3 and 5 do work here; the loop otherwise advances phase the same way as
       // loadLevel.
       while (phase <= 16) {
           switch (phase) {
               // --------------------------------------------------------
               case 2: // Allocate reusable buffers once
                   // Each buffer is allocated only when null, so calling this again keeps the
                   // existing contents.
                   if (numberBuffer == null) {
                       numberBuffer  = new StringBuffer(10);
                   }
                   if (playerTransforms == null) {
                       playerTransforms    = new int[2];
                   }
                   if (playerOrder == null) {
                       playerOrder    = new byte[2];
                   }
                   if (stateBytes == null) {
                       stateBytes = new byte[50];
                   }
                   // If both tables already exist, the rest of step 2 is skipped, but phase still
                   // advances.
                   if (missionNumbers != null && levelNumbers != null) break;
                   missionNumbers = new byte[8];
                   levelNumbers = new byte[8];

                   byte rowCount = 1;
                   byte runCount = 1;

                   // Number the entries not set in skippedLevels[]; set entries get -1
                   for (int i = 0; i < skippedLevels.length; i++) {

                       // Row numbering restarts at entries 5 and 10
                       if (i == 5 || i == 10) {
                           rowCount = 1;
                       }

                       if (skippedLevels[i]) {
                           levelNumbers[i] = -1;
                           missionNumbers[i] = -1;
                       } else {
                           levelNumbers[i] = runCount;
                           missionNumbers[i] = rowCount;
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
                   loadGame((byte) 1);
                   break;

               // --------------------------------------------------------
               default:
                   break;
           }

           if (showLoadingBar) break;
           phase++;
       }
   }

   // ------------------------------------------------------------------
   // skipToEnd() — advances the phase to the end without loading anything
   // ------------------------------------------------------------------
   private void skipToEnd() {
       // Moves phase to 17, stopping early only if showLoadingBar is set.
       while (phase <= 16) {
           if (showLoadingBar) break;
           phase++;
       }
   }

   // ------------------------------------------------------------------
   // skipRest() — advances the phase to the end without loading anything
   // ------------------------------------------------------------------
   private void skipRest() {
       // Moves phase to 17, stopping early only if showLoadingBar is set.
       while (phase <= 16) {
           if (showLoadingBar) break;
           phase++;
       }
   }

	/**
	 * Runs one frame. The first switch updates the state of currentScreen, and the second paints
	 * it. A screen changed during the update is painted under its new number in the same frame.
	 */
	private void stepFrame() {
		switch (currentScreen) {
			case 0: {
				// splash: fade in, hold for a second, fade out, then load the strings
				boolean fadeDone = false;
				if (fadingIn) {
					// The fade moves 15 per frame, so each direction takes 17 frames (255 / 15).
					// The full-alpha hold lasts 1000 ms.
					fadeAlpha += 15;
					if (fadeAlpha >= 255) {
						fadeAlpha = 255;
						fadingIn = false;
						fadeHoldStart = System.currentTimeMillis();
					}
				} else {
					if (System.currentTimeMillis() - fadeHoldStart < 1000L) {
						// During the hold, leaving here skips the fade-done check below.
						break;
					}
					fadeAlpha -= 15;
					if (fadeAlpha <= 0) {
						fadeAlpha = 0;
						fadingIn = true;
						fadeDone = true;
					}
				}
				if (fadeDone) {
					splashImage = null;
					System.gc();
					loadSounds();
					clearStrings();
					openResource("/EN");
					seekTo(0);
					// Compressed string data is expanded into memory first. Otherwise the table is
					// parsed straight from the resource stream.
					if (compressedFlag) {
						readStringTable(new ByteArrayInputStream(loadData(0)));
					} else {
						readStringTable(resourceStream);
					}
					resetStream();
					fonts[0].setCaption(getString(47), null);
					dialogTitle = getString(23);
					dialogText = getString(2);
					nextScreen = 10;
					previousScreen = 0;
					soundLevel = 0;
					defaultChoice = 1;
					startLoading(false);
				}
				break;
			}
			case 1:
				if (isAnyKeyPressed(keySelect)) {
					nextScreen = 5;
					previousScreen = 1;
					startLoading(false);
				}
				break;
			case 4: {
				// Screen 4 spreads loading over frames. phase 1..16 are loader steps, 17
				// runs the one-time setup for nextScreen, and 18 switches screens on the following
				// frame. Each loader below is therefore called 16 times, once with each value
				// 1..16.
				if (phase <= 16) {
					phase++;
				}
				// Resources are released only on the first step, before any loader allocates. The
				// gc call then frees them ahead of loading.
				if (phase == 1) {
					boolean releaseOld = true;
					// For these target screens nothing held by the previous screen is released.
					switch (nextScreen) {
						case 7:
						case 8:
						case 9:
						case 11:
						case 99:
							releaseOld = false;
							break;
						default:
							break;
					}
					if (releaseOld) {
						switch (previousScreen) {
							case 5:
								background = null;
								break;
							case 6:
								// Leaving gameplay keeps the level loaded for the retry dialog
								// (13), and for the intro screen (12) after a lost life.
								if (nextScreen != 13 && (nextScreen != 12 || !lifeLost)) {
									releaseLevel();
								}
								break;
							case 10:
								if (nextScreen == 5) {
									releaseLevel();
								}
								break;
							case 13:
								releaseLevel();
								break;
							default:
								break;
						}
						System.gc();
					}
				}
				if (phase <= 16) {
					switch (nextScreen) {
						case 1:
							loadTitleScreen();
							break;
						case 5:
							loadMainMenu();
							break;
						case 6:
						case 7:
						case 10:
						case 11:
						case 13:
						case 14:
						case 15:
						case 16:
						case 96:
						case 97:
						case 98:
						case 99:
							skipStages();
							break;
						case 8:
							skipToEnd();
							break;
						case 9:
							loadCredits();
							break;
						case 12:
							skipRest();
							break;
						case 17:
							loadLevel();
							break;
						default:
							break;
					}
				}
				// Without the loading bar, progress jumps from 1 to 17. The loader then runs once,
				// with progress 1, and the setup below runs in that same frame.
				if (!showLoadingBar && phase < 17) {
					phase = 17;
				}
				if (phase == 17) {
					boolean advance = true;
					switch (nextScreen) {
						case 1:
							playSound(0);
							setSoftKeys((byte) -1, (byte) -1);
							break;
						case 5: {
							// Unused option indexes stay -1. A selected index is never negative,
							// so an unused entry can never match.
							playOption = -1;
							continueOption = -1;
							newGameOption = -1;
							levelSelectOption = -1;
							optionsOption = -1;
							helpOption = -1;
							extraOption1 = -1;
							extraOption2 = -1;
							creditsOption = -1;
							exitOption = -1;
							menuItems = null;
							// There are six fixed rows: start, new game or continue, options,
							// help, credits and exit. Each enabled extra adds a row, and so does
							// level select when a save exists with highestLevel above 1. Example:
							// save, highestLevel 3, only extra 1 enabled gives 8 rows: start 0,
							// continue 1, level select 2, extra 3, options 4, help 5, credits 6,
							// exit 7.
							int length = 6;
							if (extraOption1Enabled) {
								length++;
							}
							if (extraOption2Enabled) {
								length++;
							}
							if (saveExists && highestLevel > 1) {
								length++;
							}
							menuItems = new String[length];
							menuItems[0] = getString(44);
							newGameOption = 0;
							byte offset;
							if (!saveExists) {
								menuItems[1] = getString(42);
								playOption = 1;
								offset = 2;
							} else {
								menuItems[1] = getString(45);
								continueOption = 1;
								offset = 2;
							}
							if (saveExists && highestLevel > 1) {
								menuItems[2] = getString(43);
								levelSelectOption = 2;
								offset = 3;
							}
							if (extraOption1Enabled) {
								menuItems[offset] = getString(47);
								extraOption1 = offset;
								offset++;
							}
							if (extraOption2Enabled) {
								menuItems[offset] = getString(48);
								extraOption2 = offset;
								offset++;
							}
							menuItems[offset] = getString(39);
							optionsOption = offset;
							offset++;
							menuItems[offset] = getString(40);
							helpOption = offset;
							offset++;
							menuItems[offset] = getString(46);
							creditsOption = offset;
							offset++;
							menuItems[offset] = getString(49);
							exitOption = offset;
							int top = 128 - softKeySprite.getFrameWidth(0) - 35 - 15;
							menu.setContent(menuItems, 64, top + 18 - 5, 3, false);
							// The cursor opens on Play when there is no save. Otherwise it
							// opens on continue.
							if (!saveExists) {
								ListState.setSelectedIndex(playOption);
							} else {
								ListState.setSelectedIndex(continueOption);
							}
							hardMode = false;
							// Music restarts unless we are returning from credits (9) or options
							// (7), or a restart was forced.
							if (forceMessage || previousScreen != 9 && previousScreen != 7) {
								playSound(0);
							}
							setSoftKeys((byte) 0, (byte) -1);
							if (forceMessage || previousScreen != 9 && previousScreen != 7) {
								playSound(0);
							}
							forceMessage = false;
							break;
						}
						case 6:
							playSound(getLevelMusicTrack());
							setSoftKeys((byte) -1, (byte) 3);
							break;
						case 7:
							showOptionsMenu();
							setSoftKeys((byte) 0, (byte) 2);
							break;
						case 8:
							showHelpMenu();
							setSoftKeys((byte) 0, (byte) 2);
							break;
						case 9:
							if (!extraPageEnabled) {
								setSoftKeys((byte) -1, (byte) 2);
								break;
							}
							setSoftKeys((byte) 1, (byte) -1);
							break;
						case 10: {
							statusText = dialogTitle;
							String[] yesNo = {getString(98), getString(99)};
							menu.setContent(yesNo, 64, 64, 2, false);
							menu.setCenterY(128 - softKeySprite.getFrameWidth(0) - (menu.getListHeight() >> 1));
							int boxHeight = 128 - softKeySprite.getFrameWidth(0) - menu.getListHeight() - 40;
							int boxY = 128 - softKeySprite.getFrameWidth(0) - menu.getListHeight() - (boxHeight >> 1);
							textBox.setContent(dialogText, boxY, 112, boxHeight, true);
							// If the box fits fewer than 4 lines, it is rebuilt exactly 4 lines
							// tall. The height is both borders plus 4 times (font height + 2),
							// centred above the yes/no menu.
							if (ScrollText.getLinesPerPage() < 4) {
								int fitHeight = textBox.topEdgeHeight + textBox.bottomEdgeHeight + 4 * (getFontHeight(0) + 2);
								int fitY = 128 - softKeySprite.getFrameWidth(0) - menu.getListHeight() - (fitHeight >> 1);
								textBox.setContent(dialogText, fitY, 112, fitHeight, true);
							}
							// defaultChoice -1 means no preference, so the first item is selected.
							// It is reset after use, so a preset applies to one dialog only.
							if (defaultChoice == -1) {
								ListState.setSelectedIndex((byte) 0);
							} else {
								ListState.setSelectedIndex(defaultChoice);
							}
							defaultChoice = -1;
							setSoftKeys((byte) 0, (byte) -1);
							break;
						}
						case 11:
							showPauseMenu();
							setSoftKeys((byte) 0, (byte) 2);
							break;
						case 12:
							if (!lifeLost) {
								// Levels 13, 14, 97 and 98 count as special. After a lost life
								// the previous value is kept.
								if (currentLevel != 97 && currentLevel != 98 && currentLevel != 13 && currentLevel != 14) {
									hardMode = false;
								} else {
									hardMode = true;
								}
							}
							showPrompt = false;
							if (hardMode) {
								statusText = getString(18);
							} else if (currentLevel == 9) {
								statusText = getString(19);
							} else {
								statusText = getString(17) + " " + missionNumbers[currentLevel - 1];
							}
							layoutString = getString(76 + (currentLevel - 1));
							textBox.setContent(layoutString, 67, 120, 80, false);
							energyReserve[0] = 500;
							energyReserve[1] = 500;
							// Autosave runs only on intros for levels 2..8, and not after a lost
							// life.
							if (currentLevel > 1 && currentLevel < 9 && !lifeLost) {
								saveGame((byte) 1);
							}
							setSoftKeys((byte) 1, (byte) -1);
							break;
						case 13: {
							statusText = getString(20);
							String[] yesNo = {getString(98), getString(99)};
							menu.setContent(yesNo, 64, 64, 2, false);
							menu.setCenterY(128 - softKeySprite.getFrameWidth(0) - (menu.getListHeight() >> 1));
							int boxHeight = 128 - softKeySprite.getFrameWidth(0) - menu.getListHeight() - 40;
							int boxY = 128 - softKeySprite.getFrameWidth(0) - menu.getListHeight() - (boxHeight >> 1);
							textBox.setContent(getString(3), boxY, 112, boxHeight, true);
							if (ScrollText.getLinesPerPage() < 4) {
								int fitHeight = textBox.topEdgeHeight + textBox.bottomEdgeHeight + 4 * (getFontHeight(0) + 2);
								int fitY = 128 - softKeySprite.getFrameWidth(0) - menu.getListHeight() - (fitHeight >> 1);
								textBox.setContent(getString(3), fitY, 112, fitHeight, true);
							}
							if (defaultChoice == -1) {
								ListState.setSelectedIndex((byte) 0);
							} else {
								ListState.setSelectedIndex(defaultChoice);
							}
							defaultChoice = -1;
							// Lives go back to 3 (with cooldown 5) before the choice, and the save is
							// written before the choice is made.
							cooldown = 5;
							lives = 3;
							saveGame((byte) 1);
							setSoftKeys((byte) 0, (byte) -1);
							break;
						}
						case 14:
							showLevelMenu();
							setSoftKeys((byte) 0, (byte) 2);
							break;
						case 15:
							storyStep = 0;
							setSoftKeys((byte) 1, (byte) -1);
							break;
						case 16:
							playSound(1);
							playTime = millisToSeconds(playTime);
							if (bonusLabel == null) {
								bonusLabel = getString(58);
							}
							if (itemsLabel == null) {
								itemsLabel = getString(57);
							}
							if (enemiesLabel == null) {
								enemiesLabel = getString(56);
							}
							if (timeLabel == null) {
								timeLabel = getString(59);
							}
							if (currentLevel == 97 || currentLevel == 98 || currentLevel == 13 || currentLevel == 14) {
								specialLevelFlag = 1;
							}
							advanceStage();
							// highestLevel only ever rises here, so replaying an earlier level
							// never lowers it.
							if (currentLevel > highestLevel) {
								highestLevel = currentLevel;
							}
							saveGame((byte) 1);
							setSoftKeys((byte) -1, (byte) -1);
							playSound(1);
							break;
						case 17:
							// A level load waits here at progress 17 until select is held. Screen
							// 4's draw shows the blinking prompt during this wait.
							advance = isAnyKeyPressed(keySelect);
							break;
						case 96:
							layoutString = getString(63);
							textLayout = fonts[0].wrapText(layoutString, 123, false);
							setSoftKeys((byte) 0, (byte) -1);
							break;
						case 97:
							stopPlayback();
							AudioPlayer.request(getString(96));
							setSoftKeys((byte) -1, (byte) -1);
							break;
						case 98:
							stopPlayback();
							AudioPlayer.stopAll();
							setSoftKeys((byte) -1, (byte) -1);
							break;
						case 99:
							showCheatMenu();
							setSoftKeys((byte) 0, (byte) 2);
							break;
						default:
							break;
					}
					if (advance) {
						phase++;
					}
					// The switch to nextScreen happens only on a later frame, once progress is
					// past 17.
					break;
				}
				if (phase > 17) {
					currentScreen = nextScreen;
					frameCounter = 0;
					showLoadingBar = false;
				}
				break;
			}
			case 5: {
				if (menu != null) {
					menu.tick();
					menu.handleInput(inputKey);
				}
				if (menu.chosen) {
					if (ListState.getSelectedIndex() == exitOption) {
						dialogText = getString(0);
						dialogTitle = getString(9);
						defaultChoice = 1;
						changeScreen((byte) 10, false);
					} else if (ListState.getSelectedIndex() == creditsOption) {
						nextScreen = 9;
						previousScreen = 5;
						startLoading(false);
					} else if (ListState.getSelectedIndex() == extraOption1) {
						nextScreen = 97;
						previousScreen = 5;
						startLoading(false);
					} else if (ListState.getSelectedIndex() == extraOption2) {
						// currentTrack is put back after stopPlayback, so the value held before
						// the stop survives.
						int savedTrack = currentTrack;
						stopPlayback();
						currentTrack = savedTrack;
						AudioPlayer.stopAll();
						AudioPlayer.setVolume(0);
						paintOverlay(screenGraphics);
					} else if (ListState.getSelectedIndex() == helpOption) {
						nextScreen = 8;
						previousScreen = 5;
						startLoading(false);
					} else if (ListState.getSelectedIndex() == optionsOption) {
						nextScreen = 7;
						previousScreen = 5;
						startLoading(false);
					} else if (ListState.getSelectedIndex() == levelSelectOption) {
						loadGame((byte) 1);
						cameraPanning = false;
						nextScreen = 14;
						previousScreen = 5;
						startLoading(false);
					} else if (ListState.getSelectedIndex() == newGameOption) {
						if (saveExists) {
							dialogTitle = getString(10);
							dialogText = getString(5);
							nextScreen = 10;
							previousScreen = 5;
							defaultChoice = 1;
							startLoading(false);
						} else {
							currentLevel = 1;
							highestLevel = 1;
							lives = 3;
							cooldown = 5;
							shownHints = 0;
							forceFirst = false;
							saveGame((byte) 1);
							nextScreen = 15;
							previousScreen = 5;
							startLoading(false);
						}
					} else if (ListState.getSelectedIndex() == playOption) {
						currentLevel = 1;
						highestLevel = 1;
						lives = 3;
						cooldown = 5;
						if (currentLevel == 1) {
							shownHints = 0;
						}
						saveExists = true;
						saveGame((byte) 1);
						nextScreen = 17;
						previousScreen = 5;
						startLoading(true);
					} else if (ListState.getSelectedIndex() == continueOption) {
						currentLevel = highestLevel;
						lives = 3;
						cooldown = 5;
						if (currentLevel == 1) {
							shownHints = 0;
						}
						nextScreen = 17;
						previousScreen = 5;
						startLoading(true);
					}
				}
				// a completed key sequence toggles the cheat unlock
				int key;
				// Each held key is checked against the next byte of cheatCode. A match advances,
				// and any other key restarts the sequence. No key (-1) leaves progress unchanged.
				// Completing the sequence wraps progress to 0, which keeps the index inside
				// cheatCode, and flips the unlock.
				if ((key = highestReleasedBit()) == cheatCode[cheatProgress]) {
					cheatProgress++;
					if (cheatProgress == cheatCode.length) {
						cheatProgress = 0;
						cheatsUnlocked = !cheatsUnlocked;
					}
					break;
				}
				if (key != -1) {
					cheatProgress = 0;
				}
				break;
			}
			case 6:
				updateGame();
				if (messageVisible) {
					textBox.tick();
					// A locked message ignores key 18 and closes only on select.
					if (inputLocked) {
						if (isAnyKeyPressed(keySelect)) {
							messageVisible = false;
							messageState = 0;
							inputLocked = false;
						}
					} else {
						if (textBox.isAtEnd() && isAnyKeyPressed(keySelect)) {
							messageVisible = false;
							messageState = 0;
						}
						// Key 18 closes the message at any point unless input is locked. Select
						// closes it only once the text has reached its end.
						if (isAnyKeyPressed(18)) {
							messageVisible = false;
							messageState = 0;
						}
					}
					textBox.handleInput(inputKey);
				}
				break;
			case 7:
				if (menu != null) {
					menu.tick();
					menu.handleInput(inputKey);
				}
				if (menu.chosen) {
					if (ListState.getSelectedIndex() == soundOption) {
						toggleSound();
						refreshMenuItem(soundOption);
					} else if (ListState.getSelectedIndex() == resetOption) {
						dialogText = getString(1);
						dialogTitle = getString(11);
						nextScreen = 10;
						previousScreen = 7;
						defaultChoice = 1;
						startLoading(false);
					} else if (ListState.getSelectedIndex() == backOption) {
						if (menuDirty) {
							saveGame((byte) 0);
							menuDirty = false;
						}
						nextScreen = 5;
						previousScreen = 7;
						startLoading(false);
					} else if (ListState.getSelectedIndex() == cheatOption) {
						nextScreen = 99;
						previousScreen = 7;
						startLoading(false);
					}
				}
				// On the sound row, left and right toggle the setting just as selecting it does.
				if (isAnyKeyPressed(keyLeft) && ListState.getSelectedIndex() == soundOption) {
					toggleSound();
					refreshMenuItem(soundOption);
				}
				if (isAnyKeyPressed(keyRight) && ListState.getSelectedIndex() == soundOption) {
					toggleSound();
					refreshMenuItem(soundOption);
				}
				if (!isAnyKeyPressed(19) && !isAnyKeyPressed(keyBack)) {
					break;
				}
				playSound(23);
				if (menuDirty) {
					saveGame((byte) 0);
					menuDirty = false;
				}
				nextScreen = 5;
				previousScreen = 7;
				startLoading(false);
				break;
			case 8:
				// helpState 0 shows the topic list and 1 shows a topic's text. Back from the
				// text returns to the list. Back from the list returns to the main menu or pause,
				// depending on previousScreen.
				switch (helpState) {
					case 0:
						menu.tick();
						menu.handleInput(inputKey);
						if (menu.chosen) {
							int boxHeight = 128 - softKeySprite.getFrameWidth(0) - 40 - 10;
							int boxY = 128 - softKeySprite.getFrameWidth(0) - (boxHeight >> 1) - 22;
							if (ListState.getSelectedIndex() == helpTopic1) {
								textBox.setContent(getString(70), boxY, 115, boxHeight, false);
							}
							if (ListState.getSelectedIndex() == helpTopic2) {
								textBox.setContent(getString(68), boxY, 115, boxHeight, false);
							}
							if (ListState.getSelectedIndex() == helpTopic3) {
								textBox.setContent(getString(69), boxY, 115, boxHeight, false);
							}
							helpState = 1;
							setSoftKeys((byte) -1, (byte) 2);
						}
						if (!isAnyKeyPressed(19) && !isAnyKeyPressed(keyBack)) {
							break;
						}
						helpState = -1;
						playSound(23);
						if (previousScreen == 5) {
							changeScreen((byte) 5, false);
							break;
						}
						if (previousScreen == 11) {
							changeScreen((byte) 11, false);
						}
						break;
					case 1:
						textBox.tick();
						textBox.handleInput(inputKey);
						if (!isAnyKeyPressed(19) && !isAnyKeyPressed(keyBack)) {
							break;
						}
						playSound(23);
						helpState = 0;
						setSoftKeys((byte) 0, (byte) 2);
						break;
					default:
						break;
				}
				break;
			case 9: {
				// credits: draw one more line each time the scroll passes a row
				int step = 1;
				if (isAnyKeyHeld(keyDown)) {
					step = 2;
				}
				// creditsLine wraps 6 lines past the text, leaving a gap before the credits repeat.
				if (creditsLine >= lineCount + 6) {
					creditsLine = 0;
				}
				// bgOffset cycles 0..99, stepping 1 per frame or 2 with down held, and scrollRow
				// is its tens digit. Each time scrollRow reaches nextCreditsRow, the next text line
				// (creditsLine) is drawn into the off-screen graphics. Example: bgOffset 37 gives row 3.
				// If nextCreditsRow is 3, the strip at y 37 is cleared, line creditsLine is drawn at y
				// 30, and both counters advance.
				if ((bgOffset += step) >= 100) {
					bgOffset = 0;
				}
				scrollRow = bgOffset / 10;
				// nextCreditsRow wraps with scrollRow, which never exceeds 9.
				if (nextCreditsRow == 10) {
					nextCreditsRow = 0;
				}
				if (scrollRow == nextCreditsRow && creditsGraphics != null && textLayout != null && layoutString != null) {
					creditsGraphics.setColor(2236962);
					creditsGraphics.fillRect(0, bgOffset, 128, 12);
					fonts[0].drawString(creditsGraphics, layoutString, textLayout, 64, scrollRow * 10, creditsLine, 1, 17, -1);
					creditsLine++;
					nextCreditsRow++;
				}
				// When the extra page is enabled, back does not leave the credits. Only key 18
				// moves on, to screen 96.
				if (!isAnyKeyPressed(19) && !isAnyKeyPressed(keyBack) || extraPageEnabled) {
					if (isAnyKeyPressed(18) && extraPageEnabled) {
						playSound(21);
						nextScreen = 96;
						previousScreen = 9;
						startLoading(false);
						resetInput();
					}
					break;
				}
				playSound(23);
				nextScreen = 5;
				previousScreen = 9;
				startLoading(false);
				layoutString = null;
				textLayout = null;
				resetInput();
				break;
			}
			case 10:
				if (menu != null) {
					menu.tick();
					menu.handleInput(inputKey);
				}
				if (menu.chosen) {
					switch (ListState.getSelectedIndex()) {
						// Index 0 is the first choice (string 98) and index 1 the second (string
						// 99). What each does depends on the screen that opened the dialog.
						case 0:
							inputLocked = false;
							switch (previousScreen) {
								case 0:
									nextScreen = 1;
									previousScreen = 0;
									startLoading(true);
									// From the splash dialog, the first choice turns sound on at
									// level 3. The second choice turns it off and saves that
									// setting.
									soundLevel = 3;
									playSound(6);
									sleepFor(1000L);
									break;
								case 5:
									// The dialog text tells the new-game overwrite confirmation
									// (string 5) apart from the exit confirmation.
									if (dialogText.equals(getString(5))) {
										currentLevel = 1;
										highestLevel = 1;
										lives = 3;
										cooldown = 5;
										shownHints = 0;
										forceFirst = false;
										saveGame((byte) 1);
										nextScreen = 15;
										previousScreen = 5;
										startLoading(false);
										break;
									}
									exitGame();
									break;
								case 7:
									// Settings are written first. Progress is then cleared, with
									// -1 marking no level reached, and written as well.
									saveGame((byte) 0);
									highestLevel = -1;
									currentLevel = -1;
									forceFirst = false;
									saveExists = false;
									saveGame((byte) 1);
									changeScreen(previousScreen, false);
									break;
								case 11:
									// String 6 is the restart prompt and string 4 the
									// return-to-menu prompt. Any other text here is the exit
									// prompt.
									if (dialogText.equals(getString(6))) {
										messageState = -1;
										releaseLevel();
										lives = 3;
										cooldown = 5;
										nextScreen = 17;
										previousScreen = 10;
										if (currentLevel == 1) {
											shownHints = 0;
										}
										startLoading(true);
										break;
									}
									if (dialogText.equals(getString(4))) {
										changeScreen((byte) 5, true);
										break;
									}
									exitGame();
									break;
								default:
									break;
							}
							break;
						case 1:
							switch (previousScreen) {
								case 0:
									nextScreen = 1;
									previousScreen = 0;
									startLoading(true);
									soundLevel = 0;
									saveGame((byte) 0);
									break;
								case 11:
									nextScreen = 11;
									// Declining on pause returns to pause and restores the screen
									// that pause itself returns to.
									previousScreen = pauseReturnScreen;
									startLoading(false);
									break;
								default:
									changeScreen(previousScreen, false);
									break;
							}
							break;
						default:
							break;
					}
				}
				break;
			case 11:
				if (menu != null) {
					menu.tick();
					menu.handleInput(inputKey);
				}
				if (menu.chosen) {
					if (ListState.getSelectedIndex() == resumeOption) {
						refreshMessage = true;
						if (menuDirty) {
							saveGame((byte) 0);
							menuDirty = false;
						}
						currentScreen = 6;
						setSoftKeys((byte) -1, (byte) 3);
						if (soundLevel > 0) {
							if (currentTrack == -1) {
								currentTrack = getLevelMusicTrack();
							}
							// Resuming plays track 2 instead of the level track whenever bit 8 is
							// clear in the active entry's flags.
							if ((flags[activeIndex] & 8) == 0) {
								currentTrack = 2;
							}
							resumeMusicTrack();
							resumeMusicTrack();
						}
					}
					if (ListState.getSelectedIndex() == restartOption) {
						dialogText = getString(6);
						dialogTitle = getString(28);
						nextScreen = 10;
						previousScreen = 11;
						defaultChoice = 1;
						startLoading(false);
					}
					if (ListState.getSelectedIndex() == pauseSoundOption) {
						toggleSound();
						refreshMenuItem(pauseSoundOption);
					}
					if (ListState.getSelectedIndex() == mainMenuOption) {
						dialogText = getString(4);
						dialogTitle = getString(8);
						changeScreen((byte) 10, false);
						defaultChoice = 1;
					}
					if (ListState.getSelectedIndex() == pauseCheatOption) {
						changeScreen((byte) 99, false);
					}
					if (ListState.getSelectedIndex() == exitOption) {
						dialogText = getString(0);
						dialogTitle = getString(9);
						defaultChoice = 1;
						changeScreen((byte) 10, false);
					}
					if (ListState.getSelectedIndex() == helpOption) {
						nextScreen = 8;
						previousScreen = 11;
						startLoading(false);
					}
					resetInput();
				}
				if (!isAnyKeyPressed(19) && !isAnyKeyPressed(keyBack)) {
					break;
				}
				if (menuDirty) {
					saveGame((byte) 0);
					menuDirty = false;
				}
				setSoftKeys((byte) -1, (byte) 3);
				if (soundLevel > 0) {
					playSound(23);
					if (currentTrack == -1) {
						currentTrack = getLevelMusicTrack();
					}
					if ((flags[activeIndex] & 8) == 0) {
						currentTrack = 2;
					}
					resumeMusicTrack();
				}
				currentScreen = 6;
				refreshMessage = true;
				break;
			case 12:
				textBox.tick();
				textBox.handleInput(inputKey);
				if (textBox.isAtEnd()) {
					showPrompt = true;
					if (isAnyKeyPressed(keySelect)) {
						beginLevel();
					}
				} else {
					showPrompt = false;
				}
				if (isAnyKeyPressed(18)) {
					beginLevel();
				}
				break;
			case 13:
				if (menu != null) {
					menu.tick();
					menu.handleInput(inputKey);
				}
				if (menu.chosen) {
					switch (ListState.getSelectedIndex()) {
						case 0:
							nextScreen = 17;
							previousScreen = 13;
							startLoading(true);
							break;
						case 1:
							System.gc();
							nextScreen = 5;
							previousScreen = 13;
							startLoading(false);
							break;
						default:
							break;
					}
				}
				break;
			case 14:
				if (menu != null) {
					menu.tick();
					menu.handleInput(inputKey);
					// The level to start follows the highlighted row: row 0 is level 1.
					currentLevel = (byte) (ListState.getSelectedIndex() + 1);
				}
				if (menu != null && menu.chosen) {
					menu.setArrowsShown(true, true);
					nextScreen = 17;
					previousScreen = 14;
					lives = 3;
					cooldown = 5;
					background = null;
					System.gc();
					startLoading(true);
				}
				if (!isAnyKeyPressed(19) && !isAnyKeyPressed(keyBack)) {
					break;
				}
				playSound(23);
				nextScreen = 5;
				previousScreen = 14;
				startLoading(false);
				break;
			case 15:
				// intro story: scroll the text up until it has passed, then start the level
				switch (storyStep) {
					case 0:
						showTop = true;
						showBottom = true;
						storyStep = 1;
						layoutString = getString(101);
						textLayout = fonts[0].wrapText(layoutString, 88, false);
						storyScrollY = 105;
						showPrompt = false;
						break;
					case 1: {
						// Text rises 2 pixels per frame, or 4 with down held. Up moves it back
						// down by 4, capped at the 105 start.
						int step = 2;
						if (isAnyKeyHeld(keyDown)) {
							step = 4;
						} else if (isAnyKeyHeld(keyUp)) {
							step = -4;
						}
						storyScrollY -= step;
						// textLayout[0] is used as the line count, so textHeight is lines times
						// (glyph height + gap). Example: 10 lines of 9 + 1 pixels give 100. The
						// prompt appears and the text restarts from 105 once storyScrollY drops
						// below 23 - 100 = -77.
						int textHeight = textLayout[0] * (fonts[0].glyphHeight + fonts[0].lineGap);
						if (storyScrollY < 23 - textHeight) {
							showPrompt = true;
							storyScrollY = 105;
						} else if (storyScrollY > 105) {
							storyScrollY = 105;
						}
						// Key 18 skips the story at any time. Select works only once the prompt is
						// showing.
						if (!isAnyKeyPressed(18) && (!showPrompt || !isAnyKeyPressed(keySelect))) {
							break;
						}
						if (isAnyKeyPressed(18)) {
							playSound(24);
						} else if (isAnyKeyPressed(keySelect)) {
							playSound(21);
						}
						storyStep = 2;
						break;
					}
					case 2:
						saveExists = true;
						saveGame((byte) 1);
						nextScreen = 17;
						previousScreen = 5;
						showPrompt = false;
						layoutString = null;
						textLayout = null;
						startLoading(true);
						break;
					default:
						break;
				}
				break;
			case 16:
				if (isAnyKeyPressed(keyContinue)) {
					stopPlayback();
					// After a results screen, levels up to 8 load the next level through screen
					// 17. Later levels go straight to the intro screen.
					if (currentLevel <= 8) {
						nextScreen = 17;
						previousScreen = 16;
						startLoading(true);
						break;
					}
					nextScreen = 12;
					previousScreen = 16;
					startLoading(false);
				}
				break;
			case 17:
				nextScreen = 12;
				previousScreen = 17;
				startLoading(false);
				break;
			case 96:
				if (!isAnyKeyPressed(18) && !isAnyKeyPressed(keySelect)) {
					break;
				}
				playSound(21);
				extraPageEnabled = false;
				nextScreen = 97;
				previousScreen = 5;
				startLoading(false);
				layoutString = null;
				textLayout = null;
				break;
			case 97:
				checkPendingAction();
				break;
			case 98:
				checkPendingAction();
				break;
			case 99:
				if (menu != null) {
					menu.tick();
					menu.handleInput(inputKey);
				}
				if (menu != null && menu.chosen) {
					if (ListState.getSelectedIndex() == 0) {
						infiniteHealth = !infiniteHealth;
						menu.setItem("INFINATE HEALTH: " + (infiniteHealth ? "ON" : "OFF"), 0);
					} else if (ListState.getSelectedIndex() == 1) {
						infiniteReserve = !infiniteReserve;
						menu.setItem("INFINATE T-ENG: " + (infiniteReserve ? "ON" : "OFF"), 1);
					} else if (ListState.getSelectedIndex() == 2) {
						infiniteLives = !infiniteLives;
						menu.setItem("INFINATE LIVES: " + (infiniteLives ? "ON" : "OFF"), 2);
					} else if (ListState.getSelectedIndex() == 3) {
						infiniteGrenades = !infiniteGrenades;
						menu.setItem("INFINATE GRENADES: " + (infiniteGrenades ? "ON" : "OFF"), 3);
					} else if (ListState.getSelectedIndex() == 4) {
						// Starting from the cheat menu behaves differently by origin. Opened from
						// options (7), it loads startLevel fresh. Otherwise it goes to the results
						// screen as if leaving gameplay.
						if (previousScreen != 7) {
							nextScreen = 16;
							previousScreen = 6;
							startLoading(false);
							break;
						}
						nextScreen = 17;
						previousScreen = 5;
						currentLevel = startLevel;
						lives = 3;
						cooldown = 5;
						background = null;
						System.gc();
						startLoading(true);
					}
				}
				// Left and right cycle the start level through 1..8, wrapping at both ends.
				if (isAnyKeyPressed(keyLeft) && ListState.getSelectedIndex() == 4) {
					startLevel--;
					if (startLevel < 1) {
						startLevel = 8;
					}
					menu.setItem("START ON LEVEL: " + startLevel, 4);
				}
				if (isAnyKeyPressed(keyRight) && ListState.getSelectedIndex() == 4) {
					startLevel++;
					if (startLevel > 8) {
						startLevel = 1;
					}
					menu.setItem("START ON LEVEL: " + startLevel, 4);
				}
				if (!isAnyKeyPressed(19) && !isAnyKeyPressed(keyBack)) {
					break;
				}
				// Back from a cheat menu opened in gameplay returns to screen 6 at once, without a
				// transition, so the level stays loaded.
				if (previousScreen == 6) {
					currentScreen = previousScreen;
					setSoftKeys((byte) -1, (byte) 3);
					break;
				}
				nextScreen = previousScreen;
				previousScreen = pauseReturnScreen;
				startLoading(false);
				setSoftKeys((byte) 0, (byte) 2);
				break;
			default:
				break;
		}

		// The counters and the menu and timer upkeep run every frame, after the update and before
		// painting.
		frameCounter++;
		totalTicks++;
		if (menu != null) {
			menu.clearChosen();
		}
		resetInputKey();

		switch (currentScreen) {
			case 0: {
				Graphics gfx = screenGraphics;
				gfx.setClip(0, 0, 128, 128);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 128);
				splashImage.drawFrame(gfx, 0, 64, 64, 0, 0, 0);
				if (fadeAlpha <= 0) {
					gfx.setColor(0);
					gfx.fillRect(0, 0, 128, 128);
				}
				String copyright = fonts[0].wrapText("Lost Planet\u00ae 2 \u00a9EXAMPLE GAMES 2010 ALL RIGHTS RESERVED.", 118);
				fonts[0].setCaption(copyright, null);
				fonts[0].setStyle(0);
				fonts[0].drawString(gfx, copyright, 64, 123, 33, 0, copyright.length());
				break;
			}
			case 1: {
				Graphics gfx = screenGraphics;
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 128);
				background.drawFrame(gfx, 0, 64, 64, 0, 0, 0);
				drawTextSimple(gfx, getString(126), 64, 118, 17);
				// Bit 0x200 of the clock blinks the prompt, on for 512 ms and off for 512 ms.
				if ((System.currentTimeMillis() & 0x200L) != 0L) {
					setFontFrame(0, 0);
					drawTextSimple(gfx, getString(104), 64, 108, 17);
				}
				setFontFrame(0, 0);
				break;
			}
			case 4: {
				Graphics gfx = screenGraphics;
				if (showLoadingBar) {
					int savedFrame = getFontFrame(0);
					setFontFrame(0, 2);
					clearScreen(gfx);
					if (nextScreen == 17 && phase == 17) {
						if ((System.currentTimeMillis() & 0x200L) != 0L) {
							setFontFrame(0, 0);
							drawTextSimple(gfx, getString(104), 64, 108, 17);
						}
					} else if (phase <= 16) {
						gfx.setColor(4227072);
						// The bar grows 8 pixels per step, so 16 steps fill the full 128-pixel
						// width. The frame starts at x -1 and is 130 wide, so its sides fall just
						// off screen.
						gfx.fillRect(0, 93, 8 * phase, 16);
						gfx.setColor(10724259);
						gfx.drawRect(-1, 92, 130, 17);
					}
					setFontFrame(0, savedFrame);
				}
				break;
			}
			case 5: {
				Graphics gfx = screenGraphics;
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 128);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 128);
				background.drawFrame(gfx, 0, 64, 64, 0, 0, 0);
				if (menu != null) {
					menu.paint(gfx);
				}
				// A 2 by 2 red pixel in the top-left corner marks cheats as unlocked.
				if (cheatsUnlocked) {
					gfx.setColor(16711680);
					gfx.fillRect(0, 0, 2, 2);
				}
				break;
			}
			case 6: {
				drawGame(screenGraphics);
				// The message box is rebuilt only on the frame after leaving pause, then frozen.
				if (refreshMessage) {
					textBox.setContent(currentMessage, 55, 115, 50, getString(108) == currentMessage);
					textBox.freeze();
				}
				refreshMessage = false;
				if (getString(108).equals(currentMessage)) {
					textBox.centered = true;
				} else {
					textBox.centered = false;
				}
				Graphics gfx = screenGraphics;
				if (messageVisible) {
					textBox.paint(gfx);
					int boxX = ScrollText.getCenterX();
					int boxY = ScrollText.getCenterY();
					int boxWidth = ScrollText.getWidth();
					int boxHeight = ScrollText.getHeight();
					objectSprite.drawFrame(gfx, 65, boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), 0, 0, 0);
				}
				break;
			}
			case 7:
				drawPanels(screenGraphics, false, true);
				break;
			case 8:
				// The help screen returns early after doing the same soft-key and timer work as
				// the end of the method.
				switch (helpState) {
					case 0:
						drawPanels(screenGraphics, false, true);
						drawIcons(screenGraphics);
						updateWaitTimer();
						return;
					case 1:
						drawPanels(screenGraphics, true, false);
						drawIcons(screenGraphics);
						updateWaitTimer();
						return;
					default:
						drawIcons(screenGraphics);
						updateWaitTimer();
						return;
				}
			case 9:
				drawPanels(screenGraphics, true, false);
				break;
			case 10:
				drawPanels(screenGraphics, true, true);
				break;
			case 11:
				drawPanels(screenGraphics, false, true);
				break;
			case 12: {
				Graphics gfx = screenGraphics;
				clearScreen(gfx);
				drawTitleBar(gfx, statusText);
				setFontFrame(0, 1);
				// Level number and lives are shown only for levels 1..8.
				if (currentLevel - 1 < 8) {
					drawTextSimple(gfx, getString(85) + " " + currentLevel, 18, 17, 20);
					drawAlignedText(gfx, "- " + getString(129) + " " + lives + " -", 0,
							128 - softKeySprite.getFrameWidth(0) - getFontHeight(0), 128, 1, 0);
				}
				textBox.paint(gfx);
				if (showPrompt && (System.currentTimeMillis() & 0x200L) != 0L) {
					setFontFrame(0, 0);
					drawTextSimple(gfx, getString(104), 64, 118, 17);
				}
				break;
			}
			case 13:
				drawPanels(screenGraphics, true, true);
				break;
			case 14: {
				Graphics gfx = screenGraphics;
				clearScreen(gfx);
				drawTitleBar(gfx, statusText);
				if (menu != null) {
					menu.paint(gfx);
				}
				break;
			}
			case 15:
				drawStory(screenGraphics);
				break;
			case 16:
				// After level 9, once targetKills reaches 12, results are redrawn only after more
				// than 1000 frameDelta units have gathered in levelTime.
				if (targetKills >= 12 && currentLevel == 9) {
					levelTime += frameDelta;
					if (levelTime > 1000) {
						drawStats(screenGraphics);
					}
					break;
				}
				drawStats(screenGraphics);
				break;
			case 96: {
				Graphics gfx;
				clearScreen(gfx = screenGraphics);
				if (textLayout != null) {
					fonts[0].drawString(gfx, layoutString, textLayout, 64, 64, 0, -1, 3, -1);
				}
				break;
			}
			case 97:
				paintOverlay(screenGraphics);
				break;
			case 98:
				paintOverlay(screenGraphics);
				break;
			case 99:
				drawPanels(screenGraphics, false, true);
				break;
			default:
				break;
		}
		drawIcons(screenGraphics);
		updateWaitTimer();
	}

    private void drawTitleBar(Graphics graphics, String title) {
        graphics.setColor(0);
        // TOP BOX
        int y = 20;
        // For example, with an 8 px font the text top is 20 - 4 - 11 = 5.
        y -= (getFontHeight(0) >> 1);
        y -= 11;
        // The font frame is saved and restored so callers keep whatever frame they had set.
        int savedFrame = getFontFrame(0);
        setFontFrame(0, 1);
        drawScrollingText(graphics, title, 5, y, 118, 1, 0, frameCounter << 1, 32, 3);
        setFontFrame(0, savedFrame);
    }

    private void drawNumber(Graphics graphics, StringBuffer digits, int x, int y, int len) {
        int dx = hudSprite.getFrameWidth(2) + 1;
        int i;
        for (i = 0; i < digits.length(); i++) {
            // digit frames start at frame 2
            hudSprite.drawFrame(graphics, 2 + (digits.charAt(i) - 48), x, 3, 0, 0, 0);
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
        TileAnimator.setScroll(0, cameraX - 64, cameraY - 64);
        readMapScroll();
        TileAnimator.drawSlot(graphics, 0, 0, 0);
        int originX = mapScrollX;
        int originY = mapScrollY;
        // Triggers and their labels
        for (int i = 0; i < triggerCount; i++) {
            // When player 1 is active, triggers of type 104 with subtype 30 are not drawn at all.
            if (activeIndex != 1 || triggers[i].type != 104 || triggers[i].sequence != 30) {
                Sprite trigger = triggers[i];
                switch (trigger.type) {
                    case 102:
                    case 104:
                    case 107:
                        // Only types 102, 104 and 107 have an animator. Other triggers show at
                        // most their label.
                        trigger.anim.originX = trigger.posX - originX;
                        trigger.anim.originY = trigger.posY - originY;
                        break;
                    default:
                        break;
                }
                // Both -1 and 255 mean no label, and type 105 never gets one.
                if (trigger.textId != -1 && trigger.textId != 255 && trigger.type != 105) {
                    setFontFrame(0, 0);
                    drawTextSimple(screenGraphics, getString(trigger.textId),
                            trigger.posX - originX + trigger.labelOffsetX, trigger.posY - originY + trigger.labelOffsetY, 1);
                }
                switch (trigger.type) {
                    case 102:
                    case 104:
                    case 107:
                        trigger.anim.draw();
                        break;
                    default:
                        break;
                }
            }
        }
        // Actors
        if (actors != null) {
            for (int i = 0; i < actorCount; i++) {
                Player actor = actors[i];
                if (actor.visible) {
                    byte spriteSet = actor.stage;
                    int flip = 0;
                    int variant = 0;
                    if (actor.hasFlag(16)) {
                        variant = 2;
                        flip = 1;
                    }
                    actor.animator.setTransform(variant);
                    if (actor.kind == 3) {
                        // The extra frame is raised by 14 percent of the actor's height plus 14
                        // px. For example, a height of 50 lifts it 7 + 14 = 21 px.
                        sprites[spriteSet].drawFrame(graphics, 4, 64 + (actor.originX - cameraX) + 3,
                                64 + (actor.originY - cameraY) - zoneProgress[actor.centerIndex] * 14 / 100 - 14, flip, 0, 0);
                    }
                    actor.animator.originX = 64 + (actor.originX - cameraX);
                    actor.animator.originY = 64 + (actor.originY - cameraY);
                    actor.animator.draw();
                    // Each actor leaves the clip back at the full 128x128 screen for the next
                    // draw.
                    graphics.setClip(0, 0, 128, 128);
                }
            }
        }
        // Players, the active one is drawn last
        playerTransforms[0] = 0;
        playerTransforms[1] = 0;
        // With two players the inactive one goes first and the active one second, so the active
        // player is painted on top. With one player, only slot 0 is drawn.
        playerOrder[0] = (byte) (twoPlayers ? activeIndex == 0 ? 1 : 0 : 0);
        playerOrder[1] = (byte) (activeIndex == 0 ? 0 : 1);
        for (int i = 0; i < (twoPlayers ? 2 : 1); i++) {
            if (playerPresent[i]) {
                int player = playerOrder[i];
                boolean mirrored = false;
                playerTransforms[player] = 0;
                if ((flags[player] & 4) != 0) {
                    playerTransforms[player] = 2;
                    mirrored = true;
                }
                // A finished animation in any state other than 4 marks the player with flag
                // 0x4000.
                if (playerAnimators[player].isEnded() && playerAnimators[player].sequenceIndex != 4) {
                    flags[player] |= 0x4000;
                }
                if (mirrored) {
                    playerAnimators[player].setTransform(2);
                } else {
                    playerAnimators[player].setTransform(0);
                }
                playerAnimators[player].originX = 64 + (playerX[player] - cameraX);
                playerAnimators[player].originY = 64 + (playerY[player] - cameraY);
                // Flag 0x2000 makes the player flicker by drawing only on even frames.
                if ((flags[player] & 0x2000) == 0 || frameCounter % 2 == 0) {
                    playerAnimators[player].draw();
                }
                if (frameOverride[player] < 0 && !this.messageVisible) {
                    playerAnimators[player].update(frameDelta);
                }
            }
        }
        // Bullets and explosions
        boolean advanceFrame = false;
        // Player 1 uses explosion animation 1. Player 0 uses 2 during a boss fight and 0
        // otherwise.
        int anim = activeIndex == 0 ? hardMode ? 2 : 0 : 1;
        if ((tickCount >> 3) % bulletSprite.getFrameCount(anim) != explosionFrame) {
            explosionFrame = (tickCount >> 2) % bulletSprite.getFrameCount(anim);
            advanceFrame = true;
        }
        for (int i = 0; i < 6; i++) {
            // Six bullet slots. Flag 2 draws the bullet, flag 8 draws its explosion instead, and
            // flag 4 mirrors either one.
            if ((bulletFlags[i] & 2) != 0 && (bulletFlags[i] & 8) == 0) {
                bulletSprite.drawFrame(graphics, bulletFrames[bulletOwners[i]][bulletFrameIndex[i]], 64 + (bulletX[i] - cameraX),
                        64 + (bulletY[i] - cameraY), (bulletFlags[i] & 4) != 0 ? 1 : 0, 0, 0);
            } else if ((bulletFlags[i] & 8) != 0) {
                int flip = (bulletFlags[i] & 4) != 0 ? 1 : 0;
                bulletSprite.drawFrame(graphics, anim, bulletExplodeFrames[i], 64 + (bulletX[i] - cameraX),
                        64 + (bulletY[i] - cameraY), flip, 0, 0);
                if (advanceFrame) {
                    bulletExplodeFrames[i]++;
                }
                // The frame steps by one, so this equality is reached exactly once. Clearing flag
                // 8 then frees the slot.
                if (bulletExplodeFrames[i] == bulletSprite.getFrameCount(anim)) {
                    bulletFlags[i] &= ~8;
                }
            }
        }
        // HUD
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 18);
        // Above 100 ammo the icon stays on frame 0. Otherwise it shows frame 1 for 7 of every 12
        // frames.
        hudSprite.drawFrame(graphics, 0 + (bonusEnergy[activeIndex] > 100 ? 0 : frameCounter % 12 > 6 ? 0 : 1), 0, 0, 0, 0, 0);
        if (!hardMode && activeIndex == 0) {
            hudSprite.drawFrame(graphics, 1 + (grenadeCount == 0 ? frameCounter % 12 > 6 ? 1 : 0 : 0), 128, -1, 0, 0, 0);
            setFontFrame(0, 0);
            // Only the first 10 chars are deleted, so this fully clears the buffer only while the
            // HUD numbers stay at most 10 chars long.
            numberBuffer.delete(0, 10);
            // Pads the timer to two digits, so 7 is shown as "07".
            if (grenadeCount < 10) {
                numberBuffer.append('0');
            }
            numberBuffer.append(grenadeCount);
            if (messageState != 1) {
                drawNumber(graphics, numberBuffer, 101, 3, 2);
                grenadeBlink = false;
            } else if (!grenadeBlink || (System.currentTimeMillis() & 0x100L) != 0L) {
                drawNumber(graphics, numberBuffer, 101, 3, 2);
            }
        }
        graphics.setColor(4799549);
        graphics.fillRect(43, 4, 50, 3);
        graphics.setColor(3047504);
        graphics.drawRect(43, 4, 50, 3);
        int barWidth;
        // Width fills the inside of the 50 px outline: energy 100 gives 50*100/100-1 = 49 px
        // starting at x 44, energy 2 gives 0 and nothing is drawn.
        if ((barWidth = 50 * energy[activeIndex] / 100 - 1) > 0) {
            // Below half energy the bar alternates between two colours every 512 ms.
            if (energy[activeIndex] < 50) {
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
        numberBuffer.delete(0, 10);
        // Ammo is always shown with at least four digits: 5 becomes "0005" and 150 becomes "0150".
        // Values of 1000 and above get five digits.
        numberBuffer.append('0');
        if (bonusEnergy[activeIndex] < 100) {
            numberBuffer.append('0');
        }
        if (bonusEnergy[activeIndex] < 10) {
            numberBuffer.append('0');
        }
        numberBuffer.append(bonusEnergy[activeIndex]);
        if (messageState != 1) {
            drawNumber(graphics, numberBuffer, 20, 3, 2);
            ammoBlink = false;
        } else if (!ammoBlink || (System.currentTimeMillis() & 0x100L) != 0L) {
            drawNumber(graphics, numberBuffer, 20, 3, 2);
        }
        // The weapon gauge appears only with flag 0x10, and only while cooling down or not fully
        // charged.
        if ((flags[activeIndex] & 0x10) != 0 && (hoverGaugeTimer > 0 || hoverCharge < 100)) {
            hudSprite.drawFrame(graphics, 12 + (hoverEmpty && frameCounter % 2 != 0 ? 1 : 0), 168, 18, 3, 0, 0);
            int chargeWidth = 45 * hoverCharge / 100;
            // Gauge colour runs linearly from (255,0,0) at charge 0 to (130,191,223) at charge
            // 100.
            graphics.setColor(130 + 125 * (100 - hoverCharge) / 100, 191 + -191 * (100 - hoverCharge) / 100,
                    223 + -223 * (100 - hoverCharge) / 100);
            // The bar grows leftward from its right edge at x 151: charge 100 gives width 45
            // starting at x 106, matching the outline, and charge 40 gives 18 px starting at x
            // 133.
            graphics.fillRect(151 - 45 * hoverCharge / 100, 9, chargeWidth, 4);
            graphics.setColor(16777215);
            graphics.drawRect(106, 9, 45, 4);
        }
        if (hardMode && boss != null) {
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
                    getString(127) + " " + (millisToSeconds(150000L - levelTime) > 0 ? millisToSeconds(150000L - levelTime) : 0),
                    40, 9, 20);
            // This shows 12 minus the number of targets hit.
            drawTextSimple(graphics, getString(128) + " " + (10 - targetKills + 2), 88, 9, 20);
        }
        // A zero timer means the level title has not been shown yet. Setting it to 1000000 stops
        // the title from being shown again until the timer is reset.
        if (messageTimer == 0L) {
            messageTimer = 1000000L;
            messageState = 1;
            // Level titles are consecutive strings starting at 111 for level 1.
            String title = getString(111 + currentLevel - 1);
            // Only the first title shown is kept in levelTitle.
            if (levelTitle == null) {
                levelTitle = title;
            }
            showMessage(title, 55);
        }
    }

    private void drawPanels(Graphics graphics, boolean showTextBox, boolean showMenu) {
        clearScreen(graphics);
        drawTitleBar(graphics, statusText);
        if (showTextBox && textBox != null) {
            if (currentScreen == 9) {
                if (GameCanvas.creditsGraphics != null) {
                    graphics.setClip(0, 20, 128, 90);
                    // The backdrop is drawn twice, 100 px apart, so scrolling by bgOffset leaves
                    // no gap inside the clip.
                    graphics.drawImage(backdrop, 0, 10 - bgOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(backdrop, 0, 10 + 100 - bgOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 128, 128);
                    drawArrow(graphics, 64, 118, 1, 6, 16704410);
                }
            } else {
                textBox.paint(graphics);
            }
        }
        if (showMenu && menu != null) menu.paint(graphics);
    }

    private void drawIcons(Graphics graphics) {
        if (currentScreen == 4) return;
        // A negative entry means no icon. Entry 0 sits in the bottom-left corner and entry 1 in
        // the bottom-right, 2 px in from the edges.
        if (softKeyIcons[0] >= 0) {
            iconX = 2;
            iconY = 126 - softKeySprite.getFrameHeight(softKeyIcons[0]);
            softKeySprite.drawFrame(graphics, softKeyIcons[0], iconX, iconY, 0, 0, 0);
        }
        if (softKeyIcons[1] >= 0) {
            iconX = 126 - softKeySprite.getFrameWidth(softKeyIcons[1]);
            iconY = 126 - softKeySprite.getFrameHeight(softKeyIcons[1]);
            if (currentScreen == 6) {
                softKeySprite.drawFrame(graphics, softKeyIcons[1], iconX, iconY, 0, 0, 0);
                return;
            }
            softKeySprite.drawFrame(graphics, softKeyIcons[1], iconX, iconY, 0, 0, 0);
        }
    }

    private void drawStory(Graphics graphics) {
        switch (storyStep) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                // The clip height shrinks by 2 px per defaultChoice step, e.g. 5 leaves 72 px.
                graphics.setClip(0, 23, 128, 82 - (defaultChoice << 1));
                if (textLayout != null) fonts[0].drawString(graphics, layoutString, textLayout, 64, storyScrollY, 0, -1, 17, -1);
                graphics.setClip(0, 0, 128, 128);
                if (showTop) drawArrow(graphics, 64, 23 - arrowSize - (defaultChoice << 1), 0, arrowSize, 16771229);
                if (showBottom) drawArrow(graphics, 64, 105, 1, arrowSize, 16771229);
                // BUTTONS
                if (showPrompt && (System.currentTimeMillis() & 0x200L) != 0L) {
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
        graphics.setColor(ScrollText.fillColor);
        graphics.fillRect(0, 18, textBox.sprites.getFrameWidth(8), textBox.sprites.getFrameHeight(8));
        textBox.sprites.drawFrame(graphics, 8, 0, 18, 0, 0, 0);
        drawTitleBar(graphics, getString(55));
        String levelLine = getString(85) + " " + (currentLevel - 1);
        setFontFrame(0, 1);
        String timeString;
        drawTextSimple(graphics, levelLine, 64 - (measureText(levelLine, 0) >> 1), 28, Graphics.TOP | Graphics.LEFT);
        // DRAW STATISTICS
        setFontFrame(0, 0);
        timeString = "" + playTime + " s";
        // From 60 seconds on, the value is split into minutes and seconds: 75 becomes "1 m  15 s".
        if (playTime >= 60) timeString = "" + (playTime / 60) + " m  " + (playTime % 60) + " s";
        int yPos = 43;
        drawTextSimple(graphics, timeLabel, 9, yPos, Graphics.TOP | Graphics.LEFT);
        drawTextSimple(graphics, "" + timeString, 116, yPos, Graphics.TOP | Graphics.RIGHT);
        // Statistic rows are spaced 14 px apart, starting at y 43.
        yPos = 43 + 14;
        drawTextSimple(graphics, enemiesLabel, 9, yPos, Graphics.TOP | Graphics.LEFT);
        drawTextSimple(graphics, "" + killCount, 116, yPos, Graphics.TOP | Graphics.RIGHT);
        yPos = 43 + 28;
        drawTextSimple(graphics, itemsLabel, 9, yPos, Graphics.TOP | Graphics.LEFT);
        drawTextSimple(graphics, "" + comboCount, 116, yPos, Graphics.TOP | Graphics.RIGHT);
        yPos = 43 + 28 + 14;
        drawTextSimple(graphics, bonusLabel, 9, yPos, Graphics.TOP | Graphics.LEFT);
        drawTextSimple(graphics, "" + specialLevelFlag, 116, yPos, Graphics.TOP | Graphics.RIGHT);
        // PRINT BUTTONS
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
            setFontFrame(0, 0);
            drawTextSimple(graphics, getString(104), 64, 118, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void showOptionsMenu() {
        byte visibleRows;
        statusText = getString(39);
        int itemCount = 1;
        // The options menu has two items, or three when cheatsUnlocked adds the cheat entry.
        itemCount++;
        if (cheatsUnlocked) itemCount++;
        menuItems = new String[itemCount];
        menuItems[0] = getString(34) + " " + (soundLevel > 0 ? getString(32) : getString(33));
        soundOption = 0;
        menuItems[1] = getString(36);
        resetOption = 1;
        // Menu ITEMS CHEATS
        if (cheatsUnlocked) {
            menuItems[2] = "CHEAT";
            cheatOption = 2;
        }
        // SHOW MENU, showing fewer rows until it fits
        visibleRows = 5;
        // The visible rows try 5 and then 3. It stops once getListHeight is at most 88, or at 3
        // regardless.
        while (true) {
            menu.setContent(menuItems, 64, 69, visibleRows, true);
            if (visibleRows == 3 || menu.getListHeight() <= 88) break;
            visibleRows -= 2;
        }
        menuDirty = false;
        if (!saveExists) menu.setChecked(resetOption);
    }

    private void showPauseMenu() {
        byte visibleRows;
        statusText = getString(16);
        menuItems = null;
        int itemCount = 5;
        resumeOption = -1;
        restartOption = -1;
        pauseSoundOption = -1;
        mainMenuOption = -1;
        pauseCheatOption = -1;
        helpOption = -1;
        exitOption = -1;
        // The pause menu has six items, or seven when cheatsUnlocked adds the cheat entry.
        itemCount++;
        if (cheatsUnlocked) itemCount++;
        menuItems = new String[itemCount];
        menuItems[0] = getString(38);
        resumeOption = 0;
        menuItems[1] = getString(52);
        restartOption = 1;
        menuItems[2] = getString(40);
        helpOption = 2;
        menuItems[3] = getString(34) + " " + (soundLevel > 0 ? getString(32) : getString(33));
        pauseSoundOption = 3;
        menuItems[4] = getString(41);
        mainMenuOption = 4;
        menuItems[5] = getString(49);
        exitOption = 5;
        if (cheatsUnlocked) {
            menuItems[6] = "CHEAT";
            pauseCheatOption = 6;
        }
        visibleRows = 6;
        while (true) {
            menu.setContent(menuItems, 64, 69, visibleRows, true);
            if (visibleRows == 3 || menu.getListHeight() <= 88) break;
            visibleRows -= 2;
        }
        menuDirty = false;
    }

    private void showHelpMenu() {
        byte visibleRows;
        menuItems = null;
        menuItems = new String[3];
        menuItems[0] = getString(65);
        helpTopic1 = 0;
        menuItems[1] = getString(66);
        helpTopic2 = 1;
        menuItems[2] = getString(67);
        helpTopic3 = 2;
        visibleRows = 5;
        // The visible rows try 5, 3 and then 1, stopping early once getListHeight is at most 88.
        while (true) {
            menu.setContent(menuItems, 64, 69, visibleRows, true);
            if (visibleRows == 1 || menu.getListHeight() <= 88) break;
            visibleRows -= 2;
        }
        statusText = getString(12);
        // For example, with a 16 px frame height the box is 72 px high, centred at y 76.
        int boxHeight = 128 - softKeySprite.getFrameHeight(0) - 40;
        int boxY = 128 - softKeySprite.getFrameHeight(0) - (boxHeight >> 1);
        textBox.setContent(" ", boxY, 115, boxHeight, false);
        helpState = 0;
    }

    private void showLevelMenu() {
        byte visibleRows;

        statusText = getString(29);
        // SHOW ALL LEVELS IN MENU
        String prefix = getString(85) + " ";
        String[] levelLabels = new String[8];
        int levelIndex = 0;
        // The labels read the prefix followed by 1 through 8.
        for (int i = 1; i <= levelLabels.length; i++) levelLabels[i - 1] = prefix + ++levelIndex;
        visibleRows = 5;
        while (true) {
            menu.setContent(levelLabels, 64, 69, visibleRows, true);
            if (visibleRows == 1 || menu.getListHeight() <= 88) break;
            visibleRows -= 2;
        }
        // Selects the entry for highestLevel (index highestLevel - 1), or the first entry when
        // forceFirst is set.
        ListState.setSelectedIndex((byte) (forceFirst ? 0 : highestLevel - 1));
        // levels past the reached one and the locked ones are disabled
        int i;
        // Every entry from index highestLevel onward gets setChecked. For example, highestLevel 3
        // affects the entries for levels 4 to 8.
        for (i = highestLevel; i < levelLabels.length; i++) menu.setChecked(i);
        for (i = 0; i < levelLabels.length; i++) {
            if (skippedLevels[i]) menu.setChecked(i);
        }
        // With highestLevel 1, only the first entry is left, and the menu arrows are hidden.
        if (highestLevel == 1) menu.setArrowsShown(false, false);
    }

    private void showCheatMenu() {
        // Reset on every call, so the start-level row always reads 1 when the menu opens.
        startLevel = 1;
        statusText = "CHEAT MODE";
        byte visibleRows;
        String[] lines;
        // Variant 11 shows "SKIP LEVEL" in the fifth row instead of a start-level entry.
        if (previousScreen == 11) {
            lines = new String[]{ new StringBuffer().append("INFINATE HEALTH: ").append(this.infiniteHealth ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE T-ENG: ").append(this.infiniteReserve ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE LIVES: ").append(this.infiniteLives ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE GRENADES: ").append(this.infiniteGrenades ? "ON" : "OFF").toString(), "SKIP LEVEL" };
        } else {
            lines = new String[]{ new StringBuffer().append("INFINATE HEALTH: ").append(this.infiniteHealth ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE T-ENG: ").append(this.infiniteReserve ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE LIVES: ").append(this.infiniteLives ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE GRENADES: ").append(this.infiniteGrenades ? "ON" : "OFF").toString(), new StringBuffer().append("START ON LEVEL: ").append(this.startLevel).toString() };
        }
        // Stepping by 2 from 5 gives 5, 3, 1, so the loop ends on exactly 1. An even start would
        // skip 1 and go negative.
        visibleRows = 5;
        // Show fewer rows until the list fits, down to a minimum of 1
        while (true) {
            this.menu.setContent(lines, 64, 84, visibleRows, true);
            if (visibleRows == 1 || this.menu.getListHeight() <= 88) {
                break;
            }
            visibleRows = (byte) (visibleRows - 2);
        }
        ListState.setSelectedIndex((byte) 0);
    }

    private void setSoftKeys(final byte leftIcon, final byte rightIcon) {
        this.softKeyIcons[0] = leftIcon;
        this.softKeyIcons[1] = rightIcon;
    }

    private void saveCheckpoint() {
        this.savedX[0] = this.playerX[0];
        this.savedX[1] = this.playerX[1];
        this.savedY[0] = this.playerY[0];
        this.savedY[1] = this.playerY[1];
        this.savedReserve[0] = this.energyReserve[0] + this.bonusEnergy[0];
        this.savedReserve[1] = this.energyReserve[1] + this.bonusEnergy[1];
        this.savedGrenades = this.grenadeCount;
        this.savedActiveIndex = this.activeIndex;
        // Fresh arrays each call, so an earlier snapshot never shares rows with the live data.
        // Every source row needs at least two entries.
        this.savedGateCells = new byte[this.gateCells.length][2];
        this.savedOpenCells = new byte[this.openCells.length][2];
        this.savedSolidCells = new byte[this.solidCells.length][2];
        for (int index = 0; index < this.gateCells.length; ++index) {
            this.savedGateCells[index][0] = this.gateCells[index][0];
            this.savedGateCells[index][1] = this.gateCells[index][1];
        }
        for (int index = 0; index < this.openCells.length; ++index) {
            this.savedOpenCells[index][0] = this.openCells[index][0];
            this.savedOpenCells[index][1] = this.openCells[index][1];
        }
        for (int index = 0; index < this.solidCells.length; ++index) {
            this.savedSolidCells[index][0] = this.solidCells[index][0];
            this.savedSolidCells[index][1] = this.solidCells[index][1];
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
    private void startCameraPan(int fromX, int fromY, int toX, int toY) {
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
        this.cameraPanning = true;
        this.panTargetX = (short) toX;
        this.panTargetY = (short) toY;
        if (this.panTargetX < 64) {
            this.panTargetX = 64;
        } else if (this.panTargetX > this.mapPixelWidth - 64) {
            this.panTargetX = (short) (this.mapPixelWidth - 64);
        }
        if (this.panTargetY < 64) {
            this.panTargetY = 64;
        } else if (this.panTargetY > this.mapPixelHeight - 64) {
            this.panTargetY = (short) (this.mapPixelHeight - 64);
        }
        // When start equals target the direction is 1 and the step is 0.
        if (this.cameraXFixed / 1000 > this.panTargetX) {
            this.scrollDirX = -1;
        } else {
            this.scrollDirX = 1;
        }
        if (this.cameraYFixed / 1000 > this.panTargetY) {
            this.scrollDirY = -1;
        } else {
            this.scrollDirY = 1;
        }
        // The step is a magnitude, and the sign lives in scrollDir. For example, 100 to 460 px
        // gives 360000 / 36 = 10000, or 10 px per step. Truncation can leave up to 35 thousandths
        // short: 100 to 101 gives 27 per step, and 36 × 27 = 972.
        this.stepX = (this.panTargetX * 1000 - this.cameraXFixed) / 36;
        this.stepY = (this.panTargetY * 1000 - this.cameraYFixed) / 36;
        if (this.stepX < 0) {
            this.stepX = -this.stepX;
        }
        if (this.stepY < 0) {
            this.stepY = -this.stepY;
        }
    }

    // Each frame of play: a move set by startCameraPan runs its 36 steps while cameraPanning holds the
    // player's input; otherwise the camera eases towards a point 25 px ahead of the active
    // character
    private void updateCamera() {
        if (cameraPanning) {
            cameraXFixed += scrollDirX * stepX;
            cameraYFixed += scrollDirY * stepY;
            cameraX = (short) (cameraXFixed / 1000);
            cameraY = (short) (cameraYFixed / 1000);
            if ((panTargetX * 1000 - cameraXFixed) * scrollDirX <= stepX && (panTargetY * 1000 - cameraYFixed) * scrollDirY <= stepY) {
                cameraPanning = false;
            }
        } else {
            // Move the camera x towards a point 25px ahead of the active player
            if ((flags[activeIndex] & 4) == 0 && playerX[activeIndex] > cameraX - 25) {
                // lerping right
                if (playerX[activeIndex] > cameraX - 25 + ((flags[activeIndex] & 0x20) != 0 ? 0 : 7)) {
                    cameraX += (flags[activeIndex] & 0x20) != 0 ? 7 : 7 * (loadingResources ? 2 : 1);
                } else {
                    cameraX = (short) (playerX[activeIndex] + 25);
                }
            } else if ((flags[activeIndex] & 4) == 0) {
                // snap right (already past threshold)
                cameraX = (short) (playerX[activeIndex] + 25);
            } else if ((flags[activeIndex] & 4) != 0 && playerX[activeIndex] < cameraX + 25) {
                // lerping left
                if (playerX[activeIndex] < cameraX + 25 - ((flags[activeIndex] & 0x20) != 0 ? 0 : 7)) {
                    cameraX -= (flags[activeIndex] & 0x20) != 0 ? 7 : 7 * (loadingResources ? 2 : 1);
                } else {
                    cameraX = (short) (playerX[activeIndex] - 25);
                }
            } else if ((flags[activeIndex] & 4) != 0) {
                // snap left
                cameraX = (short) (playerX[activeIndex] - 25);
            }
            // Y: dead-zone ±3px around cameraY
            if (playerY[activeIndex] > cameraY + 3) {
                cameraY = (short) (playerY[activeIndex] - 3);
            } else if (playerY[activeIndex] < cameraY - 3) {
                cameraY = (short) (playerY[activeIndex] + 3);
            }
        }

        // Clamp to map bounds
        if (cameraX < 64) {
            cameraX = 64;
        } else if (cameraX > mapPixelWidth - 64) {
            cameraX = (short) (mapPixelWidth - 64);
        }
        if (cameraY < 64) {
            cameraY = 64;
        } else if (cameraY > mapPixelHeight - 64) {
            cameraY = (short) (mapPixelHeight - 64);
        }

        // Parallax offsets = cameraX/2 and cameraY/2
        parallaxX = (short) (cameraX >> 1);
        parallaxY = (short) (cameraY >> 1);
    }

    // Moves the shots of the six bullet slots that handlePlayerInput fires: a shot steps through its
    // bulletFrames row and flies 8 px a frame the way it was fired (flag 4: left), until it leaves
    // the screen or bursts (flag 8, drawn by drawGame) on the first enemy it meets, which loses 25
    // health
    private void updateBullets() {
        for (int i = 0; i < 6; i++) {
            if ((bulletFlags[i] & 2) == 0) {
                continue;
            }
            bulletFrameIndex[i] = (byte) ((bulletFrameIndex[i] + 1) % bulletFrames[bulletOwners[i]].length);
            int frame = bulletFrames[bulletOwners[i]][bulletFrameIndex[i]];
            bulletX[i] += (bulletFlags[i] & 4) != 0 ? -8 : 8;
            if (bulletX[i] < cameraX - 64 || bulletX[i] > cameraX + 64) {
                bulletFlags[i] &= ~2;
                continue;
            }
            for (int j = 0; j < actorCount; j++) {
                Player other = actors[j];
                // Not the zone, door, exit, pickup and health items
                if (other.kind != 3 && other.kind != 4 && other.kind != 15 && other.kind != 16 && other.kind != 19
                        && other.hasFlag(2) && other.hasFlag(4) && other.health > 0
                        && other.hitTest(bulletX[i] + bulletSprite.getFrameX(frame), bulletY[i] + bulletSprite.getFrameY(frame),
                                bulletSprite.getFrameWidth(frame), bulletSprite.getFrameHeight(frame))) {
                    other.health -= 25;
                    playHitSound(other.kind);
                    bulletFlags[i] = (byte) (bulletFlags[i] & ~2 | 8);
                    bulletExplodeFrames[i] = 0;
                    break;
                }
            }
        }
    }

    // Compacts the active sprites to the front, moving the listed kinds ahead of the others
    private void sortSpritesByType() {
        Player[] sorted = new Player[0];
        // Stops at the first inactive slot and never visits the last slot.
        for (int i = 0; i < enemies.length - 1 && enemies[i].hasFlag(2); ++i) {
            Player[] grown = new Player[sorted.length + 1];
            System.arraycopy(sorted, 0, grown, 0, sorted.length);
            grown[grown.length - 1] = enemies[i];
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
            enemies[i] = sorted[i];
        }
        System.gc();
    }

    private Player spawnSpriteWithFlag(final byte kind, final int x, final int y, final int flag) {
        final Player sprite = this.spawnSprite(kind, x, y, 0, 0);
        if (sprite != null) sprite.setFlag(flag, true);
        return sprite;
    }

    /**
     * Takes the first slot whose flag 2 is clear and returns null when every slot is active.
     */
    private Player spawnSprite(final byte kind, final int x, final int y, final int speedX, final int speedY) {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (!this.enemies[i].hasFlag(2)) {
                this.enemies[i].reset();
                // Coordinates are stored as shorts and wrap outside that range.
                this.enemies[i].originX = (short) x;
                this.enemies[i].originY = (short) y;
                this.enemies[i].setFlag(2);
                this.enemies[i].setFlag(4);
                this.enemies[i].speedX = (short) speedX;
                this.enemies[i].speedY = (short) speedY;
                this.enemies[i].kind = kind;
                byte stageKind = kind;
                // Dynamite takes its stage from the STAGE_NORMAL entry instead of its own. For
                // every other kind, enemyStages must have an entry at that kind.
                if (kind == KIND_DYNAMITE) {
                    stageKind = STAGE_NORMAL;
                }
                this.enemies[i].setStage((byte) enemyStages[stageKind]);
                return this.enemies[i];
            }
        }
        return null;
    }

   /**
    * This is the per-tick update for every item in actors[0..actorCount), chosen by type. Types 0,
    * 1, 9, 13 and 28 take the walker path at the end.
    */
   private void updateActors() {
      if(actors != null) {
         for(int i = 0; i < actorCount; ++i) {
            Player item = this.actors[i];
            int[] box = item.getBounds();
            byte bank = item.stage;
            byte frame = item.frameIndex;
            item.computePoints(frameRects[bank]);
            short[][] rects = item.points;
            if(item.kind != 0 && item.kind != 1 && item.kind != 9 && item.kind != 13 && item.kind != 28) {
               if(item.kind == 2 || item.kind == 10 || item.kind == 12 || item.kind == 14 || item.kind == KIND_DYNAMITE) {
                  // projectiles leaving the level are removed
                  if(item.originX > this.mapPixelWidth + (frameRects[bank][frame][2] >> 1)) {
                     // Clearing flags 2 and 4 retires the item; the wave respawn reuses emitters
                     // that lack flag 2.
                     item.clearFlag(2);
                     item.clearFlag(4);
                  } else if(item.originX < 0 - (frameRects[bank][frame][2] >> 1)) {
                     item.clearFlag(2);
                     item.clearFlag(4);
                  }

                  item.originX += item.speedX;
                  item.originY += item.speedY;
                  if(item.kind == 12) {
                     item.updateFrame((byte)7, false);
                  } else {
                     item.updateFrame((byte)0, true);
                  }
               } else if(item.kind == 3) {
                  if(this.zoneCleared[item.centerIndex]) {
                     item.updateFrame((byte)2, true);
                  } else {
                     item.updateFrame((byte)1, true);
                  }
               } else if(item.kind == 15) {
                  if(this.doorFlags[item.centerIndex]) {
                     item.updateFrame((byte)4, true);
                  } else {
                     item.updateFrame((byte)3, true);
                  }
               } else if(item.kind == 4) {
                  if(item.hasFlag(8)) {
                     // Gravity adds 2 per tick and fall speed is capped at 10.
                     item.speedY += 2;
                     if(item.speedY > 10) {
                        item.speedY = 10;
                     }

                     item.originY += item.speedY;
                  }

                  // Flag 8 is set every tick and cleared only on landing, so on the next tick it
                  // means "in the air" and gravity applies.
                  item.setFlag(8);

                  for(int p = 0; p < this.pointHits.length; ++p) {
                     this.pointHits[p] = false;
                  }

                  for(int p = 0; p < rects.length; ++p) {
                     // Java integer division truncates toward zero, so a point up to one block
                     // left of or above the level still maps to tile 0 rather than -1.
                     int tileX = (item.originX + rects[p][0]) / this.tileSize;
                     int tileY = (item.originY + rects[p][1]) / this.tileSize;
                     // Only the bottom probes 1, 6 and 7 land, and only while falling. The item is
                     // snapped so that probe sits at mid-tile height: with tileSize 12, tileY 5
                     // and a probe offset of 8, originY becomes 60 + 6 - 8 = 58.
                     if(tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight && (this.tileIs(tileX, tileY, groundTile) || this.tileIs(tileX, tileY, tileSolid) || this.tileIs(tileX, tileY, tilePlatform) || this.tileIs(tileX, tileY, tileBridge)) && (p == 1 || p == 6 || p == 7) && item.hasFlag(8) && item.speedY >= 0) {
                        item.speedY = 0;
                        item.clearFlag(8);
                        item.originY = (short)(this.tileSize * tileY + (this.tileSize >> 1) - rects[p][1]);
                     }
                  }

                  // A drop with centerIndex 0 flickers for the last 24 ticks of its timer. Drops
                  // from killed walkers start at 120, so they are steady for 96 ticks before that.
                  if(item.centerIndex == 0) {
                     item.updateFrame((byte)0, true);
                     --item.timer;
                     if(item.timer < 24) {
                        item.visible = !item.visible;
                     }

                     if(item.timer <= 0) {
                        item.clearFlag(4);
                        item.clearFlag(2);
                     }
                  } else {
                     item.updateFrame((byte)1, false);
                     if(item.animator.isEnded()) {
                        this.playSound(8);
                        item.clearFlag(4);
                        item.clearFlag(2);
                     }
                  }
               } else if(item.kind == 7) {
                  item.updateFrame((byte)1, true);
                  if(item.hasFlag(8)) {
                     item.speedY += 2;
                     if(item.speedY > 10) {
                        item.speedY = 10;
                     }

                     item.originY += item.speedY;
                     item.originX += item.speedX;
                  }

                  item.setFlag(8);

                  boolean destroyed = false;
                  boolean burst = false;
                  short shiftX = 0;
                  short shiftY = 0;

                  for(int p = 0; p < this.pointHits.length; ++p) {
                     this.pointHits[p] = false;
                  }

                  for(int p = 0; p < rects.length; ++p) {
                     int tileX = (item.originX + rects[p][0]) / this.tileSize;
                     int tileY = (item.originY + rects[p][1]) / this.tileSize;
                     if(tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
                        if((this.tileIs(tileX, tileY, groundTile) || this.tileIs(tileX, tileY, tileSolid) || this.tileIs(tileX, tileY, tilePlatform) || this.tileIs(tileX, tileY, tileBridge)) && (p == 1 || p == 6 || p == 7) && item.hasFlag(8) && item.speedY >= 0) {
                           item.speedY = 0;
                           item.clearFlag(8);
                           item.originY = (short)(this.tileSize * tileY + (this.tileSize >> 1) - (frameRects[bank][frame][3] >> 1));
                           destroyed = true;
                           burst = true;
                        }

                        if(this.tileIs(tileX, tileY, tileWall) || this.tileIs(tileX, tileY, tileBlock) || this.tileIs(tileX, tileY, tileBarrier)) {
                           this.pointHits[p] = true;
                           // Head probes 0, 4 and 5 only push down while moving up, judged against
                           // last tick's originY.
                           if((p == 0 || p == 4 || p == 5) && item.lastY > item.originY) {
                              shiftY = (short)(this.tileSize * tileY + this.tileSize - (item.originY - (frameRects[bank][frame][3] >> 1)));
                           }

                           // Right-side probes 3, 5 and 7 push the item one pixel left of the
                           // tile. Left-side probes 2, 4 and 6 push it to the tile's right edge.
                           // This item measures from the frame's half size, not from the probe
                           // offset.
                           if(p == 3 || p == 5 || p == 7) {
                              shiftX = (short)(this.tileSize * tileX - (item.originX + (frameRects[bank][frame][2] >> 1)) - 1);
                           }

                           if(p == 2 || p == 4 || p == 6) {
                              shiftX = (short)(this.tileSize * tileX + this.tileSize - (item.originX - (frameRects[bank][frame][2] >> 1)));
                           }

                           destroyed = true;
                           burst = true;
                        }
                     }
                  }

                  item.originX += shiftX;
                  item.originY += shiftY;
                  item.lastY = item.originY;

                  // Only the first live item touched (flags 2 and 4, not type 19, not itself)
                  // counts; the loop stops after it.
                  for(int j = 0; j < actorCount; ++j) {
                     Player other;
                     if((other = this.actors[j]).kind != 19 && other.hasFlag(2) && other.hasFlag(4) && j != i) {
                        int[] otherBox = other.getBounds();
                        if(item.hitTest(other.originX + otherBox[0], other.originY + otherBox[1], otherBox[2], otherBox[3])) {
                           burst = true;
                           destroyed = true;
                           this.playHitSound(other.kind);
                           break;
                        }
                     }
                  }

                  if(burst) {
                     // move the flame out of any wall tile, towards the target
                     int fireX = item.originX;
                     // Columns here are fixed 12-pixel steps, not tileSize.
                     int col = item.originX / 12;
                     int row = item.originY / 12;
                     if(this.playerX[this.activeIndex] > item.originX && col < mapWidth - 1 && this.tileIs(col + 1, row, tileWall)) {
                        ++col;
                        fireX = col * 12;
                     }

                     // fireX steps 12 px at a time, toward the target or away from it, until the
                     // column is not a wall or the first or last column is reached.
                     for(; col > 0 && col < mapWidth - 1 && this.tileIs(col, row, tileWall); col = fireX / 12) {
                        if(this.playerX[this.activeIndex] <= item.originX) {
                           fireX -= 12;
                        } else {
                           fireX += 12;
                        }
                     }

                     Player fire = this.spawnSprite((byte)8, fireX, item.originY, 0, 0);
                     if(fire != null) fire.startSequence(0, false);
                     this.playSound(7);
                  }

                  if(destroyed) {
                     item.clearFlag(4);
                     item.clearFlag(2);
                  }
                  continue;
               } else if(item.kind == 8) {
                  // The table is indexed by the explosion's phase, so getPhase() must stay below
                  // 10.
                  byte[] damagePercent = new byte[]{80, 80, 80, 100, 80, 80, 80, 0, 0, 0};

                  for(int j = 0; j < actorCount; ++j) {
                     Player other;
                     // Type 4 items, and type 6 on level 11, are not hurt by the explosion.
                     if((other = this.actors[j]).kind != 4 && (other.kind != 6 || currentLevel != 11) && other.hasFlag(2) && other.hasFlag(4) && j != i) {
                        int[] otherBox = other.getBounds();
                        if(item.hitTest(other.originX + otherBox[0], other.originY + otherBox[1], otherBox[2], otherBox[3])) {
                           // Health drops on every tick of overlap, but the hit reaction below
                           // runs only once, until flag 524288 clears. Damage uses integer math:
                           // phase 3 gives 50*100/100 = 50, the 80 entries give 40, and phases 7
                           // to 9 deal nothing.
                           other.health -= 50 * damagePercent[item.getPhase()] / 100;
                           if(!other.hasFlag(524288)) {
                              other.setFlag(1024);
                              other.counter = 6;
                              other.setFlag(524288);
                              other.blinkTimer = (byte)(item.counter + 12);
                              // An existing stun is not extended; delay is set only when flag 512
                              // was clear.
                              if(!other.hasFlag(512)) {
                                 other.setFlag(512);
                                 other.delay = 6;
                              }

                              this.playExplosionHitSound(other.kind, 3);
                           }
                        }
                     }
                  }

                  item.updateFrame((byte)0, false);
                  if(item.animator.isEnded()) {
                     item.clearFlag(4);
                     item.clearFlag(2);
                  }
               } else if(item.kind == 19) {
                  item.updateFrame((byte)2, true);
               } else if(item.kind == 16) {
                  item.updateFrame((byte)0, true);
               } else if(item.kind == 17 || item.kind == 6) {
                  if(item.hasFlag(1024)) {
                     item.updateFrame((byte)1, true);
                  } else {
                     item.updateFrame((byte)0, false);
                  }

                  // Frozen actors pause this countdown. When it runs out the item is removed, and
                  // on level 12 the camera is freed and pans to 25 px in front of or behind the
                  // active target, depending on bit 4 of its flags.
                  if(item.centerIndex == 1 && item.hasFlag(1024)) {
                     if(item.counter > 0 && !this.hardMode) {
                        --item.counter;
                     } else if(!this.hardMode) {
                        item.clearFlag(1024);
                        item.clearFlag(4);
                        item.clearFlag(2);
                        if(currentLevel == 12) {
                           this.menuDirty = false;
                           this.startCameraPan(item.originX, item.originY, this.playerX[this.activeIndex] + ((this.flags[this.activeIndex] & 4) != 0?-25:25), this.playerY[this.activeIndex]);
                        }
                     }
                  }
               } else if(item.kind == 18 || item.kind == 29) {
                  if(item.health > 0) {
                     item.updateFrame((byte)1, true);
                  }

                  if(item.health <= 0 && !this.hardMode && currentLevel != 11) {
                     item.clearFlag(1024);
                     item.clearFlag(524288);
                     item.visible = true;
                     // keep the feet at the same height after the frame change
                     int footBefore = item.originY + item.points[1][1] - item.originY;
                     item.updateFrame((byte)0, false);
                     item.computePoints(frameRects[bank]);
                     int footAfter = item.originY + item.points[1][1] - item.originY;
                     item.originY -= footAfter - footBefore;
                     // Flag 64 makes the death sequence below run only once.
                     if(item.animator.isEnded() && !item.hasFlag(64)) {
                        if(currentLevel == 4) {
                           messageState = 1;
                           this.playMessage = getString(89);
                           this.setSoftKeys((byte)1, (byte)3);
                           item.setFlag(64);
                           this.spawnSpriteWithFlag((byte)16, this.markerTileX * this.tileSize + (this.tileSize >> 1), this.markerTileY * this.tileSize + (this.tileSize >> 1), 0);
                           this.startCameraPan(this.cameraX, this.cameraY, this.markerTileX * this.tileSize + (this.tileSize >> 1), this.markerTileY * this.tileSize + (this.tileSize >> 1));
                           this.switchCharacter();
                           deactivateEvent(findDoorEvent(8, 104));
                           playerAnimators[0].startSequence(12, 1);

                           // Cells are opened before the solid ones are written, so a cell listed
                           // in both ends up solid.
                           for(int z = 0; z < this.openCells.length; ++z) {
                              this.tiles[this.openCells[z][0]][this.openCells[z][1]] = (byte)tileOpen;
                           }

                           for(int z = 0; z < this.solidCells.length; ++z) {
                              this.tiles[this.solidCells[z][0]][this.solidCells[z][1]] = (byte)tileSolid;
                           }

                           this.saveCheckpoint();
                           this.bossDefeated = true;
                        } else if(currentLevel == 12 && item.timer <= 0) {
                           item.setFlag(64);
                           this.startCameraPan(this.focusX, this.focusY, this.playerX[this.activeIndex] + ((this.flags[this.activeIndex] & 4) != 0?-25:25), this.playerY[this.activeIndex]);

                           for(int z = 0; z < this.openCells.length; ++z) {
                              this.tiles[this.openCells[z][0]][this.openCells[z][1]] = (byte)tileOpen;
                           }

                           for(int z = 0; z < this.solidCells.length; ++z) {
                              this.tiles[this.solidCells[z][0]][this.solidCells[z][1]] = (byte)tileSolid;
                           }

                           this.menuDirty = false;
                        }
                     }

                     if(item.timer > 0) {
                        --item.timer;
                     }
                  }

                  // On level 4, flag 1024 makes the boss flicker each tick until counter drops to
                  // 0.
                  if(item.hasFlag(1024) && currentLevel == 4) {
                     item.visible = !item.visible;
                     if(item.counter <= 0) {
                        item.clearFlag(1024);
                        item.clearFlag(524288);
                        item.visible = true;
                     }

                     --item.counter;
                  }
               }
            } else {
               if(item.hasFlag(8)) {
                  item.speedY += 2;
                  if(item.speedY > 10) {
                     item.speedY = 10;
                  }

                  item.originY += item.speedY;
               }

               item.setFlag(8);

               boolean blocked = false;
               // -1 means no ledge was found under a foot this tick.
               item.edgeSide = -1;
               // Hitting the level edge counts as blocked, so a walker turns around there.
               if(item.originX > this.mapPixelWidth - (box[0] + box[2])) {
                  item.originX = (short)(this.mapPixelWidth - (box[0] + box[2]));
                  blocked = true;
               } else if(item.originX < 0 + (box[0] + box[2])) {
                  item.originX = (short)(0 + (box[0] + box[2]));
                  blocked = true;
               }

               short shiftX = 0;
               short shiftY = 0;

               for(int p = 0; p < this.pointHits.length; ++p) {
                  this.pointHits[p] = false;
               }

               for(int p = 0; p < rects.length; ++p) {
                  int tileX = (item.originX + rects[p][0]) / this.tileSize;
                  int tileY = (item.originY + rects[p][1]) / this.tileSize;
                  if(tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
                     // Walkers can also stand on ledge tiles; the other falling items cannot.
                     if((this.tileIs(tileX, tileY, groundTile) || this.tileIs(tileX, tileY, tileSolid) || this.tileIs(tileX, tileY, tilePlatform) || this.tileIs(tileX, tileY, tileBridge) || this.tileIs(tileX, tileY, tileLedge)) && (p == 1 || p == 6 || p == 7)) {
                        if(item.hasFlag(8) && item.speedY >= 0) {
                           item.speedY = 0;
                           item.clearFlag(8);
                           item.originY = (short)(this.tileSize * tileY + (this.tileSize >> 1) - rects[p][1]);
                        }
                     } else if(this.tileIs(tileX, tileY, tileWall) || this.tileIs(tileX, tileY, tileBlock) || this.tileIs(tileX, tileY, tileBarrier)) {
                        blocked = true;
                        this.pointHits[p] = true;
                        if((p == 0 || p == 4 || p == 5) && item.lastY > item.originY) {
                           shiftY = (short)(this.tileSize * tileY + this.tileSize - (item.originY + rects[p][1]));
                        }

                        if(p == 3 || p == 5 || p == 7) {
                           shiftX = (short)(this.tileSize * tileX - (item.originX + rects[p][0]) - 1);
                        }

                        if(p == 2 || p == 4 || p == 6) {
                           shiftX = (short)(this.tileSize * tileX + this.tileSize - (item.originX + rects[p][0]));
                        }
                     } else if(this.tileIs(tileX, tileY, tileOpen) && (p == 1 || p == 6 || p == 7)) {
                        // walking off a ledge: remember on which side
                        blocked = true;
                        if(p == 6) {
                           item.edgeSide = 0;
                        } else if(p == 7) {
                           item.edgeSide = 1;
                        }
                     }
                  }
               }

               // A ceiling push is only applied while airborne. A grounded item keeps its height.
               if((this.pointHits[0] || this.pointHits[4] || this.pointHits[5]) && shiftY != 0 && !item.hasFlag(8)) {
                  shiftY = 0;
               }

               // If both probes of a vertical pair hit, the item is beside a wall column rather
               // than under a ceiling, so no vertical push is applied.
               if(this.pointHits[0] && this.pointHits[1] || this.pointHits[4] && this.pointHits[6] || this.pointHits[5] && this.pointHits[7]) {
                  shiftY = 0;
               }

               // If both probes of a horizontal pair hit, the item is under or on a wall rather
               // than beside it, so no sideways push is applied.
               if(this.pointHits[2] && this.pointHits[3] || this.pointHits[4] && this.pointHits[5] || this.pointHits[6] && this.pointHits[7]) {
                  shiftX = 0;
               }

               // Upward speed is cut only for a real head bump. The corner combinations that mean
               // a side wall are excluded.
               if((this.pointHits[0] || this.pointHits[4] || this.pointHits[5]) && (!this.pointHits[4] || !this.pointHits[2]) && (!this.pointHits[5] || !this.pointHits[3]) && (!this.pointHits[2] || !this.pointHits[6]) && (!this.pointHits[3] || !this.pointHits[7]) && (!this.pointHits[4] || !this.pointHits[6]) && (!this.pointHits[5] || !this.pointHits[7]) && item.speedY < 0) {
                  item.speedY = 0;
               }

               item.originX += shiftX;
               item.originY += shiftY;
               item.lastY = item.originY;
               if(!this.updatesPaused) {
                  // Walking runs only while grounded, active and not stunned.
                  if(!item.hasFlag(8) && item.hasFlag(4) && !item.hasFlag(512)) {
                     if(item.centerIndex == 0) {
                        if(blocked) {
                           // A blocked walker turns around, unless the ledge is on the side it is
                           // already walking away from. Flag 16 means walking left (-3 px per
                           // tick), edgeSide 1 is a ledge under the right foot, and 0 is one under
                           // the left.
                           if(item.hasFlag(16) && item.edgeSide != 1) {
                              item.clearFlag(16);
                           } else if(!item.hasFlag(16) && item.edgeSide != 0) {
                              item.setFlag(16);
                           }
                        }

                        // Flag 262144 holds the walker in place with frame 4 for one tick only. It
                        // is cleared further down every tick, so it must be set again each tick to
                        // keep the walker still.
                        if(!item.hasFlag(262144)) {
                           item.originX += item.hasFlag(16)?-3:3;
                           int footBefore = item.originY + item.points[1][1] - item.originY;
                           item.updateFrame((byte)0, true);
                           item.computePoints(frameRects[bank]);
                           int footAfter = item.originY + item.points[1][1] - item.originY;
                           item.originY -= footAfter - footBefore;
                        } else {
                           int footBefore = item.originY + item.points[1][1] - item.originY;
                           item.updateFrame((byte)4, true);
                           item.computePoints(frameRects[bank]);
                           int footAfter = item.originY + item.points[1][1] - item.originY;
                           item.originY -= footAfter - footBefore;
                        }
                     } else if(item.timer > 0 && item.centerIndex == 6) {
                        int footBefore = item.originY + item.points[1][1] - item.originY;
                        item.updateFrame((byte)4, false);
                        item.computePoints(frameRects[bank]);
                        int footAfter = item.originY + item.points[1][1] - item.originY;
                        item.originY -= footAfter - footBefore;
                     } else if(item.timer == 0 && item.centerIndex == 6) {
                        item.centerIndex = 0;
                        if(item.health > 0) {
                           item.timer = 24;
                        }
                     }
                  }

                  item.clearFlag(262144);
                  // The flag is cleared before the decrement, so a delay of 6 keeps it set for 7
                  // ticks and leaves delay at -1.
                  if(item.hasFlag(512)) {
                     if(item.delay <= 0) {
                        item.clearFlag(512);
                     }

                     --item.delay;
                  }

                  // When counter is already 0 it is reset to 6 and then decremented, so the next
                  // cycle starts from 5.
                  if(item.hasFlag(1024)) {
                     if(item.counter == 0) {
                        item.clearFlag(1024);
                        item.counter = 6;
                     }

                     --item.counter;
                     if(item.kind != 9 && item.kind != 13) {
                        int footBefore = item.originY + item.points[1][1] - item.originY;
                        item.computePoints(frameRects[bank]);
                        int footAfter = item.originY + item.points[1][1] - item.originY;
                        item.originY -= footAfter - footBefore;
                     }
                  }

                  if(item.hasFlag(524288)) {
                     item.visible = !item.visible;
                     // blinkTimer is a byte set to counter + 12 when the item is hit, and
                     // visibility toggles every tick until it reaches 0.
                     if(item.blinkTimer == 0) {
                        item.clearFlag(524288);
                        item.visible = true;
                     }

                     --item.blinkTimer;
                  } else if(item.timer == 0 && item.health > 0 && item.centerIndex != 6) {
                     item.centerIndex = 0;
                     item.timer = 24;
                  }

                  // Clearing flag 4 stops a dying item from interacting, but it keeps its slot
                  // (flag 2) until the death frame ends.
                  if(item.health <= 0) {
                     item.clearFlag(1024);
                     this.comboCount = 0;
                     int footBefore = item.originY + item.points[1][1] - item.originY;
                     item.updateFrame((byte)5, false);
                     item.computePoints(frameRects[bank]);
                     int footAfter = item.originY + item.points[1][1] - item.originY;
                     item.originY -= footAfter - footBefore;
                     item.clearFlag(4);
                     if(item.animator.isEnded()) {
                        Player drop;
                        // The drop appears at the horizontal centre of the box and lasts 120
                        // ticks.
                        if((drop = this.spawnSprite((byte)4, item.originX + box[0] + (box[2] >> 1), item.originY, 0, 0)) != null) {
                           drop.timer = 120;
                           drop.health = 50;
                        }

                        ++this.killCount;
                        item.clearFlag(4);
                        item.clearFlag(2);
                        // On level 8 the first 12 type-0 kills are counted. Only the first 10
                        // bring a replacement, and the 12th completes the level.
                        if(item.kind == 0 && currentLevel == 8 && this.targetKills < 12) {
                           if(this.targetKills < 10) {
                              // bring in a new enemy from the nearer side
                              int spawnX = item.originX < 155?0:310;
                              Player spawned = null;

                              // The search for a free emitter starts at the current index i.
                              for(int slot = i; slot < this.enemies.length; ++slot) {
                                 if(!this.enemies[slot].hasFlag(2)) {
                                    this.enemies[slot].reset();
                                    this.enemies[slot].originX = (short)spawnX;
                                    this.enemies[slot].originY = 259;
                                    this.enemies[slot].setFlag(2);
                                    this.enemies[slot].setFlag(4);
                                    this.enemies[slot].speedX = 0;
                                    this.enemies[slot].speedY = 0;
                                    this.enemies[slot].kind = 0;
                                    this.enemies[slot].setStage((byte)enemyStages[0]);
                                    spawned = this.enemies[slot];
                                    break;
                                 }
                              }

                              // From here on `item` is the freshly spawned enemy, not the one that
                              // died, so the wave counting, the message check and the timer
                              // countdown below act on the new enemy for the rest of this pass.
                              item = spawned;
                              if(this.playerX[this.activeIndex] < item.originX) {
                                 item.setFlag(16);
                              }

                              item.setFlag(4096);
                           }

                           ++this.targetKills;
                        }

                        // The continue skips the timer countdown for this item; the loop itself
                        // carries on.
                        if(this.targetKills >= 12) {
                           this.comboCount = 0;
                           stopPlayback();
                           this.hovering = true;
                           nextScreen = 16;
                           previousScreen = 6;
                           this.startLoading(false);
                           continue;
                        }

                        // Bit 2 of shownHints limits message 71 to the first kill.
                        if((this.shownHints & 2) == 0) {
                           this.shownHints |= 2;
                           messageState = 1;
                           this.playMessage = getString(71);
                           deactivateEvent(findDoorEvent(11, 104));
                           ammoBlink = true;
                        }
                     } else {
                        item.visible = true;
                     }
                  }

                  if(item.timer > 0) {
                     --item.timer;
                     // While timer runs, alive items outside states 5 and 6 are held in state 0.
                     if(item.health > 0 && item.centerIndex != 5 && item.centerIndex != 6) {
                        item.centerIndex = 0;
                     }
                  }
               }
            }
         }
      }
   }

    // Recomputes the eight hit points of the active slot from the bounds
    // of its current animation frame.
    private final void updateHitBoxes() {
        int bounds[] = new int[4];
        if (playerAnimators[activeIndex] != null) {
            Sprite2 frameSet;
            int frame = (frameSet = playerAnimators[activeIndex].sprite).getFrameId(playerAnimators[activeIndex].sequenceIndex, 0);
            if (frameSet.getRectCount(frame)==0) {
                // no sub-rectangles: use the frame's own bounds
                bounds[0] = frameSet.getFrameX(frame);
                bounds[1] = frameSet.getFrameY(frame);
                bounds[2] = frameSet.getFrameWidth(frame);
                bounds[3] = frameSet.getFrameHeight(frame);
            } else {
                frameSet.getFrameRect(frame, 0, bounds);
            }
        }
        // A fresh array each call; with no animator all bounds stay 0, collapsing the points to
        // the centre and ±8.
        frameBounds = bounds;
        int yOffset = 0;
        if (cameraPanning&&playerSprites[activeIndex] != null) {
            // Frames shorter than 29 px shift every hit point down by a quarter of their height,
            // e.g. height 20 gives +5; taller frames get no shift. The frame is taken from
            // animFrames, which playAnimation fills.
            yOffset = playerSprites[activeIndex].getFrameHeight(animFrames[activeIndex]) < 29 ? (playerSprites[activeIndex].getFrameHeight(animFrames[activeIndex]) * 25 / 100) : 0;
        }
        // top and bottom centre
        hitPoints[activeIndex][0][0]  = 0;
        // Halving uses a shift, so height 31 gives -15.
        hitPoints[activeIndex][0][1]  = (short) ((-(frameBounds[3] >> 1)) + yOffset);
        hitPoints[activeIndex][1][0]  = 0;
        hitPoints[activeIndex][1][1]  = (short) (((frameBounds[3] >> 1)) + yOffset);
        // left and right centre
        hitPoints[activeIndex][2][0]  = (short) (-(frameBounds[2] >> 1));
        hitPoints[activeIndex][2][1]  = (short) (yOffset);
        hitPoints[activeIndex][3][0]  = (short) ((frameBounds[2] >> 1));
        hitPoints[activeIndex][3][1]  = (short) (yOffset);
        // points 8 px either side of the top and bottom centre
        hitPoints[activeIndex][4][0] = -8;
        hitPoints[activeIndex][4][1]  = (short) ((-(frameBounds[3] >> 1)) + yOffset);
        hitPoints[activeIndex][5][0]  = 8;
        hitPoints[activeIndex][5][1]  = (short) ((-(frameBounds[3] >> 1)) + yOffset);
        hitPoints[activeIndex][6][0] = -8;
        hitPoints[activeIndex][6][1]  = (short) (((frameBounds[3] >> 1)) + yOffset);
        hitPoints[activeIndex][7][0]  = 8;
        hitPoints[activeIndex][7][1]  = (short) (((frameBounds[3] >> 1)) + yOffset);
    }

    /**
     * Switches the active slot to sequence i and refreshes its frame index and tile.
     */
    private final void playAnimation(int sequence, boolean looping) {
        if (lastSequence != sequence) {
            // The sequence restarts only when it changes and flag bit 8 is set; looping passes -1,
            // otherwise 1.
            if ((flags[activeIndex] & 8) != 0) {
                playerAnimators[activeIndex].startSequence(sequence, looping  ? -1:1);
            }
            lastSequence = sequence;
        }

        if (animFrame[activeIndex] != sequence) {
            frameIndices[activeIndex] = -1;
        }
        frameIndices[activeIndex] = (byte) playerAnimators[activeIndex].frameIndex;
        // Looping sequences wrap an out-of-range index to 0, others clamp to the last frame; with
        // 5 frames, index 5 becomes 0 or 4.
        if (looping && frameIndices[activeIndex] >= playerAnimators[activeIndex].getFrameCount()) {
            frameIndices[activeIndex] = 0;
        } else if (frameIndices[activeIndex] >= playerAnimators[activeIndex].getFrameCount())
            frameIndices[activeIndex] = (byte) (playerAnimators[activeIndex].getFrameCount() - 1);
        // A non-negative override replaces the computed index; negative means none.
        if (frameOverride[activeIndex] >= 0) {
            frameIndices[activeIndex] = frameOverride[activeIndex];
        }
        animFrames[activeIndex] = (byte) playerAnimators[activeIndex].getFrameTile();
        // Remembered so the next call can detect a sequence change.
        animFrame[activeIndex] = (byte) sequence;
    }

    // Stores the camera position taken from the tile animator state.
    private static void readMapScroll() {
        mapScrollX = TileAnimator.slots[0][13];
        mapScrollY = TileAnimator.getScrollY();
    }

    /**
     * One frame of play. Each character action state is a bit in flags[activeIndex], and later
     * steps read bits set by earlier ones in this same frame, so keep the order of the blocks
     * below. The cheat overrides run last so that nothing earlier in the frame can undo them.
     */
    private void updateGame() {
        if (quitRequested) {
            stopPlayback();
            nextScreen = 11;
            previousScreen = 6;
            startLoading(false);
        }
        // Key 19 or the cancel mask leaves to screen 11. The rest of the frame still runs after
        // startLoading(false).
        if (isAnyKeyPressed(19) || isAnyKeyPressed(keyBack)) {
            stopPlayback();
            nextScreen = 11;
            previousScreen = 6;
            startLoading(false);
        }
        // playTime counts every frame. levelTime stops while messageState is 1, so the level-8 time
        // limit below counts only frames that are not paused on a message.
        playTime += frameDelta;
        if (messageState != 1) {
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
                hitBoxOffsets = enemy.points;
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
                        || right > cameraX - 128 && left < cameraX + 128 && Math.abs(playerY[activeIndex] - feet) < 24
                        || enemy.kind == 11 || enemy.kind == 12 || enemy.kind == 7 || enemy.kind == 8) {
                    actors[actorCount++] = enemy;
                }
            }
        }

        // Collect the active triggers near the camera
        triggerCount = 0;
        // Events use their own bounds to widen the window: bounds[0] widens the left side,
        // bounds[1] the right side, and bounds[2] both vertical sides. For example, with the
        // camera at x 100 and bounds[0] 10, x must be above 26.
        for (int i = 0; i < events.length; i++) {
            if (events[i] != null && events[i].isActive()) {
                int[] bounds = events[i].bounds;
                if (events[i].posX > cameraX - 64 - bounds[0] && events[i].posX < cameraX + 64 + bounds[1]
                        && events[i].posY > cameraY - 64 - bounds[2] && events[i].posY < cameraY + 64 + bounds[2]) {
                    triggers[triggerCount++] = events[i];
                }
            }
        }
        readMapScroll();
        currentFrameTile = (byte) playerAnimators[activeIndex].getFrameTile();
        if (currentFrameTile != lastFrameTile) {
            lastFrameTile = currentFrameTile;
        }
        movedThisFrame = false;
        // Runs once while messageTimer is 0, because adding frameDelta makes it non-zero when
        // frameDelta is positive. The string id is 111 + level - 1, so level 13 shows id 123.
        if (hardMode && messageTimer == 0L && (currentLevel == 97 || currentLevel == 98 || currentLevel == 13 || currentLevel == 14)) {
            messageTimer += frameDelta;
            messageState = 1;
            showMessage(getString(111 + currentLevel - 1), 55);
        }
        // messageState 1 is a modal message. Only the message and the cancel keys are handled, and the
        // method returns before any movement, so every timer below is frozen while it is shown.
        if (messageState == 1) {
            // Shows playMessage again when forceMessage is set or the canvas is inactive. The second
            // argument depends on whether the character's y is above 64.
            if (forceMessage || !messageVisible) {
                forceMessage = false;
                levelTitle = playMessage;
                if (playerY[activeIndex] > 64) {
                    showMessage(playMessage, 55);
                } else {
                    showMessage(playMessage, 73);
                }
            }
            if (isAnyKeyPressed(19) || isAnyKeyPressed(keyBack)) {
                stopPlayback();
                changeScreen((byte) 11, false);
            }
            setSoftKeys((byte) 1, (byte) 3);
            return;
        }
        // Reset to -1 each running frame. The zone and door blinking further down may overwrite
        // it later in the same frame.
        setSoftKeys((byte) -1, (byte) 3);

        handlePlayerInput();
        if (hoverCharge <= 0) {
            hovering = false;
            hoverEmpty = true;
        }
        // Gravity while airborne
        if ((flags[activeIndex] & 2) != 0 && animFrames[activeIndex] != animData[activeIndex][4][2]) {
            // Bit 2 marks the character as airborne (set further down when its frame is not
            // animData[4][2]). While hovering is set, the frame drains hoverCharge by 2 instead
            // of applying a fall.
            if (hovering) {
                hoverCharge -= 2;
                if (hoverCharge < 0) {
                    hoverCharge = 0;
                }
            } else if ((flags[activeIndex] & 0x20) == 0 || (flags[activeIndex] & 0x10) != 0) {
                // Fall speed grows only while jumpHoldFrames is -1. Otherwise it is held but still added
                // to y.
                if (jumpHoldFrames == -1) {
                    // The speed rises by 5 below 12, then by 4 up to the cap (30 in hard mode, 60
                    // otherwise). From 0 it goes 5, 10, 15, 19 … 59, 63, then drops to 60. It can
                    // pass the cap by up to 3 for one frame.
                    if (fallSpeed[activeIndex] < 12) {
                        fallSpeed[activeIndex] = (byte) (fallSpeed[activeIndex] + 5);
                    } else if (fallSpeed[activeIndex] < (hardMode ? 30 : 60)) {
                        fallSpeed[activeIndex] = (byte) (fallSpeed[activeIndex] + 4);
                    } else {
                        fallSpeed[activeIndex] = (byte) (hardMode ? 30 : 60);
                    }
                }
                playerY[activeIndex] += fallSpeed[activeIndex];
            }
        }
        if ((flags[activeIndex] & 0x40) != 0) {
            // A frameOverride of -1 means the landing frame has not been recorded yet. The frame
            // index is 13 or 12 for character 0 depending on hard mode, and 10 for others.
            int frame = findFrameIndex(activeIndex, activeIndex == 0 ? hardMode ? 13 : 12 : 10);
            playAnimation(2, false);
            if ((flags[activeIndex] & 0x10) == 0) {
                if (frameOverride[activeIndex] == -1 && playerAnimators[activeIndex].frameIndex == frame) {
                    frameOverride[activeIndex] = animFrame[activeIndex];
                }
            } else if (frameOverride[activeIndex] == -1) {
                frameOverride[activeIndex] = 0;
            }
        }
        if ((flags[activeIndex] & 0x80) != 0) {
            // This block compares the raw frame number against animFrames, not a findFrameIndex
            // result as the 0x40 block does.
            int frame = activeIndex == 0 ? hardMode ? 15 : 12 : 10;
            if ((flags[activeIndex] & 0x10) == 0) {
                playAnimation(3, false);
                if (frameOverride[activeIndex] == -1) {
                    if (animFrames[activeIndex] == frame) {
                        frameOverride[activeIndex] = animFrame[activeIndex];
                    }
                } else if (fallSpeed[activeIndex] > 0 && animFrames[activeIndex] == frame) {
                    frameOverride[activeIndex]++;
                }
                // On the last frame of animation 3, holding keyLeft or keyRight switches to frame
                // 23 (character 0) or 22.
                if (animFrame[activeIndex] == animData[activeIndex][3].length - 1 && (isAnyKeyHeld(keyLeft) || isAnyKeyHeld(keyRight))) {
                    animFrames[activeIndex] = (byte) (activeIndex == 0 ? 23 : 22);
                }
                // A frameOverride of -2 while airborne ends the 0x80 state and applies fall
                // damage at the current position.
                if ((flags[activeIndex] & 2) != 0 && frameOverride[activeIndex] == -2) {
                    flags[activeIndex] &= ~0x80;
                    applyFallDamage(playerX[activeIndex], playerY[activeIndex]);
                }
            } else {
                playAnimation(3, false);
                if (frameOverride[activeIndex] == -1) {
                    frameOverride[activeIndex] = (byte) frame;
                }
            }
        }
        if ((flags[activeIndex] & 0x100) != 0) {
            // With no zone touched (or, for character 1, no door), this chooses direction 6
            // or 7 from the held codes. Otherwise input is reset and direction 12 is played.
            if (!inZone && (!atDoor || activeIndex != 1)) {
                if (!isAnyKeyHeld(keyFire) && !isAnyKeyHeld(keyCrouchFire)) {
                    playAnimation(6, true);
                } else {
                    playAnimation(7, true);
                }
            } else {
                resetInput();
                playAnimation(12, true);
            }
        }
        if ((flags[activeIndex] & 0x200) != 0) {
            playAnimation(8, false);
            if (playerAnimators[activeIndex].isEnded()) {
                flags[activeIndex] &= ~0x200;
                // The shot is spawned only after the animation ends. It appears 10 px ahead in the
                // facing direction (bit 4 means facing left, so negative) and 11 px up, with speed
                // ±12.
                Player shot = spawnSprite((byte) 7, playerX[activeIndex] + ((flags[activeIndex] & 4) != 0 ? -10 : 10), playerY[activeIndex] - 11,
                        (flags[activeIndex] & 4) != 0 ? -12 : 12, 0);
                // Decremented even when spawnSprite returns null.
                grenadeCount--;
                if (shot != null && (flags[activeIndex] & 4) != 0) {
                    shot.setFlag(16);
                }
            }
        }
        if ((flags[activeIndex] & 0x400) != 0 && (flags[activeIndex] & 0x10) == 0) {
            int frame = findFrameIndex(activeIndex, activeIndex == 0 ? hardMode ? 0 : 17 : 15);
            // The frame is recorded only once the sprite actually shows the target frame.
            if (frameOverride[activeIndex] == -1 && playerAnimators[activeIndex].getFrameTile() == (activeIndex == 0 ? hardMode ? 0 : 17 : 15)) {
                frameOverride[activeIndex] = (byte) frame;
            }
            playAnimation(9, false);
            if (animFrame[activeIndex] == animData[activeIndex][9].length - 1) {
                flags[activeIndex] &= ~0x400;
                applyFallDamage(playerX[activeIndex], playerY[activeIndex]);
            }
        }
        if ((flags[activeIndex] & 0x800) != 0) {
            playAnimation(10, false);
            // The timer is checked before it is decremented, so the state lasts timer + 1 frames.
            // A hit sets 6, which gives 7 frames.
            if (hurtTimer[activeIndex] <= 0) {
                flags[activeIndex] &= ~0x800;
                animFrames[activeIndex] = (byte) (activeIndex == 0 ? (flags[activeIndex] & 0x10) != 0 ? 11 : 25 : 22);
            }
            hurtTimer[activeIndex]--;
        }
        if ((flags[activeIndex] & 0x2000) != 0) {
            // Hits set this to hurtTimer + 20 = 26 or hurtTimer + 6 = 12, which gives 27 or 13
            // frames of hit immunity.
            if (immunityTimer[activeIndex] <= 0) {
                flags[activeIndex] &= ~0x2000;
            }
            immunityTimer[activeIndex]--;
        }
        if ((flags[activeIndex] & 0x1000) != 0) {
            playAnimation(11, true);
            // Set to 12 by the key-18 zone action, which holds animation 11 for 13 frames.
            if (zoneActionTimer[activeIndex] <= 0) {
                flags[activeIndex] &= ~0x1000;
                animFrames[activeIndex] = (byte) (activeIndex == 0 ? 25 : 22);
            }
            zoneActionTimer[activeIndex]--;
        }
        if ((flags[activeIndex] & 0x4000) != 0) {
            flags[activeIndex] &= ~0x4000;
            // One-shot request that does not restart animation 12 if it is already playing.
            if (playerAnimators[activeIndex].sequenceIndex != 12) {
                playAnimation(12, true);
                lastSequence = -1;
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
                && !isAnyKeyHeld(keyLeft) && !isAnyKeyHeld(keyRight) && (flags[activeIndex] & 0x100) == 0
                && (isAnyKeyHeld(keyFireAlt) || isAnyKeyHeld(keyGrenade) || isAnyKeyHeld(keyFire))
                && ((flags[activeIndex] & 0x10) == 0 || (flags[activeIndex] & 2) == 0) && (flags[activeIndex] & 0x200) == 0) {
            playAnimation(1, true);
        }
        // While bit 0x10 is set, hoverCharge charges by 1 per frame up to 100. Above 20 it clears
        // hoverEmpty, and reaching 100 starts a 12-frame hoverGaugeTimer countdown.
        if ((flags[activeIndex] & 0x10) != 0 && hoverCharge < 100 && !hovering) {
            hoverCharge++;
            if (hoverCharge > 20) {
                hoverEmpty = false;
            }
            if (hoverCharge >= 100) {
                hoverCharge = 100;
                hoverGaugeTimer = 12;
            }
        }
        if (hoverGaugeTimer > 0) {
            hoverGaugeTimer--;
        }
        // Keep the player inside the map horizontally
        if (playerX[activeIndex] > mapPixelWidth - hitPoints[activeIndex][3][0]) {
            // Clamps x so that the hitbox edges from rect 2 (left) and rect 3 (right) stay within
            // 0..mapPixelWidth.
            playerX[activeIndex] = (short) (mapPixelWidth - hitPoints[activeIndex][3][0]);
        } else if (playerX[activeIndex] < 0 - hitPoints[activeIndex][2][0]) {
            playerX[activeIndex] = (short) (0 - hitPoints[activeIndex][2][0]);
        }
        // Falling below the map kills the player
        if (playerY[activeIndex] - 2 * frameBounds[3] > mapPixelHeight) {
            // Falling more than twice frameBounds[3] below the map clears bit 8. Bit 8 is tested
            // first so the death music starts only once. Clearing bits 8 and 2 triggers the death
            // handling below.
            if ((flags[activeIndex] & 8) != 0) {
                stopPlayback();
                playSound(2);
            }
            flags[activeIndex] &= ~8;
            flags[activeIndex] &= ~2;
        } else if (animFrames[activeIndex] == animData[activeIndex][4][2] || landOnGround()) {
            flags[activeIndex] &= ~2;
        } else {
            flags[activeIndex] |= 2;
        }
        updateCamera();
        updateHitBoxes();
        updateActors();
        updateBullets();

        // Collisions between the player and the nearby actors
        inZone = false;
        // Both flags are recomputed from this frame's contacts and are read afterwards by the
        // key-18 action and the blinking.
        atDoor = false;
        collision:
        for (int i = 0; i < actorCount; i++) {
            Player actor = actors[i];
            // In hard mode, contact processing stops once endingActor has no health left.
            if (hardMode && endingActor != null && endingActor.health <= 0) {
                break;
            }
            // The box spans rect 2 to rect 3 horizontally, starting at rect 0's y. The playerX
            // terms in the last argument cancel, leaving the height from hitPoint 0 to hitPoint 1.
            // Types 21 and 22 never collide here.
            if (actor.hasFlag(4) && actor.hasFlag(2) && actor.kind != 21 && actor.kind != 22 && actor.hitTest(playerX[activeIndex] + hitPoints[activeIndex][2][0],
                    playerY[activeIndex] + hitPoints[activeIndex][0][1],
                    playerX[activeIndex] + hitPoints[activeIndex][3][0] - (playerX[activeIndex] + hitPoints[activeIndex][2][0]),
                    playerX[activeIndex] + hitPoints[activeIndex][1][1] - (playerX[activeIndex] + hitPoints[activeIndex][0][1]))) {
                switch (actor.kind) {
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
                                && (flags[activeIndex] & 0x2000) == 0 && (actor.kind != 24 && actor.kind != 23 || actor.visible && actor.health > 0)) {
                            if ((flags[activeIndex] & 0x10) == 0) {
                                flags[activeIndex] &= ~0x40;
                                flags[activeIndex] &= ~0x80;
                            }
                            flags[activeIndex] &= ~0x400;
                            flags[activeIndex] &= ~0x200;
                            flags[activeIndex] &= ~0x100;
                            flags[activeIndex] &= ~0x1000;
                            frameOverride[activeIndex] = -1;
                            flags[activeIndex] |= 0x800;
                            flags[activeIndex] |= 0x2000;
                            hurtTimer[activeIndex] = 6;
                            // Knocks the character back 2 px away from the actor.
                            immunityTimer[activeIndex] = (byte) (hurtTimer[activeIndex] + 20);
                            if (playerX[activeIndex] < actor.originX) {
                                playerX[activeIndex] -= 2;
                            } else {
                                playerX[activeIndex] += 2;
                            }
                            // Damage waits for damageEnabled, and type 11 never deals it.
                            if (!cameraPanning && damageEnabled && actor.kind != 11) {
                                changeEnergy(-15);
                            }
                            // Marks the actor with flag 512 and a delay of 6 only once, and only
                            // while it is alive.
                            if (!actor.hasFlag(512) && actor.health > 0) {
                                actor.setFlag(512);
                                actor.delay = 6;
                            }
                            if (activeIndex == 0) {
                                playSound(15);
                                break;
                            }
                            if (activeIndex == 1) {
                                playSound(16);
                            }
                        }
                        break;
                    case 2:
                    case 10:
                    case 12:
                    case 14:
                    case KIND_DYNAMITE:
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
                                frameOverride[activeIndex] = -1;
                                flags[activeIndex] |= 0x800;
                                flags[activeIndex] |= 0x2000;
                                hurtTimer[activeIndex] = 6;
                                immunityTimer[activeIndex] = (byte) (hurtTimer[activeIndex] + 6);
                                // Outside hard mode, knockback is a quarter of the width of
                                // animation 10's first frame.
                                if (!hardMode) {
                                    if (playerX[activeIndex] < actor.originX) {
                                        playerX[activeIndex] -= playerSprites[activeIndex].getFrameWidth(animData[activeIndex][10][0]) >> 2;
                                    } else {
                                        playerX[activeIndex] += playerSprites[activeIndex].getFrameWidth(animData[activeIndex][10][0]) >> 2;
                                    }
                                }
                            }
                            // After the ending has started, contact empties energy instead of
                            // applying damage.
                            if (bossDefeated) {
                                energy[activeIndex] = 0;
                                flags[activeIndex] &= ~0x800;
                                flags[activeIndex] &= ~0x2000;
                            } else if (!cameraPanning && damageEnabled) {
                                if (actor.kind == KIND_DYNAMITE) {
                                    changeEnergy(-75);
                                } else if (actor.kind == 12) {
                                    changeEnergy(-50);
                                } else {
                                    changeEnergy(-45);
                                }
                                if (activeIndex == 0) {
                                    playSound(15);
                                } else if (activeIndex == 1) {
                                    playSound(16);
                                }
                            }
                            actor.clearFlag(2);
                            break;
                        }
                        // A character already in a hit state loses half its energy instead. For
                        // example, 80 energy loses 40.
                        if (!cameraPanning && damageEnabled) {
                            changeEnergy(-(energy[activeIndex] >> 1));
                        }
                        actor.clearFlag(2);
                        break;
                    case 3:
                        // Only on the ground, outside states 0x40 and 0x80, and only for a zone
                        // whose zoneCleared entry is still false. Each shownHints bit (4, 0x10, 0x20,
                        // 0x40) gates a hint message that is shown once.
                        if (!zoneCleared[actor.counter] && (flags[activeIndex] & 2) == 0 && (flags[activeIndex] & 0x40) == 0
                                && (flags[activeIndex] & 0x80) == 0) {
                            inZone = true;
                            zoneIndex = actor.counter;
                            if ((shownHints & 4) == 0) {
                                shownHints |= 4;
                                messageState = 1;
                                playMessage = getString(72);
                                setSoftKeys((byte) 1, (byte) 3);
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
                            dropsCollected++;
                        }
                        break;
                    case 8:
                        {
                            // Push strength for each phase of the actor's animation
                            byte[] pushPercent = {20, 40, 80, 100, 60, 30, 30, 10, 0, 0, 0, 0};
                            if (!cameraPanning && damageEnabled) {
                                // At phase 3, 30 * 100 / 100 = 30 damage.
                                changeEnergy(-(30 * pushPercent[actor.getPhase()] / 100));
                            }
                            // The push is half the actor's frame width scaled by the phase
                            // percent. A width of 48 at 80% gives 19, and the character moves half
                            // of that, 9 px.
                            int push = (frameRects[actor.stage][actor.frameIndex][2] >> 1) * pushPercent[actor.getPhase()] / 100;
                            // Tiles are 12 px. The character moves only if the target column stays
                            // inside 1..mapWidth-2 and that tile equals codeBarrier.
                            int row = playerY[activeIndex] / 12;
                            if (playerX[activeIndex] <= actor.originX) {
                                int column;
                                if ((column = (playerX[activeIndex] - push) / 12) > 0 && tileIs(column, row, codeBarrier)) {
                                    playerX[activeIndex] -= push >> 1;
                                }
                                break;
                            }
                            int column;
                            if ((column = (playerX[activeIndex] + push) / 12) < mapWidth - 1 && tileIs(column, row, codeBarrier)) {
                                playerX[activeIndex] += push >> 1;
                            }
                            break;
                        }
                    case 15:
                        // Unused doors react only while the character is on the ground and before
                        // the ending. Only character 1 gets the hint.
                        if (!doorFlags[actor.counter] && (flags[activeIndex] & 2) == 0 && !bossDefeated) {
                            atDoor = true;
                            doorIndex = actor.counter;
                            if ((shownHints & 0x40) == 0 && activeIndex == 1) {
                                shownHints |= 0x40;
                                messageState = 1;
                                playMessage = getString(75);
                                setSoftKeys((byte) 1, (byte) 3);
                            }
                        }
                        break;
                    case 16:
                        // The first contact only shows text 74.
                        if ((shownHints & 0x20) == 0) {
                            shownHints |= 0x20;
                            messageState = 1;
                            playMessage = getString(74);
                            setSoftKeys((byte) 1, (byte) 3);
                            break;
                        }
                        // On level 12 this starts the ending. The character walks to the nearest
                        // type-15 actor. The search starts from mapPixelWidth, so if no type-15
                        // actor is closer than that, walkTargetX keeps its old value.
                        if (currentLevel == 12 && !bossDefeated) {
                            flags[activeIndex] &= ~0x40;
                            flags[activeIndex] &= ~0x80;
                            frameOverride[activeIndex] = -1;
                            updateHitBoxes();
                            bossDefeated = true;
                            // Walk towards the nearest type-15 actor
                            int nearest = mapPixelWidth;
                            for (int j = 0; j < enemies.length; j++) {
                                if (enemies[j].kind == 15
                                        && distance(playerX[activeIndex], playerY[activeIndex], enemies[j].originX, enemies[j].originY) < nearest) {
                                    walkTargetX = enemies[j].originX;
                                    nearest = distance(playerX[activeIndex], playerY[activeIndex], enemies[j].originX, enemies[j].originY);
                                }
                            }
                            actor.clearFlag(2);
                            break;
                        }
                        // Anywhere else, the second contact leaves to screen 16 and stops checking
                        // further actors.
                        stopPlayback();
                        nextScreen = 16;
                        previousScreen = 6;
                        startLoading(false);
                        break collision;
                    case 19:
                        // Only character 0 collects. On level 4 the first pickup (grenadeCount below 2
                        // after the increment) shows text 88. Elsewhere the first pickup shows 73
                        // once and sets ammoBlink. The sound plays only when no message is
                        // shown.
                        if (activeIndex == 0) {
                            actor.clearFlag(2);
                            grenadeCount++;
                            comboCount++;
                            boolean playPickupSound = true;
                            if (currentLevel == 4) {
                                if (grenadeCount < 2) {
                                    messageState = 1;
                                    playMessage = getString(88);
                                    setSoftKeys((byte) 1, (byte) 3);
                                    playPickupSound = false;
                                    forceMessage = true;
                                }
                            } else if ((shownHints & 0x10) == 0) {
                                shownHints |= 0x10;
                                messageState = 1;
                                playMessage = getString(73);
                                setSoftKeys((byte) 1, (byte) 3);
                                ammoBlink = true;
                                playPickupSound = false;
                            }
                            if (playPickupSound) {
                                playSound(17);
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
            // 150000 of levelTime. dyingCountdown counts down from 12: frames 11–9 show
            // animData[4][0], 8–7 show [4][1], and 6–0 show [4][2].
            flags[activeIndex] &= ~0x800;
            energy[activeIndex] = 0;
            if (dyingCountdown > 0) {
                dyingCountdown--;
                if (dyingCountdown > 8) {
                    animFrames[activeIndex] = animData[activeIndex][4][0];
                } else if (dyingCountdown > 6) {
                    animFrames[activeIndex] = animData[activeIndex][4][1];
                } else {
                    animFrames[activeIndex] = animData[activeIndex][4][2];
                }
            } else if ((!bossDefeated && recentDamage <= 0 || currentLevel == 8 && levelTime >= 150000L) && (deathTimer += frameDelta) >= 1000) {
                deathTimer = 0;
                lives--;
                if (lives < 0) {
                    nextScreen = 13;
                    previousScreen = 6;
                    startLoading(false);
                } else {
                    lifeLost = true;
                    nextScreen = 12;
                    previousScreen = 6;
                    startLoading(false);
                }
            }
        }
        // Above level 10, an empty reserve drains energy every other frame.
        if (!cameraPanning && damageEnabled && energyReserve[activeIndex] <= 0 && !bossDefeated && currentLevel > 10 && frameCounter % 2 == 0) {
            changeEnergy(-energyDrain);
        }
        if (energy[activeIndex] > 100) {
            energy[activeIndex] = 100;
        } else if (energy[activeIndex] <= 0 && (hardMode || (flags[activeIndex] & 0xce0) == 0)) {
            // 0xce0 covers bits 0x20, 0x40, 0x80, 0x400 and 0x800, so outside hard mode death
            // waits until those states end. Testing bit 8 first makes this transition happen once.
            if ((flags[activeIndex] & 8) != 0) {
                dyingCountdown = 12;
                playAnimation(4, false);
                if (bossDefeated && currentLevel == 12) {
                    playSound(16);
                } else {
                    stopPlayback();
                    playSound(2);
                }
                if (hardMode) {
                    hoverCharge = 0;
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
            // amounts are passed to changeEnergy here, negative ones for hits.
            if (energyReserve[activeIndex] >= energyRegen) {
                changeEnergy(energyRegen);
            } else {
                changeEnergy(energyReserve[activeIndex]);
            }
            energyReserve[activeIndex] -= energyRegen;
        }
        if (recentDamage > 0) {
            recentDamage -= energyRegen;
            if (recentDamage < 0) {
                recentDamage = 0;
            }
        }
        // The reserve drains every other frame while the character is alive.
        if (frameCounter % 2 == 0 && !cameraPanning && damageEnabled && energy[activeIndex] > 0) {
            energyReserve[activeIndex] -= energyDrain;
        }
        if (bonusEnergy[activeIndex] > 0) {
            energyReserve[activeIndex] += 10;
            bonusEnergy[activeIndex] -= 10;
        }
        // The reserve stays within 0..9999.
        if (energyReserve[activeIndex] < 0) {
            energyReserve[activeIndex] = 0;
        } else if (energyReserve[activeIndex] > 9999) {
            energyReserve[activeIndex] = 9999;
        }
        // Each held frame adds 25 and the decay below removes 2. The check for 100 runs before
        // that decay, so from 0 it goes 23, 46, 69, 92 and completes on the fifth held frame. The
        // byte never goes past 125.
        if (isAnyKeyPressed(18) && !bossDefeated) {
            if (inZone) {
                zoneProgress[zoneIndex] += 25;
                if (zoneProgress[zoneIndex] > 100) {
                    zoneProgress[zoneIndex] = 100;
                }
                flags[activeIndex] |= 0x1000;
                zoneActionTimer[activeIndex] = 12;
            }
            // Character 1 at a door marks it as used.
            if (atDoor && activeIndex == 1) {
                playSound(10);
                setSoftKeys((byte) -1, (byte) 3);
                doorFlags[doorIndex] = true;
                playAnimation(11, true);
                // Level 4 turns every gate cell into codeBarrier, wakes the type-17 enemies,
                // moves the camera and saves the state. forceMessage makes the message show again.
                if (currentLevel == 4) {
                    flags[0] &= ~4;
                    messageState = 1;
                    playMessage = getString(87);
                    setSoftKeys((byte) 1, (byte) 3);
                    for (int i = 0; i < gateCells.length; i++) {
                        tiles[gateCells[i][0]][gateCells[i][1]] = (byte) codeBarrier;
                    }
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hasFlag(2) && enemies[i].kind == 17) {
                            enemies[i].setFlag(1024);
                            enemies[i].timer = 4;
                            enemies[i].counter = 1;
                        }
                    }
                    if ((flags[activeIndex] & 2) == 0) {
                        if (currentLevel == 4) {
                            startCameraPan(playerX[activeIndex] + ((flags[activeIndex] & 4) != 0 ? -25 : 25), playerY[activeIndex],
                                    openCells[0][0] * tileSize, openCells[0][1] * tileSize);
                        }
                        switchCharacter();
                    }
                    saveCheckpoint();
                    forceMessage = true;
                } else if (currentLevel == 12 && tileIs(solidCells[0][0], solidCells[0][1], switchTileCode)) {
                    // On level 12 with the switch tile present, the type-29 enemies are emptied,
                    // and every one after the first also gets flag 64.
                    boolean first = true;
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hasFlag(2) && enemies[i].kind == 29) {
                            enemies[i].health = 0;
                            enemies[i].timer = 12;
                            if (first) {
                                first = false;
                            } else {
                                enemies[i].setFlag(64);
                            }
                        }
                    }
                    startCameraPan(cameraX, cameraY, focusX, focusY);
                    menuDirty = true;
                } else if (currentLevel == 12) {
                    // Otherwise on level 12, the type-6 enemies are woken, and the camera target
                    // follows the last one found.
                    for (int i = 0; i < gateCells.length; i++) {
                        tiles[gateCells[i][0]][gateCells[i][1]] = (byte) codeBarrier;
                    }
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hasFlag(2) && enemies[i].kind == 6) {
                            enemies[i].setFlag(1024);
                            enemies[i].timer = 24;
                            enemies[i].counter = 1;
                            startCameraPan(playerX[activeIndex] + ((flags[activeIndex] & 4) != 0 ? -25 : 25), playerY[activeIndex],
                                    enemies[i].originX, enemies[i].originY);
                        }
                    }
                    menuDirty = true;
                }
            }
        }
        // frameCounter % 4 blinks the marker every 2 frames.
        if (inZone && messageState != 1) {
            if (frameCounter % 4 >= 2) {
                setSoftKeys((byte) -1, (byte) 3);
            } else {
                setSoftKeys((byte) 5, (byte) 3);
            }
            // Completing a zone grants 200 bonus energy, which is paid into the reserve at 10 per
            // frame over 20 frames, and saves the state.
            if (zoneProgress[zoneIndex] == 100) {
                setSoftKeys((byte) -1, (byte) 3);
                zoneCleared[zoneIndex] = true;
                bonusEnergy[activeIndex] = 200;
                saveCheckpoint();
                inputLocked = true;
                showMessage(getString(108), 55);
            }
        }
        if (atDoor && messageState != 1 && activeIndex == 1) {
            if (frameCounter % 4 >= 2) {
                setSoftKeys((byte) -1, (byte) 3);
            } else {
                setSoftKeys((byte) 7, (byte) 3);
            }
        }
        // Unfinished zones lose 2 per frame, never going below 0.
        for (int i = 0; i < zoneCleared.length; i++) {
            if (!zoneCleared[i]) {
                zoneProgress[i] -= 2;
            }
            if (zoneProgress[i] < 0) {
                zoneProgress[i] = 0;
            }
        }
        // Recorded after all of this frame's movement.
        prevX[activeIndex] = playerX[activeIndex];
        takeoffPos[activeIndex] = playerY[activeIndex];
        // In hard mode every running frame that reaches this point leaves to screen 16.
        if (hardMode) {
            stopPlayback();
            nextScreen = 16;
            previousScreen = 6;
            startLoading(false);
        }
        // Scripted ending sequence
        if (bossDefeated) {
            // The character walks 7 px per frame and snaps once within 7 px of walkTargetX.
            if (playerX[activeIndex] < walkTargetX) {
                flags[activeIndex] &= ~4;
                playerX[activeIndex] += 7;
                if (playerX[activeIndex] > walkTargetX - 7 && playerX[activeIndex] < walkTargetX + 7) {
                    playerX[activeIndex] = walkTargetX;
                }
                // Overwrites every state bit and leaves only 8, so no action state survives the
                // walk.
                flags[activeIndex] = 8;
                playAnimation(0, true);
            } else {
                if (bossPhase < 5) {
                    playAnimation(11, true);
                }
                // Steps that show a message set messageState to 1. The next step waits for it to
                // leave 1, that is, for the message to be dismissed. stepTimer counts 24 running frames.
                switch (bossPhase) {
                    case 0:
                        menuDirty = true;
                        stepTimer = 24;
                        bossPhase++;
                        boss = null;
                        break;
                    case 1:
                        if (stepTimer <= 0) {
                            messageState = 1;
                            playMessage = getString(92);
                            bossPhase++;
                        }
                        stepTimer--;
                        break;
                    case 2:
                        if (messageState != 1) {
                            animFrames[activeIndex] = 23;
                            startCameraPan(cameraX, cameraY, playerX[0], playerY[0]);
                            bossPhase++;
                        }
                        break;
                    case 3:
                        if (!cameraPanning) {
                            messageState = 1;
                            playMessage = getString(93);
                            bossPhase++;
                        }
                        break;
                    case 4:
                        if (messageState != 1) {
                            menuDirty = false;
                            startCameraPan(cameraX, cameraY, playerX[1] + 25, playerY[1]);
                            endingActor = spawnSpriteWithFlag((byte) 13, playerX[1] + 64, playerY[1], 4);
                            endingActor.setFlag(16);
                            bossPhase++;
                        }
                        break;
                    case 5:
                        if (!cameraPanning) {
                            if (energy[1] > 0) {
                                endingActor.setFlag(16);
                                // originY cancels out, so this is rects[1][1]. After the frame
                                // change, originY shifts by the change in height. For example,
                                // going from 30 to 40 moves it up 10.
                                int footBefore = endingActor.originY + endingActor.points[1][1] - endingActor.originY;
                                endingActor.updateFrame((byte) 1, false);
                                endingActor.computePoints(frameRects[endingActor.stage]);
                                int footAfter = endingActor.originY + endingActor.points[1][1] - endingActor.originY;
                                endingActor.originY = (short) (endingActor.originY - (footAfter - footBefore));
                                // Spawned once, when phase is 0 and boss is null. After that it
                                // moves 10 px left per frame.
                                if (endingActor.getPhase() == 0 && boss == null) {
                                    boss = spawnSprite((byte) 14, endingActor.originX + (endingActor.hasFlag(16) ? -25 : 25), endingActor.originY - 22,
                                            endingActor.hasFlag(16) ? -10 : 10, 0);
                                    if (boss != null && endingActor.hasFlag(16)) {
                                        boss.setFlag(16);
                                    }
                                }
                            } else {
                                endingActor.clearFlag(16);
                                endingActor.originX = (short) (endingActor.originX + 3);
                                endingActor.updateFrame((byte) 0, true);
                            }
                            // When the right half of the frame reaches the map edge, the actor is
                            // removed and the camera returns to character 0.
                            if (endingActor.originX + (frameRects[endingActor.stage][endingActor.frameIndex][2] >> 1) >= this.mapPixelWidth) {
                                menuDirty = true;
                                startCameraPan(cameraX, cameraY, playerX[0], playerY[0]);
                                endingActor.clearFlag(4);
                                endingActor.clearFlag(2);
                                endingActor = null;
                                bossPhase++;
                            }
                            if (boss != null && boss.hasFlag(2)) {
                                boss.originX = (short) (boss.originX - 10);
                            }
                        }
                        break;
                    case 6:
                        if (!cameraPanning) {
                            messageState = 1;
                            playMessage = getString(94);
                            bossPhase++;
                        }
                        break;
                    case 7:
                        if (messageState != 1) {
                            startCameraPan(cameraX, cameraY, playerX[1], playerY[1]);
                            stepTimer = 24;
                            bossPhase++;
                        }
                        break;
                    case 8:
                        if (!cameraPanning) {
                            if (stepTimer <= 0) {
                                bossPhase++;
                            }
                            stepTimer--;
                        }
                        break;
                    case 9:
                        stopPlayback();
                        nextScreen = 16;
                        previousScreen = 6;
                        startLoading(false);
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
        if (infiniteReserve) {
            energyReserve[activeIndex] = 9999;
        }
        if (infiniteLives) {
            lives = 3;
        }
        if (infiniteGrenades) {
            grenadeCount = 1;
        }
        updateTriggers();
    }

    private void loadGame(byte recordType)
    {
        // recordPos is reset before any load, so it is 0 even when nothing is read
        recordPos = 0;
        switch(recordType)
        {
        default:
            break;

        case 1:
            if(loadRecord(recordNames[recordType]))
            {
                // Field order in the resource is level, grenades, lives, doorIndex, forceFirst,
                // saveExists
                byte level       = readByte();
                byte grenades     = readByte();
                byte lives       = readByte();
                doorIndex = readByte();
                forceFirst     = readBoolean();
                saveExists = readBoolean();
                currentLevel = level;
                // Capped at 8, so level 12 gives 8
                highestLevel     = (byte)Math.min(level, 8);
                this.lives     = lives;
                grenadeCount   = grenades;
            } else
            {
                // On a failed load only saveExists changes; level, lives and grenades keep their values
                saveExists = false;
            }
            break;

        case 0:
            // On a failed load soundLevel and firstRun keep their values
            if(loadRecord(recordNames[recordType]))
            {
                soundLevel = readByte();
                firstRun = readBoolean();
            }
            break;
        }
    }

    private static boolean isRecordedKind(byte kind)
    {
        if(kind == 0 || kind == 5 || kind == 9 || kind == 13 || kind == 1 || kind == 27 || kind == 19 || kind == 28)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private void collectSpawns()
    {
        int count = enemies.length;
        savedActorCount = 0;
        for(int i = 0; i < count; i++)
        {
            // Stores kind, originX and originY as a triple per match, so savedActors needs three slots
            // per match; savedActorCount counts triples
            if(isRecordedKind(enemies[i].kind) && enemies[i].hasFlag(2))
            {
                savedActors[savedActorCount * 3] = enemies[i].kind;
                savedActors[savedActorCount * 3 + 1] = enemies[i].originX;
                savedActors[savedActorCount * 3 + 2] = enemies[i].originY;
                savedActorCount++;
            }
        }

    }

    private static void sleepFor(long millis)
    {
        try
        {
            // An interrupt or other exception ends the sleep early and is swallowed
            Thread.sleep(millis);
        }
        catch(Exception ex)
        {
            (new StringBuffer()).append("Thread sleep error: ").append(ex);
        }
        
    }

    private void releaseLevel()
    {
        // Drops level references so they can be collected before the next load
        playerSprites = null;
        playerAnimators = null;
        sprites = null;
        bulletSprite = null;
        hudSprite = null;
        enemies = null;
        actors = null;
        events = null;
        triggers = null;
        endingActor = null;
        TileAnimator.resetSlot(0, true);
        tileSprite = null;
        tiles = null;
        objectSprite = null;
    }

    private void toggleSound()
    {
        // Any nonzero value, not just 3, goes to 0
        if(soundLevel == 0)
        {
            soundLevel = 3;
        } else
        {
            soundLevel = 0;
        }
    }

    // Relabels the sound row after toggleSound, silences or resumes the music; the changed
    // setting is saved on leaving the menu
    private void refreshMenuItem(byte row)
    {
        menu.setItem(getString(34) + " " + (soundLevel > 0 ? getString(32) : getString(33)), row);
        int track = currentTrack;
        stopPlayback();
        currentTrack = track;
        resumeMusicTrack();
        menuDirty = true;
    }

    private static int millisToSeconds(long millis)
    {
        return (int) (millis / 1000L);
    }

    private void changeScreen(byte newScreen, boolean skipProgress)
    {
        // Selecting the current screen again does nothing and does not restart the level
        if(newScreen != currentScreen)
        {
	    // pauseReturnScreen must take previousScreen before previousScreen is overwritten with
	    // currentScreen
	    pauseReturnScreen = previousScreen;
            nextScreen = newScreen;
            previousScreen = currentScreen;
            startLoading(skipProgress);
        }
    }

    private static void advanceStage()
    {
        // Moves on at least one level and skips levels whose skippedLevels entry is set, stopping the
        // skip at 8: from 2, with skippedLevels[2] set and skippedLevels[3] clear, it lands on 4
        for(currentLevel++; currentLevel < 8 && skippedLevels[currentLevel - 1]; currentLevel++)
            ;
    }

    // The codes a character stands on
    private boolean isPlayerGround(int col, int row)
    {
        return tileIs(col, row, codeLedge) || tileIs(col, row, codeSolid)
                || tileIs(col, row, codeHazard) || tileIs(col, row, codeSlow)
                || tileIs(col, row, codeFast) || tileIs(col, row, codeWater)
                || tileIs(col, row, codeSticky) || tileIs(col, row, codeSlide);
    }

    // Stands the active character on a ground tile that its feet reached while falling, as
    // parseMapCodes places it, and ends the jump. A fall can pass several rows in one frame.
    private boolean landOnGround()
    {
        int feet = playerY[activeIndex] + hitPoints[activeIndex][1][1];
        int col = playerX[activeIndex] / tileSize;
        if (fallSpeed[activeIndex] < 0 || col < 0 || col >= mapWidth) {
            return false;
        }
        for (int row = Math.max(0, (feet - fallSpeed[activeIndex]) / tileSize); row <= feet / tileSize && row < mapHeight; row++) {
            if (isPlayerGround(col, row)) {
                playerY[activeIndex] = (short) (row * tileSize + (tileSize >> 1) - hitPoints[activeIndex][1][1] - 1);
                fallSpeed[activeIndex] = 0;
                flags[activeIndex] &= ~0xc0;
                frameOverride[activeIndex] = -1;
                return true;
            }
        }
        return false;
    }

    private boolean tileIs(int col, int row, int tile)
    {
        // tiles is indexed column first
        if(tiles[col][row] == tile)
        {
            return true;
        } else
        {
            return false;
        }
    }

    // Walks the level's object records until the script data is used up
    private void parseScript()
    {
        scriptPos = 0;
        int count = scriptData.length;
		// Each case must consume exactly its record's bytes or every later record is misread;
		// after the tag, 102 takes 10 bytes, 103 takes 15, 104 takes 13, 105 takes 3 and 107 takes
		// 8. An unknown tag consumes only itself. A record cut short by the end of the data throws
		// ArrayIndexOutOfBoundsException
		while(scriptPos < count)
		{
		    switch(readScriptByte())
		    {
		    case 102:
			int x2 = readScriptShort();
			int y2 = readScriptShort();
			int type  = readScriptByte();
			int spawnFlag = readScriptByte();
			readScriptShort();
			readScriptShort();
			// Types 5, 13 and 9 are never spawned, and type 11 is read but gets no sprite
			if(type != 5 && type != 13 && type != 9 )
			{
			    Player enemy = null;
			    if(type != 11)
			    {
				enemy = spawnSpriteWithFlag((byte)type, x2, y2, spawnFlag);
			    }
			    if(enemy != null)
			    {
				if(type == 4)
				{
				    enemy.height = 120;
				    enemy.health     = 75;
				} else
				if(type == 3)
				{
				    // Both arrays are replaced by zero-filled arrays one longer, so earlier
				    // entries are lost; with length n before, this sprite gets index n
				    zoneProgress = new byte[zoneProgress.length + 1];
				    zoneCleared = new boolean[zoneCleared.length + 1];
				    enemy.centerIndex = (byte)(-1 + zoneCleared.length);
				} else
				if(type == 15)
				{
				    // Replaced by a zero-filled array one longer; with length n before, this
				    // sprite gets index n
				    doorFlags = new boolean[doorFlags.length + 1];
				    enemy.centerIndex = (byte)(-1 + doorFlags.length);
				} else
				if(type == 0 )
				{
				    // Levels 6 to 9 get 120 and levels above 10 get 150; other levels keep the
				    // health set at spawn
				    if(currentLevel > 5 && currentLevel < 10 )
				    {
					enemy.health = 120;
				    } else
				    if(currentLevel > 10 )
				    {
					enemy.health = 150;
				    }
				}
			    }
			}
			break;

		    case 103: 
			int triggerId = readScriptShort();
			int x1 = readScriptShort();
			int y1 = readScriptShort();
			int width  = readScriptShort();
			int height  = readScriptShort();
			int triggerActive = readScriptByte();
			int activateId  = readScriptShort();
			int deactivateId  = readScriptShort();
			// eventCount carries on from its current value, so bullets must have room for every
			// 103, 104 and 105 record
			events[eventCount] = new Sprite(103, x1, y1);
			events[eventCount].bounds = new int[4];
			events[eventCount].bounds[0] = 0;
			events[eventCount].bounds[1] = 0;
			events[eventCount].bounds[2] = width;
			events[eventCount].bounds[3] = height;
			events[eventCount].setActive(triggerActive == 1);
			// When the player enters this box, the event whose id equals activateId is switched on
			// and the one equal to deactivateId is switched off; 0 means none
			events[eventCount].activateId = activateId;
			events[eventCount].deactivateId = deactivateId;
			events[eventCount].id = triggerId;
			eventCount++;
			break;

		    case 104: 
			int objectId = readScriptShort();
			int x3 = readScriptShort();
			int y3 = readScriptShort();
			readScriptByte();
			int sequence = readScriptByte();
			int objectActive = readScriptByte();
			int textIndex = readScriptByte();
			byte labelOffsetX = (byte)readScriptByte();
			byte labelOffsetY = (byte)readScriptByte();
			readScriptByte();
			events[eventCount] = new Sprite(objectSprite, x3, y3);
			events[eventCount].setSequence(sequence);
			events[eventCount].setActive(objectActive == 1);
			events[eventCount].id = objectId;
			// 255 means no target; any other value is offset by 105, so 0 becomes 105 and 3
			// becomes 108
			if(textIndex != 255)
			{
			    events[eventCount].textId = textIndex + 105;
			}
			events[eventCount].labelOffsetX = labelOffsetX;
			events[eventCount].labelOffsetY = labelOffsetY;
			eventCount++;
			break;

		    case 105: 
			int messageId = readScriptShort();
			int textId = readScriptByte();
			events[eventCount] = new Sprite(105, 0, 0);
			events[eventCount].id = messageId;
			events[eventCount].textId = textId;
			eventCount++;
			break;

		    case 107: 
			readScriptShort();
			readScriptShort();
			readScriptByte();
			readScriptByte();
			readScriptByte();
			readScriptByte();
			break;

		    default:
			break;
		    }
		}
        // The raw script is dropped once parsed, so parsing again needs the data loaded again
        // first
        scriptData = null;
    }

    private static int findEvent(int id)
    {
        // Returns the first event whose id matches, or -1; callers skip id 0 before searching
        for(int i = 0; i < eventCount; i++)
        {
            if(events[i].id == id)
            {
                return i;
            }
        }

        return -1;
    }

    private static int findDoorEvent(int sequence, int type)
    {
        for(int i = 0; i < eventCount; i++)
        {
            // Returns the first 104 record showing the given sequence, or -1
            if(events[i].sequence == sequence && events[i].type == 104)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Deactivates the event at index; -1, findEvent's not-found result, is ignored, so that result
     * can be passed straight in
     */
    private static void deactivateEvent(int index)
    {
        if(index != -1)
        {
            events[index].setActive(false);
        }
    }

    private void updateTriggers()
    {
        for(int i = 0; i < triggerCount; i++)
        {
            Sprite obj;
            if((obj = triggers[i]).isActive())
            {
                switch(obj.type)
                {
                case 102: 
                case 104: 
                case 107: 
                    obj.anim.update(frameDelta);
                    break;
                }
                switch(obj.type)
                {
                case 103: 
		    // The player's box is centred on its position: with frameBounds[2] of 16 the left edge
		    // is playerX - 8
		    if(obj.overlaps((playerX[activeIndex] - (frameBounds[2] >> 1)), (playerY[activeIndex] - (frameBounds[3] >> 1)), frameBounds[2], frameBounds[3]))
                    {
                        int evtIndex;
                        // 103 and 104 events are switched on; a 105 event instead shows its text
                        // and sets the byte pair (1, 3)
                        if(obj.activateId > 0 && (evtIndex = findEvent(obj.activateId) ) != -1)
                        {
                            switch(events[evtIndex].type)
                            {
                                default:
                                    break;

                                case 103: 
                                case 104: 
                                    events[evtIndex].setActive(true);
                                    break;

                                case 105: 
                                    messageState = 1;
                                    playMessage = getString(events[evtIndex].textId);
                                    setSoftKeys((byte)1, (byte)3);
                                    break;
                            }
                        }
                        if(obj.deactivateId > 0 && (evtIndex = findEvent(obj.deactivateId) ) != -1)
                        {
                            switch(events[evtIndex].type)
                            {
                                default:
                                    break;

                                case 103: 
                                case 104: 
				    events[evtIndex].setActive(false);
                                    break;
                            }
                        }
                        // A 103 trigger fires once and then stays inactive until something
                        // activates it again
                        obj.setActive(false);
                    }
                    break;

		case 106: 
		    if(obj.overlaps((playerX[activeIndex] - (frameBounds[2] >> 1)), (playerY[activeIndex] - (frameBounds[3] >> 1)), frameBounds[2], frameBounds[3]))
                    {
                        // The trigger deactivates after saving, so one entry saves only once
                        saveCheckpoint();
                        messageState = 1;
                        playMessage = "Game saved";
		        obj.setActive(false);
                    }
                    break;
                }
            }
        }

    }

    private static int readScriptByte()
    {
        // Masking yields 0..255, so a stored 0xFF reads as 255 rather than -1, which the 255 check
        // in record 104 relies on
        return scriptData[scriptPos++] & 0xff;
    }

    // Little-endian 16-bit value
    private static int readScriptShort()
    {
        // Java evaluates the left operand first, so the first byte read is the low byte; bytes
        // 0x34 then 0x12 give 0x1234 (4660)
        return (scriptData[scriptPos++] & 0xff) + ((scriptData[scriptPos++] & 0xff) << 8);
    }

    private static int findFrameIndex(int anim, int value)
    {
        Sprite2 seq = playerAnimators[anim].sprite;
        int off     = playerAnimators[anim].sequenceIndex;
        int count   = playerAnimators[anim].getFrameCount();
        // Returns the position in the animator's sequence of the first frame equal to value, or -1
        for(int i = 0; i < count; i++)
        {
            if(seq.getFrameId(off, i) == value)
            {
                return i;
            }
        }

        return -1;
    }

    private void applyFallDamage(int x, int y)
    {
        playSound(31);
        int excessDrop;
        // Only the part of the drop beyond 96 units hurts, at half rate, measured from the takeoff
        // height in takeoffPos[1]: a drop of 136 gives (136 - 96) * 0.5 = 20 damage. Math.abs
        // makes rises count too, and the sound plays even for a harmless landing
        if((excessDrop = Math.abs(y - takeoffPos[1]) - 96) > 0)
        {
            changeEnergy(-FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(excessDrop), FixedPoint.divide(FixedPoint.fromInt(5), FixedPoint.fromInt(10)))));
        }
    }

    private void changeEnergy(int amount)
    {
        // A negative amount is damage and also sets recentDamage to the damage, clamped to the
        // remaining energy. With energy 10 and amount -25, recentDamage becomes 10 and energy
        // -15. Positive amounts add energy with no invulnerability
        if(amount < 0)
        {
            recentDamage = -amount;
            if(Math.abs(amount) > energy[activeIndex])
            {
                recentDamage = energy[activeIndex];
            }
        }
        energy[activeIndex] += amount;
    }

    private void handlePlayerInput() {

        // Zero or negative energy ends any air count and skips all input handling below
        if(energy[activeIndex] <= 0 )
        {
            jumpHoldFrames = -1;
        }
        if( cameraPanning || bossDefeated || energy[activeIndex] <= 0)
        {
            // do nothing
        }else{
	    if(isAnyKeyHeld(keyDown) && (flags[activeIndex] & 0xe20) == 0 )
        {
            if((flags[activeIndex] & 0xd2) == 0)
            {
                flags[activeIndex] |= 0x100;
                flags[activeIndex] &= ~0x1000;
            }
        } else
	    if(!isAnyKeyHeld(keyCrouchFire) )
        {
            flags[activeIndex] &= ~0x100;
        }
        if(isAnyKeyHeld(keyLeft) && (flags[activeIndex] & 0xa20) == 0 && (flags[activeIndex] & 8) != 0 )
        {
            if((flags[activeIndex] & 0x100) == 0)
            {
                // The step is 3 only when the next branch is skipped and 0x40 or 0x400 is set;
                // when that branch runs it clears 0x40, so the result is 7 either way (7 directly,
                // or 4 + 3)
                int step = 0;
                if((flags[activeIndex] & 0x10) != 0 && (flags[activeIndex] & 2) != 0)
                {
                    flags[activeIndex] &= ~0x40;
                    flags[activeIndex] |= 0x80;
                    step = 4;
                }
                if((flags[activeIndex] & 0x40) == 0 && (flags[activeIndex] & 0x400) == 0)
                {
                    step = 7;
                } else
                {
                    step += 3;
                }
                playerX[activeIndex] -= (short)step;
                if((flags[activeIndex] & 0x4c0) == 0 )
                {
                    if(!hardMode)
                    {
                        if(!isAnyKeyHeld(keyFire) )
                        {
                            if(lastSequence != 21 )
                            {
                                playAnimation(0, true);
                            } else
                            {
                                playAnimation(0, true);
                            }
                        } else
                        if(lastSequence != 0 )
                        {
                            playAnimation(0, true);
                        } else
                        {
                            playAnimation(0, true);
                        }
                    } else
                    {
                        playAnimation(0, true);
                    }
                }
                // Marks that a horizontal move happened; the block at the end of the method runs
                // only while movedThisFrame is false
                movedThisFrame = true;
            }
            flags[activeIndex] &= ~0x1000;
            flags[activeIndex] |= 4;
        } else
	    if(isAnyKeyHeld(keyRight) && (flags[activeIndex] & 0xa20) == 0 && (flags[activeIndex] & 8) != 0 )
        {
            if((flags[activeIndex] & 0x100) == 0)
            {
                int step = 0;
                if((flags[activeIndex] & 0x10) != 0 && (flags[activeIndex] & 2) != 0)
                {
                    flags[activeIndex] &= ~0x40;
                    flags[activeIndex] |= 0x80;
                    step = 4;
                }
                if((flags[activeIndex] & 0x40) == 0 && (flags[activeIndex] & 0x400) == 0)
                {
                    step = 7;
                } else
                {
                    step += 3;
                }
                playerX[activeIndex] += (short)step;
                if((flags[activeIndex] & 0x4c0) == 0 )
                {
                    if(!hardMode)
                    {
                        if(!isAnyKeyHeld(keyFire) )
                        {
                            if(lastSequence != 21 )
                            {
                                playAnimation(0, true);
                            } else
                            {
                                playAnimation(0, true);
                            }
                        } else
                        if(lastSequence != 0 )
                        {
                            playAnimation(0, true);
                        } else
                        {
                            playAnimation(0, true);
                        }
                    } else
                    {
                        playAnimation(0, true);
                    }
                }
                movedThisFrame = true;
            }
            // -5 is ~4, so this clears bit 0x4, which the left branch sets
            flags[activeIndex] &= -5;
            flags[activeIndex] &= ~0x1000;
        }
        if((isAnyKeyHeld(keyFire) || isAnyKeyHeld(keyFireAlt)) && ((flags[activeIndex] & 0xe0) == 0 || (flags[activeIndex] & 0x10) != 0 && ((flags[activeIndex] & 0xc0) == 0 || (flags[activeIndex] & 2) != 0)) && (flags[activeIndex] & 0xe00) == 0 && cooldown == 0)
        {
            playSound(6);
            // Uses the first of six slots with neither 0x2 nor 0x8 set and fires one shot; if all
            // are busy nothing is fired and cooldown stays 0, though the sound has already played
            for(int i = 0; i < 6; i++)
            {
                if((bulletFlags[i] & 0xa) != 0)
                {
                    continue;
                }
                bulletFlags[i] |= 2;
                int muzzleOffset;
                if((flags[activeIndex] & 4) != 0)
                {
                    bulletFlags[i] |= 4;
                    // Offset is 10 for any nonzero activeIndex and 7 or 36 for index 0 depending
                    // on bit 0x10, negated when bit 0x4 is set
                    muzzleOffset = -(activeIndex != 0 ? 10 : (flags[activeIndex] & 0x10) == 0 ? 7 : 36);
                } else
                {
                    bulletFlags[i] &= -5;
                    muzzleOffset = activeIndex != 0 ? 10 : (flags[activeIndex] & 0x10) == 0 ? 7 : 36;
                }
                bulletX[i] = (short)(playerX[activeIndex] + (short)muzzleOffset);
                bulletY[i] = (short)(playerY[activeIndex] - ((flags[activeIndex] & 0x100) == 0 ? 10 : activeIndex != 0 ? 7 : 4));
                bulletFrameIndex[i] = -1;
                bulletOwners[i] = activeIndex;
                cooldown = (byte)(activeIndex != 0 ? 7 : 5);
                flags[activeIndex] &= ~0x1000;
                // In hard mode this cooldown of 10 replaces the per-actor value, except on level
                // 14
                if(hardMode && currentLevel != 14 )
                {
                    cooldown = 10;
                }
                break;
            }

        }
        if((isAnyKeyPressed(keyJumpLeft) || isAnyKeyPressed(keyJumpRight)) && (flags[activeIndex] & 0xf20) == 0 )
        {
            if((flags[activeIndex] & 0xc2) == 0)
            {
                jumpHoldFrames = 0;
                if(!hardMode)
                {
                    fallSpeed[activeIndex] = -8;
                } else
                {
                    fallSpeed[activeIndex] = -20;
                }
                flags[activeIndex] |= 2;
                flags[activeIndex] |= 0x80;
                frameOverride[activeIndex] = -1;
                animFrame[activeIndex] = 0;
                flags[activeIndex] &= ~0x1000;
                // Takeoff position, read back by applyFallDamage to measure the drop
                takeoffPos[0] = playerX[activeIndex];
                takeoffPos[1] = playerY[activeIndex];
                if((flags[activeIndex] & 0x10) == 0)
                {
                    playSound(9);
                } else
                {
                    playSound(18);
                    if(isAnyKeyPressed(keyJumpLeft) )
                    {
                        flags[activeIndex] |= 4;
                    } else
		    if(isAnyKeyPressed(keyJumpRight) )
                    {
                        flags[activeIndex] &= -5;
                    }
                }
            } else
            if((flags[activeIndex] & 2) != 0 && (flags[activeIndex] & 0x10) != 0 )
            {
                boolean towardFacing = false;
                if(isAnyKeyPressed(keyJumpLeft) && (flags[activeIndex] & 4) != 0|| isAnyKeyPressed(keyJumpRight) && (flags[activeIndex] & 4) == 0 )
                {
                    towardFacing = true;
                }
                if(towardFacing )
                {
                    if(!hovering )
                    {
                        if(hoverCharge > 0 && !hoverEmpty )
                        {
                            hovering = true;
                            fallSpeed[activeIndex] = -1;
                        }
                        if(frameOverride[activeIndex] == -2)
                        {
                            frameOverride[activeIndex] = -1;
                        }
                    } else
                    {
                        hovering = false;
                    }
                }
            }
        }
        if(isAnyKeyHeld(keyJumpLeft) && (flags[activeIndex] & 8) != 0 && (flags[activeIndex] & 2) != 0 && (flags[activeIndex] & 0xa20) == 0 )
        {
            if((flags[activeIndex] & 0x100) == 0)
            {
                if((flags[activeIndex] & 0x10) != 0)
                {
                    flags[activeIndex] &= ~0x40;
                    flags[activeIndex] |= 0x80;
                }
                if(isAnyKeyHeld(keyLeft) )
                {
                    if(!hovering )
                    {
                        playerX[activeIndex] -= 3;
                    }
                } else
                if(!hovering )
                {
                    playerX[activeIndex] -= 10;
                } else
                if(!isAnyKeyHeld(keyRight) )
                {
                    flags[activeIndex] &= ~0x80;
                    flags[activeIndex] |= 0x40;
                }
                movedThisFrame = true;
            }
            if(!hovering )
            {
                flags[activeIndex] |= 4;
            }
            flags[activeIndex] &= ~0x1000;
        }
        if(isAnyKeyHeld(keyJumpRight) && (flags[activeIndex] & 8) != 0 && (flags[activeIndex] & 2) != 0 && (flags[activeIndex] & 0xa20) == 0 )
        {
            if((flags[activeIndex] & 0x100) == 0)
            {
                if((flags[activeIndex] & 0x10) != 0)
                {
                    flags[activeIndex] &= ~0x40;
                    flags[activeIndex] |= 0x80;
                }
                if(isAnyKeyHeld(keyRight) )
                {
                    if(!hovering )
                    {
                        playerX[activeIndex] += 3;
                    }
                } else
                if(!hovering )
                {
                    playerX[activeIndex] += 10;
                } else
                if(!isAnyKeyHeld(keyLeft) )
                {
                    flags[activeIndex] &= ~0x80;
                    flags[activeIndex] |= 0x40;
                }
                movedThisFrame = true;
            }
            if(!hovering )
            {
                flags[activeIndex] &= -5;
            }
            flags[activeIndex] &= ~0x1000;
        }
        if(isAnyKeyHeld(keyGrenade) && (flags[activeIndex] & 0xff0) == 0 && (flags[activeIndex] & 2) == 0 && activeIndex == 0 )
        {
            long now = System.currentTimeMillis();
            // Needs stock above 0 and at least 1500 ms since the last trigger; lastThrowTime is
            // static, so every instance shares it
            if(grenadeCount > 0 && now - lastThrowTime >= 1500L)
            {
                lastThrowTime = now;
                animFrame[activeIndex] = 0;
                flags[activeIndex] &= ~0x1000;
                flags[activeIndex] |= 0x200;
            }
        }
        if(isAnyKeyPressed(keySelect) && (flags[activeIndex] & 0xf20) == 0 )
        {
            if((flags[activeIndex] & 0xc2) == 0)
            {
                jumpHoldFrames = 0;
                if(!hardMode)
                {
                    fallSpeed[activeIndex] = -8;
                } else
                {
                    fallSpeed[activeIndex] = -20;
                }
                flags[activeIndex] |= 2;
                if(!isAnyKeyHeld(keyLeft) && !isAnyKeyHeld(keyRight) )
                {
                    flags[activeIndex] |= 0x40;
                } else
                {
                    flags[activeIndex] |= 0x80;
                }
                frameOverride[activeIndex] = -1;
                animFrame[activeIndex] = 0;
                flags[activeIndex] &= ~0x1000;
                takeoffPos[0] = playerX[activeIndex];
                takeoffPos[1] = playerY[activeIndex];
                if((flags[activeIndex] & 0x10) == 0)
                {
                    playSound(9);
                } else
                {
                    playSound(18);
                }
            } else
            if((flags[activeIndex] & 2) != 0 && (flags[activeIndex] & 0x10) != 0 )
            {
                if(!hovering )
                {
                    if(hoverCharge > 0 && !hoverEmpty )
                    {
                        hovering = true;
                        fallSpeed[activeIndex] = -1;
                    }
                    if(frameOverride[activeIndex] == -2)
                    {
                        frameOverride[activeIndex] = -1;
                    }
                } else
                {
                    hovering = false;
                }
            }
        }
        if((!(!isAnyKeyHeld(keyJumpLeft) && !isAnyKeyHeld(keyJumpRight)) || isAnyKeyHeld(keySelect)) && jumpHoldFrames != -1 )
        {
            // Counts frames while a direction or keySelect is held, from 0 at takeoff up to
            // 4; on the fifth it becomes -1 and stays there until the next takeoff resets it to 0
            jumpHoldFrames++;
            if(jumpHoldFrames >= 5 )
            {
                jumpHoldFrames = -1;
            }
        } else
        {
            jumpHoldFrames = -1;
        }
        // This second fire path is blocked while inZone is set, and for actor 1 when atDoor is
        // set
        if(!inZone && (!atDoor || activeIndex != 1) && isAnyKeyHeld(keyCrouchFire) && (flags[activeIndex] & 0xe20) == 0 )
        {
            if((flags[activeIndex] & 0xd2) == 0)
            {
                flags[activeIndex] &= ~0x1000;
                flags[activeIndex] |= 0x100;
               
                if(cooldown == 0)
                {
                    playSound(6);
                    for(int i = 0; i < 6; i++)
                    {
                        if((bulletFlags[i] & 0xa) != 0)
                        {
                            continue;
                        }
                        bulletFlags[i] |= 2;
                        int muzzleOffset;
                        if((flags[activeIndex] & 4) != 0)
                        {
                            bulletFlags[i] |= 4;
                            muzzleOffset = -(activeIndex != 0 ? 10 : (flags[activeIndex] & 0x10) == 0 ? 7 : 36);
                        } else
                        {
                            bulletFlags[i] &= -5;
                            muzzleOffset = activeIndex != 0 ? 10 : (flags[activeIndex] & 0x10) == 0 ? 7 : 36;
                        }
                        bulletX[i] = (short)(playerX[activeIndex] + (short)muzzleOffset);
                        bulletY[i] = (short)(playerY[activeIndex] - ((flags[activeIndex] & 0x100) == 0 ? 10 : activeIndex != 0 ? 7 : 4));
                        bulletFrameIndex[i] = -1;
                        bulletOwners[i] = activeIndex;
                        cooldown = (byte)(activeIndex != 0 ? 7 : 5);
                        break;
                    }

                }
            }
        } else
	if(!isAnyKeyHeld(keyDown) )
        {
            flags[activeIndex] &= ~0x100;
        }
        // Runs only when messageState is not 1, no move happened, keyFire is not held, bit
        // 0x8 is set and no bit of 0x1fe2 is set
        if(messageState != 1 && !movedThisFrame && !isAnyKeyHeld(keyFire) && (flags[activeIndex] & 8) != 0 && (flags[activeIndex] & 0x1fe2) == 0 )
        {
            // Frame 25 or 11 is picked from bit 0x10 of actor 0's flags whatever activeIndex is
            animFrames[0] = (byte)((flags[0] & 0x10) == 0 ? 25 : 11);
            animFrames[1] = 22;
            frameIndices[0] = 0;
            frameIndices[1] = 0;
            flags[activeIndex] |= 0x4000;
        }
	}
        return;
    }
    private void playHitSound(int kind) {
            switch (kind) {
                case 0:
                case 1:
                case 28:
                    playSound(11);
                    break;
            }
    }

    private void playExplosionHitSound(int kind, int tick) {
           
                switch (kind) {
                    case 0:
                    case 1:
                    case 28:
                        // True on ticks divisible by 3, e.g. 0, 3, 6.
                        if (tick % 3 == 0) {
                            playSound(36);
                        }
                        break;
                }

    }

    private void switchCharacter() {
        updateHitBoxes();

        byte previousIndex = activeIndex;

        // Switch to the other character
        activeIndex++;
        // Alternates between characters 0 and 1.
        if (activeIndex > 1) activeIndex = 0;        
        
        playerSprites[0].reset();
        playerSprites[1].reset();
        
        playerSprites[activeIndex].setAnimation(0, 0, -1, -1);
        
        playerSprites[previousIndex].setSequence(0, 12, -1);
        // Clears keys so presses from before the swap do not act on the new character.
        resetInput();
    }
    public final void start() {
        // Starts only once; runState below 0 means not yet running.
        if (runState < 0) {
            // set up game canvas size
            canvasWidth = 128;
            canvasHeight = 128;

            long time = System.currentTimeMillis();
            if (random == null) {
                random = new Random(time);
            } else {
                random.setSeed(time);
            }

            runState = 0;

            new Thread(this).start();
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }
    
    private void enterFullScreen() {
        setFullScreenMode(true);

        // setCurrent is only called when this canvas is not already shown.
        if ((display != null) && (display.getCurrent() != this))
        {
            display.setCurrent(this);
        }       
    }

    public final void run() {
        try {
            enterFullScreen();

            paintBlocked = false;
            while (runState >= 0) { // runState < 0 means quit
                // Sleep the rest of the frame budget, at least 1 ms; frameDelay 66 gives about 15
                // frames a second.
                if (!paused) {
                    repaint();
                    justResumed = false;
                    long now = System.currentTimeMillis();
                    // If frameStart lies ahead of the clock, it is pulled back so elapsed time is
                    // never negative.
                    frameStart = Math.min(frameStart, now);
                    Thread.sleep(Math.max(1L, frameDelay - (now - frameStart)));
                    frameStart = System.currentTimeMillis();
                    continue;
                }
                frameStart = Math.min(frameStart, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
            runState = -1;
        }
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        // Guard against a nested or concurrent paint while a frame is in progress.
        if ((paused) || (paintBlocked)) {
            return;
        }
        paintBlocked = true;

        // Latch this frame's key sets; pending presses and keysUp are cleared so each press counts
        // once, while keysDown stays set.
        pressedKeys = pendingPressed;
        releasedKeys = keysUp;
        heldKeys = keysDown;
        pendingPressed = 0;
        keysUp = 0;

        // while input is blocked, all key states are dropped
        if (inputBlockTime > 0) {
            // Integer.MAX_VALUE blocks input until cleared elsewhere; other values count down by
            // the previous frame's delta.
            if (inputBlockTime != Integer.MAX_VALUE) {
                inputBlockTime -= frameDelta;
            }
           
            resetInput();
        }

        // sync frame via system timer
        {
            currentTime = System.currentTimeMillis();
            frameDelta = (int)(currentTime - frameStartTime);

            // Clamp to 0..1000 ms so a clock change or a long pause cannot produce a huge or
            // negative step.
            if (frameDelta < 0)
                {
                frameDelta = 0;
            }

            if (frameDelta > 1000) {
                frameDelta = 1000;
            }

            frameStartTime = currentTime;
            
            elapsedTime += frameDelta;

            tickCount++;
        }

        // Tick
        try {
            bufferGraphics = g; 
            screenGraphics = g;
            stepFrame();
        }
        catch (Exception ex) {
            runState = -1;
        }

        paintBlocked = false;
    }

    public final void keyPressed(int code) {
        // The mapped value is a bit index; unmapped keys give 0 and so set bit 0.
        int keyBit = 1 << getKeyMapping(code);
        pendingPressed |= keyBit;
        keysDown |= keyBit;
    }

    private static void putKeyMapping(boolean isService, int key, int mapped) {
        Integer integer = new Integer(key);
        Hashtable table = keyCodeMap;

        if (table.get(integer) != null) {
            table.remove(integer);
        }

        table.put(integer, new Integer(mapped));
    }

    private static byte getKeyMapping(int code) {
        // Negative device key codes are folded to positive before lookup.
        if (code < 0) {
            code = -code;
        }

        Integer integer = new Integer(code);

        if (keyCodeMap == null) {
            return 0;
        }
        // keyCodeMap is checked before gameActionMap, so its entry wins for the same code.
        Integer mapped = (Integer) keyCodeMap.get(integer);

        if (mapped != null) {
            return mapped.byteValue();
        }

        Integer action = (Integer) gameActionMap.get(integer);

        if (action != null) {
            return action.byteValue();
        }

        return 0;
    }

    public static void resetInput() {
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        keysDown = 0;
        pendingPressed = 0;
        keysUp = 0;
    }

    private static boolean isHeld(int bit) {
        if ((heldKeys & (1 << bit)) != 0) {
            return true;
        }

        return false;
    }    

    private static int highestReleasedBit() {
        
        if (releasedKeys == 0) {
            return -1;
        }

        // Only bits 0..keyBitCount-1 are scanned (0..23 at the default 24); returns -1 when none is
        // set.
        int i = keyBitCount;

        while (--i >= 0) {
            if ((releasedKeys & (1 << i)) != 0) {
                return i;
            }
        }

        return -1;
    }
    
    private static boolean wasPressed(int bit) {
        if ((pressedKeys & (1 << bit)) != 0) {
           return true;
       }

       return false;
    }    

    // ---------------------------------------------------------------------
    private static byte[] loadCompressedData(int id) {
        byte[] blob = null;
        int length = seekTo(id);

        if (compressedFlag) {
            try {
                // one spare byte, set to 0xFF before decoding
                byte[] compressed = new byte[length + 1];

                readFully(resourceStream, compressed, 0, length);

                // uncompressed size, little-endian after the property bytes
                int unpackSize = 0;
                // Only the low four bytes of the eight-byte size field are used, so the output
                // must fit in an int-sized array.
                for (int i = 0; i < 4; i++) {
                    unpackSize += (compressed[i + 5] & 0xFF) << (i << 3);
                }

                // initialize LZMA state
                int properties = compressed[0] & 0xFF;
                // The property byte packs (posBits * 5 + litPosBits) * 9 + litCtx; e.g. 0x5D = 93
                // gives posStateBits 2, literalPosBits 0, literalCtx 3.
                int posStateBits = properties / (9 * 5);
                int remainder = properties % (9 * 5);
                int literalPosBits = remainder / 9;
                int literalCtx = remainder % 9;
                // Probability table size grows with the literal context; e.g. litCtx 3, litPos 0
                // gives 0x736 + 0x1800 = 7990 entries.
                int probabilityCount = (0x736 + (0x300 << (literalCtx + literalPosBits)));
                lzmaOutput = new byte[unpackSize];
                lzmaProbs = new short[probabilityCount];
                int probabilityBytes = probabilityCount << 1;
                int probabilityTotal = 0x736 + (0x300 << (literalCtx + literalPosBits));

                // internal state variables
                int state = 0;
                int lastByte = 0;
                int output = 0;
                boolean wasMatch = false;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;

                int posStateMask = (1 << (posStateBits)) - 1;
                int literalMask = (1 << (literalPosBits)) - 1;

                int len = 0;
                // decode setup
                if (probabilityBytes >= probabilityTotal << 1) {
                    int i = 0;

                    // initialize probabilities
                    for (i = 0; i < probabilityTotal; i++) {
                        // 1024 is half of the 2048 scale, so every bit starts as equally likely.
                        lzmaProbs[i] = 1024;
                    }
                    lzmaInput = compressed;
                    lzmaInputLength = compressed.length;
                    lzmaInputPos = 13;
                    lzmaCode = 0;
                    lzmaRange = 0xffffffffL;
                    // The spare byte means a normalization read just past the last stream byte
                    // stays inside the array and yields 0xFF.
                    lzmaInput[lzmaInputLength - 1] = (byte) 0xff;

                    // The range coder's code value comes from the 5 bytes after the 13-byte header
                    // (5 property bytes plus 8 size bytes); range starts at 0xFFFFFFFF.
                    for (i = 0; i < 5; i++) {
                        lzmaCode = ((lzmaCode << 8) | (lzmaInput[lzmaInputPos++] & 0xFF));
                    }

                    // output decoding
                    while (output < unpackSize) {
                        int pos_state = output & posStateMask;
                        // literal or match
                        if (GameCanvas.decodeBit(0x000 + (state << 4) + pos_state) == 0) {
                            // decode literal
                            int literalBase = 0x736 + (((output & literalMask) << literalCtx)
                                    + ((lastByte & 0xFF) >> (8 - literalCtx))) * 0x300;
                            // States 0-6 follow a literal, 7-11 follow a match or repeat; after a
                            // literal, 0-3 become 0, 4-9 drop by 3, 10-11 drop by 6.
                            if (state + 0x000 < 4) {
                                state = 0x000;
                            } else if (state + 0x000 < 10) {
                                state -= 0x000 + 3;
                            } else {
                                state -= 0x000 + 6;
                            }

                            if (wasMatch) {
                                // literal decoded against the byte at the last match distance
                                byte matchByte = lzmaOutput[output - rep0];
                                int symbol = 1;
                                int matchBit = 0;

                                do {
                                    matchBit = (matchByte >> 7) & 1;
                                    matchByte <<= 1;
                                    // While the decoded bits agree with the match byte, the
                                    // probabilities selected by that match bit are used; after the
                                    // first mismatch the plain tree takes over below.
                                    int bit = GameCanvas.decodeBit(literalBase + ((matchBit + 1) << 8) + symbol);
                                    symbol = (symbol << 1) | bit;
                                    if (matchBit != bit) {
                                        break;
                                    }
                                } while (symbol < 256);

                                while (symbol < 256) {
                                    symbol = (symbol << 1) | GameCanvas.decodeBit(literalBase + symbol);
                                }
                                lastByte = symbol & 0xFF;
                                wasMatch = false;
                            } else {
                                // literal
                                lastByte = 1;
                                while (true) {
                                    lastByte = (lastByte << 1) | GameCanvas.decodeBit(literalBase + lastByte);
                                    if (lastByte >= 256)
                                        break;
                                }
                                lastByte &= 0xFF;
                            }

                            lzmaOutput[output++] = (byte) lastByte;
                        } else {
                            wasMatch = true;
                            // repeated match or new match
                            if (GameCanvas.decodeBit(state + 0x0c0) == 1) {
                                if (GameCanvas.decodeBit(state + 0x0cc) == 0) {
                                    // short repeat: a single byte at the last distance
                                    if (GameCanvas.decodeBit(
                                            0x0f0 + (state << 4) + pos_state) == 0) {
                                        // A single-byte repeat moves to state 9 or 11; it copies
                                        // one byte and skips the length decoder.
                                        state = state < 7 ? (8 + 0x001) : (10 + 0x001);
                                        lastByte = lzmaOutput[output - rep0] & 0xFF;
                                        lzmaOutput[output++] = (byte) lastByte;
                                        continue;
                                    }
                                }
                                // long repeat
                                else {
                                    int dist;
                                    if (GameCanvas.decodeBit(state + 0x0d8) == 0) {
                                        dist = rep1;
                                    } else {
                                        if (GameCanvas.decodeBit(state + 0x0e4) == 0) {
                                            dist = rep2;
                                        } else {
                                            dist = rep3;
                                            // Used distances move to the front of the four-entry
                                            // history; the others shift down one slot.
                                            rep3 = rep2;
                                        }
                                        rep2 = rep1;
                                    }
                                    rep1 = rep0;
                                    rep0 = dist;
                                }

                                // Repeat lengths use their own length model at 0x534; the match
                                // path below uses 0x332.
                                len = decodeLength(0x534, pos_state);
                                state = state < 7 ? 0x008 : (10 + 0x001);
                            }
                            // normal match
                            else {
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                len = decodeLength(0x332, pos_state);

                                state = state < 7 ? 0x007 : (10 + 0x000);
                                // Distance slot context is the length clamped to 0..3, so all long
                                // matches share one slot model.
                                int len_state = len < 4 ? len
                                        : 3;
                                int posSlot = GameCanvas.decodeBits(
                                        0x1b0 + (len_state << 6),
                                        6);
                                if (posSlot >= 4) {
                                    // For slot 4 and up, the top two bits are 1 and slot&1,
                                    // followed by footer_bits more bits; e.g. slot 9 gives base 24
                                    // plus 3 bits, 24..31.
                                    int footer_bits = (posSlot >> 1) - 1;
                                    rep0 = (2 | (posSlot & 1)) << footer_bits;
                                    if (posSlot < 14) {
                                        rep0 += GameCanvas.decodeReverseBits(
                                                0x2b0 + rep0 - posSlot - 1,
                                                footer_bits);
                                    } else {
                                        // direct bits above the aligned low nibble
                                        long range = lzmaRange;
                                        long code = lzmaCode;
                                        int directBits = 0;
                                        // Large distances take fixed-probability bits straight
                                        // from the range coder, high bit first, then four modelled
                                        // align bits at 0x322.
                                        for (i = footer_bits - 4; i > 0; i--) {
                                            range >>= 1;
                                            directBits <<= 1;

                                            if (code >= range) {
                                                code -= range;
                                                directBits |= 1;
                                            }

                                            if (range < 1 << 24) {
                                                range <<= 8;
                                                code = ((code << 8) | (lzmaInput[lzmaInputPos++] & 0xFF));
                                            }
                                        }
                                        lzmaRange = range;
                                        lzmaCode = code;
                                        rep0 += (directBits << 4);
                                        rep0 += GameCanvas.decodeReverseBits(0x322, 4);
                                    }
                                } else {
                                    rep0 = posSlot;
                                }
                                // Stored distances are zero-based, so the slot 9 example becomes
                                // 25..32 bytes back.
                                rep0++;
                            }

                            {
                                // Copy length is 2 to 273; the copy stops at unpackSize so output
                                // never overruns the buffer.
                                int remaining = 2 + len;
                                do {
                                    // Byte-by-byte copy lets a distance shorter than the length
                                    // repeat a pattern, e.g. distance 1 fills a run of one byte.
                                    lastByte = (lzmaOutput[output - rep0] & 0xFF);
                                    lzmaOutput[output++] = (byte) lastByte;
                                } while (--remaining > 0 && output < unpackSize);

                                continue;
                            }
                        }
                    }

                }

                lzmaProbs = null;
                lzmaInput = null;

                System.gc();
                // The stream position is only advanced on success; on any exception blob stays
                // null and null is returned.
                streamOffset += length;
                blob = lzmaOutput;
                lzmaOutput = null;
            } catch (Exception ex) {
            }
        } else {
            blob = new byte[length];

            readFully(blob, 0, blob.length);
        }

        return blob;
    }

    private static void loadSegmentIndex() {
        // The last segment runs up to packEntryCount; others end where the next segment starts.
        int entryCount = currentSegment == segmentTotal - 1 ? (packEntryCount - segmentStarts[currentSegment])
                : (segmentStarts[currentSegment + 1] - segmentStarts[currentSegment]);

        // One offset more than the entry count so the last entry's size can be computed.
        entryOffsets = new int[entryCount + 1];

        for (int i = 0; i < entryCount + 1; i++) {
            entryOffsets[i] = ((readUnsignedByte() & 255)
                    | ((readUnsignedByte() & 255) << 8)
                    | ((readUnsignedByte() & 255) << 16)
                    | ((readUnsignedByte() & 255) << 24));
        }
    }


    private static void openResource(String url) {
        streamSource = 1;

        // The header is only read again when a different url (or null) is given.
        if ((baseUrl == null) || (url == null) || (url.compareTo(baseUrl) != 0)) {
            resetStream();
            baseUrl = url;
            readBuffer = null;
            resourceOffset = 0;
            resourceStream = openStream(baseUrl);
            
            packEntryCount = (short)readUnsignedShort();
            int i;
            segmentStarts = new short[segmentTotal = (short)readUnsignedShort()];
            
            for (i = 0; i < segmentTotal; i++) {
                segmentStarts[i] = (short)readUnsignedShort();
            }
            
            currentSegment = 0;
            loadSegmentIndex();
        }
    }

    // streamSource 3 reads from readBuffer, streamSource 1 from the jar
    private static InputStream openStream(String path) {
        InputStream stream = null;
        int source = streamSource;

        if (source == 3) {
            stream = new ByteArrayInputStream(readBuffer, resourceOffset, readBuffer.length
                    - resourceOffset);
        }
               
        else if (source != 2 && source == 1) {
            stream = "".getClass().getResourceAsStream(path);
        }

        return stream;
    }

    private static void resetStream() {
        closeStream();

        if (streamSource == 3) {
            readBuffer = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {}
            resourceStream = null;
        }

        streamOffset = 0;
    }

    private static int seekTo(int index) {
        int segment = segmentTotal - 1;
        
        // Picks the last segment whose first entry is at or before index; segmentStarts must be
        // ascending.
        for (; segment >= 0 && segmentStarts[segment] > index; segment--);

        if (currentSegment != segment) {
            currentSegment = segment;
            resetStream();
            
            if (currentSegment == 0) {
                // Segment 0 begins with the file header, so clearing baseUrl forces openResource
                // to reread the header and its entry offsets.
                String url = baseUrl;
                baseUrl = null;
                openResource(url);
            } else {
                resourceStream = openStream(baseUrl + '.' + currentSegment);
                loadSegmentIndex();
            }
        } else if (resourceStream == null) {
                     if (currentSegment == 0){
                         String url = baseUrl;
                         baseUrl = null;
                         openResource(url);
                     }
                     else
                         resourceStream = openStream(baseUrl + '.' + currentSegment);             
        }

        // Entry offsets are absolute file positions; an entry's size is the next offset minus its
        // own.
        int offset = index - segmentStarts[currentSegment];
        int filePos = entryOffsets[offset];
        int fileSize = entryOffsets[offset + 1] - entryOffsets[offset];

        if (streamOffset != filePos) {
            // A backward seek cannot rewind the stream, so it is reopened and filePos is skipped
            // from the start.
            if (streamOffset > filePos) {
                closeStream();
                if (currentSegment == 0)
                    resourceStream = openStream(baseUrl);
                else
                    resourceStream = openStream(baseUrl + '.' + currentSegment);

            } else {
                filePos -= streamOffset;
            }

            skipBytes(filePos);
        }

        compressedFlag = false;

        // The first byte of every non-empty entry is a flag; values of 127 and up mark compressed
        // data, and the returned size excludes the flag.
        if (fileSize > 0) {
            lastFlag = readUnsignedByte() & 0xFF;

            if (lastFlag >= 127) {
                lastFlag -= 127;
                compressedFlag = true;
            }

            fileSize--;
        }

        return fileSize;
    }

    private static byte[] loadData(int id) {
        return loadCompressedData(id);
    }

    private static void skipBytes(int n) {
        if (n != 0) {
            if (streamSource == 3) {
                // In-memory streams skip directly, so streamOffset is advanced here instead of
                // through readFully.
                streamOffset += n;
                try{
                    while(n>0){
                        n -= resourceStream.skip(n);
                    }
                }
                catch(Exception ex){
                    
                }
            } else {
                if (skipBuffer == null) {
                    skipBuffer = new byte[256];
                }

                // Jar streams are skipped by reading into a 256-byte scratch buffer in chunks.
                while (n > 256) {
                    readFully(skipBuffer, 0, 256);
                    n -= 256;
                }

                if (n > 0) {
                    readFully(skipBuffer, 0, n);
                }
            }
        }
    }

    private static int readUnsignedByte() {
        int i = 0;

        try {
            i = resourceStream.read();
        } catch (Exception e) {
        }

        // Counted even when read fails, keeping streamOffset in step with the file layout.
        streamOffset++;

        return i;
    }

    private static int readUnsignedShort() {
        return ((readUnsignedByte() & 255)
                | ((readUnsignedByte() & 255) << 8));
    }

    private static int readFully(byte[] b, int off, int len) {
        int pos = 0;
        int remaining = len;

        try {
            while (remaining > 0) {
                int read = resourceStream.read(b, pos, remaining);

                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }

        // Adds the requested length, not the count actually read.
        streamOffset += len;

        return len;
    }

    // Helper routines
    private static int decodeBit(int index) {
        // bound = (range >> 11) * prob with prob on an 11-bit scale; code below bound is a 0 and
        // raises prob by 1/32 of the gap to 2048.
        long bound = (lzmaRange >> 11) * lzmaProbs[index];
        if (lzmaCode < bound) {
            lzmaRange = bound;
            lzmaProbs[index] += (2048 - lzmaProbs[index]) >> 5;

            // Range is kept at 2^24 or above by shifting in one input byte whenever it drops
            // below.
            if (lzmaRange < 1 << 24) {
                lzmaCode = ((lzmaCode << 8) | (lzmaInput[lzmaInputPos++] & 0xFF));
                lzmaRange <<= 8;
            }

            return 0;
        }
        lzmaRange -= bound;
        lzmaCode -= bound;
        lzmaProbs[index] -= (lzmaProbs[index] >> 5);

        if (lzmaRange < 1 << 24) {
            lzmaCode = ((lzmaCode << 8) | (lzmaInput[lzmaInputPos++] & 0xFF));
            lzmaRange <<= 8;
        }

        return 1;
    }

    private static int decodeBits(int index, int numBits) {
        int symbol = 1;
        int i = numBits;

        for (; i > 0; i--) {
            // Bit tree walk: the leading 1 marks depth and is removed at the end, so band 6 yields
            // 0..63.
            symbol = (symbol << 1) + decodeBit(index + symbol);
        }

        return symbol - (1 << numBits);
    }

    /**
     * Lengths: choice bit 0 gives 0..7, choice2 0 gives 8..15 (both per position state), otherwise
     * 16..271 from an 8-bit tree.
     */
    private static int decodeLength(int index, int pos_state) {
        if (decodeBit(index) == 0) {
            return decodeBits(index + 0x002 + (pos_state << 3),
                    3);
        }

        if (decodeBit(index + 1) == 0) {
            return 0x008 + decodeBits(index + 0x080 + 2 + (pos_state << 3),
                    3);    				
       }

        return 0x010 + decodeBits(index + 0x080 + 2 + 0x080, 8);
    }

    private static int decodeReverseBits(int index, int numBits) {
        int node = 1;
        int symbol = 0;

        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(index + node);
            node = (node << 1) + bit;
            // Bits arrive lowest first, so the tree index and the returned value are built in
            // opposite orders.
            symbol |= (bit << i);
        }

        return symbol;
    }
        
    public static final void intersectClip(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public static final void setClipRegion(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }


    public static final void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRectAt(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static final void drawRectAt(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    // ========================================================================
    // Text, drawn with the bitmap fonts in fonts[]
    // ========================================================================

    static Sprite2 loadSprite(int id, boolean unused1, boolean unused2) {
        return new Sprite2(loadCompressedData(id));
    }

    // The font frame is the colour the font draws in
    static void setFontFrame(int font, int frame) {
        fonts[font].setStyle(frame);
    }

    static int getFontFrame(int font) {
        return fonts[font].palette;
    }

    static int getFontHeight(int font) {
        return fonts[font].glyphHeight;
    }

    static int measureText(String text, int font) {
        return fonts[font].stringWidth(text, 0, text.length());
    }

    private static void drawTextSimple(Graphics g, String text, int x, int y, int anchor) {
        fonts[0].drawString(g, text, x, y, anchor, 0, text.length());
    }

    // Align 1 centres the line in x..x + width; other values set it at x
    static void drawAlignedText(Graphics g, String text, int x, int y, int width, int align, int font) {
        if ((align & 1) != 0) {
            fonts[font].drawString(g, text, x + (width >> 1), y, Graphics.HCENTER | Graphics.TOP, 0, text.length());
        } else {
            fonts[font].drawString(g, text, x, y, Graphics.LEFT | Graphics.TOP, 0, text.length());
        }
    }

    static void drawTextCentered(Graphics g, String text, int x, int y, int width, int height, int align, int font) {
        drawAlignedText(g, text, x, y + (height - getFontHeight(font) >> 1), width, align, font);
    }

    // A line too wide for width scrolls left by speed / 10 pixels a tick, gap pixels between
    // its repeats, clipped to width
    static void drawScrollingText(Graphics g, String text, int x, int y, int width, int align, int font, int tick, int gap, int speed) {
        int textWidth = measureText(text, font);
        if (textWidth <= width) {
            drawAlignedText(g, text, x, y, width, align, font);
            return;
        }
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        intersectClip(g, x, y, width, getFontHeight(font));
        x -= tick * speed / 10 % (textWidth + gap);
        drawAlignedText(g, text, x, y, width, 0, font);
        drawAlignedText(g, text, x + textWidth + gap, y, width, 0, font);
        setClipRegion(g, clipX, clipY, clipW, clipH);
    }

    // Scroll arrow of height rows below y, pointing up (dir 0) or down (dir 1)
    static void drawArrow(Graphics g, int x, int y, int dir, int height, int color) {
        g.setColor(color);
        for (int i = 0; i < height; i++) {
            int half = dir == 0 ? i : height - 1 - i;
            drawLineAt(g, x - half, y + i, x + half, y + i);
        }
    }

    static String[] wrapText(String text, int width, int font, int maxLines) {
        short[] lines = fonts[font].wrapText(text, width, false);
        String[] result = new String[Math.min(lines[0], maxLines)];
        for (int i = 0; i < result.length; i++) {
            result[i] = text.substring(lines[2 * i + 1], lines[2 * i + 2]);
        }
        return result;
    }
    
    public static final void drawRgbData(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean hasAlpha, int transform) {
        if (transform != 0) {
                // a quarter turn swaps the frame's width and height
                if ((transform & 4) != 0) {
                    int temp = width;
                    width = height;
                    height = temp;
                    scanLength = width;
                }

                rgb = Sprite2.transform(rgb, width, height, transform);
            }
            if (g == bufferGraphics) {
                drawRgbClipped(
                        g,
                        canvasWidth,
                        canvasHeight,
                        rgb,
                        scanLength,
                        offset % scanLength,
                        offset / scanLength,
                        x,
                        y,
                        width,
                        height,
                        hasAlpha);
            } else {
                drawRgbClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), rgb, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, hasAlpha);
            }
                
    }
    
        private static void drawRgbClipped(Graphics g, int clipRight, int clipBottom, int[] rgb, int scanLength, int frameX, int frameY, int x, int y, int width, int height, boolean hasAlpha) {

                int drawWidth = width;
                int drawHeight = height;
                int drawX = x;
                int drawY = y;
                int rgbOffset = frameX + frameY * scanLength;
                if (g == bufferGraphics) {
                        // Manual clipping applies only to the buffer graphics; other targets rely
                        // on their own clip.
                        if (drawX >= clipRight || drawX + drawWidth <= 0 || drawY >= clipBottom || drawY + drawHeight <= 0)
                                return;
                        // Off-screen left edge: start further into the row and narrow the width,
                        // e.g. x -5 and width 20 give offset +5, width 15, x 0.
                        if (drawX <= 0) {
                                rgbOffset -= drawX;
                                drawWidth += drawX;
                                drawX = 0;
                        }
                        if (drawX + drawWidth >= clipRight)
                                drawWidth = clipRight - drawX;
                        if (drawY + drawHeight >= clipBottom)
                                drawHeight = clipBottom - drawY;
                        if (drawY <= 0) {
                                rgbOffset -= drawY * scanLength;
                                drawHeight += drawY;
                                drawY = 0;
                        }
                }
                g.drawRGB(rgb, rgbOffset, scanLength, drawX, drawY, drawWidth, drawHeight, hasAlpha);
            }


        public static short readShort(byte[] block, int pos) {
            // Little-endian signed 16-bit value.
            return (short)((block[pos++] & 0xff) | ((block[pos] & 0xff) << 8));
        }

    // ========================================================================
    // Binary resource deserialization
    // ========================================================================

    /**
     * Reads a (possibly nested) array from a binary resource stream.
     * The header byte holds the element type in its low three bits (0 byte, 1 short, 2 int,
     * higher values an array of arrays whose element type is in the low two bits), a flag for
     * a 16-bit length in bit 3 and the stored value width in the high nibble (0 bytes, 1 shorts,
     * otherwise ints; for arrays of arrays, 2 means the elements are one-dimensional).
     */
    private static Object readObject(InputStream is) {
        Object obj = null;
        try {
            int header = readUnsignedByte(is);
            int valueType = header >> 4;
            int baseType = header & 7;
            int length;
            if ((header & 8) != 0) {
                // A set bit 3 allows lengths up to 65535 instead of 255.
                length = readShort(is);
            } else {
                length = readUnsignedByte(is);
            }
            switch (baseType) {
                case 0: {
                    byte[] arr = new byte[length];
                    for (int i = 0; i < length; i++) {
                        arr[i] = (byte) readUnsignedByte(is);
                    }
                    obj = arr;
                    break;
                }
                case 1: {
                    short[] arr = new short[length];
                    if (valueType == 0) {
                        for (int i = 0; i < length; i++) {
                            // Byte-width values are sign-extended by the byte cast, so a stored
                            // 0xFF becomes -1, not 255.
                            arr[i] = (byte) readUnsignedByte(is);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            arr[i] = (short) readShort(is);
                        }
                    }
                    obj = arr;
                    break;
                }
                case 2: {
                    int[] arr = new int[length];
                    if (valueType == 0) {
                        for (int i = 0; i < length; i++) {
                            arr[i] = (byte) readUnsignedByte(is);
                        }
                    } else if (valueType == 1) {
                        for (int i = 0; i < length; i++) {
                            // The short cast sign-extends, so a stored 0xFFFF reads as -1.
                            arr[i] = (short) readShort(is);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            arr[i] = readInt(is);
                        }
                    }
                    obj = arr;
                    break;
                }
                default: {
                    Object[] arr;
                    switch (baseType & 3) {
                        case 0:
                            // A value width of 2 here means the elements are one-dimensional
                            // arrays; any other value makes them two-dimensional. Each element
                            // carries its own header.
                            arr = (valueType == 2) ? (Object[]) new byte[length][] : new byte[length][][];
                            break;
                        case 1:
                            arr = (valueType == 2) ? (Object[]) new short[length][] : new short[length][][];
                            break;
                        default:
                            arr = (valueType == 2) ? (Object[]) new int[length][] : new int[length][][];
                            break;
                    }
                    for (int i = 0; i < length; i++) {
                        arr[i] = readObject(is);
                    }
                    obj = arr;
                    break;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // Any failure inside this call returns null, because obj is only assigned once an array is
        // complete. A failed nested read leaves null in the parent's slot while the parent carries
        // on.
        return obj;
    }

    private static int readUnsignedByte(InputStream is) throws IOException {
        int b = is.read();
        // Only bytes actually delivered are counted; end of stream (-1) is passed on uncounted.
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    private static int readShort(InputStream is) throws IOException {
        // Little-endian unsigned 16-bit: bytes 0x34 0x12 give 0x1234. The result is 0..65535 and
        // only becomes signed where a caller casts it to short.
        return (readUnsignedByte(is) & 0xFF) | ((readUnsignedByte(is) & 0xFF) << 8);
    }

    private static int readInt(InputStream is) throws IOException {
        return (readUnsignedByte(is) & 0xFF) | ((readUnsignedByte(is) & 0xFF) << 8)
                | ((readUnsignedByte(is) & 0xFF) << 16) | ((readUnsignedByte(is) & 0xFF) << 24);
    }

    private static int readFully(InputStream is, byte[] arr, int ofs, int len) {
        try {
            int remaining = len;
            int totalRead = 0;
            while (remaining > 0) {
                int read = is.read(arr, totalRead, remaining);
                remaining -= read;
                totalRead += read;
            }
        } catch (Exception e) {
            // ignore
        }
        // Counts the requested length, whatever the loop read.
        bytesRead += len;
        return len;
    }

    // ========================================================================
    // Compact string table — binary format: [int count][int offsets...][byte data...]
    // ========================================================================

    /**
     * Load compact string table from binary stream.
     * Stream format: [int count][int offset[1]...offset[count]][byte data...]; offset[0] is 0.
     */
    private static int readStringTable(InputStream is) {
        try {
            stringCount = readInt(is);
            // One extra slot lets string i span offsets[i] to offsets[i+1]. Slot 0 stays 0 and the
            // last offset is the text length.
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readInt(is);
            }
            stringBytes = new byte[stringOffsets[stringCount]];
            readFully(is, stringBytes, 0, stringBytes.length);
        } catch (Exception e) {
            // ignore
        }
        // Bytes consumed are the text plus one int each for the count and the offsets. + binds
        // tighter than <<, so a count of 3 with 40 text bytes returns 40 + (4 << 2) = 56.
        return stringBytes.length + (stringCount + 1 << 2);
    }

    static String getString(int index) {
        try {
            int len = stringOffsets[index + 1] - stringOffsets[index];
            if (len == 0) {
                // An empty span yields null, never "".
                return null;
            }
            return new String(stringBytes, stringOffsets[index], len, encoding);
        } catch (Exception e) {
            return null;
        }
    }

    private static void clearStrings() {
        // Cached strings are dropped along with the offset and text tables.
        if (encodedStrings != null) {
            for (int i = 0; i < stringCount; i++) {
                encodedStrings[i] = null;
            }
            encodedStrings = null;
        }
        stringOffsets = null;
        stringBytes = null;
        stringCount = 0;
    }

    // ========================================================================
    // RMS (Record Store) helpers
    // ========================================================================

    private static void closeRecordStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
            recordStore = null;
        }
    }

    private static void openRecordStore(String rsName) throws RecordStoreException {
        // Opened with create set to true, so even a read creates an empty store.
        recordStore = RecordStore.openRecordStore(rsName, true);
    }

    private static byte[] readRecord(String rsName) {
        byte[] data = null;
        try {
            openRecordStore(rsName);
            if (recordStore.getNumRecords() > 0) {
                // All data lives in record 1.
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException ex) {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(ex);
            data = null;
        }
        // The store is closed on every path. Null means either no record or a read failure.
        closeRecordStore();
        return data;
    }

    private static void writeRecord(String rsName, byte[] data, int length) {
        try {
            openRecordStore(rsName);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                // The first record added to a fresh store gets id 1, which readRecord expects.
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException ex) {
        }
        closeRecordStore();
    }

    private void saveGame(byte type) {
        // One byte a field, in the order loadGame reads them back
        byte[] data = type == 0 ? new byte[]{soundLevel, (byte) (firstRun ? 1 : 0)}
                : new byte[]{highestLevel, grenadeCount, lives, doorIndex, (byte) (forceFirst ? 1 : 0), (byte) (saveExists ? 1 : 0)};
        writeRecord(recordNames[type], data, data.length);
    }

    private static boolean loadRecord(String rsName) {
        return (recordBytes = readRecord(rsName)) != null;
    }

    private static byte readByte() {
        return recordBytes[recordPos++];
    }

    private static boolean readBoolean() {
        return readByte() != 0;
    }

    // ========================================================================
    // Graphics utility — solid color fill and gradient drawing
    // ========================================================================

    public static void fillColorBuffer(int color) {
        // The 256-entry buffer is one 16x16 tile of a single color and is refilled only when the
        // color changes. It must be filled before fillClipped uses it.
        if (color != fillValue || colorBuffer == null) {
            fillValue = color;
            if (colorBuffer == null) {
                colorBuffer = new int[256];
            }
            for (int i = 256; i > 0; i--) {
                colorBuffer[i - 1] = color;
            }
        }
    }

    public static void fillClipped(Graphics g, int x, int y, int w, int h) {
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // Intersects the rectangle with the current clip. For example, x 10 and w 50 against a
        // clip of 0..40 give drawX 10 and drawW 30.
        int drawX = (x > clipX) ? x : clipX;
        int drawY = (y > clipY) ? y : clipY;
        int drawW = ((x + w < clipX + clipW) ? (x + w) : (clipX + clipW)) - drawX;
        int drawH = ((y + h < clipY + clipH) ? (y + h) : (clipY + clipH)) - drawY;
        if (drawW <= 0 || drawH <= 0) {
            return;
        }
        setClipRegion(g, drawX, drawY, drawW, drawH);
        // Below 256 pixels the area fits the buffer, read with a scan length of drawW.
        if (drawW * drawH < 256) {
            drawRgbData(g, colorBuffer, 0, drawW, drawX, drawY, drawW, drawH, true, 0);
        } else {
            // Larger areas are covered in 16x16 tiles of the 256-entry buffer
            int endX = drawX + drawW;
            int endY = drawY + drawH;
            for (int px = drawX; px < endX; px += 16) {
                for (int py = drawY; py < endY; py += 16) {
                    drawRgbData(g, colorBuffer, 0, 16, px, py, 16, 16, true, 0);
                }
            }
        }
        // The caller's clip is put back.
        setClipRegion(g, clipX, clipY, clipW, clipH);
    }

    public static void drawGradient(int x, int y, int w, int h, int colorFrom, int colorTo, int direction) {
        int r1 = (colorFrom >> 16) & 0xFF, g1 = (colorFrom >> 8) & 0xFF, b1 = colorFrom & 0xFF;
        int r2 = (colorTo >> 16) & 0xFF, g2 = (colorTo >> 8) & 0xFF, b2 = colorTo & 0xFF;
        int dr = r2 - r1, dg = g2 - g1, db = b2 - b1;
        int x2 = x + w - 1;
        int y2 = y + h - 1;
        // Channels are kept in 16.16 fixed point. Going from 0 to 255 over 256 columns gives 255
        // steps and a step of 65536, exactly one level per column.
        int curR = r1 << 16, curG = g1 << 16, curB = b1 << 16;
        int steps, stepR, stepG, stepB, i;

        // RIGHT_TO_LEFT = 4
        if (direction == 4) {
            // Steps is w - 1, so w must be at least 2 or the division throws ArithmeticException.
            // The same holds for h in the vertical cases.
            steps = x2 - x;
            stepR = (dr << 16) / steps;
            stepG = (dg << 16) / steps;
            stepB = (db << 16) / steps;
            for (i = x2; i >= x; i--) {
                // -16777216 is 0xFF000000, an opaque alpha; >> 16 drops the fraction of each
                // channel.
                screenGraphics.setColor(-16777216 | ((curR >> 16) << 16) | ((curG >> 16) << 8) | (curB >> 16));
                drawLineAt(screenGraphics, i, y, i, y2);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
            // LEFT_TO_RIGHT = 8
        } else if (direction == 8) {
            steps = x2 - x;
            stepR = (dr << 16) / steps;
            stepG = (dg << 16) / steps;
            stepB = (db << 16) / steps;
            for (i = x; i <= x2; i++) {
                screenGraphics.setColor(-16777216 | ((curR >> 16) << 16) | ((curG >> 16) << 8) | (curB >> 16));
                drawLineAt(screenGraphics, i, y, i, y2);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
            // BOTTOM_TO_TOP = 16
        } else if (direction == 16) {
            steps = y2 - y;
            stepR = (dr << 16) / steps;
            stepG = (dg << 16) / steps;
            stepB = (db << 16) / steps;
            for (i = y2; i >= y; i--) {
                screenGraphics.setColor(-16777216 | ((curR >> 16) << 16) | ((curG >> 16) << 8) | (curB >> 16));
                drawLineAt(screenGraphics, x, i, x2, i);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
            // TOP_TO_BOTTOM = 32
        } else if (direction == 32) {
            steps = y2 - y;
            stepR = (dr << 16) / steps;
            stepG = (dg << 16) / steps;
            stepB = (db << 16) / steps;
            for (i = y; i <= y2; i++) {
                screenGraphics.setColor(-16777216 | ((curR >> 16) << 16) | ((curG >> 16) << 8) | (curB >> 16));
                drawLineAt(screenGraphics, x, i, x2, i);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
    }
}
