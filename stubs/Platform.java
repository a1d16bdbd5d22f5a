import javax.microedition.lcdui.Graphics;

// Plain stand-in for the game's promotion layer (an outside service that is not rebuilt here).
// It keeps no state, shows nothing, handles no events and reports no feature as supported, so
// the menu rows and screens that the game keeps for it stay off.
public final class Platform {
    private Platform() {
    }

    public static void init(GloftLPL2 midlet, GameCanvas canvas) {
    }

    public static boolean isSoundSupported() {
        return false;
    }

    public static boolean isVibraSupported() {
        return false;
    }

    /** Returns false: the stand-in has nothing to do for any action. */
    public static boolean handleEvent(int action) {
        return false;
    }

    public static void paint(Graphics g) {
    }
}
