import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds and starts the game canvas on the first start, and hands pause and resume to
 * it.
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
