/**
 * Holds one animated entity: its position, stage, frame and eight reference points taken from the
 * current frame box.
 */
public final class Player {
    private int flags = 0;
    public byte kind = 0;
    public short originX = 0;
    public short originY = 0;
    public byte stage = 0;
    public short health = 100;
    public short offsetX = 0;
    public short offsetY = 0;
    public short width = 0;
    public short height = 0;
    public byte frameIndex = 0;
    public byte centerIndex = 0;
    private byte lastFrame = -1;
    public byte targetFrame = -1;
    public short[][] rects = new short[8][2];
    public boolean visible = true;
    public byte counter = 0;
    public byte delay = 0;
    public byte level = 0;
    public int timer = 0;
    public byte blinkTimer = 0;
    public byte edgeSide = -1;
    public short lastY = 0;
    public TileAnimator machine = new TileAnimator();

    public final void setFlag(int v) {
        this.flags |= v;
    }

    public final void setFlag(int v, boolean set) {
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
        Sprite2 seq = GameCanvas.sprites[s];
        this.machine.setSequence(seq);
    }

    /**
     * Hit box is the frame box shrunk to 80% width and 90% height, with integer truncation, and
     * widened left and up by fx and fy. Left 10 and right 50 give ox = originX + 8 and ow = 32.
     */
    public final boolean hitTest(int worldX, int worldY, int fx, int fy) {
        int ox = this.originX + this.rects[2][0] * 80 / 100;
        int oy = this.originY + this.rects[0][1] * 90 / 100;
        int ow = (this.rects[3][0] - this.rects[2][0]) * 80 / 100;
        int oh = (this.rects[1][1] - this.rects[0][1]) * 90 / 100;
        return worldX >= ox - fx && worldX < ox + ow && worldY >= oy - fy && worldY < oy + oh;
    }

    public final byte getPhase() {
        return (byte) this.machine.frameIndex;
    }

    /**
     * The sequence restarts only when idx0 differs from the previous call. Repeated calls with the
     * same index just advance it by frameDelta.
     */
    public final byte updateFrame(byte idx0, boolean force) {
        if (this.lastFrame != idx0) {
            this.step(idx0, force);
        }
        this.machine.update(GameCanvas.frameDelta);
        this.lastFrame = idx0;
        this.frameIndex = (byte) this.machine.getFrameTile();
        // Must follow the frameIndex update, since computeRects reads frameIndex.
        this.computeRects(GameCanvas.frameRects[this.stage]);
        return this.frameIndex;
    }

    public final int step(int idx1, boolean reverse) {
        this.machine.startSequence(idx1, reverse ? -1 : 1);
        this.frameIndex = (byte) this.machine.getFrameTile();
        return this.frameIndex;
    }

    /**
     * src rows are (x, y, w, h). Points 0-3 are the top, bottom, left and right edge midpoints;
     * points 4-7 are the top-left, top-right, bottom-left and bottom-right corners.
     */
    public final void computeRects(short[][] src) {
        this.rects[0][0] = (short) (src[this.frameIndex][0] + (src[this.frameIndex][2] >> 1));
        this.rects[0][1] = src[this.frameIndex][1];
        this.rects[1][0] = (short) (src[this.frameIndex][0] + (src[this.frameIndex][2] >> 1));
        this.rects[1][1] = (short) (src[this.frameIndex][1] + src[this.frameIndex][3]);
        this.rects[2][0] = src[this.frameIndex][0];
        this.rects[2][1] = (short) (src[this.frameIndex][1] + (src[this.frameIndex][3] >> 1));
        this.rects[3][0] = (short) (src[this.frameIndex][0] + src[this.frameIndex][2]);
        this.rects[3][1] = (short) (src[this.frameIndex][1] + (src[this.frameIndex][3] >> 1));
        this.rects[4][0] = src[this.frameIndex][0];
        this.rects[4][1] = src[this.frameIndex][1];
        this.rects[5][0] = (short) (src[this.frameIndex][0] + src[this.frameIndex][2]);
        this.rects[5][1] = src[this.frameIndex][1];
        this.rects[6][0] = src[this.frameIndex][0];
        this.rects[6][1] = (short) (src[this.frameIndex][1] + src[this.frameIndex][3]);
        this.rects[7][0] = (short) (src[this.frameIndex][0] + src[this.frameIndex][2]);
        this.rects[7][1] = (short) (src[this.frameIndex][1] + src[this.frameIndex][3]);
    }

    /**
     * A new array is built on each call. Kind 0 frames take their box from the per-frame left,
     * top, width and height values.
     */
    public final int[] getBounds() {
        int[] coords = new int[4];
        Sprite2 seq = this.machine.sequence;
        seq.loadBounds(coords, this.frameIndex);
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

    /**
     * Restores the field defaults for reuse without allocating a new Player.
     */
    public final void reset() {
        this.flags = 0;
        this.kind = 0;
        this.originX = 0;
        this.originY = 0;
        this.stage = 0;
        this.health = 100;
        this.offsetX = 0;
        this.offsetY = 0;
        this.width = 0;
        this.height = 0;
        this.frameIndex = 0;
        this.centerIndex = 0;
        this.lastFrame = -1;
        this.targetFrame = -1;
        this.visible = true;
        this.counter = 0;
        this.delay = 0;
        this.level = 0;
        this.timer = 0;
        this.lastY = 0;
    }
}
