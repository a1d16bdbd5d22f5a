import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Every input path reads the static ListState.selectedIndex, so each list shares one selection.
 * ListView was listed first because it gives the most to say.
 */
public final class GloftLPL2 extends MIDlet {
    public static GloftLPL2 instance;
    private static GameCanvas game;

    public GloftLPL2() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again after every pause, so the canvas is built and started only once;
        // later calls only resume it.
        if (game == null) {
            game = new GameCanvas(this, Display.getDisplay(this));
            game.start();
        }
        game.resumeGame();
    }

    public final void pauseApp() {
        game.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameCanvas.runState = -1;
        }
    }
}
