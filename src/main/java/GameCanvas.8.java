import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable , SpanTables {
    private static Sound[] Sounds;
    private static int globalMode;
    public static Sprite2 slotSprites[];
    private static TileAnimator slotAnimators[];
    private static int frameBounds[];
    private byte myturn;
    private static byte globalState;
    private static int cameraX;
    private static int cameraY;
    private byte activeSlot;
    private int slotFlags[];
    private byte frameTiles[];
    private byte frameIndices[];
    private byte lastSequences[];
    private byte frameOverrides[];
    private short hitPoints[][][];
    private Sprite sprites[];
    private boolean hitOffsetEnabled;
    private int currentSequence;

    // Recomputes the eight hit points of the active slot from the bounds
    // of its current animation frame.
    private final void updateHitBoxes() {
        byte ui = activeSlot;
        int bounds[] = new int[4];
        if (slotAnimators[ui] != null) {
            Sprite2 frameSet;
            int frame = (frameSet = slotAnimators[ui].sequence).getFrameId(slotAnimators[ui].sequenceIndex, 0);
            if (frameSet.getRectCount(frame)==0) {
                // no sub-rectangles: use the frame's own bounds
                int x = frameSet.getFrameX(frame);
                int y = frameSet.getFrameY(frame);
                int w = frameSet.getFrameWidth(frame);
                int h = frameSet.getFrameHeight(frame);
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = w;
                bounds[3] = h;
            } else {
                frameSet.getFrameRect(frame, 0, bounds);
            }
        }
        // A fresh array each call; with no animator all bounds stay 0, collapsing the points to
        // the centre and ±8.
        frameBounds = bounds;
        int yOffset = 0;
        if (hitOffsetEnabled&&slotSprites[activeSlot] != null) {
            // Frames shorter than 29 px shift every hit point down by a quarter of their height,
            // e.g. height 20 gives +5; taller frames get no shift. The frame is taken from
            // frameTiles, which setDirection fills.
            yOffset = slotSprites[activeSlot].getFrameHeight(frameTiles[activeSlot]) < 29 ? (slotSprites[activeSlot].getFrameHeight(frameTiles[activeSlot]) * 25 / 100) : 0;
        }
        // top and bottom centre
        hitPoints[activeSlot][0][0]  = (short) (0);
        // Halving uses a shift, so height 31 gives -15.
        hitPoints[activeSlot][0][1]  = (short) ((-(frameBounds[3] >> 1)) + yOffset);
        hitPoints[activeSlot][1][0]  = (short) (0);
        hitPoints[activeSlot][1][1]  = (short) (((frameBounds[3] >> 1)) + yOffset);
        // left and right centre
        hitPoints[activeSlot][2][0]  = (short) (-(frameBounds[2] >> 1));
        hitPoints[activeSlot][2][1]  = (short) (yOffset);
        hitPoints[activeSlot][3][0]  = (short) ((frameBounds[2] >> 1));
        hitPoints[activeSlot][3][1]  = (short) (yOffset);
        // points 8 px either side of the top and bottom centre
        hitPoints[activeSlot][4][0] = (short) (-8);
        hitPoints[activeSlot][4][1]  = (short) ((-(frameBounds[3] >> 1)) + yOffset);
        hitPoints[activeSlot][5][0]  = (short) (8);
        hitPoints[activeSlot][5][1]  = (short) ((-(frameBounds[3] >> 1)) + yOffset);
        hitPoints[activeSlot][6][0] = (short) (-8);
        hitPoints[activeSlot][6][1]  = (short) (((frameBounds[3] >> 1)) + yOffset);
        hitPoints[activeSlot][7][0]  = (short) (8);
        hitPoints[activeSlot][7][1]  = (short) (((frameBounds[3] >> 1)) + yOffset);
    }

    /**
     * Switches the active slot to sequence i and refreshes its frame index and tile.
     */
    private final void setDirection(int i, boolean looping) {
        if (currentSequence != i) {
            // The sequence restarts only when it changes and flag bit 8 is set; looping passes -1,
            // otherwise 1.
            if ((slotFlags[activeSlot] & 8) != 0) {
                slotAnimators[activeSlot].startSequence(i, looping  ? -1:1);
            }
            currentSequence = i;
        }

        if (lastSequences[activeSlot] != i) {
            frameIndices[activeSlot] = -1;
        }
        frameIndices[activeSlot] = (byte) slotAnimators[activeSlot].frameIndex;
        // Looping sequences wrap an out-of-range index to 0, others clamp to the last frame; with
        // 5 frames, index 5 becomes 0 or 4.
        if (looping && frameIndices[activeSlot] >= slotAnimators[activeSlot].getFrameCount()) {
            frameIndices[activeSlot] = 0;
        } else if (frameIndices[activeSlot] >= slotAnimators[activeSlot].getFrameCount())
            frameIndices[activeSlot] = (byte) (slotAnimators[activeSlot].getFrameCount() - 1);
        // A non-negative override replaces the computed index; negative means none.
        if (frameOverrides[activeSlot] >= 0) {
            frameIndices[activeSlot] = frameOverrides[activeSlot];
        }
        frameTiles[activeSlot] = (byte) slotAnimators[activeSlot].getFrameTile();
        // Remembered so the next call can detect a sequence change.
        lastSequences[activeSlot] = (byte) i;
    }

    // Stores the camera position taken from the tile animator state.
    private static void initCamera() {
        cameraX = TileAnimator.positions[0][13];
        cameraY = TileAnimator.getScrollY();
    }
}
