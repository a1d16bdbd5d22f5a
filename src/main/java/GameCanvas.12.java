import com.nokia.mid.sound.Sound;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, SpanTables {

    private static byte[] dataBuffer;
    private static Sound[] sounds;
    private static int mode;
    private static Graphics graphics;
    public static Sprite2[] frameSets;
    public boolean[] actorActive;
    public static short[][][] enemyData;
    private byte[][][] animData;
    private byte animPriority;
    private byte dialogIndex;
    public static Graphics screenGraphics = null;
    private static int bytesRead = 0;
    private static int dataOffset;
    private static String encoding = "UTF-8";
    private static byte[] encodedBytes;
    private static int[] encodedInts;
    private static String[] encodedStrings;
    private static RecordStore recordStore;
    private static int fillValue;
    private static int[] colorBuffer;

    // ========================================================================
    // Binary resource deserialization
    // ========================================================================

    /**
     * Reads a (possibly nested) array from a binary resource stream.
     * The header byte holds the element type in its low three bits (0 byte, 1 short, 2 int,
     * higher values an array of arrays whose element type is in the low two bits), a flag for
     * a 16-bit length in bit 3 and the stored value width in the high nibble (0 bytes, 1 shorts,
     * otherwise ints; for arrays of arrays, 2 means the elements are one-dimensional).
     */
    private static Object readObject(InputStream is) {
        Object obj = null;
        try {
            int flags = readUnsignedByte(is);
            int valueType = flags >> 4;
            int baseType = flags & 7;
            int length;
            if ((flags & 8) != 0) {
                // A set bit 3 allows lengths up to 65535 instead of 255.
                length = readShort(is);
            } else {
                length = readUnsignedByte(is);
            }
            switch (baseType) {
                case 0: {
                    byte[] arr = new byte[length];
                    for (int i = 0; i < length; i++) {
                        arr[i] = (byte) readUnsignedByte(is);
                    }
                    obj = arr;
                    break;
                }
                case 1: {
                    short[] arr = new short[length];
                    if (valueType == 0) {
                        for (int i = 0; i < length; i++) {
                            // Byte-width values are sign-extended by the byte cast, so a stored
                            // 0xFF becomes -1, not 255.
                            arr[i] = (byte) readUnsignedByte(is);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            arr[i] = (short) readShort(is);
                        }
                    }
                    obj = arr;
                    break;
                }
                case 2: {
                    int[] arr = new int[length];
                    if (valueType == 0) {
                        for (int i = 0; i < length; i++) {
                            arr[i] = (byte) readUnsignedByte(is);
                        }
                    } else if (valueType == 1) {
                        for (int i = 0; i < length; i++) {
                            // The short cast sign-extends, so a stored 0xFFFF reads as -1.
                            arr[i] = (short) readShort(is);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            arr[i] = readInt(is);
                        }
                    }
                    obj = arr;
                    break;
                }
                default: {
                    Object[] arr;
                    switch (baseType & 3) {
                        case 0:
                            // A value width of 2 here means the elements are one-dimensional
                            // arrays; any other value makes them two-dimensional. Each element
                            // carries its own header.
                            arr = (valueType == 2) ? (Object[]) new byte[length][] : new byte[length][][];
                            break;
                        case 1:
                            arr = (valueType == 2) ? (Object[]) new short[length][] : new short[length][][];
                            break;
                        default:
                            arr = (valueType == 2) ? (Object[]) new int[length][] : new int[length][][];
                            break;
                    }
                    for (int i = 0; i < length; i++) {
                        arr[i] = readObject(is);
                    }
                    obj = arr;
                    break;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // Any failure inside this call returns null, because obj is only assigned once an array is
        // complete. A failed nested read leaves null in the parent's slot while the parent carries
        // on.
        return obj;
    }

    private static int readUnsignedByte(InputStream is) throws IOException {
        int b = is.read();
        // Only bytes actually delivered are counted; end of stream (-1) is passed on uncounted.
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    private static int readShort(InputStream is) throws IOException {
        // Little-endian unsigned 16-bit: bytes 0x34 0x12 give 0x1234. The result is 0..65535 and
        // only becomes signed where a caller casts it to short.
        return (readUnsignedByte(is) & 0xFF) | ((readUnsignedByte(is) & 0xFF) << 8);
    }

    private static int readInt(InputStream is) throws IOException {
        return (readUnsignedByte(is) & 0xFF) | ((readUnsignedByte(is) & 0xFF) << 8)
                | ((readUnsignedByte(is) & 0xFF) << 16) | ((readUnsignedByte(is) & 0xFF) << 24);
    }

    private static int readFully(InputStream is, byte[] arr, int ofs, int len) {
        try {
            int remaining = len;
            int totalRead = 0;
            while (remaining > 0) {
                int read = is.read(arr, totalRead, remaining);
                remaining -= read;
                totalRead += read;
            }
        } catch (Exception e) {
            // ignore
        }
        // Counts the requested length, whatever the loop read.
        bytesRead += len;
        return len;
    }

    // ========================================================================
    // Compact string table — binary format: [int count][int offsets...][byte data...]
    // ========================================================================

    /**
     * Load compact string table from binary stream.
     * Stream format: [int count][int offset[1]...offset[count]][byte data...]; offset[0] is 0.
     */
    private static int readStringTable(InputStream is) {
        try {
            dataOffset = readInt(is);
            // One extra slot lets string i span offsets[i] to offsets[i+1]. Slot 0 stays 0 and the
            // last offset is the text length.
            encodedInts = new int[dataOffset + 1];
            for (int i = 1; i < dataOffset + 1; i++) {
                encodedInts[i] = readInt(is);
            }
            encodedBytes = new byte[encodedInts[dataOffset]];
            readFully(is, encodedBytes, 0, encodedBytes.length);
        } catch (Exception e) {
            // ignore
        }
        // Bytes consumed are the text plus one int each for the count and the offsets. + binds
        // tighter than <<, so a count of 3 with 40 text bytes returns 40 + (4 << 2) = 56.
        return encodedBytes.length + (dataOffset + 1 << 2);
    }

    private static String getString(int index) {
        try {
            int len = encodedInts[index + 1] - encodedInts[index];
            if (len == 0) {
                // An empty span yields null, never "".
                return null;
            }
            return new String(encodedBytes, encodedInts[index], len, encoding);
        } catch (Exception e) {
            return null;
        }
    }

    private static void clearStrings() {
        // Cached strings are dropped along with the offset and text tables.
        if (encodedStrings != null) {
            for (int i = 0; i < dataOffset; i++) {
                encodedStrings[i] = null;
            }
            encodedStrings = null;
        }
        encodedInts = null;
        encodedBytes = null;
        dataOffset = 0;
    }

    // ========================================================================
    // RMS (Record Store) helpers
    // ========================================================================

    private static void closeRecordStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
            recordStore = null;
        }
    }

    private static void openRecordStore(String rsName) throws RecordStoreException {
        // Opened with create set to true, so even a read creates an empty store.
        recordStore = RecordStore.openRecordStore(rsName, true);
    }

    private static byte[] readRecord(String rsName) {
        byte[] data = null;
        try {
            openRecordStore(rsName);
            if (recordStore.getNumRecords() > 0) {
                // All data lives in record 1.
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException ex) {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(ex);
            data = null;
        }
        // The store is closed on every path. Null means either no record or a read failure.
        closeRecordStore();
        return data;
    }

    private static void writeRecord(String rsName, byte[] data, int length) {
        try {
            openRecordStore(rsName);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                // The first record added to a fresh store gets id 1, which readRecord expects.
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException ex) {
        }
        closeRecordStore();
    }

    // ========================================================================
    // Graphics utility — solid color fill and gradient drawing
    // ========================================================================

    public static void fillColorBuffer(int color) {
        // The 256-entry buffer is one 16x16 tile of a single color and is refilled only when the
        // color changes. It must be filled before fillClipped uses it.
        if (color != fillValue || colorBuffer == null) {
            fillValue = color;
            if (colorBuffer == null) {
                colorBuffer = new int[256];
            }
            for (int i = 256; i > 0; i--) {
                colorBuffer[i - 1] = color;
            }
        }
    }

    public static void fillClipped(Graphics g, int x, int y, int w, int h) {
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // Intersects the rectangle with the current clip. For example, x 10 and w 50 against a
        // clip of 0..40 give drawX 10 and drawW 30.
        int drawX = (x > clipX) ? x : clipX;
        int drawY = (y > clipY) ? y : clipY;
        int drawW = ((x + w < clipX + clipW) ? (x + w) : (clipX + clipW)) - drawX;
        int drawH = ((y + h < clipY + clipH) ? (y + h) : (clipY + clipH)) - drawY;
        if (drawW <= 0 || drawH <= 0) {
            return;
        }
        setClipRegion(g, drawX, drawY, drawW, drawH);
        // Below 256 pixels the area fits the buffer, read with a scan length of drawW.
        if (drawW * drawH < 256) {
            drawSprite(g, colorBuffer, 0, drawW, drawX, drawY, drawW, drawH, true, 0);
        } else {
            // Larger areas are covered in 16x16 tiles of the 256-entry buffer
            int endX = drawX + drawW;
            int endY = drawY + drawH;
            for (int px = drawX; px < endX; px += 16) {
                for (int py = drawY; py < endY; py += 16) {
                    drawSprite(g, colorBuffer, 0, 16, px, py, 16, 16, true, 0);
                }
            }
        }
        // The caller's clip is put back.
        setClipRegion(g, clipX, clipY, clipW, clipH);
    }

    public static void drawGradient(int x, int y, int w, int h, int colorFrom, int colorTo, int direction) {
        int r1 = (colorFrom >> 16) & 0xFF, g1 = (colorFrom >> 8) & 0xFF, b1 = colorFrom & 0xFF;
        int r2 = (colorTo >> 16) & 0xFF, g2 = (colorTo >> 8) & 0xFF, b2 = colorTo & 0xFF;
        int dr = r2 - r1, dg = g2 - g1, db = b2 - b1;
        int x2 = x + w - 1;
        int y2 = y + h - 1;
        // Channels are kept in 16.16 fixed point. Going from 0 to 255 over 256 columns gives 255
        // steps and a step of 65536, exactly one level per column.
        int curR = r1 << 16, curG = g1 << 16, curB = b1 << 16;
        int steps, stepR, stepG, stepB, i, drawW;

        // RIGHT_TO_LEFT = 4
        if (direction == 4) {
            // Steps is w - 1, so w must be at least 2 or the division throws ArithmeticException.
            // The same holds for h in the vertical cases.
            steps = x2 - x;
            stepR = (dr << 16) / steps;
            stepG = (dg << 16) / steps;
            stepB = (db << 16) / steps;
            for (i = x2; i >= x; i--) {
                drawW = curR;
                int drawH = curG;
                int drawG = curB;
                // -16777216 is 0xFF000000, an opaque alpha; >> 16 drops the fraction of each
                // channel.
                screenGraphics.setColor(-16777216 | ((drawW >> 16) << 16) | ((drawH >> 16) << 8) | (drawG >> 16));
                drawLineAt(screenGraphics, i, y, i, y2);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
            // LEFT_TO_RIGHT = 8
        } else if (direction == 8) {
            steps = x2 - x;
            stepR = (dr << 16) / steps;
            stepG = (dg << 16) / steps;
            stepB = (db << 16) / steps;
            for (i = x; i <= x2; i++) {
                drawW = curR;
                int drawG = curG;
                int drawB = curB;
                screenGraphics.setColor(-16777216 | ((drawW >> 16) << 16) | ((drawG >> 16) << 8) | (drawB >> 16));
                drawLineAt(screenGraphics, i, y, i, y2);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
            // BOTTOM_TO_TOP = 16
        } else if (direction == 16) {
            steps = y2 - y;
            stepR = (dr << 16) / steps;
            stepG = (dg << 16) / steps;
            stepB = (db << 16) / steps;
            for (i = y2; i >= y; i--) {
                screenGraphics.setColor(-16777216 | ((curR >> 16) << 16) | ((curG >> 16) << 8) | (curB >> 16));
                drawLineAt(screenGraphics, x, i, x2, i);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
            // TOP_TO_BOTTOM = 32
        } else if (direction == 32) {
            steps = y2 - y;
            stepR = (dr << 16) / steps;
            stepG = (dg << 16) / steps;
            stepB = (db << 16) / steps;
            for (i = y; i <= y2; i++) {
                screenGraphics.setColor(-16777216 | ((curR >> 16) << 16) | ((curG >> 16) << 8) | (curB >> 16));
                drawLineAt(screenGraphics, x, i, x2, i);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
    }
}
