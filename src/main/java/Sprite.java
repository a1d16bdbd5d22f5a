/**
 * A level script event (record types 102 to 107): a box relative to its position, an active bit,
 * the ids of the events it switches and, for type 104, an animation.
 */
public final class Sprite {
    public int posX;
    public int posY;
    public int[] bounds = new int[4];
    public int type;
    private int flags;
    public int activateId = 1;
    public int deactivateId = -1;
    public int id = 0;
    public int textId = -1;
    public int sequence = -1;
    public int labelOffsetX = 0;
    public int labelOffsetY = 0;
    public TileAnimator anim;

    public Sprite(Sprite2 seq, int x, int y) {
        this.posX = x;
        this.posY = y;
        this.type = 104;
        // The animation starts at sequence 0 and loops.
        this.anim = new TileAnimator(seq, x, y);
        this.anim.startSequence(0, -1);
        this.sequence = 0;
    }

    public Sprite(int type, int x, int y) {
        this.posX = x;
        this.posY = y;
        this.type = type;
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
     * Needs anim, which only the constructor taking a Sprite2 creates.
     */
    public final void setSequence(int sequence) {
        this.sequence = sequence;
        this.anim.startSequence(sequence, -1);
    }
}
