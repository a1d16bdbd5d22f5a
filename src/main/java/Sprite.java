/**
 * Positioned animated element with a relative bounding box and an active bit.
 */
public final class Sprite {
    public int posX;
    public int posY;
    public int[] bounds = new int[4];
    public int size;
    private int flags;
    public int scale = 1;
    public int anchor = -1;
    public int phase = 0;
    public int target = -1;
    public int layer = -1;
    public int timer = 0;
    public int count = 0;
    public TileAnimator anim;

    public Sprite(Sprite2 seq, int x, int y) {
        this.posX = x;
        this.posY = y;
        this.size = 104;
        // The animation starts at sequence 0 with step -1.
        this.anim = new TileAnimator(seq, x, y);
        this.anim.startSequence(0, -1);
        this.layer = 0;
    }

    public Sprite(int size, int x, int y) {
        this.posX = x;
        this.posY = y;
        this.size = size;
    }

    /**
     * bounds hold (dx, dy, w, h) relative to posX and posY. This is true when the two boxes
     * intersect, and boxes that only touch edges count.
     */
    public final boolean overlaps(int x, int y, int w, int h) {
        return this.posX + this.bounds[0] <= x + w &&
                this.posY + this.bounds[1] <= y + h &&
                this.posX + this.bounds[0] >= x - this.bounds[2] &&
                this.posY + this.bounds[1] >= y - this.bounds[3];
    }

    public final boolean isActive() {
        return (this.flags & 2) != 0;
    }

    public final void setActive(boolean active) {
        if (active) {
            this.flags |= 2;
        } else {
            this.flags &= ~2;
        }
    }

    /**
     * Needs anim, which only the Sprite2 constructor creates.
     */
    public final void setLayer(int layer) {
        this.layer = layer;
        this.anim.startSequence(layer, -1);
    }
}
