/*
 * Runs each menu job from a fresh start of the game: the sound question, options and their saved
 * setting, the progress reset, help, credits and the cheat unlock. Each test reaches its screen
 * through Game's helpers and checks GameCanvas fields, menu rows and record stores; tearDown stops
 * the MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The jobs of the menus, each from the start of the game to its result. */
public class MenuJobsTest {
    private Game g;

    @After
    public void tearDown() {
        // g is still null when a test fails before starting the game.
        if (g != null) {
            g.stop();
        }
    }

    @Test
    public void startAnswersTheSoundQuestionAndReachesTheMainMenu() throws Exception {
        g = Game.start();
        assertEquals(g.string(2), g.get("dialogText"));
        // UP then SELECT answers yes to the sound question.
        g.keys(Game.UP, Game.SELECT);
        g.waitScreen(Game.TITLE);
        assertEquals(3, g.num("soundLevel"));
        g.key(Game.SELECT);
        g.waitScreen(Game.MENU);
        // The main menu rows with no saved progress, in order.
        assertEquals(Arrays.asList(g.string(44), g.string(42), g.string(39), g.string(40), g.string(46), g.string(49)),
                Arrays.asList(g.rows()));
    }

    @Test
    public void optionsToggleSoundAndTheSettingIsSavedAndReadBack() throws Exception {
        g = Game.toMenu();
        // toMenu took the default answer, so sound starts at 0.
        assertEquals(0, g.num("soundLevel"));
        g.choose(2);
        g.waitScreen(Game.OPTIONS);
        // Select on row 0 of options turns sound on.
        g.key(Game.SELECT);
        assertEquals(3, g.num("soundLevel"));
        assertEquals(g.string(34) + " " + g.string(32), g.rows()[0]);
        // RIGHT then LEFT moves the level and back, leaving it at 3.
        g.key(Game.RIGHT);
        g.key(Game.LEFT);
        assertEquals(3, g.num("soundLevel"));
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.MENU);
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        // Byte 0 of record 1 of the settings store holds the sound level, written on leaving
        // options.
        assertEquals(3, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        // The field is zeroed first, so the 3 read back can only come from the store.
        g.set("soundLevel", (byte) 0);
        g.call("loadGame", (byte) 0);
        assertEquals(3, g.num("soundLevel"));
    }

    @Test
    public void resetProgressAsksThenClearsTheSave() throws Exception {
        // The bytes follow menuWithProgress's order: level 3, health 5, lives 3, no powerups,
        // forceFirst 0, save exists.
        g = Game.menuWithProgress((byte) 3, (byte) 5, (byte) 3, (byte) 0, (byte) 0, (byte) 1);
        assertEquals(g.string(45), g.rows()[1]);
        g.choose(3);
        g.waitScreen(Game.OPTIONS);
        g.choose(1);
        g.answerYes(1);
        g.waitScreen(Game.OPTIONS);
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.MENU);
        assertEquals(g.string(42), g.rows()[1]);
        RecordStore rs = RecordStore.openRecordStore("progress", false);
        // After the reset, byte 0 is -1 and the save flag at byte 5 is 0.
        assertEquals(-1, rs.getRecord(1)[0]);
        assertEquals(0, rs.getRecord(1)[5]);
        rs.closeRecordStore();
    }

    @Test
    public void helpOpensEachTopicAndBackReturnsToTheListThenTheMenu() {
        g = Game.toMenu();
        g.choose(3);
        g.waitScreen(Game.HELP);
        // String ids of the topic texts, in the order of the topic list.
        int[] texts = {70, 68, 69};
        for (int topic = 0; topic < 3; topic++) {
            g.choose(topic);
            g.waitUntil("topic text", () -> g.num("helpState") == 1);
            String[] lines = (String[]) Game.getField(g.get("textBox"), "lines");
            // lines holds the wrapped text, so its first line is a prefix of the whole string.
            assertTrue(g.string(texts[topic]).startsWith(lines[0]));
            if (topic == 0) {
                // the text pages down and back up, and stops at its first line
                Object box = g.get("textBox");
                g.key(Game.DOWN);
                assertTrue(((Number) Game.getField(box, "scrollOffset")).intValue() > 0);
                // One DOWN then two UPs: the second UP leaves the offset at 0.
                g.keys(Game.UP, Game.UP);
                assertEquals(0, ((Number) Game.getField(box, "scrollOffset")).intValue());
            }
            g.key(Game.SOFT_RIGHT);
            g.waitUntil("topic list", () -> g.num("helpState") == 0);
        }
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.MENU);
    }

    @Test
    public void creditsScrollWithTheVersionAndBackReturns() {
        g = Game.toMenu();
        g.choose(4);
        g.waitScreen(Game.CREDITS);
        assertTrue(((String) g.get("layoutString")).contains("1.0.0"));
        // The row is captured first, so the wait passes only once the credits move by themselves.
        int row = g.num("scrollRow");
        g.waitUntil("credits scroll", () -> g.num("scrollRow") != row);
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.MENU);
    }

    @Test
    public void theCheatSequenceUnlocksTheCheatMenu() {
        g = Game.toMenu();
        g.keys(Game.STAR, Game.POUND, '1', '9', '7', '3', Game.POUND);
        assertTrue((Boolean) g.get("cheatsUnlocked"));
        g.choose(2);
        g.waitScreen(Game.OPTIONS);
        assertEquals("CHEAT", g.rows()[2]);
        // with no save, the main menu opens on its Play row
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.MENU);
        // Row 1 is Play, and it is the one selected on return.
        assertEquals(1, g.selected());
        g.choose(2);
        g.waitScreen(Game.OPTIONS);
        g.choose(2);
        g.waitScreen(Game.CHEATS);
        g.choose(0);
        assertTrue((Boolean) g.get("infiniteHealth"));
        g.choose(1);
        assertTrue((Boolean) g.get("infiniteReserve"));
    }
}
