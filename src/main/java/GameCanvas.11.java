import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, SpanTables {
    private void handleKey(int key) {
            switch (key) {
                case 0:
                case 1:
                case 28:
                    playMusicTrack(11);
                    break;
            }
    }

    private void handleKeyTimed(int key, int tick) {
           
            // True on ticks divisible by 3, e.g. 0, 3, 6.
            boolean trig = (tick % 3) == 0;
                switch (key) {
                    case 0:
                    case 1:
                    case 28:
                        if (trig) {
                            playMusicTrack(36);
                        }
                        break;
                }

    }

    private void swapPanels() {
        updateHitBoxes();

        byte oldPanelIndex = activeIndex;

        // Switch to the next panel
        activeIndex++;
        // Alternates between panels 0 and 1.
        if (activeIndex > 1) activeIndex = 0;        
        
        frameSets[0].reset();
        frameSets[1].reset();
        
        frameSets[activeIndex].setRegion(0, 0, -1, -1);
        
        frameSets[oldPanelIndex].setSlot(0, 12, -1);
        // Clears keys so presses from before the swap do not act on the new panel.
        resetInput();
    }
    public final void start2() {
        // Starts only once; frameTick below 0 means not yet running.
        if (frameTick < 0) {
            // set up game canvas size
            canvasWidth = 128;
            canvasHeight = 128;

            long time = System.currentTimeMillis();
            if (random == null) {
                random = new Random(time);
            } else {
                random.setSeed(time);
            }

            frameTick = 0;

            new Thread(this).start();
        }
    }

    public final void hideNotify() {
        tick();
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }
    
    private void enterFullScreen() {
        setFullScreenMode(true);

        // setCurrent is only called when this canvas is not already shown.
        if ((display != null) && (display.getCurrent() != this))
        {
            display.setCurrent(this);
        }       
    }

    public final void run() {
        try {
            enterFullScreen();

            exitRequested = false;
            while (frameTick >= 0) { // frameTick < 0 means quit
                // Sleep the rest of the frame budget, at least 1 ms; frameDelay 66 gives about 15
                // frames a second.
                if (!doubleBuffered) {
                    repaint();
                    active = false;
                    long now = System.currentTimeMillis();
                    // If frameStart lies ahead of the clock, it is pulled back so elapsed time is
                    // never negative.
                    frameStart = Math.min(frameStart, now);
                    Thread.sleep(Math.max(1L, frameDelay - (now - frameStart)));
                    frameStart = System.currentTimeMillis();
                    continue;
                }
                frameStart = Math.min(frameStart, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
            frameTick = -1;
        }
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        // Guard against a nested or concurrent paint while a frame is in progress.
        if ((doubleBuffered) || (exitRequested)) {
            return;
        }
        exitRequested = true;

        // Latch this frame's key sets; pending presses and keysUp are cleared so each press counts
        // once, while keysDown stays set.
        pressedKeys = pendingPressed;
        heldKeys = keysUp;
        lastPressed = keysDown;
        pendingPressed = 0;
        keysUp = 0;

        // while input is blocked, all key states are dropped
        if (inputBlockTime > 0) {
            // Integer.MAX_VALUE blocks input until cleared elsewhere; other values count down by
            // the previous frame's delta.
            if (inputBlockTime != Integer.MAX_VALUE) {
                inputBlockTime -= frameDelta;
            }
           
            resetInput();
        }

        // sync frame via system timer
        {
            currentTime = System.currentTimeMillis();
            frameDelta = (int)(currentTime - pointerTime);

            // Clamp to 0..1000 ms so a clock change or a long pause cannot produce a huge or
            // negative step.
            if (frameDelta < 0)
                {
                frameDelta = 0;
            }

            if (frameDelta > 1000) {
                frameDelta = 1000;
            }

            pointerTime = currentTime;
            
            pointerY += frameDelta;

            frameCount++;
        }

        // Tick
        try {
            bufferGraphics = g; 
            screenGraphics = g;
            stepFrame();
        }
        catch (Exception ex) {
            frameTick = -1;
        }

        exitRequested = false;
    }

    public final void keyPressed(int code) {
        int keyBit = getKeyMapping(code);
        // The mapped value is a bit index; unmapped keys give 0 and so set bit 0.
        keyBit = 1 << keyBit;
        pendingPressed |= keyBit;
        keysDown |= keyBit;
    }

    private static void putKeyMapping(boolean isService, int key, int mapped) {
        Integer integer = new Integer(key);
        Hashtable table = cachedImages;

        if (table.get(integer) != null) {
            table.remove(integer);
        }

        table.put(integer, new Integer(mapped));
    }

    private static byte getKeyMapping(int code) {
        // Negative device key codes are folded to positive before lookup.
        if (code < 0) {
            code = -code;
        }

        Integer integer = new Integer(code);

        if (cachedImages == null) {
            return 0;
        }
        // cachedImages is checked before cachedSounds, so its entry wins for the same code.
        Integer service = (Integer) cachedImages.get(integer);

        if (service != null) {
            return service.byteValue();
        }

        Integer key = (Integer) cachedSounds.get(integer);

        if (key != null) {
            return key.byteValue();
        }

        return 0;
    }

    public static void resetInput() {
        pressedKeys = 0;
        heldKeys = 0;
        lastPressed = 0;
        keysDown = 0;
        pendingPressed = 0;
        keysUp = 0;
    }

    private static boolean wasPressed(int bit) {
        if ((lastPressed & (1 << bit)) != 0) {
            return true;
        }

        return false;
    }    

    private static int highestHeldBit() {
        
        if (heldKeys == 0) {
            return -1;
        }

        // Only bits 0..fpsTarget-1 are scanned (0..23 at the default 24); returns -1 when none is
        // set.
        int i = fpsTarget;

        while (--i >= 0) {
            if ((heldKeys & (1 << i)) != 0) {
                return i;
            }
        }

        return -1;
    }
    
    private static boolean isHeld(int bit) {
        if ((pressedKeys & (1 << bit)) != 0) {
           return true;
       }

       return false;
    }    

    // ---------------------------------------------------------------------
    private static byte[] loadCompressedData(int id) {
        byte[] blob = null;
        int length = seekTo(id);

        if (compressedFlag) {
            try {
                InputStream input = resourceStream;
                int size = length;
                // one spare byte, set to 0xFF before decoding
                byte[] compressed = new byte[size + 1];

                readFully(input, compressed, 0, size);

                // uncompressed size, little-endian after the property bytes
                int decoderId = 0;
                // Only the low four bytes of the eight-byte size field are used, so the output
                // must fit in an int-sized array.
                for (int i = 0; i < 4; i++) {
                    decoderId += (compressed[i + 5] & 0xFF) << (i << 3);
                }

                // initialize LZMA state
                int decoderProfile = compressed[0] & 0xFF;
                // The property byte packs (posBits * 5 + litPosBits) * 9 + litCtx; e.g. 0x5D = 93
                // gives posStateBits 2, literalPosBits 0, literalCtx 3.
                int posStateBits = decoderProfile / (9 * 5);
                int remainder = decoderProfile % (9 * 5);
                int literalPosBits = remainder / 9;
                int literalCtx = remainder % 9;
                // Probability table size grows with the literal context; e.g. litCtx 3, litPos 0
                // gives 0x736 + 0x1800 = 7990 entries.
                int probabilityCount = (0x736 + (0x300 << (literalCtx + literalPosBits)));
                dataPacked = new byte[decoderId];
                dataShorts = new short[probabilityCount];
                int probabilityBytes = probabilityCount << 1;
                int probabilityTotal = 0x736 + (0x300 << (literalCtx + literalPosBits));

                // internal state variables
                int state = 0;
                int lastByte = 0;
                int output = 0;
                boolean wasMatch = false;
                int repeat0 = 1;
                int repeat2 = 1;
                int repeat3 = 1;
                int repeat4 = 1;

                int posStateMask = (1 << (posStateBits)) - 1;
                int literalMask = (1 << (literalPosBits)) - 1;

                int longRepeat = 0;
                // decode setup
                if (probabilityBytes >= probabilityTotal << 1) {
                    int i = 0;

                    // initialize probabilities
                    for (i = 0; i < probabilityTotal; i++) {
                        // 1024 is half of the 2048 scale, so every bit starts as equally likely.
                        dataShorts[i] = 1024;
                    }
                    dataBytesB = compressed;
                    dataIndex = compressed.length;
                    dataCount = 13;
                    dataTimestamp = 0;
                    dataChecksum = 0xffffffffL;
                    // The spare byte means a normalization read just past the last stream byte
                    // stays inside the array and yields 0xFF.
                    dataBytesB[dataIndex - 1] = (byte) 0xff;

                    // The range coder's code value comes from the 5 bytes after the 13-byte header
                    // (5 property bytes plus 8 size bytes); range starts at 0xFFFFFFFF.
                    for (i = 0; i < 5; i++) {
                        dataTimestamp = ((dataTimestamp << 8) | (dataBytesB[dataCount++] & 0xFF));
                    }

                    // output decoding
                    while (output < decoderId) {
                        int pos_state = output & posStateMask;
                        // literal or match
                        if (GameCanvas.decodeBit(0x000 + (state << 4) + pos_state) == 0) {
                            // decode literal
                            int litState = 0x736 + (((output & literalMask) << literalCtx)
                                    + ((lastByte & 0xFF) >> (8 - literalCtx))) * 0x300;
                            // States 0-6 follow a literal, 7-11 follow a match or repeat; after a
                            // literal, 0-3 become 0, 4-9 drop by 3, 10-11 drop by 6.
                            if (state + 0x000 < 4) {
                                state = 0x000;
                            } else if (state + 0x000 < 10) {
                                state -= 0x000 + 3;
                            } else {
                                state -= 0x000 + 6;
                            }

                            if (wasMatch) {
                                // literal decoded against the byte at the last match distance
                                byte matchByte = dataPacked[output - repeat0];
                                int symbol = 1;
                                int bitVal = 0;
                                int matchOffset = litState;

                                do {
                                    bitVal = (matchByte >> 7) & 1;
                                    matchByte <<= 1;
                                    // While the decoded bits agree with the match byte, the
                                    // probabilities selected by that match bit are used; after the
                                    // first mismatch the plain tree takes over below.
                                    int bit = GameCanvas.decodeBit(matchOffset + ((bitVal + 1) << 8) + symbol);
                                    symbol = (symbol << 1) | bit;
                                    if (bitVal != bit) {
                                        break;
                                    }
                                } while (symbol < 256);

                                while (symbol < 256) {
                                    symbol = (symbol << 1) | GameCanvas.decodeBit(matchOffset + symbol);
                                }
                                lastByte = symbol & 0xFF;
                                wasMatch = false;
                            } else {
                                // literal
                                lastByte = 1;
                                while (true) {
                                    lastByte = (lastByte << 1) | GameCanvas.decodeBit(litState + lastByte);
                                    if (lastByte >= 256)
                                        break;
                                }
                                lastByte &= 0xFF;
                            }

                            dataPacked[output++] = (byte) lastByte;
                        } else {
                            wasMatch = true;
                            // repeated match or new match
                            if (GameCanvas.decodeBit(state + 0x0c0) == 1) {
                                if (GameCanvas.decodeBit(state + 0x0cc) == 0) {
                                    // short repeat: a single byte at the last distance
                                    if (GameCanvas.decodeBit(
                                            0x0f0 + (state << 4) + pos_state) == 0) {
                                        // A single-byte repeat moves to state 9 or 11; it copies
                                        // one byte and skips the length decoder.
                                        state = state < 7 ? (8 + 0x001) : (10 + 0x001);
                                        lastByte = dataPacked[output - repeat0] & 0xFF;
                                        dataPacked[output++] = (byte) lastByte;
                                        continue;
                                    }
                                }
                                // long repeat
                                else {
                                    int dist;
                                    if (GameCanvas.decodeBit(state + 0x0d8) == 0) {
                                        dist = repeat2;
                                    } else {
                                        if (GameCanvas.decodeBit(state + 0x0e4) == 0) {
                                            dist = repeat3;
                                        } else {
                                            dist = repeat4;
                                            // Used distances move to the front of the four-entry
                                            // history; the others shift down one slot.
                                            repeat4 = repeat3;
                                        }
                                        repeat3 = repeat2;
                                    }
                                    repeat2 = repeat0;
                                    repeat0 = dist;
                                }

                                // Repeat lengths use their own length model at 0x534; the match
                                // path below uses 0x332.
                                longRepeat = decodeLength(0x534, pos_state);
                                state = state < 7 ? 0x008 : (10 + 0x001);
                            }
                            // normal match
                            else {
                                repeat4 = repeat3;
                                repeat3 = repeat2;
                                repeat2 = repeat0;
                                longRepeat = decodeLength(0x332, pos_state);

                                state = state < 7 ? 0x007 : (10 + 0x000);
                                // Distance slot context is the length clamped to 0..3, so all long
                                // matches share one slot model.
                                int len_state = longRepeat < 4 ? longRepeat
                                        : 3;
                                int posSlot = GameCanvas.decodeBits(
                                        0x1b0 + (len_state << 6),
                                        6);
                                if (posSlot >= 4) {
                                    // For slot 4 and up, the top two bits are 1 and slot&1,
                                    // followed by footer_bits more bits; e.g. slot 9 gives base 24
                                    // plus 3 bits, 24..31.
                                    int footer_bits = (posSlot >> 1) - 1;
                                    repeat0 = (2 | (posSlot & 1)) << footer_bits;
                                    if (posSlot < 14) {
                                        repeat0 += GameCanvas.decodeDirectBits(
                                                0x2b0 + repeat0 - posSlot - 1,
                                                footer_bits);
                                    } else {
                                        // direct bits above the aligned low nibble
                                        long rpc = dataChecksum;
                                        long maskp = dataTimestamp;
                                        int triesp = 0;
                                        // Large distances take fixed-probability bits straight
                                        // from the range coder, high bit first, then four modelled
                                        // align bits at 0x322.
                                        for (i = footer_bits - 4; i > 0; i--) {
                                            rpc >>= 1;
                                            triesp <<= 1;

                                            if (maskp >= rpc) {
                                                maskp -= rpc;
                                                triesp |= 1;
                                            }

                                            if (rpc < 1 << 24) {
                                                rpc <<= 8;
                                                maskp = ((maskp << 8) | (dataBytesB[dataCount++] & 0xFF));
                                            }
                                        }
                                        dataChecksum = rpc;
                                        dataTimestamp = maskp;
                                        repeat0 += (triesp << 4);
                                        repeat0 += GameCanvas.decodeDirectBits(0x322, 4);
                                    }
                                } else {
                                    repeat0 = posSlot;
                                }
                                // Stored distances are zero-based, so the slot 9 example becomes
                                // 25..32 bytes back.
                                repeat0++;
                            }

                            {
                                // Copy length is 2 to 273; the copy stops at decoderId so output
                                // never overruns the buffer.
                                int len = 2 + longRepeat;
                                do {
                                    // Byte-by-byte copy lets a distance shorter than the length
                                    // repeat a pattern, e.g. distance 1 fills a run of one byte.
                                    lastByte = (dataPacked[output - repeat0] & 0xFF);
                                    dataPacked[output++] = (byte) lastByte;
                                } while (--len > 0 && output < decoderId);

                                continue;
                            }
                        }
                    }

                }

                dataShorts = null;
                dataBytesB = null;

                System.gc();
                // The stream position is only advanced on success; on any exception blob stays
                // null and null is returned.
                streamOffset += length;
                blob = dataPacked;
                dataPacked = null;
            } catch (Exception ex) {
            }
        } else {
            blob = new byte[length];

            readFully(blob, 0, blob.length);
        }

        return blob;
    }

    private static void loadSegmentIndex() {
        // The last segment runs up to indexSize; others end where the next segment starts.
        int entryCount = currentSegment == segmentTotal - 1 ? (indexSize - segmentStarts[currentSegment])
                : (segmentStarts[currentSegment + 1] - segmentStarts[currentSegment]);

        // One offset more than the entry count so the last entry's size can be computed.
        intTemp = new int[entryCount + 1];

        for (int i = 0; i < entryCount + 1; i++) {
            intTemp[i] = ((readUnsignedByte() & 255)
                    | ((readUnsignedByte() & 255) << 8)
                    | ((readUnsignedByte() & 255) << 16)
                    | ((readUnsignedByte() & 255) << 24));
        }
    }


    private static void openResource(String url) {
        readCount = 1;

        // The header is only read again when a different url (or null) is given.
        if ((baseUrl == null) || (url == null) || (url.compareTo(baseUrl) != 0)) {
            resetStream();
            baseUrl = url;
            readBuffer = null;
            resourceOffset = 0;
            resourceStream = openStream(baseUrl);
            
            indexSize = (short)readUnsignedShort();
            int i;
            segmentStarts = new short[segmentTotal = (short)readUnsignedShort()];
            
            for (i = 0; i < segmentTotal; i++) {
                segmentStarts[i] = (short)readUnsignedShort();
            }
            
            currentSegment = 0;
            loadSegmentIndex();
        }
    }

    // readCount 3 reads from readBuffer, readCount 1 from the jar
    private static InputStream openStream(String path) {
        InputStream stream = null;
        int j = readCount;

        if (j == 3) {
            stream = new ByteArrayInputStream(readBuffer, resourceOffset, readBuffer.length
                    - resourceOffset);
        }
               
        else if (j != 2 && j == 1) {
            stream = "".getClass().getResourceAsStream(path);
        }

        return stream;
    }

    private static void resetStream() {
        closeStream();

        if (readCount == 3) {
            readBuffer = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {}
            resourceStream = null;
        }

        streamOffset = 0;
    }

    private static int seekTo(int index) {
        int j = segmentTotal - 1;
        
        // Picks the last segment whose first entry is at or before index; segmentStarts must be
        // ascending.
        for (; j >= 0 && segmentStarts[j] > index; j--);

        if (currentSegment != j) {
            currentSegment = j;
            resetStream();
            
            if (currentSegment == 0) {
                // Segment 0 begins with the file header, so clearing baseUrl forces openResource
                // to reread the header and its entry offsets.
                String url = baseUrl;
                baseUrl = null;
                openResource(url);
            } else {
                resourceStream = openStream(baseUrl + '.' + currentSegment);
                loadSegmentIndex();
            }
        } else if (resourceStream == null) {
                     if (currentSegment == 0){
                         String url = baseUrl;
                         baseUrl = null;
                         openResource(url);
                     }
                     else
                         resourceStream = openStream(baseUrl + '.' + currentSegment);             
        }

        // Entry offsets are absolute file positions; an entry's size is the next offset minus its
        // own.
        int offset = index - segmentStarts[currentSegment];
        int filePos = intTemp[offset];
        int fileSize = intTemp[offset + 1] - intTemp[offset];

        if (streamOffset != filePos) {
            // A backward seek cannot rewind the stream, so it is reopened and filePos is skipped
            // from the start.
            if (streamOffset > filePos) {
                closeStream();
                if (currentSegment == 0)
                    resourceStream = openStream(baseUrl);
                else
                    resourceStream = openStream(baseUrl + '.' + currentSegment);

            } else {
                filePos -= streamOffset;
            }

            skipBytes(filePos);
        }

        compressedFlag = false;

        // The first byte of every non-empty entry is a flag; values of 127 and up mark compressed
        // data, and the returned size excludes the flag.
        if (fileSize > 0) {
            lastFlag = (int) (readUnsignedByte() & 0xFF);

            if (lastFlag >= 127) {
                lastFlag -= 127;
                compressedFlag = true;
            }

            fileSize--;
        }

        return fileSize;
    }

    private static byte[] loadData(int id) {
        byte[] blob = loadCompressedData(id);
        
        return blob;
    }

    private static void skipBytes(int n) {
        if (n != 0) {
            if (readCount == 3) {
                // In-memory streams skip directly, so streamOffset is advanced here instead of
                // through readFully.
                streamOffset += n;
                try{
                    while(n>0){
                        n -= resourceStream.skip(n);
                    }
                }
                catch(Exception ex){
                    
                }
            } else {
                if (dataBytesA == null) {
                    dataBytesA = new byte[256];
                }

                // Jar streams are skipped by reading into a 256-byte scratch buffer in chunks.
                while (n > 256) {
                    readFully(dataBytesA, 0, 256);
                    n -= 256;
                }

                if (n > 0) {
                    readFully(dataBytesA, 0, n);
                }
            }
        }
    }

    private static int readUnsignedByte() {
        int i = 0;

        try {
            i = resourceStream.read();
        } catch (Exception e) {
        }

        // Counted even when read fails, keeping streamOffset in step with the file layout.
        streamOffset++;

        return i;
    }

    private static int readUnsignedShort() {
        return ((readUnsignedByte() & 255)
                | ((readUnsignedByte() & 255) << 8));
    }

    private static int readFully(byte[] b, int off, int len) {
        int pos = 0;
        int remaining = len;

        try {
            while (remaining > 0) {
                int read = resourceStream.read(b, pos, remaining);

                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }

        // Adds the requested length, not the count actually read.
        streamOffset += len;

        return len;
    }

    // Helper routines
    private static int decodeBit(int index) {
        // bound = (range >> 11) * prob with prob on an 11-bit scale; code below bound is a 0 and
        // raises prob by 1/32 of the gap to 2048.
        long localMask = (dataChecksum >> 11) * dataShorts[index];
        boolean miss = (dataTimestamp < localMask);

        if (miss) {
            dataChecksum = localMask;
            dataShorts[index] += (2048 - (int) dataShorts[index]) >> 5;

            // Range is kept at 2^24 or above by shifting in one input byte whenever it drops
            // below.
            if (dataChecksum < 1 << 24) {
                dataTimestamp = ((dataTimestamp << 8) | (dataBytesB[dataCount++] & 0xFF));
                dataChecksum <<= 8;
            }

            return 0;
        }
        dataChecksum -= localMask;
        dataTimestamp -= localMask;
        dataShorts[index] -= (dataShorts[index] >> 5);

        if (dataChecksum < 1 << 24) {
            dataTimestamp = ((dataTimestamp << 8) | (dataBytesB[dataCount++] & 0xFF));
            dataChecksum <<= 8;
        }

        return 1;
    }

    private static int decodeBits(int index, int band) {
        int tries = 1;
        int i = band;

        for (; i > 0; i--) {
            // Bit tree walk: the leading 1 marks depth and is removed at the end, so band 6 yields
            // 0..63.
            tries = (tries << 1) + decodeBit((int) index + (int) tries);
        }

        return tries - (1 << band);
    }

    /**
     * Lengths: choice bit 0 gives 0..7, choice2 0 gives 8..15 (both per position state), otherwise
     * 16..271 from an 8-bit tree.
     */
    private static int decodeLength(int index, int pos_state) {
        int term = 0;

        if (decodeBit(index) == 0) {
            return decodeBits((int) index + 0x002 + (pos_state << 3),
                    3);
        }

        if (decodeBit((int) index + 1) == 0) {
            return 0x008 + decodeBits((int) index + 0x080 + 2 + (pos_state << 3),
                    3);    				
       }

        term = 0x010 + decodeBits((int) index + 0x080 + 2 + 0x080, 8);

        return term;
    }

    private static int decodeDirectBits(int index, int band) {
        int tries = 1;
        int sum = 0;

        for (int i = 0; i < band; i++) {
            int t = decodeBit((int) index + tries);
            tries = (tries << 1) + t;
            // Bits arrive lowest first, so the tree index and the returned value are built in
            // opposite orders.
            sum |= (t << i);
        }

        return sum;
    }
        
    public static final void intersectClip(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public static final void setClipRegion(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }


    public static final void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRectAt(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static final void drawRectAt(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }
    
    public static final void drawSprite(Graphics g, int[] spriteData, int frameNo, int spriteWidth, int x, int y, int width, int height, boolean hasAlpha, int transform) {
        if (transform != 0) {
                // a quarter turn swaps the frame's width and height
                if ((transform & 4) != 0) {
                    int temp = width;
                    width = height;
                    height = temp;
                    spriteWidth = width;
                }

                spriteData = Sprite2.transform(spriteData, width, height, transform);
            }
            if (g == bufferGraphics) {
                drawRgbClipped(
                        g,
                        canvasWidth,
                        canvasHeight,
                        spriteData,
                        spriteWidth,
                        frameNo % spriteWidth,
                        frameNo / spriteWidth,
                        x,
                        y,
                        width,
                        height,
                        hasAlpha);
            } else {
                drawRgbClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), spriteData, spriteWidth, frameNo % spriteWidth, frameNo / spriteWidth, x, y, width, height, hasAlpha);
            }
                
    }
    
        private static void drawRgbClipped(Graphics g, int clipWidth, int clipHeight, int[] spriteData, int spriteWidth, int frameX, int frameY, int targetX, int targetY, int width, int height, boolean hasAlpha) {

                int x = frameX;
                int j = width;
                int i1 = height;
                int j1 = targetX;
                int k1 = targetY;
                int l1 = x + frameY * spriteWidth;
                if (g == bufferGraphics) {
                        // Manual clipping applies only to the buffer graphics; other targets rely
                        // on their own clip.
                        if (j1 >= clipWidth || j1 + j <= 0 || k1 >= clipHeight || k1 + i1 <= 0)
                                return;
                        // Off-screen left edge: start further into the row and narrow the width,
                        // e.g. targetX -5 and width 20 give offset +5, width 15, x 0.
                        if (j1 <= 0) {
                                l1 -= j1;
                                j += j1;
                                j1 = 0;
                        }
                        if (j1 + j >= clipWidth)
                                j = clipWidth - j1;
                        if (k1 + i1 >= clipHeight)
                                i1 = clipHeight - k1;
                        if (k1 <= 0) {
                                l1 -= k1 * spriteWidth;
                                i1 += k1;
                                k1 = 0;
                        }
                }
                g.drawRGB(spriteData, l1, spriteWidth, j1, k1, j, i1, hasAlpha);
            }


        public static short readShort(byte[] block, int pos) {
            // Little-endian signed 16-bit value.
            return (short)((block[pos++] & 0xff) | ((block[pos] & 0xff) << 8));
        }

    private static byte[] sharedBuffer;

    private static int stateCode;

    private static long lastTick;

    // Audio playback
    private static Sound[] sounds;
    private static int mode;

    private static Graphics graphics;

    public static short[] glyphWidths;

    private boolean blinking;
    private byte[] cheatCode;
    private boolean cheatFlag;
    private int[] colorTable;
    private byte[] packedData;

    public static Sprite2[] sprites;
    public static Sprite2[] frameSets;

    private static byte[] tableData;

    private Sprite2 primarySprite;
    private Sprite2 secondarySprite;
    private Sprite2 overlaySprite;

    private static byte phase;
    private static byte subPhase;

    private ScrollText currentLevel;

    private byte displayState;

    public byte[][] byteTables;
    public long startTime;
    public int[] counters;

    private byte activeIndex;

    private byte scrollDirX;
    private byte scrollDirY;
    private byte animSpeed;
    private byte animFrame;
    private byte animStep;

    public static Graphics screenGraphics = null;
    public static Graphics bufferGraphics = null;

    public static boolean doubleBuffered;

    public static int frameTick;

    private static long currentTime;

    private static boolean active;

    // Game state
    public static int canvasWidth = 128;
    public static int canvasHeight = 128;

    private static Display display;
    private static boolean exitRequested;
    private static MIDlet midlet;
    private static int frameDelay = 66;
    private long frameStart;
    public static int frameDelta;
    private static long pointerTime;
    private static int pointerY;
    private static int frameCount;

    // Input state tracking
    private static int pressedKeys;
    private static int heldKeys;
    private static int lastPressed;
    private static int keysDown;
    private static int pendingPressed;
    private static int keysUp;
    private static int inputBlockTime;

    private static Hashtable cachedImages;

    private static Hashtable cachedSounds;

    private static int fpsTarget = 24;

    private static Random random;

    // Stream state
    private static String baseUrl;

    private static InputStream resourceStream;

    private static int readCount;

    private static byte[] readBuffer;

    private static int resourceOffset;

    private static int streamOffset;

    private static short indexSize;

    private static int[] intTemp;

    private static short segmentTotal;

    private static short[] segmentStarts;

    private static int currentSegment;

    private static int lastFlag;

    // Decompression state
    private static boolean compressedFlag;

    private static byte[] dataBytesA;

    private static byte[] dataBytesB;

    private static int dataIndex;

    private static long dataChecksum;

    private static long dataTimestamp;

    private static byte[] dataPacked;

    private static int dataCount;

    private static short[] dataShorts;
}
