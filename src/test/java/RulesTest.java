/*
 * Checks the game's rules by calling members of one running game, started once before all tests
 * and stopped after them, so every test shares its state. Tests that change shared fields save
 * them first and put them back in finally blocks, so later tests find the game as it was. Tests
 * that open a pack call resetStream when done. Members are reached by name through the game's
 * call, get and set, and members of other game objects through on.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running game. */
public class RulesTest {
    /**
     * Shared by every test; JUnit runs startGame before any test, so it is set whenever a test
     * runs.
     */
    private static Game g;

    @BeforeClass
    public static void startGame() {
        g = Game.start();
    }

    @AfterClass
    public static void stopGame() {
        g.stop();
    }

    /**
     * Loads one sprite entry with both flags true, then resets the stream before returning, as the
     * other tests do after reading a pack.
     */
    private static Object sprite(String pack, int entry) {
        g.call("openResource", pack);
        Object sprite = g.call("loadSprite", entry, true, true);
        g.call("resetStream");
        return sprite;
    }

    /**
     * Takes the first declared method with this name and argument count, so overloads with the
     * same count are not told apart and inherited methods are not searched. setAccessible lets
     * private methods be called. A failed call is rethrown with the method name, and a missing
     * method also throws.
     */
    private static Object on(Object target, String method, Object... args) {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(method, e);
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    @Test
    public void packEntriesReadPlainAndLzmaAndAgainAfterSeekingBack() {
        g.call("openResource", "/3");
        byte[] logo = (byte[]) g.call("loadCompressedData", 1);
        byte[] splash = (byte[]) g.call("loadCompressedData", 0);
        // Reading entry 1 again after entry 0 checks that the pack can seek back to an earlier
        // entry and give the same bytes.
        assertArrayEquals(logo, (byte[]) g.call("loadCompressedData", 1));
        // 0x89 then 'P' begin the PNG signature, so the logo entry comes out whole.
        assertEquals((byte) 0x89, logo[0]);
        assertEquals('P', logo[1]);
        assertEquals(1, splash[0]);
        g.call("resetStream");
        g.call("openResource", "/EN");
        g.call("seekTo", 0);
        // compressedFlag is read after seekTo(0), so it describes entry 0 of the EN pack.
        assertTrue("the string table is packed with LZMA", (Boolean) g.get("compressedFlag"));
        byte[] table = (byte[]) g.call("loadData", 0);
        g.call("resetStream");
        // The count is little-endian in the first two bytes, and each byte is masked with 0xff so
        // a value above 127 does not turn negative.
        int count = (table[0] & 0xff) | (table[1] & 0xff) << 8;
        assertEquals(130, count);
    }

    @Test
    public void readObjectBuildsTypedArrays() {
        // In these inputs the first byte is a tag and the second a count; the bytes 1,0 and
        // 0xff,0xff read as the little-endian shorts 1 and -1.
        short[] shorts = (short[]) g.call("readObject", new ByteArrayInputStream(new byte[]{0x11, 2, 1, 0, (byte) 0xff, (byte) 0xff}));
        assertArrayEquals(new short[]{1, -1}, shorts);
        // Single bytes widen to shorts with their sign, so 0xff gives -1.
        short[] signedBytes = (short[]) g.call("readObject", new ByteArrayInputStream(new byte[]{0x01, 2, 5, (byte) 0xff}));
        assertArrayEquals(new short[]{5, -1}, signedBytes);
        // The bytes 0xfe,0xff give the int -2, so the 16-bit value is sign-extended.
        int[] ints = (int[]) g.call("readObject", new ByteArrayInputStream(new byte[]{0x22, 1, (byte) 0xfe, (byte) 0xff}));
        assertArrayEquals(new int[]{-2}, ints);
        // After tag 0x24 and count 2, each inner array has its own tag and count: 0,1,7 gives {7}
        // and 0,0 gives an empty array.
        byte[][] nested = (byte[][]) g.call("readObject", new ByteArrayInputStream(new byte[]{0x24, 2, 0, 1, 7, 0, 0}));
        assertArrayEquals(new byte[]{7}, nested[0]);
        assertEquals(0, nested[1].length);
    }

    @Test
    public void theStringTableGivesNullForAnEmptyOrMissingString() {
        // three strings: "ab", "", "c"
        byte[] table = {3, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 'a', 'b', 'c'};
        // The test replaces the game's string table, so the current one is saved here and restored
        // in finally.
        Object bytes = g.get("stringBytes");
        Object ends = g.get("stringOffsets");
        try {
            // 19 is every byte read: 4 for the count, 4 for each of the three end offsets and 3 of
            // text.
            assertEquals(19, g.call("readStringTable", new ByteArrayInputStream(table)));
            assertEquals("ab", g.string(0));
            assertNull(g.string(1));
            assertEquals("c", g.string(2));
            assertNull(g.string(3));
        } finally {
            g.set("stringBytes", bytes);
            g.set("stringOffsets", ends);
            // The count is restored as one less than the length of the offsets array, or 0 when
            // there was no table.
            g.set("stringCount", ends == null ? 0 : ((int[]) ends).length - 1);
        }
    }

    @Test
    public void progressIsSavedInTheOrderItIsReadAndAMissingRecordLeavesTheGameAsItIs() throws Exception {
        g.set("highestLevel", (byte) 5);
        g.set("grenadeCount", (byte) 2);
        g.set("lives", (byte) 1);
        g.set("forceFirst", true);
        g.set("saveExists", true);
        // The save holds highestLevel 5, grenadeCount 2 and lives 1; the fields are then changed
        // so the load must bring them back.
        g.call("saveGame", (byte) 1);
        g.set("currentLevel", (byte) 1);
        g.set("lives", (byte) 3);
        g.set("saveExists", false);
        g.call("loadGame", (byte) 1);
        // currentLevel comes back as 5, the saved highestLevel, not the 1 set before loading.
        assertEquals(5, g.num("currentLevel"));
        assertEquals(5, g.num("highestLevel"));
        assertEquals(2, g.num("grenadeCount"));
        assertEquals(1, g.num("lives"));
        assertTrue((Boolean) g.get("saveExists"));
        // With the progress store deleted, loadGame only clears saveExists and leaves currentLevel
        // at 5.
        RecordStore.deleteRecordStore("progress");
        g.call("loadGame", (byte) 1);
        assertFalse((Boolean) g.get("saveExists"));
        assertEquals(5, g.num("currentLevel"));
    }

    @Test
    public void spawningWithEverySlotTakenGivesNoSprite() throws Exception {
        Class<?> player = g.h.midletClass("Player");
        // Array.newInstance gives an array whose runtime type is Player[], not Object[].
        Object[] pool = (Object[]) java.lang.reflect.Array.newInstance(player, 2);
        for (int i = 0; i < pool.length; i++) {
            pool[i] = player.getDeclaredConstructor().newInstance();
            on(pool[i], "setFlag", 2);
        }
        Object enemies = g.get("enemies");
        g.set("enemies", pool);
        try {
            // Both slots have flag 2 set, and with the pool full the spawn returns null.
            assertNull(g.call("spawnSpriteWithFlag", (byte) 0, 0, 0, 4));
        } finally {
            g.set("enemies", enemies);
        }
    }

    @Test
    public void theNextLevelSkipsFixedLevelsButNotPastEight() {
        boolean[] fixed = (boolean[]) g.get("skippedLevels");
        fixed[2] = true;
        try {
            g.set("currentLevel", (byte) 2);
            g.call("advanceStage");
            // From level 2 with skippedLevels[2] set, one step lands on 4 instead of 3.
            assertEquals(4, g.num("currentLevel"));
            fixed[7] = true;
            g.set("currentLevel", (byte) 7);
            g.call("advanceStage");
            // From 7 with skippedLevels[7] set, the step stops at 8; the next one from 8 is a
            // plain step to 9.
            assertEquals(8, g.num("currentLevel"));
            g.call("advanceStage");
            assertEquals(9, g.num("currentLevel"));
        } finally {
            // skippedLevels is the game's own array, changed in place, so both marks are cleared
            // here.
            fixed[2] = false;
            fixed[7] = false;
        }
    }

    @Test
    public void spritesGiveTheirFramesAndSequencesFromThePack() {
        Object player = sprite("/7", 1);
        // With no argument getFrameCount counts all frames; with one argument it counts the frames
        // of that sequence, and on tells the two apart by argument count.
        assertEquals(26, on(player, "getFrameCount"));
        assertTrue((Integer) on(player, "getSequenceCount") >= 13);
        assertEquals(3, on(player, "getFrameCount", 2));
        assertEquals(10, on(player, "getFrameId", 2, 0));
        assertEquals(13, on(player, "getFrameId", 2, 2));
        assertEquals(14, on(player, "getFrameWidth", 0));
        // Frame 0 is 14 wide and its x is -7, half its width.
        assertEquals(-7, on(player, "getFrameX", 0));
        assertEquals(0, on(player, "getRectCount", 0));
        Object box = sprite("/5", 1);
        assertEquals(9, on(box, "getFrameCount"));
        assertEquals(128, on(box, "getFrameWidth", 8));
    }

    @Test
    public void textWrapsAtSpacesAndLineBreaksWithinTheWidth() {
        Object font = ((Object[]) g.get("fonts"))[0];
        // The width is that of the whole string, so it fits on one line exactly, and one pixel
        // less forces a break.
        int width = (Integer) g.call("measureText", "aaaa bbbb", 0);
        short[] lines = (short[]) on(font, "wrapText", "aaaa bbbb", width, false);
        // The result is the line count followed by a start and end index for each line, so {1, 0,
        // 9} is one line over all nine chars.
        assertArrayEquals(new short[]{1, 0, 9}, lines);
        lines = (short[]) on(font, "wrapText", "aaaa bbbb", width - 1, false);
        // The break falls at the space: the lines are 0 to 4 and 5 to 9, and the space is on
        // neither.
        assertArrayEquals(new short[]{2, 0, 4, 5, 9}, lines);
        lines = (short[]) on(font, "wrapText", "aa\nbb", 1000, false);
        // A newline ends a line even with width to spare.
        assertArrayEquals(new short[]{2, 0, 2, 3, 5}, lines);
        assertArrayEquals(new String[]{"aaaa", "bbbb"}, (String[]) g.call("wrapText", "aaaa bbbb", width - 1, 0, 200));
        // The last argument caps the lines returned, so 1 keeps only the first.
        assertArrayEquals(new String[]{"aaaa"}, (String[]) g.call("wrapText", "aaaa bbbb", width - 1, 0, 1));
    }

    @Test
    public void aWrongKeyRestartsTheCheatSequence() {
        g.key(Game.SELECT);
        g.waitScreen(Game.TITLE);
        g.key(Game.SELECT);
        g.waitScreen(Game.MENU);
        // Star, pound and 1 bring cheatProgress to 3; the wrong key 2 then sets it back to 0, and
        // cheats stay locked.
        g.keys(Game.STAR, Game.POUND, '1');
        assertEquals(3, g.num("cheatProgress"));
        g.key('2');
        assertEquals(0, g.num("cheatProgress"));
        assertFalse((Boolean) g.get("cheatsUnlocked"));
    }
}
