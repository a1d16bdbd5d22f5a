/*
 * Chooses row 5 of the main menu, checks the question's text, answers yes, and waits until
 * MicroEmulator holds no context for the MIDlet and runState is -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit ends the MIDlet, so it runs in a JVM of its own (a test class each). */
public class ExitJobTest {
    private Game g;

    @Test
    public void exitAsksThenEndsTheMidlet() {
        g = Game.toMenu();
        g.choose(5);
        g.waitScreen(Game.DIALOG);
        assertEquals(g.string(0), g.get("dialogText"));
        g.key(Game.UP);
        // Only a press here, because the answer ends the MIDlet and nothing is left to release to.
        g.h.press(Game.SELECT);
        g.waitUntil("MIDlet destroyed", () -> org.microemu.MIDletBridge.getMIDletContext(g.h.midlet()) == null);
        assertEquals(-1, g.num("runState"));
    }
}
