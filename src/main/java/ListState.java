/**
 * Base for lists. itemCount is -1 until content is set, then holds the item count.
 */
public abstract class ListState extends Widget {
    public String[] items = null;
    /**
     * Static, so every list shares one selection; the constructor with a size resets it to 0.
     */
    public static byte selectedIndex = 0;
    public byte rowCount = 0;
    public byte itemCount = -1;
    public boolean chosen = false;
    public int width = 0;
    public int height = 0;
    private int flags;

    public ListState() {
    }

    public ListState(int w, int h) {
        super(0);
        selectedIndex = 0;
        this.width = w;
        this.height = h;
    }

    public static void setSelectedIndex(byte i) {
        selectedIndex = i;
    }

    public static byte getSelectedIndex() {
        return selectedIndex;
    }

    public final void clearChosen() {
        this.chosen = false;
    }

    public final void setFlag(byte v) {
        this.flags |= v;
    }

    public final void clearFlag(byte v) {
        this.flags &= ~v;
    }

    public final boolean hasFlag(byte v) {
        return (this.flags & v) != 0;
    }
}
