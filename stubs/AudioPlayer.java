import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Plain stand-in for the audio/logo part of the game's promotion layer (an outside service that
// is not rebuilt here). Requests and volume changes are ignored; drawLogo draws the given image.
public final class AudioPlayer {
    private AudioPlayer() {
    }

    public static void request(String name) {
    }

    public static void stopAll() {
    }

    public static void setVolume(int volume) {
    }

    // Draws the image with its top-left corner at (0, y). The caller passes only y (a menu row);
    // the real layer's x and anchor are not known, so the left edge is used.
    public static void drawLogo(Graphics g, Image img, int y) {
        if (img != null) {
            g.drawImage(img, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
