/*
 * Runs the game as a full-screen MIDP canvas driven by its own thread. Each frame, run() sleeps to
 * a 100 ms pace and calls handleInput(), which turns the held-key bit set into changes of
 * gameState, menuId and the text state; it then repaints, and paint() draws the screen chosen by
 * gameState. Almost all state is static and shared by the game thread, the key callbacks and
 * hideNotify(), so handlers usually clear heldKeys to consume a press. Strings are byte arrays of
 * glyph slots, laid out by loadTextBuffer() through wrapLines() and computePageBreaks(), then
 * drawn by drawTextPage(). Packed images are rebuilt into PNG files with their checksums, and
 * progress is kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//Main game class: handles rendering, timing, input, audio
public final class GameCanvas extends Canvas implements Runnable {

    private static String buildLabel = "build 49";

    private static final byte[] pngSignature = new byte[8]; //PNG file signature template

    private static byte[] paletteChunks; //chunks written between IHDR and IDAT

    private static final byte[] endChunk = new byte[12]; //IEND chunk template

    private static final byte[] headerTemplate = new byte[15]; //IHDR bytes shared by all packed images

    private static final byte[] dataChunkType = new byte[4]; //IDAT chunk type bytes

    private static int[] crcTable = new int[256]; //CRC-32 lookup table

    private static boolean crcTableReady = false; //true after table is built

    private static final boolean CAN_STOP_SOUND = true; //when true, stopSound() stops playback

    //key codes; a key's index is its bit in heldKeys
    private static final int[] keyCodes = {KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6,
            KEY_NUM7, KEY_NUM8, KEY_NUM9, -1, -2, -3, -4, -6, -7, KEY_STAR, KEY_POUND, -5};

    /**
     * Bit set of keys currently down; bit n is set while keyCodes[n] is held. Handlers that act
     * once per press clear the whole set, so such an action repeats only after the key is released
     * and pressed again. The movement branches leave it set, so holding a direction keeps moving.
     */
    private static int heldKeys = 0;

    private static int lineHeight; //pixel height of one text line

    private static int charSpacing; //width of a space

    private static Image[] charImages; //one glyph image per character slot

    private static byte[] charAdvances; //horizontal advance width for each slot

    private static byte[] charBaselines; //vertical offset per slot

    private static int[][] charIndex = new int[16][]; //hash buckets of (char code, slot) pairs

    private static int reservedCount = 43;

    private static int reservedIndex = -1;

    private static int wrapWidth; //available width for text wrapping

    private static int viewH; //height available for one text page

    private static int contentHeight; //pixel height of the tallest text page

    private static int maxLineWidth; //width of the widest wrapped line

    private static short[] lineStarts; //byte offset of each wrapped line

    private static int pageIndex; //page currently shown

    private static int[] pageStarts; //first line of each page

    private static int pageTotal; //index of the last page

    /**
     * Owning MIDlet; used to open resources through its class, read the version property and call
     * destroyApp().
     */
    private static HitmanA midlet;

    /**
     * Checked once per frame by run(); stop() sets it, and the thread exits after finishing the
     * current frame.
     */
    private static boolean stopFlag;

    private static Image logoImage;

    private static Image hudImage;

    private static final int[] indicatorColors = new int[3]; //alert colors per alert level

    private static Image aimImage; //crosshair shown while aiming

    private static int alertColor; //current alert color

    private static final Image[] uiImages = new Image[6]; //weapon icons

    private static final byte[] uiImageSizes = new byte[12]; //width and height of each weapon icon

    private static byte[] savedWeaponMenu; //weapon list kept while a mission is played

    /**
     * Icon index of the selected weapon and its on-screen box, set by applyWeapon() and drawn by
     * drawHUD().
     */
    private static int weaponIcon;

    private static int iconX;

    private static int iconY;

    private static int iconWidth;

    private static int iconHeight;

    private static final byte[] weaponTable = new byte[72]; //8 bytes per weapon: ammo, stats, hit chances, icon

    private static final byte[] weaponAmmo = new byte[9]; //ammo per weapon

    private static int levelTextBase; //first text index of the level names

    private static int titleIndex; //text shown as the menu title

    /**
     * Index into menus of the menu shown in state 4; handleInput() decides what a selected row
     * does by this id.
     */
    private static int menuId;

    /**
     * Highlighted row of the current menu; startNewGame() also reads it as the chosen mission.
     */
    private static int menuRow;

    private static final byte[][] menus = new byte[9][]; //text indices of each menu's rows

    private static String languageCode;

    private static byte[] textBuffer; //all UI strings

    private static short[] textOffsets; //per-string start offset into textBuffer

    private static byte[] missionText; //mission strings of the current world

    private static short[] missionTextOffsets; //per-string start offsets into missionText

    private static byte[] tempText; //text assembled at runtime

    private static int digitGlyph; //glyph slot of '0'

    public static byte[] tileData;

    /**
     * Multi-purpose frame counter. It is a countdown for the intro pages and the splash, a blink
     * counter for the alert box during play, and in the briefing a marker that is -1 until the
     * last page is reached and 0 after.
     */
    private static int timer;

    /**
     * Byte range in missionText of the scrolling hint, with its countdown in pixels and its pixel
     * width. onEvent() sets them, run() lowers tipTimer by 4 per gameplay frame, and drawHUD()
     * slides the text by it.
     */
    private static int tipStart;

    private static int tipEnd;

    private static int tipTimer;

    private static int tipWidth;

    private static final Image[] softKeyIcons = new Image[4]; //soft key icons

    private static final Image[] cutsceneCorners = new Image[4]; //cutscene frame corners

    /**
     * Colour pairs read from an even world's tile file, each masked to 24 bits; loadWorld() sets
     * it before World.loadTileSet() and nulls it right after that call returns.
     */
    public static int[] recolourPairs;

    public static boolean cutsceneFinished;

    private static int hiddenLength; //number of text bytes not yet revealed

    private static boolean soundEnabled = true;

    /**
     * True once a progress record was read or the first objectives page was confirmed; decides
     * whether the first main-menu row opens the help text or the mission list.
     */
    private static boolean hasSave = false;

    /**
     * Set when the objectives page is left. Afterwards, state 17 shows the objectives from the
     * pause menu and returns there instead of starting play.
     */
    private static boolean briefingShown = false;

    /**
     * Actor moved by the keys; handleInput() resets it to World.actors[0] on each gameplay frame,
     * while setupLevel() uses it as a loop variable.
     */
    private static Actor player;

    public static int selectedMapIdx; //current mission

    public static int loadedWorld = -1; //world whose data is loaded

    public static int unlockedMissions = -1; //number of unlocked missions

    public static int lowestRating; //lowest mission rating

    private static final byte[] levelStars = new byte[8]; //rating per mission

    /**
     * Selects both the input handling and the screen drawn; the same number is switched on in
     * run(), handleInput() and paint().
     */
    private static int gameState;

    /**
     * State to return to after a message or help page. startNewGame() sets it to 27 so
     * hideNotify() can recognise an interrupted mission load.
     */
    private static int prevGameState;

    private static final int[] hintCounts = {18, 14}; //events below this number show a hint line

    /**
     * Number of objects loaded from the shared data; passed to World.loadObjects() whenever a
     * world is loaded.
     */
    private static int sharedObjectCount;

    /**
     * Area count read once from the shared data and handed to World.resetAreas() when a mission
     * starts.
     */
    private static int roomCount;

    /**
     * Set by handlers when a static screen changed. run() repaints the text-page states only while
     * it is set, and paint() redraws the menu background only then.
     */
    private static boolean needsRepaint = true;

    private static boolean needsSound = false; //set when the app is hidden in a menu

    private static boolean loading = false; //true while the game thread loads the game data or a mission

    private Thread thread = null;

    /**
     * Time the previous frame's work began, used by run() to sleep the rest of the 100 ms frame.
     */
    private static long lastFrameTime;

    //Reads a 4-byte length then returns that many bytes from the stream
    private static final byte[] readBlob(DataInputStream stream) throws IOException {
        byte[] buf = new byte[stream.readInt()];
        stream.readFully(buf);
        return buf;
    }

    /**
     * Decodes one length-prefixed image file from the stream; the bytes must form a complete image
     * the platform can decode.
     */
    public static final Image loadImage(DataInputStream stream) throws IOException {
        byte[] buf = readBlob(stream);
        return Image.createImage(buf, 0, buf.length);
    }

    //Reads the PNG pieces shared by all packed images
    public static final void loadImageTemplate(DataInputStream stream) throws IOException {
        // Must run before any unpackImage() call, which copies these pieces into every image. The
        // shared chunk block is the stored 16-bit length plus 13 bytes, so a stored 780 gives a
        // 793-byte block.
        stream.readFully(pngSignature);
        stream.readFully(headerTemplate);
        stream.readFully(dataChunkType);
        paletteChunks = new byte[(stream.readShort() & 0xffff) + 13];
        stream.readFully(paletteChunks);
        stream.readFully(endChunk);
    }

    //Rebuilds a full PNG file from a packed image and the shared pieces
    public static final byte[] unpackImage(DataInputStream inputStream) throws IOException {
        // The packed form is a 16-bit data length, that many compressed bytes, then the low two
        // bytes of width and of height; the PNG is assembled around them.
        int chunkSize = inputStream.readShort() & 0xffff;
        int paletteSize = paletteChunks.length;
        // The first 33 bytes are the 8-byte signature and the 25-byte IHDR chunk, followed by the
        // shared chunks, then IDAT (8 header bytes, chunkSize data bytes, 4 CRC bytes) and a
        // 12-byte IEND. For chunkSize 500 and 60 bytes of shared chunks, the buffer is 617 bytes.
        byte[] outputBuffer = new byte[33 + paletteSize + chunkSize + 12 + 12];
        // Skips the IDAT length field, so the compressed bytes land straight after the type bytes,
        // at offset 41 + paletteSize.
        int writePos = 33 + paletteSize + 4;
        System.arraycopy(dataChunkType, 0, outputBuffer, writePos, 4);
        writePos += 4;
        int bytesRead = 0;
        int readResult;
        // read() may return fewer bytes than asked for, so it loops until chunkSize bytes have
        // arrived or the stream ends.
        do {
            readResult = inputStream.read(outputBuffer, writePos, chunkSize - bytesRead);
            bytesRead += readResult;
            writePos += readResult;
        } while (bytesRead < chunkSize && readResult >= 0);
        System.arraycopy(pngSignature, 0, outputBuffer, 0, 8);
        // The template lands at offset 11, covering the last IHDR length byte, the type, width,
        // height and the next two fields. Bytes 8 to 10 and the last three IHDR fields stay zero
        // from allocation.
        System.arraycopy(headerTemplate, 0, outputBuffer, 8 + 3, 15);
        // Offsets 18-19 and 22-23 are the low halves of width and height; their upper halves come
        // from the template.
        int headerPos = 8 + 10;
        //low bytes of width and height
        outputBuffer[headerPos++] = inputStream.readByte();
        outputBuffer[headerPos++] = inputStream.readByte();
        headerPos += 2;
        outputBuffer[headerPos++] = inputStream.readByte();
        outputBuffer[headerPos++] = inputStream.readByte();
        // CRC over the IHDR type and its 13 data bytes (offsets 12 to 28), written at offsets 29
        // to 32.
        appendCRC(outputBuffer, 12, 17);
        System.arraycopy(paletteChunks, 0, outputBuffer, 33, paletteSize);
        int chunkPos = 33 + paletteSize;
        // Only the low two length bytes are written; the upper two stay zero, matching the 16-bit
        // chunkSize.
        chunkPos += 2;
        outputBuffer[chunkPos++] = (byte) (chunkSize >> 8);
        outputBuffer[chunkPos++] = (byte) chunkSize;
        // CRC over the type plus data, written right after the data; IEND then starts 8 +
        // chunkSize bytes past the type.
        appendCRC(outputBuffer, chunkPos, chunkSize + 4);
        System.arraycopy(endChunk, 0, outputBuffer, chunkPos + (8 + chunkSize), 12);
        return outputBuffer;
    }

    //Returns a horizontally mirrored copy of a PNG image
    public static final Image flipImage(byte[] inputBuffer) {
        // Works on a copy so the caller's bytes stay usable for the unflipped image, as
        // loadGameData() does with each corner clip.
        byte[] tempBuffer = new byte[inputBuffer.length];
        System.arraycopy(inputBuffer, 0, tempBuffer, 0, tempBuffer.length);
        flipRows(tempBuffer);
        return Image.createImage(tempBuffer, 0, tempBuffer.length);
    }

    //Mirrors the uncompressed scanlines in place and rewrites the checksums
    private static final void flipRows(byte[] data) {
        int headerStart = findChunk(data, 1229472850, 8); //IHDR
        // Moves past the chunk length and type to the IHDR data, whose first eight bytes are the
        // big-endian width and height.
        headerStart += 8;
        int width = ((data[headerStart] & 0xff) << 24) + ((data[headerStart + 1] & 0xff) << 16)
                + ((data[headerStart + 2] & 0xff) << 8) + (data[headerStart + 3] & 0xff);
        int height = ((data[headerStart + 4] & 0xff) << 24) + ((data[headerStart + 5] & 0xff) << 16)
                + ((data[headerStart + 6] & 0xff) << 8) + (data[headerStart + 7] & 0xff);
        int pixelStart = findChunk(data, 1229209940, 8); //IDAT
        // The 15 bytes skipped are the IDAT length and type (8), the 2-byte zlib header and the
        // 5-byte header of a stored deflate block. The method therefore needs IDAT to hold one
        // stored, uncompressed block of one-byte pixels, each row being a filter byte plus width
        // pixel bytes.
        pixelStart += 15;
        // left and right start at the first and last pixel of row 0. The filter byte keeps its
        // place, so the result is a mirror only when rows are unfiltered.
        int left = pixelStart + 1;
        int right = left + width - 1;
        int rowBytes = width + 1;
        int rowDelta = rowBytes * height;
        // The outer loop walks column pairs inward, and the inner loop swaps that pair in every
        // row by stepping one row length. For width 5, two passes swap columns 0 and 4, then 1 and
        // 3, leaving column 2.
        int col = width >> 1;
        while (--col >= 0) {
            int row = height;
            while (--row >= 0) {
                byte tmp = data[left];
                data[left] = data[right];
                data[right] = tmp;
                left += rowBytes;
                right += rowBytes;
            }
            // Undoes the height row steps to return to row 0, then moves both columns one step
            // inward.
            left -= rowDelta;
            right -= rowDelta;
            left++;
            right--;
        }
        // The raw scanline length is the IDAT length minus 11 bytes: 2 of zlib header, 5 of block
        // header and the 4-byte Adler-32 trailer.
        int pixelLength = findChunkSize(data, 1229209940, 8);
        pixelLength -= 11;
        // The Adler-32 of the swapped pixels goes into the zlib trailer, then the chunk CRC is
        // redone over type, headers, pixels and trailer; pixelStart - 11 is the IDAT type offset.
        appendAdler32(data, pixelStart, pixelLength);
        pixelStart -= 11;
        appendCRC(data, pixelStart, 11 + pixelLength + 4);
    }

    //Returns the PLTE chunk data
    public static final byte[] readPalette(byte[] data, int start) {
        // Searches from start twice, once for the size and once for the offset; the data begins 8
        // bytes past the chunk offset. A missing PLTE gives size -1, and the array allocation
        // throws.
        byte[] chunkData = new byte[findChunkSize(data, 1347179589, start)];
        System.arraycopy(data, findChunk(data, 1347179589, start) + 8, chunkData, 0, chunkData.length);
        return chunkData;
    }

    //Overwrites the PLTE chunk data and updates its CRC
    public static final void writePalette(byte[] data, byte[] payload) {
        // The payload is copied over the existing palette data in place, so it must not be longer
        // than the chunk. The CRC is then recomputed over the type and the chunk's stored length.
        int chunkOff = findChunk(data, 1347179589, 8);
        int chunkSize = findChunkSize(data, 1347179589, 8);
        chunkOff += 8;
        System.arraycopy(payload, 0, data, chunkOff, payload.length);
        chunkOff -= 4;
        appendCRC(data, chunkOff, chunkSize + 4);
    }

    //Walks the chunks from startPos; returns the offset of the wanted chunk or -1
    private static final int findChunk(byte[] imageData, int chunk, int startPos) {
        // Chunks are a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC, so the
        // next chunk begins 12 + length bytes further on. chunk is the type read as a big-endian
        // int, and callers start at 8, just past the signature.
        boolean found = false;
        do {
            int chunkLen = ((imageData[startPos] & 0xff) << 24) + ((imageData[startPos + 1] & 0xff) << 16)
                    + ((imageData[startPos + 2] & 0xff) << 8) + (imageData[startPos + 3] & 0xff);
            if (((imageData[startPos + 4] & 0xff) << 24) + ((imageData[startPos + 5] & 0xff) << 16)
                    + ((imageData[startPos + 6] & 0xff) << 8) + (imageData[startPos + 7] & 0xff) == chunk) {
                found = true;
            } else {
                startPos += 12 + chunkLen;
            }
        } while (!found && startPos < imageData.length);
        // Running out of data without a match leaves startPos at or past the end, which gives -1.
        if (startPos < imageData.length) {
            return startPos;
        }
        return -1;
    }

    //Returns the data length of the chunk found by findChunk() or -1
    private static final int findChunkSize(byte[] imageData, int chunk, int startPos) {
        // Same walk as findChunk(), but returns the length field of the matching chunk instead of
        // its offset.
        boolean found = false;
        int chunkLen;
        do {
            chunkLen = ((imageData[startPos] & 0xff) << 24) + ((imageData[startPos + 1] & 0xff) << 16)
                    + ((imageData[startPos + 2] & 0xff) << 8) + (imageData[startPos + 3] & 0xff);
            if (((imageData[startPos + 4] & 0xff) << 24) + ((imageData[startPos + 5] & 0xff) << 16)
                    + ((imageData[startPos + 6] & 0xff) << 8) + (imageData[startPos + 7] & 0xff) == chunk) {
                found = true;
            } else {
                startPos += 12 + chunkLen;
            }
        } while (!found && startPos < imageData.length);
        if (startPos < imageData.length) {
            return chunkLen;
        }
        return -1;
    }

    //Fills the standard CRC-32 lookup table
    private static final void buildCRCTable() {
        // Each entry is the byte value pushed through eight steps of the reflected CRC-32
        // polynomial 0xedb88320; a long keeps the shifts free of sign bits.
        int n = 256;
        while (--n >= 0) {
            long c = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((c & 1L) != 0L) {
                    c = 0xedb88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            crcTable[n] = (int) c;
        }
        crcTableReady = true;
    }

    //Standard CRC-32 over data[start] for len bytes, result written after
    private static final void appendCRC(byte[] data, int start, int len) {
        // Table-driven CRC-32 that starts from all ones and is inverted at the end, as PNG
        // requires. The table is built on first use if it is not ready yet.
        long crc = 0xffffffffL;
        if (!crcTableReady) {
            buildCRCTable();
        }
        for (int n = 0; n < len; n++) {
            crc = (crcTable[(int) ((crc ^ data[start + n] & 0xff) & 0xffL)] & 0xffffffffL) ^ (crc >> 8);
        }
        long cInv = crc ^ 0xffffffffL;
        // The four CRC bytes are written big-endian right after the covered range, so the buffer
        // must have room there.
        int end = start + len;
        data[end] = (byte) (cInv >> 24);
        data[end + 1] = (byte) (cInv >> 16);
        data[end + 2] = (byte) (cInv >> 8);
        data[end + 3] = (byte) cInv;
    }

    //Adler-32 checksum over data[start] for len bytes, result written after
    private static final void appendAdler32(byte[] data, int start, int len) {
        // s1 is 1 plus the byte sum and s2 is the sum of the running s1 values, both reduced
        // modulo 65521 at every step so the ints cannot overflow. The result is stored big-endian
        // as s2 followed by s1.
        int s1 = 1;
        int s2 = 0;
        for (int n = 0; n < len; n++) {
            s1 = (s1 + (data[start + n] & 0xff)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        int adler = (s2 << 16) + s1;
        int end = start + len;
        data[end] = (byte) (adler >> 24);
        data[end + 1] = (byte) (adler >> 16);
        data[end + 2] = (byte) (adler >> 8);
        data[end + 3] = (byte) adler;
    }

    private static void loadAudio(DataInputStream stream) {
        Sound.load(stream);
    }

    /**
     * Does nothing while sound is off; otherwise it stops the current track first and ignores any
     * failure from Sound.play().
     */
    public static final void playSound(int track, int loops) {
        if (!soundEnabled) {
            return;
        }
        stopSound();
        try {
            Sound.play(track, loops);
        } catch (Exception ex) {
        }
    }

    private static final void stopSound() {
        if (CAN_STOP_SOUND) {
            Sound.stop();
        }
    }

    /**
     * Maps a key code to its bit, 1 << its index in keyCodes, or 0 for keys the game ignores;
     * KEY_NUM5 gives bit 5 (0x20).
     */
    private static final int getKeyBit(int keyCode) {
        int n = keyCodes.length;
        while (--n >= 0) {
            if (keyCode == keyCodes[n]) {
                return 1 << n;
            }
        }
        return 0;
    }

    /**
     * Runs on the UI thread, while handleInput() reads and clears heldKeys on the game thread.
     */
    public final void keyPressed(int keyCode) {
        int bit = getKeyBit(keyCode);
        if (bit == 0) {
            return;
        }
        heldKeys |= bit;
    }

    public final void keyReleased(int keyCode) {
        int bit = getKeyBit(keyCode);
        if (bit == 0) {
            return;
        }
        heldKeys &= ~bit;
    }

    //Loads the bitmap font: metrics, char lookup table and glyph images
    private static final void loadFont(String path) {
        try {
            // File layout: one skipped byte, the space size, the line height, a UTF string listing
            // the characters in slot order, an advance and a baseline byte per slot, then a
            // length-prefixed image per slot.
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            stream.read();
            byte spaceSize = stream.readByte();
            lineHeight = stream.readByte();
            // The space advance is half the stored size, so 6 gives 3 pixels.
            charSpacing = spaceSize >> 1;
            char[] chars = stream.readUTF().toCharArray();
            int imageCount = chars.length;
            int[] bucketLengths = new int[16];
            // The first pass counts characters per bucket, keyed by the low four bits of the code
            // ('A', 65, goes to bucket 1), so each bucket array is sized exactly at two ints per
            // entry.
            for (int i = 0; i < imageCount; i++) {
                bucketLengths[chars[i] & 0xf]++;
            }
            int bucket = 16;
            while (--bucket >= 0) {
                charIndex[bucket] = new int[bucketLengths[bucket] << 1];
            }
            int[] bucketOffsets = new int[16];
            // The second pass fills each bucket with (char code, slot) pairs. The slot is the
            // character's position in the string, which is also its index in charAdvances,
            // charBaselines and charImages.
            for (int i = 0; i < imageCount; i++) {
                char ch = chars[i];
                int bucketNum = ch & 0xf;
                int[] hashTable = charIndex[bucketNum];
                int offset = bucketOffsets[bucketNum];
                hashTable[offset] = ch;
                hashTable[offset + 1] = i;
                bucketOffsets[bucketNum] += 2;
            }
            charAdvances = new byte[imageCount];
            stream.readFully(charAdvances);
            charBaselines = new byte[imageCount];
            stream.readFully(charBaselines);
            charImages = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                byte[] imageData = new byte[stream.readInt()];
                stream.readFully(imageData);
                charImages[i] = Image.createImage(imageData, 0, imageData.length);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    //Wraps text into lines no wider than maxWidth; returns the line start offsets
    private static final short[] wrapLines(byte[] text, int startOffset, int endOffset, int maxWidth) {
        // Breaks go into a growable short array that starts with 10 entries. Entry 0 is the text
        // start and each later entry is where the next line begins, so n lines give n + 1 entries.
        short[] breaks = new short[10];
        int lineIdx = 0;
        int capacity = 10;
        int bytePos = startOffset;
        int breakPos = startOffset;
        int lineStart = startOffset;
        int width = 0;
        int wordWidth = 0;
        maxLineWidth = 0;
        boolean done = false;
        boolean newLine = false;
        boolean forced = false;
        // The hyphen's glyph slot. A text byte equal to it is treated like a space below: it adds
        // charSpacing and becomes a break point.
        int hyphen = findChar(45);
        while (!done) {
            skip: {
                // At the end of the text, a final break is forced at endOffset; it is pulled back
                // by one after the loop.
                if (bytePos == endOffset) {
                    breakPos = bytePos;
                    newLine = true;
                    done = true;
                    if (lineStart > bytePos) {
                        break skip;
                    }
                } else {
                    int charByte = text[bytePos] & 0xff;
                    char ch = ' ';
                    // Byte 254 starts a two-byte escape. An n escape ends the line right after
                    // itself. Any other escape moves the break to just before the 254 and marks it
                    // forced, so the escape begins its own line, where computePageBreaks() and
                    // drawTextPage() read it as a command.
                    if (charByte == 254) {
                        bytePos++;
                        if (text[bytePos] == 'n') {
                            newLine = true;
                            breakPos = bytePos;
                            wordWidth = 0;
                        } else {
                            newLine = true;
                            forced = true;
                            breakPos = bytePos - 2;
                            wordWidth = 0;
                        }
                    } else if (charByte != 255 && charByte != hyphen) {
                        // Text bytes are glyph slots, so the bucket search recovers the character
                        // code for charAdvance(); a slot that is not found leaves ch as a space.
                        // Each glyph adds its advance plus a 1-pixel gap.
                        int bucket = 16;
                        while (--bucket >= 0) {
                            int[] hashTable = charIndex[bucket];
                            for (int k = hashTable.length - 2; k >= 0; k -= 2) {
                                if (charByte == hashTable[k + 1]) {
                                    ch = (char) hashTable[k];
                                    break;
                                }
                            }
                        }
                        int advance = charAdvance(ch) + 1;
                        wordWidth += advance;
                        width += advance;
                        // On overflow, width falls back to the line up to the last break point,
                        // dropping the current word and the space before it. At width 110 with a
                        // word width of 20 and charSpacing 3, the finished line measures 86.
                        if (width > maxWidth) {
                            newLine = true;
                            width -= wordWidth + charSpacing + 1;
                        }
                    } else {
                        width += charSpacing;
                        breakPos = bytePos;
                        wordWidth = 0;
                    }
                }
                if (newLine) {
                    // When the break array is full, it grows by 5 entries and the old entries are
                    // copied over.
                    if (lineIdx >= capacity) {
                        capacity += 5;
                        short[] grown = new short[capacity];
                        int n = breaks.length;
                        while (--n >= 0) {
                            grown[n] = breaks[n];
                        }
                        breaks = grown;
                    }
                    // With no break point inside the line (a single word wider than maxWidth), the
                    // line is cut at the current byte instead.
                    boolean noBreak = breakPos <= lineStart;
                    if (noBreak) {
                        breakPos = bytePos;
                    }
                    if (lineIdx == 0) {
                        breaks[0] = (short) lineStart;
                        lineIdx++;
                    }
                    breaks[lineIdx] = (short) (breakPos + 1);
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                    // After a break at a space, the new line starts past it and carries the
                    // partial word's width. After a cut or forced break, it starts at the break
                    // with width 0.
                    if (!noBreak && !forced) {
                        lineStart = breakPos + 1;
                        width = wordWidth;
                    } else {
                        lineStart = breakPos;
                        width = 0;
                    }
                    newLine = false;
                    forced = false;
                    lineIdx++;
                }
            }
            bytePos++;
        }
        // The end break was recorded as endOffset + 1, so it is pulled back to endOffset. If that
        // makes it equal to the previous break, the empty last line is dropped.
        breaks[lineIdx - 1]--;
        if (lineIdx > 1 && breaks[lineIdx - 1] == breaks[lineIdx - 2]) {
            lineIdx--;
        }
        // Copies into an exact-size array; lineStarts.length - 1 is then the line count used
        // elsewhere.
        short[] finalBreaks = new short[lineIdx];
        int j = lineIdx;
        while (--j >= 0) {
            finalBreaks[j] = breaks[j];
        }
        return finalBreaks;
    }

    /**
     * Sums glyph advances plus 1-pixel gaps, adds charSpacing for byte 255, skips escapes, then
     * removes the trailing gap. Two glyphs with advances 4 and 5 measure 4+1+5+1-1 = 10. Unlike
     * wrapLines(), it indexes charAdvances by the byte directly.
     */
    private static final int lineWidth(byte[] text, int startOffset, int endOffset) {
        int width = 0;
        for (int index = startOffset; index < endOffset; index++) {
            int charByte = text[index] & 0xff;
            if (charByte == 255) {
                width += charSpacing;
            } else if (charByte == 254) {
                index++;
            } else {
                width += charAdvances[charByte] + 1;
            }
        }
        return width - 1;
    }

    /**
     * A space uses charSpacing, and a character with no glyph counts as 0 pixels.
     */
    private static final int charAdvance(char charCode) {
        if (charCode == ' ') {
            return charSpacing;
        }
        int glyphIndex = findChar(charCode);
        if (glyphIndex == -1) {
            return 0;
        }
        return charAdvances[glyphIndex];
    }

    //Returns the glyph slot of a char code, or -1
    private static final int findChar(int charCode) {
        // Scans only the bucket for the code's low four bits, from its last pair down, so with
        // duplicate codes the later slot in the font string wins.
        int slot = -1;
        int[] hashTable = charIndex[charCode & 0xf];
        for (int k = hashTable.length - 2; k >= 0; k -= 2) {
            if (hashTable[k] == charCode) {
                slot = hashTable[k + 1];
                break;
            }
        }
        return slot;
    }

    /**
     * Draws glyph slots left to right with anchor 20 (TOP | LEFT), shifting each down by its
     * baseline byte. Byte 255 advances by charSpacing, and a 254 escape and its command byte are
     * skipped without drawing.
     */
    private static final void renderText(Graphics g, byte[] text, int startByte, int endByte, int x, int y) {
        for (int index = startByte; index < endByte; index++) {
            int charByte = text[index] & 0xff;
            if (charByte == 255) {
                x += charSpacing;
            } else if (charByte == 254) {
                index++;
            } else {
                g.drawImage(charImages[charByte], x, y + charBaselines[charByte], 20);
                x += charAdvances[charByte] + 1;
            }
        }
    }

    /**
     * Draws one slot, shifted by its baseline; 255 stands for a space and draws nothing. The HUD
     * uses it for digits, where the slot is digitGlyph minus the digit.
     */
    private static final void drawGlyph(Graphics g, int glyph, int x, int y) {
        if (glyph != 255) {
            g.drawImage(charImages[glyph], x, y + charBaselines[glyph], 20);
        }
    }

    /**
     * Sets up the shared text state for one string: it wraps bytes startOffset to endOffset at
     * textWidth pixels, splits them into pages of limit pixels and returns to page 0.
     * drawTextPage() and the page keys always work on the last call, so each call replaces the
     * text shown before.
     */
    private static final void loadTextBuffer(byte[] data, int startOffset, int endOffset, int textWidth, int limit) {
        pageIndex = 0;
        wrapWidth = textWidth;
        viewH = limit;
        lineStarts = wrapLines(data, startOffset, endOffset, wrapWidth);
        computePageBreaks(data);
    }

    //Shrinks the view height to the text and returns it
    private static final int computeTextHeight() {
        // After loadTextBuffer(), contentHeight is the height of the tallest page; storing it in
        // viewH lets callers size a box or centre the text by it.
        return viewH = contentHeight;
    }

    //Draws the current page of the wrapped text, revealing only the shown part
    private static final void drawTextPage(Graphics g, byte[] text, int x, int y) {
        // align starts at left (0) and switches to centred for all following lines once a line
        // beginning with a c escape is passed, even on an earlier page.
        int align = 0;
        // Bytes from revealEnd on are still hidden: for a text ending at offset 200 with
        // hiddenLength 50, only bytes before offset 150 are drawn.
        int revealEnd = lineStarts[lineStarts.length - 1] - hiddenLength;
        int line = 0;
        int page = 0;
        while (true) {
            // pageStarts[p] is the first line of page p + 1, so reaching it moves to the next
            // page. Lines of earlier pages are walked only for their commands, and drawing stops
            // once the shown page ends.
            if (line == pageStarts[page]) {
                page++;
                if (page > pageIndex) {
                    return;
                }
            }
            int startLine = lineStarts[line];
            int endLine = lineStarts[line + 1];
            // A trailing space byte is dropped so that width and centring ignore it.
            if ((text[endLine - 1] & 0xff) == 255) {
                endLine--;
            }
            char command = '\0';
            // For a line opening with an escape, the escape's two bytes are skipped: n adds a
            // blank line on the shown page, c switches to centring and p is drawn as ordinary
            // text. Lines with any other command are not drawn.
            if ((text[startLine] & 0xff) == 254) {
                command = (char) text[startLine + 1];
                if (command == 'n' && page == pageIndex) {
                    y += lineHeight;
                } else if (command == 'c') {
                    align = 1;
                } else if (command == 'p') {
                    command = '\0';
                }
                startLine += 2;
            }
            if (command == '\0' && page == pageIndex) {
                // Stops at the first line that starts in the hidden part and cuts a partly
                // revealed line at revealEnd, so the text appears progressively as run() lowers
                // hiddenLength.
                if (startLine >= revealEnd) {
                    return;
                }
                if (endLine >= revealEnd) {
                    endLine = revealEnd;
                }
                int width = lineWidth(text, startLine, endLine);
                switch (align) {
                    case 1:
                        // Centring places the line at half the wrap width minus half its width;
                        // with wrapWidth 108, a 40-pixel line starts 34 pixels right of x.
                        renderText(g, text, startLine, endLine, x + (wrapWidth >> 1) - (width >> 1), y);
                        break;
                    case 2:
                        renderText(g, text, startLine, endLine, x + wrapWidth - lineWidth(text, startLine, endLine), y);
                        break;
                    default:
                        renderText(g, text, startLine, endLine, x, y);
                        break;
                }
                y += lineHeight;
            }
            line++;
        }
    }

    //Splits the wrapped lines into pages of at most viewH pixels
    private static final void computePageBreaks(byte[] text) {
        // Plain lines and p lines take lineHeight each. n lines also add lineHeight but never
        // start a page, and other command lines take no height. A plain line that would pass viewH
        // starts a new page, and a p line always does.
        int numLines = lineStarts.length - 1;
        // Holds at most 25 entries: the start line of each page after the first, then numLines as
        // the closing entry.
        pageStarts = new int[25];
        int pages = 0;
        boolean startNewPage = false;
        contentHeight = 0;
        int yPos = 0;
        for (int line = 0; line < numLines; line++) {
            short startLine = lineStarts[line];
            short endLine = lineStarts[line + 1];
            char command = '\0';
            if (endLine - startLine > 0 && (text[startLine] & 0xff) == 254) {
                command = (char) text[startLine + 1];
            }
            int heightDelta = 0;
            if (command == '\0') {
                heightDelta = lineHeight;
                if (heightDelta + yPos > viewH) {
                    startNewPage = true;
                }
                yPos += heightDelta;
            } else if (command == 'n') {
                yPos += lineHeight;
            } else if (command == 'p') {
                heightDelta = lineHeight;
                yPos += heightDelta;
                startNewPage = true;
            }
            // contentHeight keeps the largest yPos seen when a page closes or at the last line.
            // For a single page, it is the sum of its line heights: three plain lines of height 10
            // give 30.
            if ((startNewPage || line == numLines - 1) && yPos > contentHeight) {
                contentHeight = yPos;
            }
            if (startNewPage) {
                pageStarts[pages++] = line;
                // The line that opened the page counts toward it, so yPos restarts at that line's
                // height.
                yPos = heightDelta;
                startNewPage = false;
            }
        }
        // pageTotal is the number of page starts found, which is also the index of the last page;
        // the entry after them marks the end of the text.
        pageTotal = pages;
        pageStarts[pages++] = numLines;
    }

    public GameCanvas(HitmanA midlet) {
        // World.canvas is what startNewGame() uses to force repaints, and the CRC table is built
        // here before any image is rebuilt.
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        World.canvas = this;
        buildCRCTable();
        try {
            loadFont("/f.dat");
            // The code that prints numbers takes the slot of digit d to be digitGlyph - d.
            digitGlyph = findChar(48);
            // This first text file is read before any language is chosen; loadLanguage() later
            // replaces textBuffer and textOffsets. Each text file is an int length and the text
            // bytes, then an int count and that many short start offsets, so string i spans
            // textOffsets[i] to textOffsets[i + 1].
            DataInputStream textStream = new DataInputStream(getClass().getResourceAsStream("/lm.dat"));
            textBuffer = new byte[textStream.readInt()];
            textStream.readFully(textBuffer);
            textOffsets = new short[textStream.readInt()];
            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = textStream.readShort();
            }
            textStream.close();
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/s.dat"));
            logoImage = loadImage(dataInputStream);
            Image iconStrip = loadImage(dataInputStream);
            // Cuts the icon strip into four 16×16 icons by drawing it shifted up 16 pixels per
            // icon, so icon n takes strip rows 16n to 16n + 15.
            int n = 4;
            while (--n >= 0) {
                softKeyIcons[n] = Image.createImage(16, 16);
                softKeyIcons[n].getGraphics().drawImage(iconStrip, 0, -n * 16, 20);
            }
            // Skips an int; each of the nine menus then follows as a count byte and that many text
            // indices.
            dataInputStream.readInt();
            for (int i = 0; i < menus.length; i++) {
                menus[i] = new byte[dataInputStream.read()];
                dataInputStream.readFully(menus[i]);
            }
            dataInputStream.readInt();
            levelTextBase = dataInputStream.read();
            dataInputStream.close();
            System.gc();
            // Prepares the first intro text for state 1, which run() shows while timer counts down
            // from 20.
            loadTextBuffer(textBuffer, textOffsets[5], textOffsets[6], 128, 160);
            computeTextHeight();
            gameState = 1;
            timer = 20;
        } catch (Exception ex) {
        }
    }

    //Loads the UI strings of the chosen language
    private static final void loadLanguage(String language) {
        // Nulls the current strings and collects garbage first, so the old and new buffers are not
        // held together. The file name is m plus the code, so code e reads /me.dat.
        languageCode = language;
        try {
            textBuffer = null;
            textOffsets = null;
            System.gc();
            DataInputStream dataInputStream = new DataInputStream(
                    midlet.getClass().getResourceAsStream("/m" + languageCode + ".dat"));
            textBuffer = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(textBuffer);
            textOffsets = new short[dataInputStream.readInt()];
            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    //Writes unlocked missions, sound setting, ratings and weapons to the record store
    public static final boolean saveProgress() {
        // Nothing is written before progress has been loaded or created, while unlockedMissions is
        // still -1.
        if (unlockedMissions < 0) {
            return false;
        }
        RecordStore progress = null;
        try {
            progress = RecordStore.openRecordStore("hitmana_data", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record layout, read back the same way by loadGameData(): the unlocked mission count
            // byte, the sound flag, 8 rating bytes, then the weapon list length and its weapon
            // numbers.
            dataOutputStream.write(unlockedMissions);
            dataOutputStream.writeBoolean(soundEnabled);
            dataOutputStream.write(levelStars, 0, 8);
            dataOutputStream.write(menus[5].length);
            dataOutputStream.write(menus[5], 0, menus[5].length);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The store holds one record: it is added the first time and overwritten as record 1
            // afterwards.
            if (progress.getNumRecords() == 0) {
                progress.addRecord(byteArray, 0, byteArray.length);
            } else {
                progress.setRecord(1, byteArray, 0, byteArray.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            progress.closeRecordStore();
            return true;
        } catch (Exception ex) {
            // On failure, the store is closed if it was opened and false is returned;
            // loadGameData() reacts to false by switching to state 8.
            if (progress != null) {
                try {
                    progress.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
            return false;
        }
    }

    //starts the selected mission and shows its briefing
    private static final void startNewGame() {
        // prevGameState 27 marks a mission load in progress. If the app is hidden while gameState
        // is 3, hideNotify() runs this method again with a forced world reload.
        prevGameState = 27;
        gameState = 3;
        World.canvas.refresh();
        stopSound();
        // The mission number is menuRow plus levelTextBase, and missions map to worlds two at a
        // time. Number 5 gives selectedMapIdx 5 % 4 = 1 and world 5 / 2 + 1 = 3; elsewhere
        // (loadedWorld - 1) / 2 * 4 + selectedMapIdx turns that back into 5.
        menuRow += levelTextBase;
        selectedMapIdx = menuRow % 4;
        int world = menuRow / 2 + 1;
        // A world already in memory is not reloaded; hideNotify() sets loadedWorld to -1 to force
        // a reload.
        if (world != loadedWorld) {
            loadWorld(world);
            loadedWorld = world;
        }
        World.canvas.refresh();
        setupLevel(selectedMapIdx);
        // The briefing is mission string 2 × selectedMapIdx, and the objectives follow at 2 ×
        // selectedMapIdx + 1. hiddenLength starts at the full length, so the briefing is revealed
        // from nothing.
        loadTextBuffer(missionText, missionTextOffsets[selectedMapIdx << 1],
                missionTextOffsets[(selectedMapIdx << 1) + 1], 108, 114);
        hiddenLength = missionTextOffsets[(selectedMapIdx << 1) + 1] - missionTextOffsets[selectedMapIdx << 1];
        // A one-page briefing counts as read at once: timer 0, over the -1 left by setupLevel(),
        // lets the continue key work in state 15.
        if (pageTotal == 0) {
            timer = 0;
        }
        // Counts actors of type 3 into Vars.values[38] and actors of type 9 or 28 into
        // Vars.values[39].
        Vars.values[38] = 0;
        Vars.values[39] = 0;
        int n = World.actors.length;
        while (--n >= 0) {
            int type = World.actors[n].type;
            if (type == 3) {
                Vars.values[38]++;
                continue;
            }
            if (type != 9 && type != 28) {
                continue;
            }
            Vars.values[39]++;
        }
        briefingShown = false;
        gameState = 15;
        titleIndex = 23;
    }

    //Loads tiles, mission texts and objects of a world
    private static final void loadWorld(int n) {
        // Drops every reference to the previous world and collects garbage before reading, so only
        // one world's data is held. Each pair of worlds shares its tile and text files: worlds 3
        // and 4 both read /t2.dat and the h file ending in 2, while their objects come from
        // /g3.dat or /g4.dat.
        try {
            missionText = null;
            missionTextOffsets = null;
            World.map = null;
            World.actors = null;
            Actor.animations = null;
            World.layers = null;
            World.objects = null;
            World.sprites = null;
            World.tiles = null;
            tileData = null;
            System.gc();
            DataInputStream dataInputStream = new DataInputStream(
                    midlet.getClass().getResourceAsStream("/t" + (n + 1 >> 1) + ".dat"));
            // Even worlds keep the recolour pairs (a count byte, then twice that many ints) for
            // World.loadTileSet(). Odd worlds read past them to reach the same tile data.
            if ((n & 1) == 0) {
                recolourPairs = new int[dataInputStream.read() << 1];
                int i = recolourPairs.length;
                while (--i >= 0) {
                    recolourPairs[i] = dataInputStream.readInt() & 0xffffff;
                }
            } else {
                int count = dataInputStream.read() << 1;
                while (--count >= 0) {
                    dataInputStream.readInt();
                }
            }
            tileData = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(tileData);
            World.loadTileSet(dataInputStream, (n & 1) == 0);
            dataInputStream.close();
            recolourPairs = null;
            System.gc();
            DataInputStream textStream = new DataInputStream(
                    midlet.getClass().getResourceAsStream("/h" + languageCode + (n + 1 >> 1) + ".dat"));
            missionText = new byte[textStream.readInt()];
            textStream.readFully(missionText);
            missionTextOffsets = new short[textStream.readInt()];
            for (int i = 0; i < missionTextOffsets.length; i++) {
                missionTextOffsets[i] = textStream.readShort();
            }
            textStream.close();
            System.gc();
            DataInputStream objectStream = new DataInputStream(
                    midlet.getClass().getResourceAsStream("/g" + n + ".dat"));
            // World objects are loaded after the shared ones, with the shared count passed along.
            World.loadObjects(objectStream, sharedObjectCount);
            objectStream.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    //Reads the saved progress and the shared game data, then opens the main menu
    private static final void loadGameData() {
        try {
            // The shared data stream is opened first but read only after the saved progress, which
            // is record 1 in the layout written by saveProgress().
            DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream("/g.dat"));
            RecordStore progress = null;
            try {
                progress = RecordStore.openRecordStore("hitmana_data", false);
                byte[] array = new byte[progress.getRecordSize(1)];
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
                DataInputStream recordStream = new DataInputStream(byteArrayInputStream);
                progress.getRecord(1, array, 0);
                unlockedMissions = recordStream.read();
                soundEnabled = recordStream.readBoolean();
                // lowestRating becomes the smallest stored rating, starting from 40; an unplayed
                // mission stores 0 and pulls it down to 0.
                lowestRating = 40;
                for (int i = 0; i < 8; i++) {
                    levelStars[i] = recordStream.readByte();
                    if (levelStars[i] < lowestRating) {
                        lowestRating = levelStars[i];
                    }
                }
                menus[5] = new byte[recordStream.read()];
                recordStream.readFully(menus[5]);
                hasSave = true;
                // With a save present, the first main-menu row shows text 24; clearing progress
                // puts 0 back.
                menus[0][0] = 24;
                recordStream.close();
                byteArrayInputStream.close();
            } catch (Exception ex2) {
                // With no readable record, the game starts with one mission unlocked and tries to
                // create the record; if that fails, state 8 shows the error text instead of the
                // menu.
                unlockedMissions = 1;
                if (!saveProgress()) {
                    gameState = 8;
                }
            }
            if (progress != null) {
                try {
                    progress.closeRecordStore();
                } catch (Exception ex3) {
                }
            }
            // Preselects the highest unlocked mission in the mission list, so 3 unlocked missions
            // give index 2.
            selectedMapIdx = unlockedMissions - 1;
            buildLevelMenu();
            // Row 1 of menu 1 and row 4 of menu 4 are the sound toggle; their label is text 3 when
            // sound is off and 2 when it is on.
            if (!soundEnabled) {
                menus[1][1] = 3;
                menus[4][4] = 3;
            }
            Vars.values[11] = 1;
            System.gc();
            // The g.dat order is fixed: audio, the HUD image, three alert colours, the aim image,
            // the top and bottom corner clips, sprites, six weapon icons, a skipped int, the
            // 72-byte weapon table, shared objects, icons and areas.
            loadAudio(dataInputStream);
            System.out.println("status");
            hudImage = loadImage(dataInputStream);
            int i = 3;
            while (--i >= 0) {
                indicatorColors[i] = dataInputStream.readInt() - 16777216;
            }
            aimImage = loadImage(dataInputStream);
            // Each corner clip yields both the image and its mirror, so left and right corners
            // come from one stored picture.
            byte[] topClip = readBlob(dataInputStream);
            cutsceneCorners[0] = Image.createImage(topClip, 0, topClip.length);
            cutsceneCorners[1] = flipImage(topClip);
            byte[] bottomClip = readBlob(dataInputStream);
            cutsceneCorners[2] = Image.createImage(bottomClip, 0, bottomClip.length);
            cutsceneCorners[3] = flipImage(bottomClip);
            World.loadSprites(dataInputStream, dataInputStream.read());
            for (int j = 0; j < 6; j++) {
                uiImages[j] = loadImage(dataInputStream);
                uiImageSizes[j << 1] = (byte) uiImages[j].getWidth();
                uiImageSizes[(j << 1) + 1] = (byte) uiImages[j].getHeight();
            }
            dataInputStream.readInt();
            dataInputStream.readFully(weaponTable);
            int w = 9;
            // Every weapon starts with the ammo in byte 0 of its 8-byte entry.
            while (--w >= 0) {
                weaponAmmo[w] = weaponTable[8 * w];
            }
            System.gc();
            sharedObjectCount = World.loadObjects(dataInputStream, 0);
            World.loadIcons(dataInputStream);
            World.loadAreas(dataInputStream);
            roomCount = World.areas.length;
            dataInputStream.close();
            System.gc();
        } catch (Exception ex4) {
        }
        // timer is set to -1 whether or not loading succeeded; the main menu with music follows
        // unless the record store failed.
        timer = -1;
        if (gameState != 8) {
            menuId = 0;
            menuRow = 0;
            gameState = 4;
            playSound(0, 0);
        }
    }

    //Applies ammo, stats and icon of the selected weapon
    private static final void applyWeapon() {
        // Applies the selected weapon's entry: its remaining ammo from weaponAmmo, bytes 1 to 3
        // into Vars.values 10, 14 and 27, and byte 7 as the icon. The icon box is centred on (69,
        // 6), so a 10×8 icon gets iconX 64 and iconY 2.
        byte weapon = Vars.values[11];
        Vars.values[12] = weaponAmmo[weapon];
        Vars.values[10] = weaponTable[weapon * 8 + 1];
        Vars.values[14] = weaponTable[weapon * 8 + 2];
        Vars.values[27] = weaponTable[weapon * 8 + 3];
        weaponIcon = weaponTable[weapon * 8 + 7];
        iconWidth = uiImageSizes[weaponIcon << 1];
        iconHeight = uiImageSizes[(weaponIcon << 1) + 1];
        iconX = 69 - (iconWidth >> 1);
        iconY = 6 - (iconHeight >> 1);
    }

    //Rebuilds the mission menu from the number of unlocked missions
    private static final void buildLevelMenu() {
        // One row per unlocked mission, with row n showing text levelTextBase + n + 65, so the
        // list grows as missions unlock.
        menus[7] = new byte[unlockedMissions];
        int n = unlockedMissions;
        while (--n >= 0) {
            menus[7][n] = (byte) (levelTextBase + n + 65);
        }
    }

    public final void start() {
        // Starts a thread only when none is running; stop() clears the reference so a later
        // start() creates a new one.
        if (thread == null) {
            thread = new Thread(this);
            stopFlag = false;
            thread.start();
        }
    }

    public final void run() {
        while (!stopFlag) {
            try {
                // Sleeps the rest of the 100 ms since the last frame's work began, but at least 5
                // ms; 30 ms of work leaves a 70 ms sleep.
                long wait = 100L - (System.currentTimeMillis() - lastFrameTime);
                if (wait <= 5L) {
                    Thread.sleep(5L);
                } else {
                    Thread.sleep(wait);
                }
                lastFrameTime = System.currentTimeMillis();
                handleInput();
                switch (gameState) {
                    case 1:
                    case 2:
                        // Intro pages repaint once when timer is 20, then count down by one per
                        // frame. At -1, page 1 loads page 2, and page 2 opens the language menu
                        // (menuId 6).
                        if (timer == 20) {
                            repaint();
                            serviceRepaints();
                        }
                        if (timer >= 0) {
                            timer--;
                            continue;
                        }
                        timer = 20;
                        if (gameState == 1) {
                            loadTextBuffer(textBuffer, textOffsets[6], textOffsets[7], 128, 160);
                            computeTextHeight();
                            gameState = 2;
                            continue;
                        }
                        menuId = 6;
                        gameState = 4;
                        continue;
                    // Menu and end-of-mission states fall through to the repaint after the switch
                    // on every frame.
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                        break;
                    // Gameplay, map and cutscene states count timer down to 0 for the alert blink,
                    // scroll the hint by 4 pixels, advance the world and repaint on every frame.
                    case 5:
                    case 13:
                    case 28:
                        if (timer > 0) {
                            timer--;
                        }
                        if (tipTimer > 0) {
                            tipTimer -= 4;
                        }
                        World.update();
                        repaint();
                        serviceRepaints();
                        continue;
                    case 7:
                    case 8:
                    case 12:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 26:
                    case 31:
                        // Static text screens are redrawn only when a handler has set
                        // needsRepaint.
                        if (needsRepaint) {
                            needsRepaint = false;
                            repaint();
                            serviceRepaints();
                        }
                        continue;
                    case 15:
                    case 16:
                    case 17:
                        // Reveals two more bytes of briefing, objectives or result text each
                        // frame, never going below 0, so a 200-byte text is fully shown after 100
                        // frames.
                        if (hiddenLength > 0) {
                            hiddenLength -= 2;
                            if (hiddenLength < 0) {
                                hiddenLength = 0;
                            }
                        }
                        break;
                    case 25:
                        // Splash after the language choice: once the countdown ends, it switches
                        // to the loading box (state 32), paints it, then loads the game data on
                        // this thread. loading tells hideNotify() not to start a second load.
                        if (timer == 20) {
                            repaint();
                            serviceRepaints();
                        }
                        if (timer >= 0) {
                            timer--;
                            continue;
                        }
                        loading = true;
                        gameState = 32;
                        repaint();
                        serviceRepaints();
                        loadGameData();
                        loading = false;
                        continue;
                    default:
                        continue;
                }
                repaint();
                serviceRepaints();
            } catch (Exception ex) {
                // An exception ends only the current frame; the loop continues, and loading is
                // cleared so hideNotify() can retry a load.
                loading = false;
            }
        }
    }

    //Reads keys, scrolls, navigates menus, handles gameplay actions each frame
    private static final void handleInput() {
        // Runs once per frame before drawing. The labelled switch lets a nested case leave all
        // input handling with break input.
        input: switch (gameState) {
            case 4:
                // Masks follow the indices in keyCodes: 0x404 is KEY_NUM2 and key code -1, 0x900
                // is KEY_NUM8 and -2, 0x44020 is KEY_NUM5, -6 and -5, and 0x8000 is -7. The checks
                // run in order and each ends handling, so only one key acts per frame.
                if ((heldKeys & 0x404) != 0) { //up
                    heldKeys = 0;
                    // Wraps around: with 5 rows, up from row 0 goes to row 4.
                    menuRow = (menuRow + menus[menuId].length - 1) % menus[menuId].length;
                    break;
                }
                if ((heldKeys & 0x900) != 0) { //down
                    heldKeys = 0;
                    menuRow = (menuRow + 1) % menus[menuId].length;
                    break;
                }
                if ((heldKeys & 0x44020) != 0) { //select
                    heldKeys = 0;
                    needsRepaint = true;
                    switch (menuId) {
                        case 0:
                            switch (menuRow) {
                                case 0:
                                    // Without a save, the first choice shows the help text (state
                                    // 24), whose continue key then opens the mission list.
                                    if (!hasSave) {
                                        menus[0][0] = 24;
                                        loadTextBuffer(textBuffer, textOffsets[30], textOffsets[31], 108, 114);
                                        gameState = 24;
                                        titleIndex = 29;
                                        break;
                                    }
                                    menuRow = selectedMapIdx;
                                    menuId = 7;
                                    titleIndex = 22;
                                    break;
                                case 1:
                                    loadTextBuffer(textBuffer, textOffsets[30], textOffsets[31], 108, 114);
                                    gameState = 7;
                                    titleIndex = 29;
                                    break;
                                case 2:
                                    menuId = 1;
                                    titleIndex = 1;
                                    menuRow = 0;
                                    break;
                                case 3: {
                                    //about text followed by the application version
                                    String version = midlet.getAppProperty("MIDlet-Version");
                                    int labelLength = textOffsets[47] - textOffsets[46];
                                    int length = version.length();
                                    tempText = new byte[labelLength + length];
                                    System.arraycopy(textBuffer, textOffsets[46], tempText, 0, labelLength);
                                    for (int i = 0; i < length; i++) {
                                        tempText[labelLength + i] = (byte) findChar(version.charAt(i));
                                    }
                                    loadTextBuffer(tempText, 0, labelLength + length, 108, 114);
                                    gameState = 20;
                                    titleIndex = 45;
                                    break;
                                }
                                case 4:
                                    menuId = 2;
                                    titleIndex = 7;
                                    menuRow = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (menuRow) {
                                case 0:
                                    menuId = 0;
                                    menuRow = 2;
                                    break;
                                case 1:
                                    // Flips sound and relabels the toggle row in both menus;
                                    // turning sound on restarts the menu music.
                                    soundEnabled = !soundEnabled;
                                    if (soundEnabled) {
                                        menus[1][1] = 2;
                                        menus[4][4] = 2;
                                        playSound(0, 0);
                                        break;
                                    }
                                    menus[1][1] = 3;
                                    menus[4][4] = 3;
                                    stopSound();
                                    break;
                                case 2:
                                    menuId = 3;
                                    titleIndex = 17;
                                    menuRow = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (menuRow) {
                                case 0:
                                    midlet.destroyApp(true);
                                    break;
                                case 1:
                                    menuId = 0;
                                    menuRow = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (menuRow) {
                                case 0: { //clear progress
                                    // Resets to one unlocked mission, no ratings, the first
                                    // main-menu label and the weapon list {0, 1}, then saves at
                                    // once.
                                    unlockedMissions = 1;
                                    selectedMapIdx = 0;
                                    int i = 8;
                                    while (--i >= 0) {
                                        levelStars[i] = 0;
                                    }
                                    lowestRating = 0;
                                    buildLevelMenu();
                                    hasSave = false;
                                    menus[0][0] = 0;
                                    menus[5] = new byte[]{0, 1};
                                    saveProgress();
                                    gameState = 4;
                                    menuId = 0;
                                    menuRow = 0;
                                    break;
                                }
                                case 1:
                                    gameState = 4;
                                    menuId = 1;
                                    titleIndex = 1;
                                    menuRow = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (menuRow) {
                                case 0: { //weapon selection
                                    // Opens the weapon list on the row of the current weapon; if
                                    // that weapon is not in the list, break input leaves menuRow
                                    // as it was.
                                    menuId = 5;
                                    titleIndex = 8;
                                    int i = menus[5].length;
                                    do {
                                        if (--i < 0) {
                                            break input;
                                        }
                                    } while (menus[5][i] != Vars.values[11]);
                                    menuRow = i;
                                    break;
                                }
                                case 1:
                                    // Resumes play and restarts the track for the current
                                    // Vars.values[0].
                                    gameState = 5;
                                    playSound(Vars.values[0] + 1, 0);
                                    break;
                                case 2:
                                    // The objectives are string 2 × selectedMapIdx + 1 and end
                                    // where the next mission's string starts, at (selectedMapIdx +
                                    // 1) << 1, since addition binds tighter than the shift.
                                    loadTextBuffer(missionText, missionTextOffsets[(selectedMapIdx << 1) + 1],
                                            missionTextOffsets[selectedMapIdx + 1 << 1], 108, 114);
                                    titleIndex = 28;
                                    gameState = 17;
                                    break;
                                case 3:
                                    loadTextBuffer(textBuffer, textOffsets[30], textOffsets[31], 108, 114);
                                    gameState = 7;
                                    titleIndex = 29;
                                    break;
                                case 4:
                                    soundEnabled = !soundEnabled;
                                    if (soundEnabled) {
                                        menus[1][1] = 2;
                                        menus[4][4] = 2;
                                        playSound(Vars.values[0] + 1, 0);
                                        break;
                                    }
                                    menus[1][1] = 3;
                                    menus[4][4] = 3;
                                    stopSound();
                                    break;
                                case 5:
                                    titleIndex = 16;
                                    menuId = 8;
                                    menuRow = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            // Switching weapons stores the old weapon's ammo in weaponAmmo before
                            // applyWeapon() loads the new one; choosing the current weapon just
                            // resumes play.
                            if (Vars.values[11] != menus[5][menuRow]) {
                                player.perform(10);
                                weaponAmmo[Vars.values[11]] = Vars.values[12];
                                Vars.values[11] = menus[5][menuRow];
                                applyWeapon();
                            }
                            gameState = 5;
                            titleIndex = 27;
                            playSound(Vars.values[0] + 1, 0);
                            break;
                        case 6: //language selection
                            // Rows 0 to 4 pick the language files by code e, f, i, g or s; any row
                            // then goes to the splash (state 25) that loads the game data.
                            switch (menuRow) {
                                case 0:
                                    loadLanguage("e");
                                    break;
                                case 1:
                                    loadLanguage("f");
                                    break;
                                case 2:
                                    loadLanguage("i");
                                    break;
                                case 3:
                                    loadLanguage("g");
                                    break;
                                case 4:
                                    loadLanguage("s");
                                    break;
                                default:
                                    break;
                            }
                            gameState = 25;
                            break;
                        case 7:
                            // loading stays true while the mission loads, so hideNotify() does not
                            // start the same load again.
                            loading = true;
                            gameState = 27;
                            startNewGame();
                            loading = false;
                            break;
                        case 8:
                            switch (menuRow) {
                                case 0: //quit mission
                                    // Quitting restores the weapon list saved when the briefing
                                    // was confirmed and turns the in-world index back into the
                                    // global mission number for the mission list.
                                    menus[5] = savedWeaponMenu;
                                    selectedMapIdx += (loadedWorld - 1) / 2 * 4;
                                    briefingShown = false;
                                    menuId = 0;
                                    menuRow = 0;
                                    playSound(0, 0);
                                    break;
                                case 1:
                                    titleIndex = 27;
                                    menuId = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Back leaves the mission list for the main menu, the pause menu for gameplay and
                // the weapon list for the pause menu; other menus ignore it.
                if ((heldKeys & 0x8000) != 0) { //back
                    heldKeys = 0;
                    needsRepaint = true;
                    if (menuId == 7) {
                        menuId = 0;
                        menuRow = 0;
                        break;
                    }
                    if (menuId == 4) {
                        gameState = 5;
                        playSound(Vars.values[0] + 1, 0);
                        break;
                    }
                    if (menuId == 5) {
                        titleIndex = 27;
                        menuRow = 0;
                        menuId = 4;
                    }
                }
                break;
            case 5: { //gameplay
                // actors[0] is the player for this frame. While World.controlState is negative,
                // only the pause and map keys below have any effect.
                player = World.actors[0];
                byte aimMode = Vars.values[8];
                if (World.controlState >= 0) {
                    if (aimMode == 0) {
                        // Without aiming, KEY_NUM5 or -5 (0x40020) sets Vars.values[6] to 2 and
                        // uses action 3 when ammo is left, otherwise action 1. KEY_STAR (0x10000)
                        // triggers actions 2 then 23.
                        if ((heldKeys & 0x40020) != 0) {
                            heldKeys = 0;
                            if (Vars.values[12] > 0) {
                                Vars.values[6] = 2;
                                player.perform(3);
                            } else {
                                player.perform(1);
                            }
                        } else if ((heldKeys & 0x10000) != 0) {
                            heldKeys = 0;
                            player.perform(2);
                            player.perform(23);
                        }
                        // Movement happens only while actionTimer is 0, and KEY_NUM0 gives action
                        // 12. Each direction mask is one keypad direction key, one diagonal key
                        // and a key code; for example, 0x40c is KEY_NUM2, KEY_NUM3 and -1. A
                        // player facing another way first turns, and later frames with the key
                        // still held move, because these keys are not cleared.
                        if (player.actionTimer == 0) {
                            if ((heldKeys & 1) != 0) {
                                heldKeys = 0;
                                player.perform(12);
                            } else if ((heldKeys & 0x40c) != 0) {
                                if (player.direction != 2) {
                                    player.direction = 2;
                                    player.updateFacing();
                                } else {
                                    player.moving = 1;
                                    player.move(2);
                                }
                            } else if ((heldKeys & 0x2240) != 0) {
                                if (player.direction != 1) {
                                    player.direction = 1;
                                    player.updateFacing();
                                } else {
                                    player.moving = 1;
                                    player.move(1);
                                }
                            } else if ((heldKeys & 0x980) != 0) {
                                if (player.direction != 0) {
                                    player.direction = 0;
                                    player.updateFacing();
                                } else {
                                    player.moving = 1;
                                    player.move(0);
                                }
                            } else if ((heldKeys & 0x1012) != 0) {
                                if (player.direction != 3) {
                                    player.direction = 3;
                                    player.updateFacing();
                                } else {
                                    player.moving = 1;
                                    player.move(3);
                                }
                            }
                        }
                    } else if ((heldKeys & 0x40020) != 0) { //fire while aiming: roll against the hit chance
                        heldKeys = 0;
                        // Hit chance by aim mode: mode 5 always hits, since the roll is 0 to 99
                        // and the chance is 100. Modes 2 to 4 use bytes 4 to 6 of the weapon
                        // entry, and mode 1 leaves 0, so only a roll of exactly 0 hits.
                        byte hitChance = 0;
                        if (aimMode == 5) {
                            hitChance = 100;
                        } else if (aimMode > 1) {
                            hitChance = weaponTable[Vars.values[11] * 8 + 4 + aimMode - 2];
                        }
                        if (Math.abs(new Random().nextInt() % 100) <= hitChance) {
                            player.perform(4);
                        } else {
                            player.perform(9);
                        }
                    } else if ((heldKeys & 0xd04) != 0) {
                        heldKeys = 0;
                        player.perform(11);
                    } else if ((heldKeys & 0x8000) != 0) {
                        heldKeys = 0;
                        player.perform(10);
                    }
                }
                // The pause and map keys work even while control is locked; pausing also stops the
                // music.
                if ((heldKeys & 0x4000) != 0) { //pause menu
                    heldKeys = 0;
                    stopSound();
                    titleIndex = 27;
                    menuId = 4;
                    menuRow = 0;
                    needsRepaint = true;
                    gameState = 4;
                    break;
                }
                if ((heldKeys & 0x20000) != 0) { //map
                    heldKeys = 0;
                    gameState = 13;
                }
                break;
            }
            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31:
                if ((heldKeys & 0x900) != 0) { //next page
                    heldKeys = 0;
                    if (gameState == 15 || gameState == 16 || gameState == 17 && !briefingShown) {
                        // In the reveal states, the first press shows the rest of the current
                        // page. lineStarts[pageStarts[pageIndex]] is where the next page begins,
                        // so hiddenLength is cut to reveal up to there, and the press ends unless
                        // that point was already visible.
                        int revealEnd = lineStarts[lineStarts.length - 1] - hiddenLength;
                        short pageStart = lineStarts[pageStarts[pageIndex]];
                        if (hiddenLength > 0) {
                            hiddenLength = lineStarts[lineStarts.length - 1] - pageStart;
                        }
                        if (revealEnd < pageStart) {
                            return;
                        }
                    }
                    if (pageIndex < pageTotal) {
                        // A help page (state 26) does not move on to a page that pageOfBreak()
                        // returns for any break number tried, so the reader stays within the topic
                        // that onEvent() opened.
                        if (gameState == 26) {
                            int n = lineStarts.length;
                            while (--n >= 0) {
                                if (pageOfBreak(n) == pageIndex + 1) {
                                    return;
                                }
                            }
                        }
                        pageIndex++;
                        needsRepaint = true;
                    }
                    // Reaching the last briefing page sets timer to 0, which lets the continue key
                    // through and shows its soft key.
                    if (gameState == 15 && pageIndex == pageTotal) {
                        timer = 0;
                    }
                    break;
                }
                if ((heldKeys & 0x404) != 0) { //previous page
                    heldKeys = 0;
                    if (pageIndex > 0) {
                        if (gameState == 26) {
                            for (int i = 0; i < lineStarts.length; i++) {
                                if (pageOfBreak(i) == pageIndex) {
                                    return;
                                }
                            }
                        }
                        pageIndex--;
                        needsRepaint = true;
                    }
                    break;
                }
                if ((heldKeys & 0x4000) != 0) {
                    heldKeys = 0;
                    needsRepaint = true;
                    switch (gameState) {
                        case 7:
                        case 20:
                            gameState = 4;
                            titleIndex = 27;
                            break;
                        case 9:
                        case 26:
                            gameState = prevGameState;
                            break;
                        case 15:
                            if (timer == 0) { //briefing read: reset weapons and show the objectives
                                // The weapon list is saved so quitting or failing can restore it,
                                // and every weapon's ammo is refilled from the table.
                                savedWeaponMenu = menus[5];
                                int w = 9;
                                while (--w >= 0) {
                                    weaponAmmo[w] = weaponTable[8 * w];
                                }
                                Vars.values[11] = 1;
                                applyWeapon();
                                tipTimer = 0;
                                cutsceneFinished = false;
                                int mapIndex = (selectedMapIdx << 1) + 1;
                                int textLength = missionTextOffsets[mapIndex + 1] - missionTextOffsets[mapIndex];
                                // A mission already rated shows its last rating text under the
                                // objectives, after two n escapes (byte -2, then 110, the code of
                                // 'n').
                                byte rating = levelStars[(loadedWorld - 1) / 2 * 4 + selectedMapIdx];
                                if (rating > 0) {
                                    int ratingLength = textOffsets[rating + 1] - textOffsets[rating];
                                    tempText = new byte[textLength + 4 + ratingLength];
                                    System.arraycopy(missionText, missionTextOffsets[mapIndex], tempText, 0, textLength);
                                    tempText[textLength] = -2;
                                    tempText[textLength + 1] = 110;
                                    tempText[textLength + 2] = -2;
                                    tempText[textLength + 3] = 110;
                                    System.arraycopy(textBuffer, textOffsets[rating], tempText, textLength + 4, ratingLength);
                                    loadTextBuffer(tempText, 0, textLength + 4 + ratingLength, 108, 114);
                                    hiddenLength = textLength + 4 + ratingLength;
                                } else {
                                    tempText = new byte[textLength];
                                    System.arraycopy(missionText, missionTextOffsets[mapIndex], tempText, 0, textLength);
                                    loadTextBuffer(tempText, 0, textLength, 108, 114);
                                    hiddenLength = textLength;
                                }
                                gameState = 17;
                                titleIndex = 28;
                            }
                            break;
                        case 16:
                            // Confirming the results removes weapon 5. Once eight missions are
                            // unlocked, the lowest rating is recomputed. If it changed and no
                            // mission is unrated (an unrated 0 would make it 0), text 4 +
                            // lowestRating is shown in state 19, followed by text 48 in state 31.
                            removeWeapon(5);
                            if (unlockedMissions >= 8) {
                                int previousLowestRating = lowestRating;
                                lowestRating = 44;
                                int i = 8;
                                while (--i >= 0) {
                                    if (levelStars[i] < lowestRating) {
                                        lowestRating = levelStars[i];
                                    }
                                }
                                if (lowestRating != previousLowestRating && lowestRating != 0) {
                                    loadTextBuffer(textBuffer, textOffsets[4 + lowestRating], textOffsets[4 + lowestRating + 1], 108, 114);
                                    gameState = 19;
                                } else {
                                    menuId = 0;
                                    menuRow = 0;
                                    gameState = 4;
                                }
                            } else {
                                menuId = 0;
                                menuRow = 0;
                                gameState = 4;
                            }
                            hiddenLength = 0;
                            break;
                        case 17:
                            // The first confirmation ever shows the control help (state 12) before
                            // play; a first read from the briefing starts play, and a read from
                            // the pause menu returns there.
                            if (!hasSave) {
                                hasSave = true;
                                gameState = 12;
                                timer = 10;
                            } else if (!briefingShown) {
                                gameState = 5;
                                timer = 10;
                            } else {
                                gameState = 4;
                                titleIndex = 27;
                            }
                            briefingShown = true;
                            hiddenLength = 0;
                            break;
                        case 19:
                            needsRepaint = true;
                            loadTextBuffer(textBuffer, textOffsets[48], textOffsets[49], 108, 114);
                            gameState = 31;
                            break;
                        case 24:
                            menuRow = selectedMapIdx;
                            menuId = 7;
                            titleIndex = 22;
                            gameState = 4;
                            break;
                        case 31:
                            menuId = 0;
                            menuRow = 0;
                            gameState = 4;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if ((heldKeys & 0x8000) != 0) {
                    heldKeys = 0;
                    needsRepaint = true;
                    switch (gameState) {
                        // Back from the briefing returns to the mission list. Back from unread
                        // objectives reloads the briefing with all of it hidden again.
                        case 15:
                            gameState = 4;
                            titleIndex = 22;
                            hiddenLength = 0;
                            break;
                        case 17:
                            if (!briefingShown) {
                                loadTextBuffer(missionText, missionTextOffsets[selectedMapIdx << 1],
                                        missionTextOffsets[(selectedMapIdx << 1) + 1], 108, 114);
                                gameState = 15;
                                hiddenLength = missionTextOffsets[(selectedMapIdx << 1) + 1] - missionTextOffsets[selectedMapIdx << 1];
                                titleIndex = 23;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10: //mission complete: build the result text and store the rating
                if ((heldKeys & 0x4000) != 0) {
                    heldKeys = 0;
                    // Total length of the five labels, strings 32 to 36, which alternate with four
                    // numbers and are followed by the rating text.
                    int labelsLength = textOffsets[33] - textOffsets[32] + textOffsets[34] - textOffsets[33]
                            + textOffsets[35] - textOffsets[34] + textOffsets[36] - textOffsets[35]
                            + textOffsets[37] - textOffsets[36];
                    int rating;
                    // The rating is text index 37 to 40 and is stored as the mission's levelStars
                    // value. When Vars.values[36] is 0, it is 40 if values[43] is at least
                    // values[35] and values[37] is 0, else 39. Otherwise it is 37 when values[39]
                    // / values[36] is below 2, and 38 in any other case.
                    if (Vars.values[36] == 0) {
                        if (Vars.values[43] >= Vars.values[35] && Vars.values[37] == 0) {
                            rating = 40;
                        } else {
                            rating = 39;
                        }
                    } else if (Vars.values[36] > 0 && Vars.values[39] / Vars.values[36] < 2) {
                        rating = 37;
                    } else {
                        rating = 38;
                    }
                    levelStars[(loadedWorld - 1) / 2 * 4 + selectedMapIdx] = (byte) rating;
                    short ratingStart = textOffsets[rating];
                    short ratingEnd = textOffsets[rating + 1];
                    int length = labelsLength + (ratingEnd - ratingStart);
                    // Each number takes one glyph below 10 and two otherwise, so the values shown
                    // are expected to stay below 100.
                    if (Vars.values[36] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }
                    if (Vars.values[35] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }
                    if (Vars.values[43] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }
                    if (Vars.values[37] < 10) {
                        length++;
                    } else {
                        length += 2;
                    }
                    tempText = new byte[length];
                    int pos = 0;
                    int part = textOffsets[33] - textOffsets[32];
                    System.arraycopy(textBuffer, textOffsets[32], tempText, pos, part);
                    pos += part;
                    byte value = Vars.values[36];
                    if (value < 10) {
                        // Digit d is glyph digitGlyph - d, so 27 is written as digitGlyph - 2
                        // followed by digitGlyph - 7.
                        tempText[pos++] = (byte) (digitGlyph - value);
                    } else {
                        tempText[pos++] = (byte) (digitGlyph - value / 10);
                        tempText[pos++] = (byte) (digitGlyph - value % 10);
                    }
                    part = textOffsets[34] - textOffsets[33];
                    System.arraycopy(textBuffer, textOffsets[33], tempText, pos, part);
                    pos += part;
                    value = Vars.values[35];
                    if (value < 10) {
                        tempText[pos++] = (byte) (digitGlyph - value);
                    } else {
                        tempText[pos++] = (byte) (digitGlyph - value / 10);
                        tempText[pos++] = (byte) (digitGlyph - value % 10);
                    }
                    part = textOffsets[35] - textOffsets[34];
                    System.arraycopy(textBuffer, textOffsets[34], tempText, pos, part);
                    pos += part;
                    value = Vars.values[43];
                    if (value < 10) {
                        tempText[pos++] = (byte) (digitGlyph - value);
                    } else {
                        tempText[pos++] = (byte) (digitGlyph - value / 10);
                        tempText[pos++] = (byte) (digitGlyph - value % 10);
                    }
                    part = textOffsets[36] - textOffsets[35];
                    System.arraycopy(textBuffer, textOffsets[35], tempText, pos, part);
                    pos += part;
                    value = Vars.values[37];
                    if (value < 10) {
                        tempText[pos++] = (byte) (digitGlyph - value);
                    } else {
                        tempText[pos++] = (byte) (digitGlyph - value / 10);
                        tempText[pos++] = (byte) (digitGlyph - value % 10);
                    }
                    part = textOffsets[37] - textOffsets[36];
                    System.arraycopy(textBuffer, textOffsets[36], tempText, pos, part);
                    System.arraycopy(textBuffer, ratingStart, tempText, pos + part, ratingEnd - ratingStart);
                    hiddenLength = length;
                    loadTextBuffer(tempText, 0, length, 108, 114);
                    // Unlocks the next mission: the in-world index plus 2 plus the world offset is
                    // the global number plus 2, which is the count needed. Finishing mission 3
                    // gives 5, unlocking missions 0 to 4 if fewer were open, and preselects 4.
                    // Finishing 7 gives 9, which is above 8, so nothing unlocks and 7 stays
                    // selected.
                    selectedMapIdx += 2;
                    selectedMapIdx = (loadedWorld - 1) / 2 * 4 + selectedMapIdx;
                    if (selectedMapIdx > unlockedMissions && selectedMapIdx <= 8) {
                        unlockedMissions = selectedMapIdx;
                        buildLevelMenu();
                    }
                    if (selectedMapIdx <= 8) {
                        selectedMapIdx--;
                    } else {
                        selectedMapIdx -= 2;
                    }
                    // Progress is saved before the result text starts revealing.
                    saveProgress();
                    gameState = 16;
                    needsRepaint = true;
                    playSound(0, 0);
                    titleIndex = 31;
                }
                break;
            case 11: //mission failed
                if ((heldKeys & 0x4000) != 0) {
                    heldKeys = 0;
                    // Failure restores the weapon list from before the mission and returns to the
                    // main menu with the global mission number selected.
                    menus[5] = savedWeaponMenu;
                    selectedMapIdx += (loadedWorld - 1) / 2 * 4;
                    menuId = 0;
                    menuRow = 0;
                    gameState = 4;
                    playSound(0, 0);
                }
                break;
            case 12:
                if ((heldKeys & 0x4000) != 0) {
                    heldKeys = 0;
                    gameState = 5;
                }
                break;
            case 13: //map
                // On the map, KEY_NUM5, -7 or KEY_POUND (0x28020) return to play, and -6 opens the
                // legend.
                if ((heldKeys & 0x28020) != 0) {
                    heldKeys = 0;
                    gameState = 5;
                    break;
                }
                if ((heldKeys & 0x4000) != 0) {
                    heldKeys = 0;
                    gameState = 18;
                    needsRepaint = true;
                }
                break;
            case 18: //map legend
                if ((heldKeys & 0x4000) != 0) {
                    heldKeys = 0;
                    gameState = 13;
                }
                break;
            default:
                break;
        }
    }

    public final void stop() {
        // Only signals the thread; the current frame finishes first.
        if (thread != null) {
            stopFlag = true;
            thread = null;
        }
    }

    private static final void drawMenuBackground(Graphics graphics) {
        // Paints the shared backdrop, made of stripes every 3 pixels and a panel from (6, 8) to
        // (122, 136) with corner marks, before the title.
        graphics.setColor(-12824496);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 20, 128, 104);
        for (int i = 0; i <= 40; i += 3) {
            graphics.fillRect(0, i, 128, 2);
            graphics.fillRect(0, 160 - i - 1, 128, 2);
        }
        for (int i = 127; i > 0; i -= 3) {
            graphics.fillRect(i, 0, 2, 160);
        }
        graphics.setColor(-16777216);
        graphics.fillRect(6, 8, 116, 128);
        graphics.setColor(-8219757);
        graphics.drawLine(7, 8, 120, 8);
        graphics.drawLine(8, 7, 13, 7);
        graphics.drawLine(119, 7, 114, 7);
        graphics.fillRect(7, 9, 2, 5);
        graphics.fillRect(119, 9, 2, 5);
        graphics.drawLine(7, 134, 120, 134);
        graphics.drawLine(8, 135, 13, 135);
        graphics.drawLine(119, 135, 114, 135);
        graphics.fillRect(7, 129, 2, 5);
        graphics.fillRect(119, 129, 2, 5);
        // Titles are centred; shift binds looser than minus, so the x is (128 - width) >> 1, and a
        // 40-pixel title starts at 44. The main menu shows the logo and text 26. Other screens
        // show titleIndex, except states 9, 19, 31 and the language menu.
        if (gameState == 4 && menuId == 0) {
            short startText = textOffsets[26];
            short endText = textOffsets[27];
            graphics.drawImage(logoImage, 38, 12, 20);
            renderText(graphics, textBuffer, startText, endText, 128 - lineWidth(textBuffer, startText, endText) >> 1, 18);
        } else if (gameState != 9 && gameState != 19 && gameState != 31 && menuId != 6) {
            short startText = textOffsets[titleIndex];
            short endText = textOffsets[titleIndex + 1];
            renderText(graphics, textBuffer, startText, endText, 128 - lineWidth(textBuffer, startText, endText) + 1 >> 1, lineHeight);
        }
    }

    private static final void drawHUD(Graphics graphics) {
        // The health bar is 7 pixels per point of Vars.values[1], starting at x 22, and the rest
        // of its 21-pixel slot is painted over, so 3 points fill it.
        int health = Vars.values[1] * 7;
        graphics.setColor(-80639);
        graphics.fillRect(22, 4, health, 6);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 149, 128, 11);
        graphics.fillRect(22 + health, 4, 21 - health, 6);
        graphics.setColor(-13153718);
        graphics.fillRect(16, 150, 112, 9);
        if (tipTimer > 0) {
            // The hint starts at x 112, since tipTimer begins at tipWidth + 96, and moves 4 pixels
            // left per frame until tipTimer reaches 0 with the text at 16 - tipWidth.
            renderText(graphics, missionText, tipStart, tipEnd, 16 - tipWidth + tipTimer, 149);
        }
        graphics.drawImage(hudImage, 0, 0, 20);
        // The alert box is drawn on even timer values, so after onEvent() sets timer to 10 it
        // blinks until the countdown stops at 0.
        if ((timer & 1) == 0) {
            graphics.setColor(alertColor);
            graphics.fillRect(3, 4, 8, 6);
        }
        graphics.setColor(-7691613);
        graphics.fillRect(iconX, iconY, iconWidth, iconHeight);
        graphics.drawImage(uiImages[weaponIcon], iconX, iconY, 20);
        byte ammo = Vars.values[12];
        // Ammo above 9 takes two glyphs, with the tens digit shifted left by charSpacing + 2.
        if (ammo <= 9) {
            drawGlyph(graphics, digitGlyph - ammo, 116, 2);
        } else {
            drawGlyph(graphics, digitGlyph - ammo / 10, 116 - charSpacing - 2, 2);
            drawGlyph(graphics, digitGlyph - ammo % 10, 116, 2);
        }
    }

    public void paint(Graphics graphics) {
        // Draws the screen for gameState; it runs after handleInput() on each repaint the game
        // thread requests and reads the same shared state.
        switch (gameState) {
            case 1:
            case 2: //intro text
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 128, 160);
                // Intro text is centred vertically using viewH, which computeTextHeight() set to
                // the text height.
                drawTextPage(graphics, textBuffer, 0, 160 - viewH >> 1);
                break;
            case 3: //loading
                if (logoImage != null) {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.drawImage(logoImage, 38, 12, 20);
                    short startText = textOffsets[5];
                    short endText = textOffsets[6];
                    renderText(graphics, textBuffer, startText, endText, 128 - lineWidth(textBuffer, startText, endText) >> 1, 80);
                }
                break;
            case 4: { //menus
                if (needsSound) {
                    needsSound = false;
                    if (menuId != 4) {
                        playSound(0, 0);
                    }
                }
                int len = menus[menuId].length;
                // The background is redrawn only when needsRepaint is set; otherwise only the list
                // area is painted over it.
                if (needsRepaint) {
                    drawMenuBackground(graphics);
                    needsRepaint = false;
                }
                int first = 0;
                int visible;
                int top;
                // Row pitch is two lines in the weapon list and one and a half lines elsewhere,
                // and visible is how many rows fit. With lineHeight 10, the weapon list shows 114
                // / 20 = 5 rows.
                if (menuId == 5) {
                    visible = Math.min(114 / (lineHeight << 1), len);
                    top = (114 - (lineHeight * visible << 1) >> 1) + 20;
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, top - 2, 128, (visible * lineHeight << 1) + 3);
                    graphics.setColor(-15064028);
                    graphics.fillRect(10, top - 2, 108, (visible * lineHeight << 1) + 3);
                } else if (menuId == 0) {
                    visible = Math.min(104 / (3 * lineHeight >> 1), len);
                    top = (124 - (3 * lineHeight * visible >> 1) >> 1) + 20;
                    graphics.setColor(-15064028);
                    graphics.fillRect(10, top - 2, 108, (visible * lineHeight * 3 >> 1) + 1);
                } else {
                    visible = Math.min((124 - lineHeight) / (3 * lineHeight >> 1), len);
                    top = (114 - (3 * lineHeight * visible >> 1) >> 1) + 20;
                    graphics.setColor(-15064028);
                    graphics.fillRect(10, top, 108, (visible * lineHeight * 3 >> 1) - 4);
                }
                // When rows overflow, a scroll mark is drawn and the window is centred on menuRow,
                // then clamped. For 8 rows with 5 visible, row 6 gives first 4, then 3, because 4
                // + 5 reaches 8.
                if (visible < len) {
                    graphics.setColor(-1);
                    graphics.drawLine(64, 144, 64, 144);
                    graphics.drawLine(63, 145, 65, 145);
                    graphics.drawLine(62, 146, 66, 146);
                    graphics.drawLine(62, 148, 66, 148);
                    graphics.drawLine(63, 149, 65, 149);
                    graphics.drawLine(64, 149, 64, 150);
                    first = menuRow - (visible >> 1);
                    if (first < 0) {
                        first = 0;
                    } else if (first + visible >= len) {
                        first = len - visible;
                    }
                }
                if (menuId == 5) { //weapon list with icons
                    int row = visible;
                    while (--row >= 0) {
                        if (row + first == menuRow) {
                            graphics.setColor(-5898241);
                        } else {
                            graphics.setColor(-7691613);
                        }
                        byte weapon = menus[menuId][row + first];
                        byte icon = weaponTable[weapon * 8 + 7];
                        byte width = uiImageSizes[icon << 1];
                        byte height = uiImageSizes[(icon << 1) + 1];
                        graphics.fillRect(22 - (width >> 1), top + (row * lineHeight << 1) + lineHeight - (height >> 1), width, height);
                        graphics.drawImage(uiImages[icon], 22 - (width >> 1), top + (row * lineHeight << 1) + lineHeight - (height >> 1), 20);
                        // Each weapon label is wrapped to 84 pixels and two lines and centred on
                        // its icon row; this replaces the shared text state on every paint.
                        loadTextBuffer(textBuffer, textOffsets[56 + weapon], textOffsets[56 + weapon + 1], 84, lineHeight << 1);
                        int textHeight = computeTextHeight();
                        drawTextPage(graphics, textBuffer, 34, top + (row * lineHeight << 1) + lineHeight - (textHeight >> 1));
                    }
                } else {
                    int row = visible;
                    while (--row >= 0) {
                        byte item = menus[menuId][row + first];
                        short startText = textOffsets[item];
                        short endText = textOffsets[item + 1];
                        renderText(graphics, textBuffer, startText, endText, 128 - lineWidth(textBuffer, startText, endText) + 1 >> 1, top + (row * lineHeight * 3 >> 1));
                    }
                }
                // Highlight lines are drawn above and below the selected row.
                byte selected = menus[menuId][menuRow];
                short selectedStart = textOffsets[selected];
                short selectedEnd = textOffsets[selected + 1];
                graphics.setColor(-10962246);
                int lineY;
                if (menuId == 5) {
                    lineY = top + ((menuRow - first) * lineHeight << 1);
                    graphics.drawLine(11, lineY + (lineHeight << 1), 116, lineY + (lineHeight << 1));
                } else {
                    lineY = top + ((menuRow - first) * lineHeight * 3 >> 1);
                    graphics.drawLine(11, lineY + lineHeight, 116, lineY + lineHeight);
                }
                graphics.drawLine(11, lineY, 116, lineY);
                // The right soft key icon shows only in the mission, weapon and pause menus.
                if (menuId != 7 && menuId != 5 && menuId != 4) {
                    drawSoftKeys(graphics, 0, -1);
                    break;
                }
                drawSoftKeys(graphics, 0, 1);
                break;
            }
            case 5: { //gameplay
                World.draw(graphics);
                drawHUD(graphics);
                byte aimMode = Vars.values[8];
                // In aim mode, the crosshair marks switch to the second colour as the mode rises:
                // the top from 2, the right from 3, the bottom from 4 and the left at 5.
                if (aimMode > 0) {
                    graphics.setColor(aimMode == 1 ? -11579569 : -5898241);
                    graphics.fillRect(63, 71, 3, 4);
                    graphics.setColor(aimMode < 3 ? -11579569 : -5898241);
                    graphics.fillRect(70, 79, 4, 3);
                    graphics.setColor(aimMode < 4 ? -11579569 : -5898241);
                    graphics.fillRect(63, 86, 3, 4);
                    graphics.setColor(aimMode < 5 ? -11579569 : -5898241);
                    graphics.fillRect(55, 79, 4, 3);
                    graphics.drawImage(aimImage, 54, 70, 20);
                    // Left icon 3 replaces icon 2 while a hint scrolls, and the right icon appears
                    // only in aim mode.
                    if (tipTimer > 0) {
                        drawSoftKeys(graphics, 3, 1);
                        break;
                    }
                    drawSoftKeys(graphics, 2, 1);
                    break;
                }
                if (tipTimer > 0) {
                    drawSoftKeys(graphics, 3, -1);
                    break;
                }
                drawSoftKeys(graphics, 2, -1);
                break;
            }
            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31: //text pages
                drawMenuBackground(graphics);
                graphics.setColor(-1);
                // Scroll marks point up when an earlier page exists and down when a later one
                // does; on help pages they obey the same topic limits as the page keys.
                if (pageIndex > 0) {
                    boolean showArrow = true;
                    if (gameState == 26) {
                        for (int i = 0; i < lineStarts.length; i++) {
                            if (pageOfBreak(i) == pageIndex) {
                                showArrow = false;
                                break;
                            }
                        }
                    }
                    if (showArrow) {
                        graphics.drawLine(64, 144, 64, 144);
                        graphics.drawLine(63, 145, 65, 145);
                        graphics.drawLine(62, 146, 66, 146);
                    }
                }
                if (pageIndex < pageTotal) {
                    boolean showArrow = true;
                    if (gameState == 26) {
                        int n = lineStarts.length;
                        while (--n >= 0) {
                            if (pageOfBreak(n) == pageIndex + 1) {
                                showArrow = false;
                                break;
                            }
                        }
                    }
                    if (showArrow) {
                        graphics.drawLine(62, 148, 66, 148);
                        graphics.drawLine(63, 149, 65, 149);
                        graphics.drawLine(64, 149, 64, 150);
                    }
                }
                // The source text depends on the state: textBuffer for menu texts, missionText for
                // messages and the briefing, and tempText for results, the about text and unread
                // objectives.
                switch (gameState) {
                    case 7:
                    case 19:
                    case 24:
                    case 26:
                    case 31:
                        drawTextPage(graphics, textBuffer, 10, 20);
                        drawSoftKeys(graphics, 0, -1);
                        break;
                    case 9:
                        drawTextPage(graphics, missionText, 10, 20);
                        drawSoftKeys(graphics, 0, -1);
                        break;
                    case 15:
                        drawTextPage(graphics, missionText, 10, 20);
                        // The left soft key appears once timer is 0 or more, which happens when
                        // the last briefing page has been reached.
                        if (timer >= 0) {
                            drawSoftKeys(graphics, 0, 1);
                            break;
                        }
                        drawSoftKeys(graphics, -1, 1);
                        break;
                    case 16:
                    case 20:
                        drawTextPage(graphics, tempText, 10, 20);
                        drawSoftKeys(graphics, 0, -1);
                        break;
                    case 17:
                        if (briefingShown) {
                            drawTextPage(graphics, missionText, 10, 20);
                            drawSoftKeys(graphics, 0, -1);
                            break;
                        }
                        drawTextPage(graphics, tempText, 10, 20);
                        if (timer >= 0) {
                            drawSoftKeys(graphics, 0, 1);
                            break;
                        }
                        drawSoftKeys(graphics, -1, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 8: //record store error text
                drawTextPage(graphics, textBuffer, 10, 20);
                break;
            case 10:
            case 11: //mission complete / failed
                World.draw(graphics);
                drawHUD(graphics);
                if (gameState == 10) {
                    // Result boxes (text 21 for complete, 25 for failed) are centred at x 64 with
                    // anchor 17, HCENTER | TOP.
                    drawTextBox(graphics, 21, 64, 80, 17);
                } else {
                    drawTextBox(graphics, 25, 64, 80, 17);
                }
                graphics.setColor(-13153718);
                graphics.fillRect(16, 150, 112, 9);
                drawSoftKeys(graphics, 0, -1);
                break;
            case 12: { //control help
                World.draw(graphics);
                drawHUD(graphics);
                // Control help labels use anchors 20 (TOP | LEFT) and 24 (TOP | RIGHT), and 36 and
                // 40 for the bottom pair; drawTextBox() turns these anchor bits into left, right
                // and bottom alignment.
                drawTextBox(graphics, 12, 0, 15, 20);
                drawTextBox(graphics, 13, 0, 14 + lineHeight + 5, 20);
                drawTextBox(graphics, 15, 128, 15, 24);
                drawTextBox(graphics, 14, 128, 14 + lineHeight + 5, 24);
                drawTextBox(graphics, 10, 0, 143, 36);
                drawTextBox(graphics, 11, 128, 143, 40);
                drawSoftKeys(graphics, 0, -1);
                break;
            }
            case 13: //map
                World.drawMap(graphics);
                drawSoftKeys(graphics, 2, 0);
                break;
            case 18: { //map legend
                // Lists World.icons from index 4, each with text 49 + n. The block is centred on
                // the widest label plus 4 pixels for the icon.
                int count = World.icons.length - 4;
                int maxWidth = 0;
                int n = count;
                while (--n >= 0) {
                    int width = lineWidth(textBuffer, textOffsets[49 + n], textOffsets[50 + n]);
                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                }
                maxWidth += 4;
                int x = 128 - maxWidth >> 1;
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 128, 160);
                int y = 160 - count * lineHeight >> 1;
                int i = 0;
                while (i < count) {
                    graphics.drawImage(World.icons[4 + i], x, y + (lineHeight - 2 >> 1), 20);
                    renderText(graphics, textBuffer, textOffsets[49 + i], textOffsets[50 + i], x + 4, y);
                    i++;
                    y += lineHeight;
                }
                drawSoftKeys(graphics, 0, -1);
                break;
            }
            case 25: { //splash after language selection
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 128, 160);
                short startText = textOffsets[47];
                short endText = textOffsets[48];
                renderText(graphics, textBuffer, startText, endText, 128 - lineWidth(textBuffer, startText, endText) >> 1, 160 - (lineHeight * 3 >> 1));
                graphics.drawImage(logoImage, 38, 12, 20);
                short titleStart = textOffsets[26];
                short titleEnd = textOffsets[27];
                renderText(graphics, textBuffer, titleStart, titleEnd, 128 - lineWidth(textBuffer, titleStart, titleEnd) >> 1, 18);
                break;
            }
            case 28: { //cutscene frame
                World.draw(graphics);
                graphics.setColor(-12303292);
                graphics.fillRect(0, 0, 128, 16);
                graphics.fillRect(0, 144, 128, 16);
                graphics.setColor(-16777216);
                // Draws 1-pixel lines every 4 pixels from y 139 up to 19 over the world between
                // the bars. Each corner piece is anchored to its screen corner, so the mirrored
                // pieces line up at the right edge.
                int y = 143;
                while (true) {
                    y -= 4;
                    if (y < 16) {
                        break;
                    }
                    graphics.fillRect(0, y, 128, 1);
                }
                graphics.drawImage(cutsceneCorners[0], 0, 16, 20);
                graphics.drawImage(cutsceneCorners[1], 128, 16, 24);
                graphics.drawImage(cutsceneCorners[2], 0, 144, 36);
                graphics.drawImage(cutsceneCorners[3], 128, 144, 40);
                break;
            }
            case 32: { //loading box
                short startText = textOffsets[5];
                short endText = textOffsets[6];
                int width = lineWidth(textBuffer, startText, endText);
                graphics.setColor(-16777216);
                graphics.fillRect((128 - width >> 1) - 2, 78, width + 4, lineHeight + 4);
                graphics.setColor(-1);
                graphics.drawRect((128 - width >> 1) - 2, 78, width + 3, lineHeight + 3);
                renderText(graphics, textBuffer, startText, endText, 128 - width >> 1, 80);
                // Steps timer down by one modulo 4 on each paint of the loading box, with -1
                // becoming 2.
                timer = (timer + 3) % 4;
                break;
            }
            default:
                break;
        }
    }

    //Draws a framed text box anchored at (x, y); returns its text height
    private static final int drawTextBox(Graphics graphics, int textIndex, int x, int y, int anchor) {
        // Wraps the string at 128 pixels and takes its height as the box height and maxLineWidth
        // as its width. x is then shifted by the HCENTER (1) or RIGHT (8) anchor bit, and y by the
        // BOTTOM (0x20) bit. A 50-pixel text anchored RIGHT at x 128 puts the box at x 75.
        loadTextBuffer(textBuffer, textOffsets[textIndex], textOffsets[textIndex + 1], 128, 160);
        int height = computeTextHeight();
        if ((anchor & 1) != 0) {
            x -= (maxLineWidth >> 1) + 1 + 1;
        } else if ((anchor & 8) != 0) {
            x -= maxLineWidth + 2 + 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= height + 2 + 2;
        }
        graphics.setColor(-16777216);
        graphics.fillRect(x, y, maxLineWidth + 2, height + 2);
        graphics.setColor(-1);
        graphics.drawRect(x, y, maxLineWidth + 2, height + 2);
        drawTextPage(graphics, textBuffer, x + 1 + 1, y + 1);
        return height;
    }

    //Draws the left and right soft key icons; a negative index leaves that side empty
    private static final void drawSoftKeys(Graphics graphics, int left, int right) {
        // Icons sit at the bottom corners over a 14×14 fill; paint passes -1 for a side that has
        // no action.
        graphics.setColor(-13153718);
        if (left >= 0) {
            graphics.fillRect(1, 145, 14, 14);
            graphics.drawImage(softKeyIcons[left], 0, 144, 20);
        }
        if (right >= 0) {
            graphics.fillRect(113, 145, 14, 14);
            graphics.drawImage(softKeyIcons[right], 112, 144, 20);
        }
    }

    private static final void addWeapon(int weapon) {
        // Appends the weapon to the weapon menu unless it is already listed, keeping the existing
        // order.
        byte[] list = menus[5];
        int n = list.length;
        while (--n >= 0) {
            if (list[n] == weapon) {
                return;
            }
        }
        menus[5] = new byte[list.length + 1];
        System.arraycopy(list, 0, menus[5], 0, list.length);
        menus[5][list.length] = (byte) weapon;
    }

    private static final void removeWeapon(int weapon) {
        // Removes the entry found from the end, then selects weapon 1 again even if another weapon
        // was in use; a weapon that is not listed changes nothing.
        byte[] list = menus[5];
        int n = list.length;
        while (--n >= 0) {
            if (list[n] != weapon) {
                continue;
            }
            menus[5] = new byte[list.length - 1];
            System.arraycopy(list, 0, menus[5], 0, n);
            System.arraycopy(list, n + 1, menus[5], n, list.length - 1 - n);
            Vars.values[11] = 1;
            applyWeapon();
            break;
        }
    }

    //Handles an event raised by the level scripts
    public static final void onEvent(int event) {
        // Event codes from the high end: 255 fails the mission, 254 completes it, 253 handles a
        // new alert level, 252 toggles the cutscene frame, 244 removes weapon 5, and 245 to 251
        // add weapons 8 down to 2. Lower codes index mission strings from 8 on: below the hint
        // count they scroll as a hint, below 128 they open a message page, and 128 and above open
        // the help text at page break event - 128.
        if (event == 255) {
            World.missionTimer = 0;
            gameState = 11;
        } else if (event == 254) {
            gameState = 10;
        } else if (event == 253) { //alert level changed
            // A new alert level picks its colour, restarts the blink and plays track level + 1
            // when the colour changed. Level 2 also counts into Vars.values[37], capped at 99 so
            // it fits two digits.
            byte alert = Vars.values[0];
            int previousColor = alertColor;
            if (alert == 2 && Vars.values[37] < 99) {
                Vars.values[37]++;
            }
            alertColor = indicatorColors[alert];
            timer = 10;
            if (alertColor != previousColor) {
                playSound(alert + 1, 0);
            }
            if (alert == 2) {
                Vars.values[9] = 4;
            } else if (Vars.values[20] == 0) {
                Vars.values[9] = 3;
            } else {
                Vars.values[9] = 2;
            }
            World.actors[0].perform(15);
        } else if (event == 252) {
            // The first 252 enters the cutscene frame (state 28), and the next one returns to play
            // and sets cutsceneFinished.
            if (gameState == 28) {
                cutsceneFinished = true;
                gameState = 5;
            } else {
                gameState = 28;
            }
        } else if (event == 244) {
            removeWeapon(5);
        } else if (event > 244) {
            addWeapon(251 - event + 2);
        } else if (event < hintCounts[loadedWorld - 1 >> 1]) { //scrolling hint line
            short start = missionTextOffsets[event + 8];
            // Repeating the hint that is still scrolling does nothing; otherwise the hint restarts
            // from the right edge.
            if (tipTimer > 0 && start == tipStart) {
                return;
            }
            tipStart = start;
            tipEnd = missionTextOffsets[event + 8 + 1];
            tipWidth = lineWidth(missionText, tipStart, tipEnd);
            tipTimer = tipWidth + 128 - 32;
        } else if (event < 128) { //message page
            heldKeys = 0;
            loadTextBuffer(missionText, missionTextOffsets[event + 8], missionTextOffsets[event + 8 + 1], 108, 114);
            prevGameState = gameState;
            gameState = 9;
        } else { //help page
            heldKeys = 0;
            loadTextBuffer(textBuffer, textOffsets[30], textOffsets[31], 108, 114);
            // Opens help on the page holding break event - 128, so event 130 goes to the page of
            // the second forced page break; prevGameState lets the continue key return to play.
            pageIndex = pageOfBreak(event - 128);
            prevGameState = gameState;
            gameState = 26;
            needsRepaint = true;
            titleIndex = 29;
        }
    }

    //Returns the page that holds the given forced page break
    private static final int pageOfBreak(int breakNumber) {
        // Counts lines that begin with a p escape while tracking their page through pageStarts,
        // and returns the page of the breakNumber-th one. It returns 0 for number 0, and the last
        // line's page when there are fewer breaks. It reads textBuffer, so lineStarts must come
        // from a textBuffer string.
        if (breakNumber == 0) {
            return 0;
        }
        int breaks = 0;
        int page = 0;
        for (int i = 0; i < lineStarts.length - 1; i++) {
            if (i == pageStarts[page]) {
                page++;
            }
            short start = lineStarts[i];
            if ((textBuffer[start] & 0xff) == 254 && textBuffer[start + 1] == 'p' && ++breaks == breakNumber) {
                break;
            }
        }
        return page;
    }

    private final void refresh() {
        // Paints at once on the calling thread; startNewGame() uses it to show the loading screen
        // before the slow loads.
        repaint();
        serviceRepaints();
    }

    //Loads a mission of the current world and counts its targets
    private static final void setupLevel(int mission) {
        // Resets the areas and loads the current world's level file, passing mission % 2. A failed
        // load is ignored, and every area is then set back to state 0.
        selectedMapIdx = mission;
        World.resetAreas(roomCount);
        try {
            World.loadLevel("/s" + loadedWorld + ".dat", selectedMapIdx % 2);
        } catch (Exception ex) {
        }
        int n = World.areas.length;
        while (--n >= 0) {
            World.areas[n].state = 0;
        }
        // Enters area 0 and runs one update before switching to play; timer -1 keeps the
        // briefing's continue key off until its last page.
        alertColor = 0;
        World.enterArea(-1, World.areas[0]);
        timer = -1;
        World.update();
        gameState = 5;
        Vars.values[44] = (byte) World.actors.length;
        // Scans from the last actor down to index 3 for the last actor of the listed types and
        // stores its index + 1 in Vars.values[5]; the second scan also accepts type 12 and stores
        // into Vars.values[45]. Actors 0 to 2 are never checked, and the player field serves as
        // the loop variable.
        int i = World.actors.length;
        while (--i > 2) {
            player = World.actors[i];
            if (player.type == 3 || player.type == 9 || player.type == 17 || player.type == 13 || player.type == 15
                    || player.type == 28 || player.type == 25) {
                Vars.values[5] = (byte) (i + 1);
                break;
            }
        }
        int j = World.actors.length;
        while (--j > 2) {
            player = World.actors[j];
            if (player.type == 3 || player.type == 9 || player.type == 17 || player.type == 13 || player.type == 15
                    || player.type == 28 || player.type == 25 || player.type == 12) {
                Vars.values[45] = (byte) (j + 1);
                break;
            }
        }
    }

    public final void hideNotify() {
        // Called when the canvas leaves the screen: keys are released and sound stops. Play turns
        // into the pause menu on its resume row, and a game-data or mission load that is not
        // marked as in progress is run again. Any menu restarts its music on the next paint.
        heldKeys = 0;
        stopSound();
        if (gameState == 5) {
            menuId = 4;
            menuRow = 1;
            gameState = 4;
        } else if (gameState == 32 && !loading) {
            loadGameData();
        } else if (gameState == 3 && prevGameState == 27 && !loading) {
            loadedWorld = -1;
            gameState = 27;
            startNewGame();
        }
        if (gameState == 4) {
            needsSound = true;
        }
        needsRepaint = true;
    }
}
