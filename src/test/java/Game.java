/*
 * Drives the game jar inside MicroEmulator through MidletHarness: key sends one press and release,
 * and the wait methods poll GameCanvas fields by reflection. Navigation helpers chain these steps,
 * each waiting for the screen it expects before the next key, so a test can go from start to menu,
 * options, cheats or a loaded level. get, set, num and call all act on the GameCanvas object held
 * in its static instance field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The game started from the built jar in MicroEmulator, with the keys a player presses and the
 * state the tests read. Its classes live in the MIDlet class loader, so they are reached by name.
 */
public final class Game {
    /**
     * Negative codes are the device key codes for soft keys and directions; STAR and POUND are the
     * char codes of '*' and '#', and callers also pass chars such as '9', which widen to their
     * codes.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, STAR = 42, POUND = 35;
    /** Screens (GameCanvas.currentScreen). */
    public static final int TITLE = 1, LOADING = 4, MENU = 5, PLAY = 6, OPTIONS = 7, HELP = 8, CREDITS = 9,
            DIALOG = 10, PAUSE = 11, INTRO = 12, RETRY = 13, LEVELS = 14, STORY = 15, RESULTS = 16, CHEATS = 99;

    public final MidletHarness h;

    private Game() {
        // The jar path comes from the game.jar system property and falls back to target/game.jar.
        h = MidletHarness.start(System.getProperty("game.jar", "target/game.jar"));
    }

    /** Starts the MIDlet and waits for the sound question that follows the splash. */
    public static Game start() {
        Game g = new Game();
        g.waitScreen(DIALOG);
        return g;
    }

    /** Starts the game and goes to the main menu, sound off (the question's default answer). */
    public static Game toMenu() {
        Game g = start();
        g.key(SELECT);
        g.waitScreen(TITLE);
        // The first select closes the title screen; the second opens the menu.
        g.key(SELECT);
        g.waitScreen(MENU);
        return g;
    }

    /**
     * Goes to the main menu with a saved progress record (level, health, lives, powerups,
     * forceFirst, save exists), which the menu reads when it is shown again after options.
     */
    public static Game menuWithProgress(byte... progress) throws Exception {
        Game g = toMenu();
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("progress", true);
        rs.addRecord(progress, 0, progress.length);
        rs.closeRecordStore();
        // Row 2 opens options, and SOFT_RIGHT leaves them, so the menu is built again after the
        // record is written.
        g.choose(2);
        g.waitScreen(OPTIONS);
        g.key(SOFT_RIGHT);
        g.waitScreen(MENU);
        return g;
    }

    /** Unlocks the cheats on the main menu and starts a level from the cheat menu's last row. */
    public void startLevel(int level) {
        // The cheat key sequence; once it is entered, options show the cheat row that choose(2)
        // opens.
        keys(STAR, POUND, '1', '9', '7', '3', POUND);
        choose(2);
        waitScreen(OPTIONS);
        choose(2);
        waitScreen(CHEATS);
        while (selected() != 4) {
            key(DOWN);
        }
        // level - 1 presses of RIGHT, so three for level 4.
        for (int i = 1; i < level; i++) {
            key(RIGHT);
        }
        key(SELECT);
        playLoadedLevel();
    }

    /** Once a level has loaded: select, the level's intro, select, play. */
    public void playLoadedLevel() {
        waitLevelLoaded();
        key(SELECT);
        waitScreen(INTRO);
        key(SELECT);
        waitScreen(PLAY);
    }

    /** Answers yes to the question on screen, which must be string text. */
    public void answerYes(int text) {
        waitScreen(DIALOG);
        assertEquals(string(text), get("dialogText"));
        // UP comes before SELECT, because select alone gives the default answer.
        keys(UP, SELECT);
    }

    public void stop() {
        try {
            // Any RuntimeException from stopping is swallowed.
            h.stop();
        } catch (RuntimeException e) {
            // the MIDlet had ended already
        }
        // The game loop ends on its own thread and then calls notifyDestroyed, which MicroEmulator
        // applies to whatever MIDlet is current: let it finish before the next one starts.
        sleep(500);
    }

    /** Presses and releases a key, each held over a frame of the game loop. */
    public void key(int code) {
        // The 150 ms after each event lets the game loop see the key held, then released.
        h.press(code);
        sleep(150);
        h.release(code);
        sleep(150);
    }

    public void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    public int screen() {
        return ((Number) get("currentScreen")).intValue();
    }

    public void waitScreen(int screen) {
        // The failure message shows both the screen waited for and the one still showing after 15
        // s.
        assertTrue("screen " + screen + ", still on " + screen(), MidletHarness.waitFor(15000, () -> screen() == screen));
    }

    /** A level load ends on the loading screen, waiting for select (next screen 17, step 17). */
    public void waitLevelLoaded() {
        waitUntil("level loaded", () -> screen() == LOADING && num("nextScreen") == 17 && num("phase") == 17);
    }

    public void waitUntil(String what, java.util.function.BooleanSupplier cond) {
        assertTrue(what, MidletHarness.waitFor(15000, cond));
    }

    /** Selects a row of the list on screen: moves the shared selection there, then selects. */
    public void choose(int row) {
        // Moves only down, so reaching a row above the current one depends on the list wrapping
        // around.
        while (selected() != row) {
            key(DOWN);
        }
        key(SELECT);
    }

    public int selected() {
        // One static index, shared by every list.
        return ((Number) h.getStatic("ListState", "selectedIndex")).intValue();
    }

    /** A field of GameCanvas, static or of the running instance. */
    public Object get(String name) {
        // getDeclaredField on the instance's class also finds its static fields, and Field.get
        // ignores the object for those.
        return getField(instance(), name);
    }

    public void set(String name, Object value) {
        setField(instance(), name, value);
    }

    public int num(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Calls a method of GameCanvas (static or on the instance) by name and argument count. */
    public Object call(String name, Object... args) {
        // Takes the first declared method with a matching name and argument count; with overloads
        // of the same count, the one picked follows getDeclaredMethods' order.
        for (Method m : h.midletClass("GameCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    // invoke unboxes and widens the arguments, so a Byte fits an int parameter but
                    // an Integer does not fit a byte one.
                    return m.invoke(instance(), args);
                } catch (ReflectiveOperationException e) {
                    // An exception thrown inside the method arrives here wrapped in
                    // InvocationTargetException.
                    throw new IllegalArgumentException(name, e);
                }
            }
        }
        throw new IllegalArgumentException("no GameCanvas." + name);
    }

    public String string(int id) {
        return (String) call("getString", id);
    }

    /** The texts of the rows of the menu on screen. */
    public String[] rows() {
        try {
            Object menu = get("menu");
            // items is read from the list object in GameCanvas.menu, which holds the rows now
            // shown.
            Field f = h.midletClass("ListState").getDeclaredField("items");
            return (String[]) f.get(menu);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Object instance() {
        return h.getStatic("GameCanvas", "instance");
    }

    /** A field of an object of the game's classes. */
    public static Object getField(Object o, String name) {
        try {
            // Looks only in the object's own class, not in its superclasses.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public static void setField(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
