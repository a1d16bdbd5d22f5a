/*
 * Plays levels through the emulated game: loading, walking to the exit, fighting, jumping and
 * throwing, two characters on level 4, losing lives, the pause menu, restarting, continuing and
 * sound. Each test reaches play through Game, then steers it with held keys or by writing fields,
 * and closes any message that appears. tearDown stops the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of play: a level from its start to its end, dying, pausing, continuing. */
public class PlayJobsTest {
    private Game g;

    @After
    public void tearDown() {
        if (g != null) {
            g.stop();
        }
    }

    /** From the main menu, the menu's Play row loads level 1 and starts it. */
    private void playLevelOne() {
        // Row 1 of the main menu with no save loads level 1.
        g = Game.toMenu();
        g.choose(1);
        g.playLoadedLevel();
        // the level's title shows as a message that holds play until select closes it
        g.waitUntil("title message", () -> g.num("messageState") == 1);
        g.key(Game.SELECT);
        g.waitUntil("title message closed", () -> g.num("messageState") != 1);
    }

    @Test
    public void newGameTellsTheStoryThenLoadsLevelOne() {
        g = Game.toMenu();
        g.choose(0);
        g.waitScreen(Game.STORY);
        g.key(Game.SOFT_LEFT);
        g.waitLevelLoaded();
        assertEquals(1, g.num("currentLevel"));
        // three pickups, two walkers and the exit; the saw tile spawns nothing
        int active = 0;
        for (Object enemy : (Object[]) g.get("enemies")) {
            // Bit value 2 of flags counts an enemy as active; the shift turns it into 0 or 1.
            active += (((Number) Game.getField(enemy, "flags")).intValue() & 2) >> 1;
        }
        assertEquals(6, active);
        g.key(Game.SELECT);
        g.waitScreen(Game.INTRO);
        assertEquals(g.string(17) + " 1", g.get("statusText"));
        g.key(Game.SELECT);
        g.waitScreen(Game.PLAY);
    }

    @Test
    public void walkingToTheExitEndsTheLevelAndLoadsTheNext() {
        playLevelOne();
        short startY = ((short[]) g.get("playerY"))[0];
        // A press with no release keeps the player walking across every poll.
        g.h.press(Game.RIGHT);
        g.waitUntil("results", () -> {
            if ((Boolean) g.get("messageVisible")) {
                // To close a message, RIGHT is released, select is pressed, then RIGHT is held
                // again.
                g.h.release(Game.RIGHT);
                g.key(Game.SELECT);
                g.h.press(Game.RIGHT);
            }
            Game.sleep(100);
            return g.screen() == Game.RESULTS;
        });
        g.h.release(Game.RIGHT);
        // Walking right alone reaches the exit with the player's y unchanged.
        assertEquals(startY, ((short[]) g.get("playerY"))[0]);
        assertEquals(2, g.num("currentLevel"));
        assertEquals(2, g.num("highestLevel"));
        assertTrue(g.num("comboCount") > 0);
        g.key(Game.SELECT);
        g.waitLevelLoaded();
        g.key(Game.SELECT);
        g.waitScreen(Game.INTRO);
        // String 76 + 1 is the text the intro of level 2 shows in layoutString.
        assertEquals(g.string(76 + 1), g.get("layoutString"));
    }

    @Test
    public void shotsHurtAndKillAWalker() {
        playLevelOne();
        int kills = g.num("killCount");
        // follow the first walker (kind 0) and fire when it is near
        Object walker = null;
        for (Object enemy : (Object[]) g.get("enemies")) {
            if (((Number) Game.getField(enemy, "kind")).intValue() == 0 && walker == null) {
                walker = enemy;
            }
        }
        final Object w = walker;
        // one shot's worth of health left, so the first hit kills it
        Game.setField(w, "health", (short) 25);
        g.waitUntil("an enemy killed", () -> {
            closeMessage();
            // gap is the walker's originX minus the player's x. More than 40 away, or on a side
            // the player is not facing, gives a move toward it (RIGHT or LEFT); otherwise UP.
            // Example: gap 10 facing left gives RIGHT, and gap 10 facing right gives UP.
            int gap = ((Number) Game.getField(w, "originX")).intValue() - ((short[]) g.get("playerX"))[0];
            // Bit 4 of flags[0] is read as facing left.
            boolean facingLeft = (((int[]) g.get("flags"))[0] & 4) != 0;
            g.key(gap > 40 || gap >= 0 && facingLeft ? Game.RIGHT : gap < -40 || gap < 0 && !facingLeft ? Game.LEFT : Game.UP);
            return g.num("killCount") > kills;
        });
    }

    @Test
    public void afterAJumpLandsAThrowLeavesAndThePlayerWalksOn() {
        playLevelOne();
        g.set("grenadeCount", (byte) 3);
        g.h.press(Game.SELECT);
        // Bits 0xc0 of flags[0] are set while the player is off the ground.
        g.waitUntil("in the air", () -> (((int[]) g.get("flags"))[0] & 0xc0) != 0);
        g.h.release(Game.SELECT);
        g.waitUntil("landed", () -> (((int[]) g.get("flags"))[0] & 0xc0) == 0);
        // '9' throws, taking the count from 3 to 2.
        press('9', 1);
        g.waitUntil("throw left", () -> g.num("grenadeCount") == 2);
        short x = ((short[]) g.get("playerX"))[0];
        press(Game.RIGHT, 3);
        assertTrue(((short[]) g.get("playerX"))[0] > x);
    }

    /** Presses a key times times, closing any message that play shows in between. */
    private void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            closeMessage();
            g.key(key);
        }
    }

    private void closeMessage() {
        if ((Boolean) g.get("messageVisible")) {
            g.key(Game.SELECT);
        }
    }

    @Test
    public void onLevelFourTheSecondCharacterOpensTheDoorAndTheFirstBringsDownTheBoss() {
        g = Game.toMenu();
        g.startLevel(4);
        // Level 4 starts with character 2 (index 1) in play.
        assertEquals(1, g.num("activeIndex"));
        // character 2 walks to the door and opens it with the left soft key
        press(Game.RIGHT, 40);
        g.key(Game.SOFT_LEFT);
        g.waitUntil("character 1 in play", () -> {
            closeMessage();
            // Also waits for the camera pan to end before moving character 1.
            return g.num("activeIndex") == 0 && !(Boolean) g.get("cameraPanning");
        });
        // character 1 takes the three pickups, turns to the boss and throws one
        press(Game.LEFT, 8);
        assertEquals(3, g.num("grenadeCount"));
        // Three steps right, then one left to face the boss before '9' throws.
        press(Game.RIGHT, 3);
        press(Game.LEFT, 1);
        press('9', 1);
        g.waitUntil("boss down", () -> {
            closeMessage();
            return (Boolean) g.get("bossDefeated");
        });
        g.waitUntil("results", () -> {
            closeMessage();
            // Keeps walking right until the results screen shows.
            g.key(Game.RIGHT);
            return g.screen() == Game.RESULTS;
        });
        assertEquals(5, g.num("currentLevel"));
    }

    @Test
    public void losingALifeGoesOnFromTheLastSaveWithALifeLess() {
        playLevelOne();
        short startX = ((short[]) g.get("playerX"))[0];
        press(Game.RIGHT, 4);
        ((int[]) g.get("energy"))[0] = 0;
        g.waitScreen(Game.INTRO);
        assertEquals(2, g.num("lives"));
        g.key(Game.SELECT);
        g.waitScreen(Game.PLAY);
        // After 2.5 s the player is still in play, still with 2 lives and full energy.
        Game.sleep(2500);
        assertEquals(Game.PLAY, g.screen());
        assertEquals(2, g.num("lives"));
        assertEquals(100, ((int[]) g.get("energy"))[0]);
        // Play goes on from the level's start, where the player first stood.
        assertEquals(startX, ((short[]) g.get("playerX"))[0]);
        press(Game.RIGHT, 2);
        assertTrue(((short[]) g.get("playerX"))[0] > startX);
    }

    @Test
    public void losingTheLastLifeAsksToRetry() {
        playLevelOne();
        g.set("lives", (byte) 0);
        ((int[]) g.get("energy"))[0] = 0;
        g.waitScreen(Game.RETRY);
        g.choose(0);
        g.waitLevelLoaded();
        g.key(Game.SELECT);
        g.waitScreen(Game.INTRO);
        // A retry gives 3 lives again.
        assertEquals(3, g.num("lives"));
        ((int[]) g.get("energy"))[0] = 0;
        g.key(Game.SELECT);
        g.waitScreen(Game.PLAY);
        g.key(Game.SELECT);
        g.set("lives", (byte) 0);
        ((int[]) g.get("energy"))[0] = 0;
        g.waitScreen(Game.RETRY);
        // Row 1 of the retry screen returns to the main menu.
        g.choose(1);
        g.waitScreen(Game.MENU);
    }

    @Test
    public void thePauseMenuResumesRestartsAndLeavesAfterAsking() {
        playLevelOne();
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.PAUSE);
        g.choose(0);
        g.waitScreen(Game.PLAY);
        // pauseApp sets paused, and resumeGame clears it.
        MIDletBridge.getMIDletAccess(g.h.midlet()).pauseApp();
        assertTrue((Boolean) g.get("paused"));
        g.call("resumeGame");
        assertFalse((Boolean) g.get("paused"));
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.PAUSE);
        // Row 2 of the pause menu opens help, and back returns to the pause menu.
        g.choose(2);
        g.waitScreen(Game.HELP);
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.PAUSE);
        // Row 1 restarts the level after question 6; row 4 below leaves after question 4.
        g.choose(1);
        g.answerYes(6);
        g.playLoadedLevel();
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.PAUSE);
        g.choose(4);
        g.answerYes(4);
        g.waitScreen(Game.MENU);
    }

    @Test
    public void restartingLevelEightStartsItsTimeTargetsAndResultsAgain() {
        g = Game.toMenu();
        g.startLevel(8);
        // Sets the timers and counts high so that the restart must bring each back to 0.
        g.set("levelTime", 100000);
        g.set("targetKills", 5);
        g.set("playTime", 100000);
        g.set("killCount", 5);
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.PAUSE);
        g.choose(1);
        g.answerYes(6);
        g.waitLevelLoaded();
        assertEquals(0, g.num("levelTime"));
        assertEquals(0, g.num("targetKills"));
        assertEquals(0, g.num("playTime"));
        assertEquals(0, g.num("killCount"));
    }

    @Test
    public void continueAndLevelSelectFollowTheSavedProgress() throws Exception {
        g = Game.menuWithProgress((byte) 3, (byte) 5, (byte) 3, (byte) 0, (byte) 0, (byte) 1);
        assertEquals(g.string(45), g.rows()[1]);
        assertEquals(g.string(43), g.rows()[2]);
        g.choose(2);
        g.waitScreen(Game.LEVELS);
        // The level list shows 8 rows here.
        assertEquals(8, g.rows().length);
        g.key(Game.SOFT_RIGHT);
        g.waitScreen(Game.MENU);
        g.choose(2);
        g.waitScreen(Game.LEVELS);
        // Row 1 of the list loads level 2.
        g.choose(1);
        g.waitLevelLoaded();
        assertEquals(2, g.num("currentLevel"));
    }

    @Test
    public void continueStartsTheHighestLevelReached() throws Exception {
        g = Game.menuWithProgress((byte) 3, (byte) 5, (byte) 3, (byte) 0, (byte) 0, (byte) 1);
        g.choose(1);
        g.waitLevelLoaded();
        // Continue loads level 3, the level byte of the saved progress.
        assertEquals(3, g.num("currentLevel"));
    }

    @Test
    public void soundPlaysWhenOnAndFallsSilentWhenTurnedOff() throws Exception {
        g = Game.start();
        g.keys(Game.UP, Game.SELECT);
        g.waitScreen(Game.TITLE);
        g.key(Game.SELECT);
        g.waitScreen(Game.MENU);
        Object music = g.get("currentSound");
        assertNotNull(music);
        // getState is found on the sound object's runtime class, since that class belongs to the
        // MIDlet's loader.
        assertEquals(0, music.getClass().getMethod("getState").invoke(music));
        assertEquals(0, g.num("currentTrack"));
        g.choose(2);
        g.waitScreen(Game.OPTIONS);
        g.key(Game.SELECT);
        assertEquals(0, g.num("soundLevel"));
        // With sound off, currentSound is null, and playSound(6) leaves it null.
        assertNull(g.get("currentSound"));
        g.call("playSound", 6);
        assertNull(g.get("currentSound"));
    }
}
