/**
 * Holds one actor's position, speeds, health, counters and bit flags, and animates it through a
 * TileAnimator. setStage picks the sprite from GameCanvas.sprites, and the same stage index picks
 * the GameCanvas.frameRects table used for box math. updateFrame advances the animation by
 * GameCanvas.frameDelta, reads the current frame tile and rebuilds eight anchor points from that
 * frame's rectangle. hitTest and getBounds then work from the frame chosen by the latest
 * updateFrame or startSequence call.
 */
public final class Player {
    private int flags = 0;
    public byte kind = 0;
    public short originX = 0;
    public short originY = 0;
    public byte stage = 0;
    public short health = 100;
    public short speedX = 0;
    public short speedY = 0;
    public short width = 0;
    public short height = 0;
    public byte frameIndex = 0;
    public byte centerIndex = 0;
    /**
     * Starts at -1, so the first updateFrame with any other sequence starts it from the beginning.
     */
    private byte lastSequence = -1;
    public byte targetFrame = -1;
    /**
     * Eight x,y pairs relative to the origin: top centre, bottom centre, left middle, right
     * middle, then the top-left, top-right, bottom-left and bottom-right corners.
     */
    public short[][] points = new short[8][2];
    public boolean visible = true;
    public byte counter = 0;
    public byte delay = 0;
    public byte level = 0;
    public int timer = 0;
    public byte blinkTimer = 0;
    public byte edgeSide = -1;
    public short lastY = 0;
    public TileAnimator animator = new TileAnimator();

    public final void setFlag(int v) {
        this.flags |= v;
    }

    public final void setFlag(int v, boolean set) {
        // true sets the bits of v and false clears them.
        if (set) {
            this.flags |= v;
        } else {
            this.flags &= ~v;
        }
    }

    public final void clearFlag(int v) {
        this.flags &= ~v;
    }

    public final boolean hasFlag(int v) {
        return (this.flags & v) != 0;
    }

    public final void setStage(byte s) {
        this.stage = s;
        this.animator.setSprite(GameCanvas.sprites[s]);
    }

    /**
     * Hit box is the frame box shrunk to 80% width and 90% height, with integer truncation, and
     * widened left and up by w and h, the size of the box tested against it. Left 10 and right 50
     * give ox = originX + 8 and ow = 32.
     */
    public final boolean hitTest(int x, int y, int w, int h) {
        int ox = this.originX + this.points[2][0] * 80 / 100;
        int oy = this.originY + this.points[0][1] * 90 / 100;
        int ow = (this.points[3][0] - this.points[2][0]) * 80 / 100;
        int oh = (this.points[1][1] - this.points[0][1]) * 90 / 100;
        // Left and top edges are inclusive and right and bottom edges exclusive.
        return x >= ox - w && x < ox + ow && y >= oy - h && y < oy + oh;
    }

    public final byte getPhase() {
        return (byte) this.animator.frameIndex;
    }

    /**
     * The sequence restarts only when it differs from the previous call's. Repeated calls with the
     * same index just advance it by frameDelta.
     */
    public final byte updateFrame(byte sequence, boolean loop) {
        if (this.lastSequence != sequence) {
            this.startSequence(sequence, loop);
        }
        this.animator.update(GameCanvas.frameDelta);
        this.lastSequence = sequence;
        this.frameIndex = (byte) this.animator.getFrameTile();
        // Must follow the frameIndex update, since computePoints reads frameIndex.
        this.computePoints(GameCanvas.frameRects[this.stage]);
        return this.frameIndex;
    }

    public final int startSequence(int sequence, boolean loop) {
        // A looping call passes -1 as the repeat count, and a non-looping call passes 1.
        this.animator.startSequence(sequence, loop ? -1 : 1);
        this.frameIndex = (byte) this.animator.getFrameTile();
        return this.frameIndex;
    }

    public final void computePoints(short[][] src) {
        // Each src row is x, y, width, height for one frame. Frame box x -10, y -40, w 20, h 40
        // gives point 0 = (0, -40), point 1 = (0, 0), point 2 = (-10, -20) and point 3 = (10,
        // -20).
        this.points[0][0] = (short) (src[this.frameIndex][0] + (src[this.frameIndex][2] >> 1));
        this.points[0][1] = src[this.frameIndex][1];
        this.points[1][0] = (short) (src[this.frameIndex][0] + (src[this.frameIndex][2] >> 1));
        this.points[1][1] = (short) (src[this.frameIndex][1] + src[this.frameIndex][3]);
        this.points[2][0] = src[this.frameIndex][0];
        this.points[2][1] = (short) (src[this.frameIndex][1] + (src[this.frameIndex][3] >> 1));
        this.points[3][0] = (short) (src[this.frameIndex][0] + src[this.frameIndex][2]);
        this.points[3][1] = (short) (src[this.frameIndex][1] + (src[this.frameIndex][3] >> 1));
        this.points[4][0] = src[this.frameIndex][0];
        this.points[4][1] = src[this.frameIndex][1];
        this.points[5][0] = (short) (src[this.frameIndex][0] + src[this.frameIndex][2]);
        this.points[5][1] = src[this.frameIndex][1];
        this.points[6][0] = src[this.frameIndex][0];
        this.points[6][1] = (short) (src[this.frameIndex][1] + src[this.frameIndex][3]);
        this.points[7][0] = (short) (src[this.frameIndex][0] + src[this.frameIndex][2]);
        this.points[7][1] = (short) (src[this.frameIndex][1] + src[this.frameIndex][3]);
    }

    public final int[] getBounds() {
        int[] coords = new int[4];
        Sprite2 seq = this.animator.sprite;
        seq.loadBounds(coords, this.frameIndex);
        // A frame with no rectangles reports its whole frame box; otherwise rectangle 0 of that
        // frame is used.
        if (seq.getRectCount(this.frameIndex) == 0) {
            coords[0] = seq.getFrameX(this.frameIndex);
            coords[1] = seq.getFrameY(this.frameIndex);
            coords[2] = seq.getFrameWidth(this.frameIndex);
            coords[3] = seq.getFrameHeight(this.frameIndex);
        } else {
            seq.getFrameRect(this.frameIndex, 0, coords);
        }
        return coords;
    }

    public final void reset() {
        // points, animator, blinkTimer and edgeSide keep their values.
        this.flags = 0;
        this.kind = 0;
        this.originX = 0;
        this.originY = 0;
        this.stage = 0;
        this.health = 100;
        this.speedX = 0;
        this.speedY = 0;
        this.width = 0;
        this.height = 0;
        this.frameIndex = 0;
        this.centerIndex = 0;
        this.lastSequence = -1;
        this.targetFrame = -1;
        this.visible = true;
        this.counter = 0;
        this.delay = 0;
        this.level = 0;
        this.timer = 0;
        this.lastY = 0;
    }
}
