import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, SpanTables {
    private static byte[] dataBuffer;
    private static int dataOffset;
    private static String[] texts;
    private int currentSound;
    private static long lastSoundTime;
    private static Sound[] sounds;
    private static Sound activeSound;
    private static String currentMessage;
    public boolean messageShown;
    private static int displayMode;
    private static Graphics bufferGraphics;
    private boolean initialized;
    private byte[] keySequence;
    private byte sequenceIndex;
    private boolean cheatEnabled;
    private boolean godMode;
    private boolean unlockAll;
    private byte cheatCounter;
    private boolean debugMode;
    private static Sprite2[] sprites;
    private StringBuffer textBuffer;
    public byte[] levelData;
    public static Sprite2[] fontSprites;
    private static SpriteSet[] spriteSets;
    private Sprite2 logoSprite;
    private Sprite2 interfaceSprite;
    private int[][] tileMap;
    public byte difficulty;
    private boolean firstRun;
    private byte[] selection;
    public String statusText;
    private int scrollX;
    private int scrollY;
    private boolean loadingResources;
    private int stateTimer;
    private static byte gameState;
    private static byte menuState;
    private static byte nextScreen;
    private static byte gameVariant;
    private SelectList menuList;
    private MessageBox messageBox;
    private int menuOffset;
    private boolean soundOn;
    private long stateStartTime;
    private byte loadStep;
    private boolean fullRestart;
    private static byte currentLevel;
    private byte[][] mapLayers;
    private byte[][] objectLayers;
    public byte[][] trackData;
    private byte[][] decorData;
    private byte mapWidth;
    private byte mapHeight;
    private short tileSize;
    public long raceTime;
    private byte lap;
    private boolean raceFinished;
    private boolean[] playerFinished;
    private short[] playerX;
    private short[] playerY;
    public int[] playerScore;
    private byte lapCount;
    private byte checkpoint;
    private byte[][] waypointsX;
    private byte[][] waypointsY;
    private byte[][] waypointFlags;
    private short[] trailBuffer;
    private int trailLength;
    private byte currentPlayer;
    private boolean twoPlayerMode;
    private short[] playerSpeed;
    private short[] playerAngle;
    private short[] playerTargetSpeed;
    public boolean[] playerActive;
    private short[] playerDistance;
    private short[] playerLapTime;
    private byte[] playerGear;
    private byte[] playerFuel;
    private int[] playerInputFlags;
    private byte[] playerPosition;
    private byte[] playerLaps;
    private byte[][][] playerGhostData;
    private byte[] playerDamage;
    private byte[] playerBoost;
    private byte[] playerTarget;
    private byte[] playerAnimFrame;
    private byte[] playerAnimTimer;
    private byte[] playerState;
    private byte raceState;
    private boolean[] keyFlags;
    private short cameraX;
    public short cameraY;
    private short cameraTargetX;
    private short cameraTargetY;
    private short viewOffsetX;
    private short viewOffsetY;
    private int[] playerHealth;
    private int[] bestTimes;
    private byte zoomLevel;
    private byte maxZoom;
    private int bonusScore;
    private int[] playerBonus;
    private boolean showHud;
    private short[][][] playerWheelPositions;
    private Player[] players;
    private Player[] opponents;
    private Sprite[] effects;
    private Player leader;
    private Player focusedPlayer;
    private byte opponentCount;
    private short[] objectX;
    private short[] objectY;
    private byte[] objectType;
    private byte[] objectState;
    private byte[] objectFrame;
    private byte[] objectTimer;
    private byte objectCount;
    private int shakeX;
    private int shakeY;
    private int shakeTime;
    private int shakePower;
    private boolean shaking;
    private byte flashColor;
    private byte flashTime;
    private int countdownTime;
    private int countdownValue;
    private boolean countdownActive;
    public short[][][] replayData;
    private byte[] replayFlags;
    private boolean replayMode;
    private byte volume;
    private boolean muted;
    private byte tutorialStep;
    private boolean[] tutorialShown;
    private boolean tutorialActive;
    private byte[] unlockedLevels;
    private byte selectedLevel;
    private boolean levelUnlocked;
    private boolean[] trophies;
    private byte selectedCar;
    private byte selectedTrack;
    private String inputText;
    private short textX;
    private short textY;
    private boolean textScrolling;
    private short textScroll;
    private boolean textDone;
    private byte menuIndex;
    private byte menuTop;
    private int menuTimer;
    private boolean confirmShown;
    private boolean confirmResult;
    private boolean exitRequested;
    private String dialogTitle;
    private String dialogText;
    private byte dialogResult;
    private static boolean soundSupported;
    private static boolean vibraSupported;
    public static Image logoImage;
    private byte speedStep;
    private byte maxSpeedStep;
    private boolean optionsChanged;
    private boolean saveRequested;
    private static String version;
    private static int musicResumeTimer;
    private int pendingSound;
    private boolean soundQueued;
    private boolean vibrating;
    private int vibrateTime;
    private byte lastKey;
    private byte repeatKey;
    private boolean keyRepeat;
    private boolean resumeToMenu;
    private boolean exitConfirmed;
    private boolean loaded;
    private int loadDelay;
    public static boolean paused;
    public static int loadProgress;
    private static long resumeTime;
    private static boolean justResumed;
    private static Display display;
    private static boolean running;
    private static MIDlet midlet;
    private long lastFrameTime;
    public static int frameTime;
    private static long frameStartTime;
    public static GameCanvas instance;
    private static int keysHeld;
    private static int keysReleased;
    private static Hashtable keyCodeMap;
    private static Hashtable gameActionMap;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static boolean readFromBuffer;
    private static int bytesRead = 0;

    /**
     * Levels 1 and 5 give 3, level 8 gives 5, and every other value, including ones outside 1 to
     * 8, gives 4.
     */
    private static int getLevelSpeed() {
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

    private void checkPendingAction() {
        int action = 0;
        // Only the highest held key bit is used, so when several keys are held, the
        // highest-numbered one wins. Unlisted bits leave action at 0.
        switch (highestHeldBit()) {
            case 1: case 8: action = 21; break;
            case 2: case 14: action = 32; break;
            case 3: case 10: action = 23; break;
            case 4: case 12: action = 24; break;
            case 5: case 11: case 18: action = 25; break;
            case 19: action = 26; break;
        }

        /* Switch to the game screen when the platform accepts the action */
        if (!Platform.handleEvent(action)) {return;}
        // This state change happens only after the platform has accepted the action. Otherwise the
        // method returns before reaching it.
        nextScreen = 5; gameVariant = 97;
        restartLevel(false);
    }

    private static void paintOverlay(Graphics g) {
        Platform.paint(g);
    }

    private void showMessage(String text, int timeout) {
        currentMessage = text;
        messageShown = true;

        // The box is filled and then frozen before input is reset. The text is also kept in
        // currentMessage.
        messageBox.setContent(text, timeout, 115, 50, false);
        messageBox.freeze();
        resetInput();
    }

    private void clearMessage() {
        messageShown = false;
        // Hiding the message also returns menuState to 0.
        menuState = 0;
    }

    public GameCanvas(Object midletObject, Object displayObject) {
        instance = this;
        // A value of -1 marks that no load progress is being shown yet.
        loadProgress = -1;
        running = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        initState();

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
        lastFrameTime = frameStartTime;
        currentSound = -1;
        messageShown = false;
        initialized = false;
        // The values are internal key indexes from keyCodeMap. For example, 16 is '*' and 17 is
        // '#'. sequenceIndex tracks progress through the sequence.
        keySequence = new byte[]{16, 17, 7, 15, 13, 9, 17};
        sequenceIndex = 0;
        cheatEnabled = false;
        godMode = false;
        unlockAll = false;
        cheatCounter = 0;
        debugMode = false;
        textBuffer = null;
        tileMap = null;
        difficulty = 1;
        byte[] volumeSteps = {0, 20, 40, 60, 80, 100};
        firstRun = true;
        selection = new byte[2];
        statusText = null;
        scrollX = 0;
        scrollY = 0;
        loadingResources = true;
        messageBox = null;
        menuOffset = 0;
        soundOn = true;
        stateStartTime = 0L;
        loadStep = 0;
        fullRestart = false;
        new Random(System.currentTimeMillis());
        mapLayers = null;
        objectLayers = null;
        trackData = null;
        decorData = null;
        mapWidth = 0;
        mapHeight = 0;
        tileSize = 12;
        raceTime = 0L;
        lap = 0;
        raceFinished = false;
        playerFinished = new boolean[]{false, false};
        playerX = new short[2];
        playerY = new short[2];
        playerScore = new int[2];
        lapCount = 0;
        checkpoint = 0;
        waypointsX = null;
        waypointsY = null;
        waypointFlags = null;
        trailBuffer = new short[90];
        trailLength = 0;
        currentPlayer = 0;
        twoPlayerMode = false;
        playerSpeed = new short[2];
        playerAngle = new short[2];
        playerTargetSpeed = new short[2];
        playerActive = new boolean[2];
        playerDistance = new short[]{0, 0};
        playerLapTime = new short[]{0, 0};
        playerGear = new byte[]{0, 0};
        playerFuel = new byte[]{10, 10};
        playerInputFlags = new int[]{0, 0};
        short[] spanStartX = {SpanTables.spanX[0], SpanTables.spanX[1]};
        short[] spanStartY = {SpanTables.spanY[0], SpanTables.spanY[1]};
        playerPosition = new byte[]{0, 0};
        playerLaps = new byte[]{0, 0};
        playerGhostData = new byte[][][]{null, null};
        playerDamage = new byte[]{0, 0};
        playerBoost = new byte[]{0, 0};
        playerTarget = new byte[]{-1, -1};
        byte[] startOffsets = {17, 14};
        byte[] startRows = {12, 9};
        playerAnimFrame = new byte[]{0, 0};
        playerAnimTimer = new byte[]{0, 0};
        playerState = new byte[]{0, 0};
        raceState = 0;
        keyFlags = new boolean[8];
        cameraX = 0;
        cameraY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        viewOffsetX = 0;
        viewOffsetY = 0;
        playerHealth = new int[]{100, 100};
        bestTimes = new int[]{999, 999};
        zoomLevel = 1;
        maxZoom = 4;
        bonusScore = 0;
        playerBonus = new int[]{0, 0};
        showHud = true;
        playerWheelPositions = new short[2][8][2];
        players = null;
        opponents = null;
        effects = null;
        leader = null;
        focusedPlayer = null;
        opponentCount = 0;
        objectX = null;
        objectY = null;
        objectType = null;
        objectState = null;
        objectFrame = null;
        objectTimer = null;
        objectCount = 0;
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        shakePower = 0;
        shaking = false;
        flashColor = 0;
        flashTime = 0;
        countdownTime = 0;
        countdownValue = 0;
        int[] drawOrder = {0, 2, 1, 3};
        countdownActive = false;
        replayData = null;
        replayFlags = null;
        short[] replayCursor = {0, 0};
        replayMode = false;
        volume = 100;
        muted = false;
        tutorialStep = 0;
        tutorialShown = null;
        tutorialActive = false;
        unlockedLevels = null;
        selectedLevel = 0;
        levelUnlocked = false;
        trophies = null;
        selectedCar = 0;
        short[] textCursor = {0, 0};
        selectedTrack = 0;
        inputText = "";
        textX = 0;
        textY = 0;
        textScrolling = false;
        textScroll = 0;
        textDone = false;
        menuIndex = 0;
        menuTop = 0;
        menuTimer = 0;
        confirmShown = false;
        confirmResult = false;
        exitRequested = false;
        dialogTitle = null;
        dialogText = null;
        dialogResult = -1;
        speedStep = 2;
        maxSpeedStep = 4;
        optionsChanged = false;
        saveRequested = false;
        pendingSound = -1;
        soundQueued = false;
        vibrating = false;
        vibrateTime = -1;
        int[] barSteps = {0, 21, 42, 64};
        lastKey = -1;
        repeatKey = -1;
        keyRepeat = false;
        resumeToMenu = false;
        exitConfirmed = false;
        loaded = false;
        loadDelay = 2;
        registerKey(false, 50, 8);
        registerKey(false, 52, 10);
        registerKey(false, 54, 12);
        registerKey(false, 56, 14);
        registerKey(false, 53, 11);
        openResource("/3");
        logoSprite = loadSprite(0, true, true);
        byte[] logoData = loadCompressedData(1);
        logoImage = Image.createImage(logoData, 0, logoData.length);
        // The stream is reset after each resource is used, before the next openResource call.
        resetStream();

        readHeader((byte) 0);
        openResource("/1");
        sprites[0] = loadSprite(0, false, false);
        seekTo(1);
        // The counter is reset so that line 476 moves streamPosition by exactly the bytes this one
        // object used.
        bytesRead = 0;
        Object spriteObject;
        // The sprite data comes either from a packed buffer or straight from the stream. Only the
        // stream path moves streamPosition.
        if (readFromBuffer) {
            byte[] packedData = loadCompressedData(1);
            spriteObject = readObject(new ByteArrayInputStream(packedData));
        } else {
            spriteObject = readObject(resourceStream);
            streamPosition += bytesRead;
        }

        short[] spriteData = (short[]) spriteObject;
        sprites[0].setData(spriteData);
        resetStream();
        openResource("/5");
        interfaceSprite = loadSprite(3, true, true);

        gameState = 0;
        // The byte pair starts as (-1, -1), the same value restartLevel sets.
        setBytePair((byte) -1, (byte) -1);
        menuList = new GridSelectList(128, 128);
        menuList.init();
        ((BasicSelectList) menuList).selectedIndex = 0;
        messageBox = new MessageBox((byte) 0);
        messageBox.init();

        resetStream();
        version = midlet.getAppProperty("MIDlet-Version");
        midlet.getAppProperty("MIDlet-Name");
        Platform.init(GloftLPL2.instance, instance);
        soundSupported = Platform.isSoundSupported();
        vibraSupported = Platform.isVibraSupported();
    }

    public final void tick() {
        // The flag is only set, never cleared, here. resumeGame clears it.
        if (!paused) {paused = true;}
        if (gameState == 10) {GameMenu.setSelectedIndex((byte) 1);}
        if (gameState == 13) {GameMenu.setSelectedIndex((byte) 0);}
        // Whatever stopPlayback does to currentSound, the value from before is put back, so the
        // track that was active can be found again on resume.
        int savedSound = currentSound;
        stopPlayback();
        currentSound = savedSound;
        // Pausing in menu state 16 marks the game to return to the menu when it resumes.
        if (menuState == 16) {resumeToMenu = true;}
    }

    private void updateWaitTimer() {
        // If the wait timer is still going, just count down until we're at 0
        if (musicResumeTimer > 0) {musicResumeTimer -= frameTime; return;}
        // If there is no wait timer set we can abort the function early
        if (musicResumeTimer == -1) {return;}
        // We reached 0. Resume the music on screens that play it
        switch (nextScreen) {
            case 12, 1, 7, 5, 9, 15, 16, 14, 96 -> resumeMusicTrack();
            case 8 -> {
                if (gameVariant == 5) {
                    resumeMusicTrack();
                }
            }
            case 10 -> {
                if (gameVariant == 5 || gameVariant == 7) {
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
            // pause does not count the paused time as frameTime.
            resumeTime = System.currentTimeMillis();
            frameStartTime = resumeTime;
            lastFrameTime = resumeTime;
            paused = false;

            // State is set up again only on a real resume, where paused was true. justResumed
            // marks the first frame after it.
            initState();
            justResumed = true;
            resetInput();
        }
        // This runs even when the game was not paused, so the next updateWaitTimer call resumes
        // the music for the current screen straight away.
        musicResumeTimer = 0;
    }

    private void restartLevel(boolean sfx) {
        // The byte pair is cleared to -1 before the state changes to 4.
        setBytePair((byte) -1, (byte) -1);

        stateTimer = 0;
        // Loading starts again from step 0 each time, whatever step a previous load had reached.
        loadStep = 0;
        gameState = 4;
        fullRestart = sfx;

        // Playback is stopped only for a full restart. A plain restart leaves the current sound
        // playing.
        if (sfx) {stopPlayback();}
    }

    private void collectGarbage() {
        // The loading flag and progress are cleared around the collection, so -1 again means no
        // load is shown.
        loadingResources = false;
        System.gc();
        loadProgress = -1;
    }

    private void resetTimer() {
        stateTimer = 0;
    }

    public final void keyReleased(int keycode) {
        // The mapped key index becomes one bit in the key masks. Indexes in keyCodeMap reach 19,
        // so the shift stays inside an int.
        int keyBit = 1 << getKeyMapping(keycode);
        // The bit is set in keysReleased and cleared in keysHeld at the same time, so a key is
        // never left both held and released by this call.
        keysReleased |= keyBit;
        keysHeld &= ~keyBit;

        // The change only happens when flags 0x10 and 2 are both set. Bit 0x80 is cleared before
        // 0x40 is set, and other flag bits are kept.
        if ((playerInputFlags[currentPlayer] & 0x10) != 0 && (playerInputFlags[currentPlayer] & 2) != 0) {
            playerInputFlags[currentPlayer] &= ~0x80;
            playerInputFlags[currentPlayer] |= 0x40;
        }
    }

    // The low byte holds one key; a second key may be packed into the high byte.
    public static boolean isAnyKeyHeld(int arg0) {
        // For example, 0x0B0A tests keys 10 and 11, and 0x000A tests only key 10. A negative
        // argument gives a negative high part, so only the low byte is tested.
        int low = arg0 & 0xFF;
        final int high;
        if ((high = arg0 >> 8) > 0) {return isHeld(low) || isHeld(high);
        } else {return isHeld(low);}
    }

    /**
     * Same packing as isAnyKeyHeld, but each key is tested with wasPressed instead of isHeld.
     */
    private static boolean isAnyCodeHeld(int arg0) {
        int low = arg0 & 0xFF;
        final int high;
        if ((high = arg0 >> 8) > 0) {return wasPressed(low) || wasPressed(high);
        } else {return wasPressed(low);}
    }
}
