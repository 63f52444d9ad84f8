/*
 * Loads a sprite (version 991) from bytes into frame, part, reference and palette tables plus one
 * block of encoded pixels, then draws frames as lists of parts, each placing a module with flip
 * bits. drawModule decodes a module with the current palette into ARGB4444 shorts and may keep it
 * in frameCache, using a FIFO queue for eviction. It then hands the pixels to Nokia
 * DirectGraphics.drawPixels or copies them into the static canvasPixels. getBounds runs the same
 * drawing path in renderMode 1 to measure, and the text methods map characters to frames through
 * charMap, measure with getBounds and draw with anchors and control codes. Many fields are static,
 * so render mode, clip bounds, text range and decode buffers are shared by all instances. Loading
 * must come first, because allocateFrames, cacheFrame and setData read the loaded tables.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

// ============================================================
// TextRenderer - 文字渲染器
// 功能: 精灵图集渲染器，逐字绘制文字，支持多调色板、精灵缓存
// ============================================================
public final class TextRenderer {

    /**
     * Target of direct mode: rows are canvasWidth entries long with one ARGB4444 value per entry,
     * and the row count is the array length divided by canvasWidth.
     */
    public static short[] canvasPixels;
    public static int canvasWidth;
    public static byte[] byteBuffer;
    /**
     * Lookup table for the standard CRC-32, filled once by initTables.
     */
    public static int[] crcTable;
    /**
     * Results of the last measureText: textWidth is the widest line and textY the total height.
     * Both are static, so every instance sees the latest measurement.
     */
    public static int textWidth;
    public static int textY;
    /**
     * Glyph map given to each new instance by the constructor; setData replaces it per instance.
     */
    public static byte[] defaultCharMap;
    /**
     * Maps a character code from 33 to 223 to a frame index, read as an unsigned byte.
     */
    private byte[] charMap;
    /**
     * Text metrics set by setData from frame 0 and part 0; lineGap plus lineHeight is the vertical
     * step from one line to the next.
     */
    public int lineGap;
    public int spaceWidth;
    public int letterSpacing;
    public int lineHeight;
    /**
     * Four-entry output of getBounds, reused for every glyph; entry 2 minus entry 0 is the glyph's
     * width.
     */
    private int[] glyphAdvance;
    /**
     * Character range covered by measureText and drawStringInternal; -1 at either end means the
     * string's start or end. drawLines and drawLinesRange set them per line and put them back to
     * -1.
     */
    public static int rangeStart;
    public static int rangeEnd;
    /**
     * Palette in force when drawString began; control code 1 with argument 255 returns to it.
     */
    public int paletteIndexSaved;
    /**
     * Drawing records written by recordOp in renderMode 2, indexed first by recordSlot and then by
     * recordCount; a caller must allocate these arrays before recording.
     */
    public Object opRecords[][];
    public short opX[][];
    public short opY[][];
    public short opW[][];
    public short opH[][];
    public int opParam[][];
    /**
     * Both start at -1 and must hold valid indices before renderMode 2 is used; recordCount grows
     * by one for each recorded module.
     */
    public static int recordCount;
    public static int recordSlot;
    /**
     * 0 draws, 1 only widens the clip bounds for getBounds, and 2 stores modules through recordOp
     * without drawing them.
     */
    public static int renderMode;
    /**
     * Shared decode buffers, created on first use with 5632 shorts and 18958 bytes. Each decode
     * overwrites them, so a result must be copied before the next decode.
     */
    public static short[] tempShorts;
    public static byte[] tempBytes;
    /**
     * Number of entries in the frame size tables, and also the row length of frameCache and
     * rleOffsets.
     */
    public int frameCount;
    public short frameLeft[];
    public short frameTop[];
    public short frameWidth[];
    public short frameHeight[];
    /**
     * Per frame: how many parts it has, read unsigned, and where those parts start in the part
     * tables.
     */
    public byte frameModuleCount[];
    public short frameModuleStart[];
    /**
     * Four bytes per entry; getModuleX and getModuleY read bytes 2 and 3 of entry n.
     */
    public byte moduleData[];
    /**
     * Per part: the module it draws (partPixel), its offset from the frame anchor, an optional
     * palette byte (partAlpha, only with hasAlphaData), and flip flags whose low four bits are
     * used.
     */
    public byte partPixel[];
    public short partX[];
    public short partY[];
    public byte partAlpha[];
    public byte partFlags[];
    /**
     * Per entry of the layer index: the value returned by getModuleKind, and the first slot in the
     * pixel reference tables.
     */
    public byte moduleKind[];
    public short frameFirstPart[];
    /**
     * Pixel reference tables used by drawFrameTransformed: target frame, an extra byte, signed x
     * and y offsets, and transform bits XORed into the caller's.
     */
    public byte pixelData[];
    public byte pixelAux[];
    public short pixelDx[];
    public short pixelDy[];
    public byte pixelFlags[];
    /**
     * Encoded pixels of all frames in one array; rleOffsets gives each frame's start, read as
     * unsigned.
     */
    public byte rlePixels[];
    public short rleOffsets[];
    /**
     * Up to 16 palettes of paletteSize ARGB4444 colors each.
     */
    public short palettes[][];
    public int paletteCount;
    public int paletteSize;
    /**
     * Palette used for decoding and for choosing the cache row; drawPart changes it per part when
     * hasAlphaData is set.
     */
    public int paletteIndex;
    /**
     * transparentIndex is the last zero-alpha palette entry found by readPalettes;
     * transparentFound latches once decodeFrameBytes meets that index.
     */
    public byte transparentIndex = 0;
    public boolean transparentFound = false;
    /**
     * Pixel encoding code read after the palettes; the three decoders branch on it and produce
     * nothing for a code they do not list.
     */
    public short compression;
    /**
     * Set only for code 25840: the low indexMask bits of a byte are a palette index, and the bits
     * from indexShift up are the run length minus one.
     */
    public int indexMask;
    public int indexShift;

    /**
     * 调试日志输出
     */
    public boolean debugLog;
    /**
     * Decoded frames by palette row and frame; null entries are decoded on demand.
     */
    public short[][][] frameCache;
    /**
     * Maps transform bits 0..7 to the value stored by recordOp; for example 1 and 2 swap, and 4
     * becomes 5.
     */
    public static final int flipMap[];
    /**
     * Bounding box accumulated by drawModule in renderMode 1, with the maxima exclusive.
     */
    public static int clipMinX;
    public static int clipMinY;
    public static int clipMaxX;
    public static int clipMaxY;
    /**
     * FIFO of arrays cached by drawModule; the oldest sits at index 0 and is evicted when a new
     * frame is stored.
     */
    public short cacheQueue[][];
    /**
     * When set, modules are copied into canvasPixels rather than drawn through Graphics, and
     * cacheFrame decodes straight into its own arrays.
     */
    public static boolean directMode;
    /**
     * Must be set before loading, because it adds one byte to every part record; it also makes
     * drawPart take each part's palette from that byte.
     */
    public static boolean hasAlphaData;
    /**
     * Color handed to setPixel by the decoder just before each call.
     */
    public static short pendingPixel;

    static {
        // PNG 数据块常量（未被使用）
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] ihdrTag = {73, 72, 68, 82};
        byte[] plteTag = {80, 76, 84, 69};
        byte[] trnsTag = {116, 82, 78, 83};
        byte[] idatTag = {73, 68, 65, 84};
        byte[] iendTag = {73, 69, 78, 68};
        byte[] ihdrRgbaTail = {8, 6, 0, 0, 0};
        byte[] ihdrIndexedTail = {8, 3, 0, 0, 0};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        byte[] zlibHeader = {120, -100, 1};
        crcTable = new int[256];
        // A -1 text range means the whole string, and renderMode 0 draws directly.
        rangeStart = -1;
        rangeEnd = -1;
        recordCount = -1;
        recordSlot = -1;
        renderMode = 0;
        flipMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        // Runs while byteBuffer is still null, so the CRC table gets built here.
        initTables();
    }

    /**
     * Takes the shared defaultCharMap; setData must still be called to set the metrics, which read
     * frame 0 and part 0 of the loaded sprite.
     */
    public TextRenderer(){
        this.charMap = defaultCharMap;
        glyphAdvance = new int[4];
    }

    public final void allocateFrames(int queueLength) {
        // Must follow loading, because the cache is sized by paletteCount and frameCount. It
        // replaces any cache built by cacheFrame, and queueLength sets the length of the eviction
        // queue.
        cacheQueue = new short[queueLength][];
        // Rows for every palette exist up front, so drawModule can store into
        // frameCache[paletteIndex] without checking the row.
        frameCache = new short[paletteCount][frameCount][];
    }

    /**
     * Reads the whole sprite from data, starting at offset, into this instance's tables.
     */
    public final void loadSprite(byte data[],int offset){
        parseSprite(data,offset,0xffffff,1);
    }

    // ============================================================
    // 读取帧尺寸表
    // ============================================================
    private int readFrames(int offset, byte[] byteArray) {
        // All counts and values are 16-bit little-endian, so bytes 0x03 0x01 give 3 + 256 = 259.
        // The short cast turns counts above 32767 negative, and then no table is built.
        frameCount = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
        if (frameCount > 0) {
            frameLeft = new short[frameCount];
            frameTop = new short[frameCount];
            frameWidth = new short[frameCount];
            frameHeight = new short[frameCount];
            // Eight bytes per frame: left, top, width and height, each a signed 16-bit value.
            for (int i = 0; i < frameCount; i++) {
                frameLeft[i] = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                frameTop[i] = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                frameWidth[i] = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                frameHeight[i] = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
            }
        }
        // Returns the offset just past the table, so the next reader continues from there.
        return offset;
    }

    // ============================================================
    // 读取部件表
    // ============================================================
    private int readParts(int offset, byte[] byteArray) {
        short count;
        // A count of 0 or below leaves the part arrays from any earlier load in place.
        if ((count = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8))) > 0) {
            partPixel = new byte[count];
            partX = new short[count];
            partY = new short[count];
            partFlags = new byte[count];
            // A part record is 6 bytes, or 7 with hasAlphaData, so the flag must match the data or
            // every later record is read at the wrong offset.
            if (hasAlphaData) {
                partAlpha = new byte[count];
            }
            for (int i = 0; i < count; i++) {
                partPixel[i] = byteArray[offset++];
                partX[i] = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                partY[i] = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                if (hasAlphaData) {
                    partAlpha[i] = byteArray[offset++];
                }
                partFlags[i] = byteArray[offset++];
            }
        }
        return offset;
    }

    // ============================================================
    // 读取帧-部件索引和模块数据
    // ============================================================
    private int readModuleData(int offset, byte[] byteArray) {
        short count;
        // Entries are 4 bytes: part count, one skipped byte, and a 16-bit start in the part
        // tables.
        if ((count = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8))) > 0) {
            frameModuleCount = new byte[count];
            frameModuleStart = new short[count];
            for (int i = 0; i < count; i++) {
                frameModuleCount[i] = byteArray[offset++];
                // 跳过一个字节
                offset++;
                frameModuleStart[i] = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
            }
            // moduleData then holds four bytes for each entry of this same table, so 10 entries
            // take 40 bytes.
            int size = count << 2;
            moduleData = new byte[size];
            for (int i = 0; i < size; i++) {
                moduleData[i] = byteArray[offset++];
            }
        }
        return offset;
    }

    // ============================================================
    // 读取像素引用表
    // ============================================================
    private int readPixelData(int offset, byte[] byteArray) {
        short count;
        // Seven bytes per entry: frame, extra byte, signed dx, signed dy, and flags.
        if ((count = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8))) > 0) {
            pixelData = new byte[count];
            pixelAux = new byte[count];
            pixelDx = new short[count];
            pixelDy = new short[count];
            pixelFlags = new byte[count];
            for (int i = 0; i < count; i++) {
                pixelData[i] = byteArray[offset++];
                pixelAux[i] = byteArray[offset++];
                pixelDx[i] = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                pixelDy[i] = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                pixelFlags[i] = byteArray[offset++];
            }
        }
        return offset;
    }

    // ============================================================
    // 读取图层索引
    // ============================================================
    private int readLayerIndex(int offset, byte[] byteArray) {
        short count;
        // Four bytes per entry: kind, a skipped byte, and a 16-bit first index into the pixel
        // reference tables.
        if ((count = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8))) > 0) {
            moduleKind = new byte[count];
            frameFirstPart = new short[count];
            for (int i = 0; i < count; i++) {
                moduleKind[i] = byteArray[offset++];
                // 跳过一个字节
                offset++;
                frameFirstPart[i] = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
            }
        }
        return offset;
    }

    // ============================================================
    // 解析精灵数据
    // ============================================================
    private void parseSprite(byte[] byteArray,int offset,int paraInt2,int paraInt3){
        short version;
        // The sprite begins with a 16-bit little-endian version that is checked against 991.
        Debug.assertTrue((version = (short)((0xff&byteArray[offset++])+((0xff&byteArray[offset++])<<8))) == 991, "ASprite.Load.Invalid BSprite version !");
        // 跳过 4 个字节的标志
        offset++;
        offset++;
        offset++;
        offset++;
        // Sections follow in a fixed order, and each reader returns the offset where the next one
        // begins; reading them in another order misreads every later section.
        offset = this.readFrames(offset,byteArray);
        offset = this.readParts(offset,byteArray);
        offset = this.readModuleData(offset,byteArray);
        offset = this.readPixelData(offset,byteArray);
        offset = this.readLayerIndex(offset,byteArray);
        // With no frames, or when the data ends after the tables, no palettes or pixels are read
        // and the palettes from before stay.
        if(frameCount<=0)
            return;
        try{
            if(offset>=byteArray.length)
                return;
            // Index errors from truncated palette or pixel data land in the catch and are reported
            // through Debug.assertTrue.
            this.readPalettes(offset,byteArray);
            return;
        }catch(Exception exception){
            Debug.assertTrue(false,"Asprite.Load. error while loading sprite : "+exception);
        }
    }

    /**
     * Returns the entry's kind as unsigned, from 0 to 255.
     */
    public final int getModuleKind(int frameIndex) {
        return moduleKind[frameIndex] & 0xFF;
    }

    /**
     * 获取帧宽度
     */
    public final int getFrameWidth(int frameIndex) {
        return frameWidth[frameIndex] & 0xFFFF;
    }

    /**
     * 获取帧高度
     */
    private int getFrameHeight(int frameIndex) {
        return frameHeight[frameIndex] & 0xFFFF;
    }

    /**
     * 获取像素点Dx偏移
     */
    private int getPixelDx(int pixelIndex) {
        return pixelDx[pixelIndex];
    }

    /**
     * 获取像素点Dy偏移
     */
    private int getPixelDy(int pixelIndex) {
        return pixelDy[pixelIndex];
    }

    /**
     * 获取模块X坐标
     */
    private int getPartX(int moduleIndex) {
        return partX[moduleIndex];
    }

    /**
     * 获取模块Y坐标
     */
    private int getPartY(int moduleIndex) {
        return partY[moduleIndex];
    }

    /**
     * 获取数据包模块X偏移
     */
    public final int getModuleX(int packetIndex) {
        // Entry n spans bytes 4n to 4n + 3, so entry 2 reads byte 10 here.
        return moduleData[packetIndex * 4 + 2] & 0xFF;
    }

    /**
     * 获取数据包模块Y偏移
     */
    public final int getModuleY(int packetIndex) {
        return moduleData[packetIndex * 4 + 3] & 0xFF;
    }

    /**
     * 获取帧引用的部件标志
     */
    public final int getPartFlags(int frameIndex, int partIndex) {
        // The index is the frame's start in the part tables plus partIndex; the flag byte is
        // returned signed.
        return partFlags[frameModuleStart[frameIndex] + partIndex];
    }

    /**
     * 获取帧引用的部件宽度
     */
    public final int getPartFrameWidth(int frameIndex, int partIndex) {

        // partPixel names the module, and its width comes from the size table.
        int moduleRef = partPixel[frameModuleStart[frameIndex] + partIndex] & 0xFF;

        return getFrameWidth(moduleRef);
    }

    /**
     * Reads the target frame of reference slot frameFirstPart[frameIndex] + pixelStartIndex,
     * unsigned.
     */
    public final int getPixelIndex(int frameIndex, int pixelStartIndex) {
        return pixelData[frameFirstPart[frameIndex] + pixelStartIndex] & 0xFF;
    }

    /**
     * Runs the normal frame drawing with renderMode 1, so drawModule only widens the box and never
     * uses g, which can therefore be null. out receives minX, minY, maxX and maxY with exclusive
     * maxima; a single module 5 wide at x 3 gives 3 and 8. renderMode is left at 0 afterwards,
     * whatever it held before.
     */
    public final void getBounds(int out[], int frameIndex, int x, int y, int transform) {
        // Starts from an inverted box so that the first module sets every bound.
        clipMinX = 0x7fffffff;
        clipMinY = 0x7fffffff;
        clipMaxX = 0x80000000;
        clipMaxY = 0x80000000;
        renderMode = 1;
        drawFrameAt(null, frameIndex, x, y, transform);
        renderMode = 0;

        out[0] = clipMinX;
        out[1] = clipMinY;
        out[2] = clipMaxX;
        out[3] = clipMaxY;
    }

    /**
     * Offsets are stored as shorts but read as unsigned, so data up to 65535 bytes can be
     * addressed.
     */
    private int getRleOffset(int frameIndex) {
        return rleOffsets[frameIndex] & 0xFFFF;
    }

    /**
     * Draws pixel reference moduleIndex of frameIndex at (x, y), with no origin shift.
     */
    public final void drawFrame(Graphics g, int frameIndex, int moduleIndex, int x, int y, int transform) {
        drawFrameTransformed(g, frameIndex, moduleIndex, x, y, transform, 0, 0);
    }

    /**
     * Places the reference's target frame using the slot's signed offsets, mirrored by the
     * transform's flip bits, and combines the transform with the slot's own flags.
     */
    private void drawFrameTransformed(Graphics g, int frameIndex, int moduleIndex, int x, int y, int transform, int originX,
                                      int originY) {
        // The reference slot for this frame; the target frame, offsets and flags all come from it.
        int entry = frameFirstPart[frameIndex] + moduleIndex;
        int targetFrame = pixelData[entry] & 0xff;

        // Both branches of bit 4 compute the same offsets: bit 1 adds dx and otherwise dx is
        // subtracted, and bit 2 does the same for dy. With transform 0, dx 5 and dy -3 the offsets
        // are -5 and 3, so the target draws at (x + 5, y - 3); with bit 1 set it draws at x - 5.
        int offsetX = 0;
        int offsetY = 0;
        if ((transform & 0x4) != 0) {
            if ((transform & 0x1) != 0) {
                offsetX = originX + getPixelDx(entry);
            } else {
                offsetX = originX - getPixelDx(entry);
            }
            if ((transform & 0x2) != 0) {
                offsetY = originY + getPixelDy(entry);
            } else {
                offsetY = originY - getPixelDy(entry);
            }
        } else {
            if ((transform & 0x1) != 0) {
                offsetX = originX + getPixelDx(entry);
            } else {
                offsetX = originX - getPixelDx(entry);
            }
            if ((transform & 0x2) != 0) {
                offsetY = originY + getPixelDy(entry);
            } else {
                offsetY = originY - getPixelDy(entry);
            }
        }

        // The slot's low four flag bits are XORed into the transform, so a flip set both in the
        // call and in the slot cancels out.
        drawFrameParts(g, targetFrame, x - offsetX, y - offsetY,
                transform ^ pixelFlags[entry] & 0xf,
                offsetX, offsetY);

    }

    /**
     * Draws every part of frameIndex at (x, y) with the given transform bits.
     */
    public final void drawFrameAt(Graphics g, int frameIndex, int x, int y, int transform) {
        drawFrameParts(g, frameIndex, x, y, transform, 0, 0);
    }

    /**
     * 绘制帧部分
     */
    private void drawFrameParts(Graphics g, int frameIndex, int x, int y, int transformFlags, int startX, int startY) {
        // Draws every part of frame frameIndex in order. The count is unsigned, up to 255.
        int partCount = frameModuleCount[frameIndex] & 0xff;
        for (int i = 0; i < partCount; i++) {
            drawPart(g, frameIndex, i, x, y, transformFlags);
        }
    }

    /**
     * 绘制部分
     */
    private void drawPart(Graphics g, int frameIndex, int partIndex, int x, int y, int flipFlags) {
        // Places part partIndex of frame frameIndex relative to (x, y). Flip bits mirror the part
        // around the anchor. With partX 3, block width 5 and x 100, the unflipped part starts at
        // 103 and the flipped one at 92, the mirror image of 103..107.
        int part = frameModuleStart[frameIndex] + partIndex;

        // The part's own flip bits are combined by XOR at the end; moduleRef is the module the
        // part draws.
        int flags = partFlags[part] & 0xFF;
        int moduleRef = partPixel[part] & 0xFF;

        // With alpha data, the part's byte selects the palette, and that change persists after
        // this call.
        if (hasAlphaData) {
            paletteIndex = partAlpha[part] & 0xFF;
        }

        int drawX;
        int drawY;
        if ((flipFlags & 0x4) != 0) {
            // 交换XY：部件X偏移作用于Y，部件Y偏移作用于X
            if ((flipFlags & 0x1) != 0) {
                // X翻转
                drawY = y - (getPartX(part) + getFrameWidth(moduleRef));
            } else {
                drawY = y + getPartX(part);
            }
            if ((flipFlags & 0x2) != 0) {
                // Y翻转
                drawX = x - (getPartY(part) + getFrameHeight(moduleRef));
            } else {
                drawX = x + getPartY(part);
            }
        } else {
            if ((flipFlags & 0x1) != 0) {
                // X翻转
                drawX = x - (getPartX(part) + getFrameWidth(moduleRef));
            } else {
                drawX = x + getPartX(part);
            }
            if ((flipFlags & 0x2) != 0) {
                // Y翻转
                drawY = y - (getPartY(part) + getFrameHeight(moduleRef));
            } else {
                drawY = y + getPartY(part);
            }
        }

        // Passes the combined transform to drawModule, so a part flipped both in the data and in
        // the call ends up unflipped.
        drawModule(g, moduleRef, drawX, drawY, flipFlags ^ flags & 0xf);
    }

    // ============================================================
    // 读取调色板与像素数据
    // ============================================================
    private int readPalettes(int offset, byte[] byteArray) {
        // A 16-bit format code picks one of the color conversions below; for any other code each
        // palette row is allocated but stays all zero.
        short format = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
        // paletteCount and paletteSize are single bytes, and a size byte of 0 stands for 256.
        paletteCount = byteArray[offset++] & 0xff;
        paletteSize = byteArray[offset++] & 0xff;
        if (paletteSize == 0) {
            paletteSize = 256;
        }
        // The 16-row array is kept across loads, and each loaded palette replaces its row.
        if (palettes == null) {
            palettes = new short[16][];
        }
        for (int i = 0; i < paletteCount; i++) {
            palettes[i] = new short[paletteSize];
            if (format == -30584) {
                // ARGB8888 -> ARGB4444
                for (int j = 0; j < paletteSize; j++) {
                    // Keeps the high nibble of four bytes in order, the first becoming the lowest
                    // nibble and the fourth the alpha: bytes 0x12, 0x34, 0x56, 0x78 give 0x7531.
                    int color = ((byteArray[offset++] & 0xf0) >> 4) + (byteArray[offset++] & 0xf0)
                            + ((byteArray[offset++] & 0xf0) << 4) + ((byteArray[offset++] & 0xf0) << 8);
                    // The condition holds just when alpha is zero; the last such entry becomes
                    // transparentIndex, and its color is stored as 0.
                    if ((color & 0xf000) != 0xf000 && (color & 0xf000) == 0) {
                        transparentIndex = (byte) j;
                    }
                    if ((color & 0xf000) == 0) {
                        palettes[i][j] = 0;
                    } else {
                        palettes[i][j] = (short) (color & 0xffff);
                    }
                }
            } else if (format == 17476) {
                // ARGB4444
                for (int j = 0; j < paletteSize; j++) {
                    // 4444 data is taken as it is, with the same zero-alpha handling as above.
                    short color = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                    if ((color & 0xf000) != 0xf000 && (color & 0xf000) == 0) {
                        transparentIndex = (byte) j;
                    }
                    if ((color & 0xf000) == 0) {
                        palettes[i][j] = 0;
                    } else {
                        palettes[i][j] = (short) (color & 0xffff);
                    }
                }
            } else if (format == 21781) {
                // ARGB1555 -> ARGB4444
                for (int j = 0; j < paletteSize; j++) {
                    short color = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                    // Bit 15 is the alpha flag. Each 5-bit channel moves to the top of an 8-bit
                    // channel, and the top nibbles are kept: 0xFFFF becomes 0xFFF8F8F8 and then
                    // 0xFFFF. Entries without the flag keep their color bits with alpha 0.
                    int alpha = 0xff000000;
                    if ((color & 0x8000) != 0x8000) {
                        alpha = 0;
                        if ((color & 0x8000) == 0) {
                            transparentIndex = (byte) j;
                        }
                    }
                    int argb = alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
                    palettes[i][j] = (short) ((argb >> 24 & 0xf0) << 8 | (argb >> 16 & 0xf0) << 4 | argb >> 8 & 0xf0
                            | (argb & 0xf0) >> 4);
                }
            } else if (format == 25861) {
                // RGB565 -> ARGB4444，品红色为透明
                for (int j = 0; j < paletteSize; j++) {
                    short color = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                    int alpha = 0xff000000;
                    // Only the exact value 0xF81F gets alpha 0, and its color bits stay in the
                    // entry.
                    if ((color & 0xffff) == 0xf81f) {
                        alpha = 0;
                        transparentIndex = (byte) j;
                    }
                    // The 5-, 6- and 5-bit channels move to the top of 8-bit channels, and then
                    // the high nibbles form the ARGB4444 value.
                    int argb = alpha | (color & 0xf800) << 8 | (color & 0x7e0) << 5 | (color & 0x1f) << 3;
                    palettes[i][j] = (short) ((argb >> 24 & 0xf0) << 8 | (argb >> 16 & 0xf0) << 4 | argb >> 8 & 0xf0
                            | (argb & 0xf0) >> 4);
                }
            }
        }
        // The compression code follows the last palette.
        compression = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
        if (compression == 25840) {
            // 根据调色板大小计算索引位掩码和游程位移
            int size = paletteSize - 1;
            indexMask = 1;
            indexShift = 0;
            // indexShift becomes the bit length of paletteSize - 1, and indexMask has that many
            // low bits. paletteSize 16 gives mask 15 and shift 4; 256 gives 255 and 8, leaving no
            // bits for runs; 1 gives 0 and 0, so the whole byte is the run.
            while (size != 0) {
                size >>= 1;
                indexMask <<= 1;
                indexShift++;
            }
            indexMask--;
        }
        // Each frame's data is a 16-bit size followed by that many bytes. The first pass sums the
        // sizes into offsets; the second returns to start and copies each block, so rlePixels gets
        // the exact total in one array.
        if (frameCount > 0) {
            rleOffsets = new short[frameCount];
            int total = 0;
            int start = offset;
            for (int i = 0; i < frameCount; i++) {
                short size = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                rleOffsets[i] = (short) total;
                total += size;
                offset += size;
            }
            offset = start;
            rlePixels = new byte[total];
            for (int i = 0; i < frameCount; i++) {
                short size = (short) ((byteArray[offset++] & 0xff) + ((byteArray[offset++] & 0xff) << 8));
                System.arraycopy(byteArray, offset, rlePixels, getRleOffset(i), size);
                offset += size;
            }
        }
        return offset;
    }

    public final void cacheFrame(int palette, int firstFrame, int lastFrame, int sourcePalette) {
        // Fills frames firstFrame..lastFrame of the row for palette, where lastFrame = -1 means the
        // last frame. With sourcePalette >= 0 the row shares that row's arrays rather than copying
        // them. Otherwise frames are decoded with palette and paletteIndex is restored afterwards.
        // Zero-sized frames stay null.
        if (frameCache == null)
            frameCache = new short[paletteCount][][];
        if (frameCount == 0)
            return;
        if (lastFrame == -1)
            lastFrame = frameCount - 1;
        // Palette rows are created on demand; a cache not built by allocateFrames has no rows
        // until frames are cached into them.
        if (frameCache[palette] == null)
            frameCache[palette] = new short[frameCount][];
        // The source row must already hold these frames; afterwards both rows refer to the same
        // arrays.
        if (sourcePalette >= 0) {
            for (int frame = firstFrame; frame <= lastFrame; frame++)
                frameCache[palette][frame] = frameCache[sourcePalette][frame];
        } else {
            int savedPalette = paletteIndex;
            // Decoding reads paletteIndex, so it is switched to the target palette for the loop.
            paletteIndex = palette;
            for (int frame = firstFrame; frame <= lastFrame; frame++) {
                int width = getFrameWidth(frame);
                int height = getFrameHeight(frame);
                if (width > 0 && height > 0)
                    if (directMode) {
                        short pixels[] = new short[width * height];
                        frameCache[palette][frame] = pixels;
                        drawRleFrame(pixels, frame, 0, 0, 0, 0, width, height);
                    } else {
                        short decoded[];
                        if ((decoded = decodeFrame(frame)) != null)
                            frameCache[palette][frame] = copyPixels(decoded, width * height);
                    }
            }

            paletteIndex = savedPalette;
        }
    }

    /**
     * Drops the encoded pixels; after this decodeFrame returns null, so only frames already in
     * frameCache can still be drawn.
     */
    public final void clearBuffers() {
        rlePixels = null;
        rleOffsets = null;
    }

    /**
     * Draws module moduleRef with its top-left at (screenX, screenY). In renderMode 1 it only
     * widens the box; otherwise it skips empty or fully clipped modules, takes pixels from
     * frameCache or decodes them, and then records them, copies them into canvasPixels or calls
     * drawPixels.
     */
    public final void drawModule(Graphics g, int moduleRef, int screenX, int screenY, int transformFlags) {
        if (debugLog) {
            System.out.println("PaintModule(g_  " + moduleRef + ", " + screenX + ", " + screenY + ", 0x"
                    + Integer.toHexString(transformFlags) + ")");
        }
        int w = getFrameWidth(moduleRef);
        int h = getFrameHeight(moduleRef);
        // g is not touched on this path, which is why getBounds can pass null.
        if (renderMode == 1) {
            if (screenX < clipMinX) {
                clipMinX = screenX;
            }
            if (screenY < clipMinY) {
                clipMinY = screenY;
            }
            if (screenX + w > clipMaxX) {
                clipMaxX = screenX + w;
            }
            if (screenY + h > clipMaxY) {
                clipMaxY = screenY + h;
            }
            return;
        }
        if ((w > 0) && (h > 0)) {
            // The module is skipped only when it lies fully outside the clip; without a Graphics
            // object the test does not run.
            if (g != null) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                if (((screenX + w < clipX) || (screenY + h < clipY)) || ((screenX >= clipX + clipW) || (screenY >= clipY + clipH))) {
                    return;
                }
            }
            short[] frameBuffer = null;
            // Looks in the current palette's cache row; a missing row or entry falls through to
            // decoding.
            if (frameCache != null) {
                if (frameCache[paletteIndex] != null) {
                    frameBuffer = frameCache[paletteIndex][moduleRef];
                }
            }
            if (frameBuffer == null) {
                short[] decodedFrameData;
                if ((decodedFrameData = decodeFrame(moduleRef)) == null) {
                    return;
                }
                // The decoded pixels live in the shared tempShorts, so they are copied before a
                // later decode overwrites them. Without a queue the copy is used for this call
                // only and is not stored.
                frameBuffer = copyPixels(decodedFrameData, w * h);
                if (cacheQueue != null) {
                    // 缓存已满时淘汰最早加入的帧
                    if (cacheQueue[0] != null) {
                        // Finds the slot holding the oldest array by identity and clears only the
                        // first match.
                        cacheLoop:
                        for (int ix = 0; ix < paletteCount; ix++) {
                            if (frameCache[ix] != null) {
                                for (int jx = 0; jx < frameCount; jx++) {
                                    if (frameCache[ix][jx] == cacheQueue[0]) {
                                        frameCache[ix][jx] = null;
                                        cacheQueue[0] = null;
                                        break cacheLoop;
                                    }
                                }
                            }
                        }
                    }
                    // Shifts every entry one place toward 0, dropping index 0, and the newest
                    // array goes last; a full queue of 3 holding A, B, C becomes B, C, D when D is
                    // stored.
                    for (int ix = 0; ix < cacheQueue.length - 1; ix++) {
                        cacheQueue[ix] = cacheQueue[ix + 1];
                    }
                    // Relies on frameCache[paletteIndex] existing, as allocateFrames guarantees.
                    frameCache[paletteIndex][moduleRef] = frameBuffer;
                    cacheQueue[cacheQueue.length - 1] = frameBuffer;
                }
            }
            // Bits 1 and 2 become DirectGraphics FLIP_HORIZONTAL (8192) and FLIP_VERTICAL
            // (0x4000); bit 4 is not passed on.
            int imgTransform = 0;
            if ((transformFlags & 1) != 0) {
                imgTransform = 8192;
            }
            if ((transformFlags & 2) != 0) {
                imgTransform |= 0x4000;
            }
            int w2 = getFrameWidth(moduleRef), h2 = getFrameHeight(moduleRef);
            // recordOp returns true only in renderMode 0; in mode 2 the module is stored instead
            // of drawn.
            if (recordOp(frameBuffer, screenX, screenY, w2, h2, flipMap[transformFlags & 7])) {
                // The direct copy ignores the transform bits and writes each pixel whose alpha
                // nibble is nonzero, replacing the canvas value without blending; pixels outside
                // the canvas are skipped one at a time.
                if (directMode) {
                    short[] pix = canvasPixels;
                    int screenW = canvasWidth;
                    int screenH = pix.length / screenW;
                    int r = 0;
                    for (int ix = 0; ix < h2; ix++) {
                        for (int jx = 0; jx < w2; jx++) {
                            int x = jx + screenX;
                            int y = ix + screenY;
                            if (x >= 0 && x < screenW) {
                                if (y >= 0 && y < screenH) {
                                    if ((frameBuffer[r] & 61440) != 0) {
                                        pix[y * screenW + x] = frameBuffer[r];
                                    }
                                }
                            }
                            r++;
                        }
                    }
                } else {
                    // drawPixels gets the ARGB4444 array with transparency handling on, a row
                    // length of w2, and the flip bits.
                    DirectUtils.getDirectGraphics(g).drawPixels(frameBuffer, true, 0, w2, screenX, screenY, w2, h2, imgTransform, 4444);
                }
            }
        }
    }

    /**
     * Returns a new array holding the first count entries; source must have at least count.
     */
    private static short[] copyPixels(short[] source, int count) {
        short[] result = new short[count];
        System.arraycopy(source, 0, result, 0, count);
        return result;
    }

    /**
     * Decodes the given frame with the current palette into dest, row by row. It does nothing while pixel
     * data or palettes are absent.
     */
    private void drawRleFrame(short[] dest, int frame, int destX, int destY, int srcX, int srcY, int width, int height) {
        if (rleOffsets == null)
            return;
        if (rlePixels == null)
            return;
        int srcWidth = getFrameWidth(frame);
        int srcHeight = getFrameHeight(frame);
        // A negative source origin is clamped to 0 and the size shrinks by the same amount: srcX
        // -2 with width 10 leaves width 8.
        if (srcX < 0) {
            width += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            height += srcY;
            srcY = 0;
        }
        if (srcX >= srcWidth)
            return;
        if (srcY >= srcHeight)
            return;
        if (width <= 0)
            return;
        if (height <= 0)
            return;
        // Rows past the frame are cut, so srcY 4 with height 10 on a 12-row frame leaves 8 rows.
        if (srcY + height > srcHeight)
            height = srcHeight - srcY;
        // Decoding always starts at the first pixel of the frame's data and stops after srcY +
        // height full rows. offsetX and offsetY place source pixel (srcX, srcY) at destination
        // (destX, destY), and width is the destination row length.
        int readPos = getRleOffset(frame);
        int pixel = 0;
        int column = 0;
        int row = 0;
        int pixelEnd = srcWidth * (srcY + height);
        // Returns without drawing when no palettes were loaded.
        if (palettes == null)
            return;
        short palette[] = palettes[paletteIndex];
        int offsetX = destX - srcX;
        int offsetY = destY - srcY;
        short color;
        // Each byte is a palette index in its low bits and a run in its high bits, and run + 1
        // pixels are drawn: with paletteSize 16, byte 0x35 draws four pixels of color 5.
        if (compression == 25840) {
            while (pixel < pixelEnd) {
                int value = rlePixels[readPos++] & 0xff;
                short runColor = palette[value & indexMask];
                int run = value >> indexShift;
                while (run-- >= 0) {
                    // A color draws only when its alpha nibble is nonzero, so transparent pixels
                    // leave the destination as it was.
                    if (runColor >> 12 != 0) {
                        pendingPixel = runColor;
                        setPixel(dest, offsetX + column, offsetY + row, width);
                    }
                    // The column wraps to the next row at the frame's width, so runs continue
                    // across row ends.
                    if (++column == srcWidth) {
                        column = 0;
                        row++;
                    }
                    pixel++;
                }
            }
        } else if (compression == 10225) {
            while (pixel < pixelEnd) {
                int value;
                if ((value = rlePixels[readPos++] & 0xff) > 127) {
                    short runColor = palette[rlePixels[readPos++] & 0xff];
                    value -= 128;
                    while (value-- > 0) {
                        if (runColor >> 12 != 0) {
                            pendingPixel = runColor;
                            setPixel(dest, offsetX + column, offsetY + row, width);
                        }
                        if (++column == srcWidth) {
                            column = 0;
                            row++;
                        }
                        pixel++;
                    }
                } else {
                    if ((color = palette[value]) >> 12 != 0) {
                        pendingPixel = color;
                        setPixel(dest, offsetX + column, offsetY + row, width);
                    }
                    if (++column == srcWidth) {
                        column = 0;
                        row++;
                    }
                    pixel++;
                }
            }
        } else if (compression == 22258) {
            while (pixel < pixelEnd) {
                int value;
                if ((value = rlePixels[readPos++] & 0xff) > 127) {
                    value -= 128;
                    while (value-- > 0) {
                        if ((color = palette[rlePixels[readPos++] & 0xff]) >> 12 != 0) {
                            pendingPixel = color;
                            setPixel(dest, offsetX + column, offsetY + row, width);
                        }
                        if (++column == srcWidth) {
                            column = 0;
                            row++;
                        }
                        pixel++;
                    }
                } else {
                    short runColor = palette[rlePixels[readPos++] & 0xff];
                    while (value-- > 0) {
                        if (runColor >> 12 != 0) {
                            pendingPixel = runColor;
                            setPixel(dest, offsetX + column, offsetY + row, width);
                        }
                        if (++column == srcWidth) {
                            column = 0;
                            row++;
                        }
                        pixel++;
                    }
                }
            }
        } else if (compression == 5632) {
            // Packed modes read one byte for two, four or eight pixels, most significant bits
            // first. The column counter wraps in the middle of a byte, so packing runs on across
            // row ends, and the last byte may advance pixel past pixelEnd, though it draws nothing
            // there.
            while (pixel < pixelEnd) {
                byte packed = rlePixels[readPos++];
                if ((color = palette[packed >> 4 & 0xf]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed & 0xf]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
            }
        } else if (compression == 1024) {
            while (pixel < pixelEnd) {
                byte packed = rlePixels[readPos++];
                if ((color = palette[packed >> 6 & 3]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed >> 4 & 3]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed >> 2 & 3]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed & 3]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
            }
        } else if (compression == 512) {
            while (pixel < pixelEnd) {
                byte packed = rlePixels[readPos++];
                if ((color = palette[packed >> 7 & 1]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed >> 6 & 1]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed >> 5 & 1]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed >> 4 & 1]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed >> 3 & 1]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed >> 2 & 1]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed >> 1 & 1]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
                if (pixel < pixelEnd && (color = palette[packed & 1]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
            }
        } else if (compression == 22018) {
            while (pixel < pixelEnd) {
                if ((color = palette[rlePixels[readPos++] & 0xff]) >> 12 != 0) {
                    pendingPixel = color;
                    setPixel(dest, offsetX + column, offsetY + row, width);
                }
                if (++column == srcWidth) {
                    column = 0;
                    row++;
                }
                pixel++;
            }
        }
    }

    private static void setPixel(short[] dest, int x, int y, int rowLength) {
        // Writes pendingPixel, which is set just before each call, at column x of row y, with rows
        // rowLength entries long.
        dest[y * rowLength + x] = pendingPixel;
    }

    /**
     * Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, taking eight shift
     * steps per entry; entry 1 ends as 0x77073096.
     */
    private static void initTables() {
        // The null check on byteBuffer makes the build happen only once.
        if (byteBuffer == null) {
            byteBuffer = new byte[18958];
            // CRC32 查找表
            for(int i=0;i<256;i++){
                int c = i;
                for(int k=8;k>0;k--){
                    if( (c&1)==1 ){
                        c=(c >>> 1) ^ 0xEDB88320;
                    }
                    else{
                        c>>>=1;
                    }
                }
                crcTable[i]=c;
            }
        }
    }

    /**
     * Turns width * height raw palette indices from buff into ARGB4444 colors of palette p,
     * reading each byte unsigned; buff must hold at least that many bytes.
     */
    public final short[] decodePalette(int p, byte[] buff, int width, int height) {
        short[] colors = palettes[p];
        short[] pixels = new short[width * height];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = colors[buff[i] & 0xff];
        }

        return pixels;
    }

    /**
     * Returns the shared tempShorts, whose first width * height entries hold colors of the current
     * palette, or null once the encoded data has been dropped; the array is reused, so callers
     * copy it.
     */
    private short[] decodeFrame(int moduleRef) {
        if (rleOffsets == null) {
            return null;
        }
        if (rlePixels == null)
            return null;
        int offset = getRleOffset(moduleRef);
        int w = getFrameWidth(moduleRef);
        int h = getFrameHeight(moduleRef);
        decodeShorts(rlePixels, offset, w, h);
        return tempShorts;
    }

    /**
     * Decodes frame moduleRef into raw palette indices in the shared tempBytes, using the same
     * encodings as drawRleFrame. Along the way, transparentFound is set once any decoded index
     * equals transparentIndex, and it stays set for later calls.
     */
    public final byte[] decodeFrameBytes(int moduleRef) {
        if (rleOffsets == null) {
            return null;
        }
        if (rlePixels == null)
            return null;
        int offset = getRleOffset(moduleRef);
        int w = getFrameWidth(moduleRef);
        int h = getFrameHeight(moduleRef);
        // Checks that the frame fits in the fixed 18958-byte buffer.
        if (tempBytes == null)
            tempBytes = new byte[18958];
        Debug.assertTrue(w * h <= tempBytes.length, "ERROR: sizeX x sizeY > temp_byte.length (" + w + " x " + h + " = "
                + (w * h) + " > " + tempBytes.length + ") !!!");
        int pixel = 0;
        int pixelEnd = w * h;
        if (compression == 25840) {
            while (pixel < pixelEnd) {
                int value = rlePixels[offset++] & 0xff;
                byte index = (byte) (value & indexMask);
                // The assignment keeps the same value; only the latched flag changes.
                if (!transparentFound && index == transparentIndex) {
                    transparentIndex = index;
                    transparentFound = true;
                }
                int run = value >> indexShift;
                // Writes run + 1 copies, as drawRleFrame does.
                for (int remaining = run; remaining-- >= 0; ) {
                    tempBytes[pixel++] = index;
                }
            }
        } else if (compression == 10225) {
            while (pixel < pixelEnd) {
                int value;
                if ((value = rlePixels[offset++] & 0xff) > 127) {
                    byte index = (byte) (rlePixels[offset++] & 0xff);
                    if (!transparentFound && index == transparentIndex) {
                        transparentIndex = index;
                        transparentFound = true;
                    }
                    value -= 128;
                    while (value-- > 0) {
                        tempBytes[pixel++] = index;
                    }
                } else {
                    if (!transparentFound && (byte) value == transparentIndex) {
                        transparentIndex = (byte) value;
                        transparentFound = true;
                    }
                    tempBytes[pixel++] = (byte) value;
                }
            }
        } else if (compression == 22258) {
            while (pixel < pixelEnd) {
                int value;
                if ((value = rlePixels[offset++] & 0xff) > 127) {
                    value -= 128;
                    while (value-- > 0) {
                        if (!transparentFound && (byte) ((rlePixels[offset] & 0xff)) == transparentIndex) {
                            transparentIndex = (byte) ((rlePixels[offset] & 0xff));
                            transparentFound = true;
                        }
                        tempBytes[pixel++] = (byte) ((rlePixels[offset++] & 0xff));
                    }
                } else {
                    byte index = (byte) ((rlePixels[offset++] & 0xff));
                    if (!transparentFound && index == transparentIndex) {
                        transparentIndex = index;
                        transparentFound = true;
                    }
                    for (int remaining = value; remaining-- > 0; ) {
                        tempBytes[pixel++] = index;
                    }
                }
            }
        } else if (compression == 5632) {
            // Two 4-bit indices per byte, high nibble first; the transparency check looks at both
            // of them, the second one first.
            while (pixel < pixelEnd) {
                byte packed = rlePixels[offset++];
                tempBytes[pixel++] = (byte) (packed >> 4 & 0xf);
                tempBytes[pixel++] = (byte) (packed & 0xf);
                if (!transparentFound) {
                    if (tempBytes[pixel - 1] == transparentIndex) {
                        transparentIndex = tempBytes[pixel - 1];
                        transparentFound = true;
                    }
                    if (tempBytes[pixel - 2] == transparentIndex) {
                        transparentIndex = tempBytes[pixel - 2];
                        transparentFound = true;
                    }
                }
            }
        } else if (compression == 1024) {
            while (pixel < pixelEnd) {
                byte packed = rlePixels[offset++];
                tempBytes[pixel++] = (byte) (packed >> 6 & 3);
                tempBytes[pixel++] = (byte) (packed >> 4 & 3);
                tempBytes[pixel++] = (byte) (packed >> 2 & 3);
                tempBytes[pixel++] = (byte) (packed & 3);
                if (!transparentFound) {
                    for (int i = 1; i <= 4; i++) {
                        if (tempBytes[pixel - i] == transparentIndex) {
                            transparentIndex = tempBytes[pixel - i];
                            transparentFound = true;
                            break;
                        }
                    }
                }
            }
        } else if (compression == 512) {
            while (pixel < pixelEnd) {
                byte packed = rlePixels[offset++];
                tempBytes[pixel++] = (byte) (packed >> 7 & 1);
                tempBytes[pixel++] = (byte) (packed >> 6 & 1);
                tempBytes[pixel++] = (byte) (packed >> 5 & 1);
                tempBytes[pixel++] = (byte) (packed >> 4 & 1);
                tempBytes[pixel++] = (byte) (packed >> 3 & 1);
                tempBytes[pixel++] = (byte) (packed >> 2 & 1);
                tempBytes[pixel++] = (byte) (packed >> 1 & 1);
                tempBytes[pixel++] = (byte) (packed & 1);
                if (!transparentFound) {
                    for (int i = 1; i <= 8; i++) {
                        if (tempBytes[pixel - i] == transparentIndex) {
                            transparentIndex = tempBytes[pixel - i];
                            transparentFound = true;
                            break;
                        }
                    }
                }
            }
        } else if (compression == 22018) {
            while (pixel < pixelEnd) {
                tempBytes[pixel++] = (byte) (rlePixels[offset++] & 0xff);
                if (!transparentFound && tempBytes[pixel - 1] == transparentIndex) {
                    transparentIndex = tempBytes[pixel - 1];
                    transparentFound = true;
                }
            }
        }
        return tempBytes;
    }

    /**
     * Expands encoded pixels from data at offset into colors of the current palette in tempShorts.
     * Every pixel is written, transparent ones included; their alpha nibble stays 0 so that later
     * drawing skips them.
     */
    private void decodeShorts(byte[] data, int offset, int width, int height) {
        int pixel = 0;
        short color = 0;
        int pixelEnd = width * height;
        // Allocated on first use and then reused by every decode.
        if (tempShorts == null)
            tempShorts = new short[5632];

        Debug.assertTrue(width * height <= tempShorts.length, "ERROR: sizeX x sizeY > temp_short.length (" + width + " x " + height + " = "
                + (width * height) + " > " + tempShorts.length + ") !!!");
        // Without palettes the buffer keeps whatever the previous decode left in it.
        if (palettes == null)
            return;
        short palette[] = palettes[paletteIndex];
        int value = 0;
        if (compression == 25840) {
            while (pixel < pixelEnd) {
                value = data[offset++] & 0xff;
                color = palette[value & indexMask];
                int run = value >> indexShift;
                // Writes run + 1 entries, matching the run rule of drawRleFrame.
                for (int remaining = run; remaining-- >= 0; )
                    tempShorts[pixel++] = color;

            }
        } else if (compression == 10225) {
            while (pixel < pixelEnd) {
                if ((value = data[offset++] & 0xff) > 127) {
                    color = palette[data[offset++] & 0xff];
                    value -= 0x80;
                    while (value-- > 0)
                        tempShorts[pixel++] = color;
                } else {
                    color = palette[value];
                    tempShorts[pixel++] = color;
                }
            }
        } else if (compression == 22258) {
            while (pixel < pixelEnd) {
                if ((value = data[offset++] & 0xff) > 127) {
                    value -= 0x80;
                    while (value-- > 0) {
                        color = (palette[data[offset++] & 0xff]);
                        tempShorts[pixel++] = color;
                    }
                } else {
                    color = palette[data[offset++] & 0xff];
                    for (int remaining = value; remaining-- > 0; )
                        tempShorts[pixel++] = color;

                }
            }
        } else if (compression == 5632) {
            while (pixel < pixelEnd) {
                // The byte is signed here, but each shift is masked, so 0xF3 still yields indices
                // 15 and 3.
                value = data[offset++];
                color = palette[value >> 4 & 0xf];
                tempShorts[pixel++] = color;
                color = palette[value & 0xf];
                tempShorts[pixel++] = color;
            }
        } else if (compression == 1024) {
            while (pixel < pixelEnd) {
                value = data[offset++];
                color = palette[value >> 6 & 3];
                tempShorts[pixel++] = color;
                color = palette[value >> 4 & 3];
                tempShorts[pixel++] = color;
                color = palette[value >> 2 & 3];
                tempShorts[pixel++] = color;
                color = palette[value & 3];
                tempShorts[pixel++] = color;
            }
        } else if (compression == 512) {
            while (pixel < pixelEnd) {
                value = data[offset++];
                color = palette[value >> 7 & 1];
                tempShorts[pixel++] = color;
                color = palette[value >> 6 & 1];
                tempShorts[pixel++] = color;
                color = palette[value >> 5 & 1];
                tempShorts[pixel++] = color;
                color = palette[value >> 4 & 1];
                tempShorts[pixel++] = color;
                color = palette[value >> 3 & 1];
                tempShorts[pixel++] = color;
                color = palette[value >> 2 & 1];
                tempShorts[pixel++] = color;
                color = palette[value >> 1 & 1];
                tempShorts[pixel++] = color;
                color = palette[value & 1];
                tempShorts[pixel++] = color;
            }
        } else if (compression == 22018) {
            while (pixel < pixelEnd) {
                color = palette[data[offset++] & 0xff];
                tempShorts[pixel++] = color;
            }
        }
    }

    /**
     * Width from the most recent measureText, shared by all instances.
     */
    public static int getTextWidth() {
        return textWidth;
    }

    /**
     * Installs the glyph map and derives the metrics from the loaded sprite: frame 0 gives
     * lineHeight, spaceWidth and half its height as lineGap, and part 0's x gives letterSpacing. A
     * 12 x 14 frame 0 yields lineGap 7, spaceWidth 12 and lineHeight 14.
     */
    public final void setData(byte map[]) {
        charMap = map;
        initLineGap();
        initSpaceWidth();
        initLineHeight();
        initLetterSpacing();
    }

    private void initLineGap() {
        lineGap = getFrameHeight(0) >> 1;
    }

    private void initSpaceWidth() {
        spaceWidth = getFrameWidth(0);
    }

    private void initLetterSpacing() {
        letterSpacing = getPartX(0);
    }

    private void initLineHeight() {
        lineHeight = getFrameHeight(0);
    }

    /**
     * Every code returns glyph 64, the 381 case included.
     */
    private static int getFallbackGlyph(int ch) {
        switch (ch) {
            case 381:
            default:
                return 64;
        }
    }

    /**
     * Sets textWidth to the widest line of the current range and textY to its height, applying the
     * same glyph rules as drawStringInternal without drawing anything.
     */
    public final void measureText(String s) {
        textWidth = 0;
        // Height starts at one line and grows by lineGap + lineHeight for each newline: with
        // lineHeight 14 and lineGap 7, two newlines give 56.
        textY = lineHeight;
        int lineWidth = 0;
        int start = rangeStart < 0 ? 0 : rangeStart;
        int end = rangeEnd < 0 ? s.length() : rangeEnd;
        for (int index = start; index < end; index++) {
            int ch = s.charAt(index);
            int glyph;
            // Codes 33 to 223 go through charMap, and codes from 224 up use the fallback glyph.
            if (ch > 32) {
                if (ch >= 224)
                    glyph = getFallbackGlyph(ch);
                else
                    glyph = charMap[ch] & 255;
            } else {
                if (ch == 32) {
                    lineWidth += spaceWidth;
                    continue;
                }
                if (ch == 10) {
                    if (lineWidth > textWidth)
                        textWidth = lineWidth;
                    lineWidth = 0;
                    textY += lineGap + lineHeight;
                    continue;
                }
                // Control 1 is followed by a palette argument that adds no width, so it is
                // skipped.
                if (ch == 1) {
                    index++;
                    continue;
                }
                // Other codes below 32 add nothing.
                if (ch != 2)
                    continue;
                // 控制符 2：下一个字符直接作为帧索引
                index++;
                glyph = s.charAt(index);
            }
            // A glyph's advance is its bounding-box width plus letterSpacing: glyphs 5 and 6 wide
            // with spacing 1 add up to 13.
            getBounds(glyphAdvance, glyph, 0, 0, 0);
            lineWidth += glyphAdvance[2] - glyphAdvance[0];
            lineWidth += letterSpacing;
        }
        if (lineWidth > textWidth)
            textWidth = lineWidth;
        // A single letterSpacing is removed from the final width, so the example above measures
        // 12.
        if (textWidth > 0)
            textWidth -= letterSpacing;
    }

    /**
     * Draws the current range of s at (x, y) using MIDP-style anchor bits, and restores the
     * palette afterwards.
     */
    public final void drawString(Graphics g, String s, int x, int y,
                                 int anchor) {
        drawStringInternal(g, s, x, y, anchor, true);
    }

    private void drawStringInternal(Graphics g, String s, int x,
                                    int y, int anchor, boolean restorePalette) {
        // Paired with Debug.exit at the end of the method.
        Debug.enter("DrawString");
        Debug.assertTrue(true, "DrawString. Configuration flags sprite_useOperationRecord and sprite_useOperationRect must be enabled when using sprite_fontUseOneFramePerLetter");
        // Part 0, which also sets letterSpacing, sets this vertical shift; a part y of 2 starts
        // the pen two pixels higher.
        y -= getPartY(0);
        // 0x2b covers the MIDP anchors HCENTER 1, VCENTER 2, RIGHT 8 and BOTTOM 32. Any other
        // anchor needs no measuring, and the text draws from (x, y).
        if ((anchor & 0x2b) != 0) {
            measureText(s);
            // RIGHT moves x left by the whole width and HCENTER by half: textWidth 40 at x 100
            // starts at 60 or 80. BOTTOM and VCENTER do the same with textY.
            if ((anchor & 8) != 0)
                x -= textWidth;
            else if ((anchor & 1) != 0)
                x -= textWidth >> 1;
            if ((anchor & 0x20) != 0)
                y -= textY;
            else if ((anchor & 2) != 0)
                y -= textY >> 1;
        }
        int penX = x;
        int penY = y;
        // With restorePalette set, the palette in force before the call is restored at the end. This
        // undoes both control code 1 and per-part palette changes.
        if (restorePalette) {
            paletteIndexSaved = paletteIndex;
        }
        int start = rangeStart < 0 ? 0 : rangeStart;
        int end = rangeEnd < 0 ? s.length() : rangeEnd;
        int index = start;
        while (index < end) {
            int ch = s.charAt(index);
            if (ch > 32) {
                int glyph;
                if (ch >= 224)
                    glyph = getFallbackGlyph(ch);
                else
                    glyph = charMap[ch] & 255;
                // Each glyph draws untransformed at the pen, and then the pen moves by its box
                // width, measured by getBounds, plus letterSpacing.
                drawFrameParts(g, glyph, penX, penY, 0, 0, 0);
                getBounds(glyphAdvance, glyph, 0, 0, 0);
                penX += glyphAdvance[2] - glyphAdvance[0];
                penX += letterSpacing;
            } else if (ch == 32) {
                penX += spaceWidth;
            } else if (ch == 10) {
                // A newline returns the pen to the anchored start x.
                penX = x;
                penY += lineGap + lineHeight;
            } else if (ch == 1) {
                // 控制符 1：切换调色板，255 表示恢复
                index++;
                // Arguments below paletteCount switch the palette, 255 restores the saved one, and
                // other values are ignored.
                if (s.charAt(index) < paletteCount) {
                    paletteIndex = s.charAt(index);
                }
                if (s.charAt(index) == 255) {
                    paletteIndex = paletteIndexSaved;
                }
            } else if (ch == 2) {
                // Control 2 draws the next character's code as a frame index, without going
                // through charMap.
                index++;
                int frame = s.charAt(index);
                drawFrameParts(g, frame, penX, penY, 0, 0, 0);
                getBounds(glyphAdvance, frame, 0, 0, 0);
                penX += glyphAdvance[2] - glyphAdvance[0];
                penX += letterSpacing;
            }
            index++;
        }
        if (restorePalette) {
            paletteIndex = paletteIndexSaved;
        }
        Debug.exit();
    }

    /**
     * Records line boundaries of s between start and end: entry 0 is start - 1, each delimiter
     * position follows, and the last entry is end, so line i runs from entry i + 1 up to entry i +
     * 1 of the array. For "ab\ncd" with start 0 and end 5 the entries are -1, 2, 5 and the result
     * is 2; breakPositions needs delimiters + 2 slots.
     */
    public static int findLineBreaks(String s, int start, int end, char delimiter, short[] breakPositions) {
        int lineCount = 0;
        int pos = start;
        breakPositions[lineCount] = (short) (pos - 1);
        for (int i = pos; i < end; i++) {
            if (s.charAt(i) == delimiter) {
                lineCount++;
                breakPositions[lineCount] = (short) i;
            }
        }
        lineCount++;
        breakPositions[lineCount] = (short) end;

        return lineCount;
    }

    /**
     * Draws the whole string, one line per newline.
     */
    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, s, x, y, anchor, 0, s.length());
    }

    private void drawLines(Graphics g, String s, int x, int y, int anchor, int start, int end) {
        short[] breakPositions;
        // The 100-entry array has room for up to 98 newlines.
        int rows = findLineBreaks(s, start, end, '\n', breakPositions = new short[100]);
        int lineStep = lineGap + lineHeight;
        // Moves the block up so that, with each line anchored by the same flags, the last line
        // sits at y for BOTTOM. Three lines 12 apart move up by 24.
        if ((anchor & 0x20) != 0)
            y -= lineStep * (rows - 1);
        else if ((anchor & 2) != 0)
            y -= (lineStep * (rows - 1)) >> 1;
        int line = 0;
        while (line < rows) {
            // Each line is drawn as a range of s, so anchoring measures that line alone; the range
            // is reset afterwards so later calls see whole strings.
            rangeStart = breakPositions[line] + 1;
            rangeEnd = breakPositions[line + 1];
            drawString(g, s, x, y + line * lineStep, anchor);
            line++;
        }
        rangeStart = -1;
        rangeEnd = -1;
    }

    /**
     * Draws lines startLine up to endLine - 1 from breaks found by findLineBreaks, with the first
     * one at y. The anchor offset uses the full rows count.
     */
    public final void drawLinesRange(Graphics g, String s, int x, int y, int startLine, int endLine, short[] breakPositions, int rows, int anchor) {
        int lineStep = lineGap + lineHeight;
        if ((anchor & 0x20) != 0)
            y -= lineStep * (rows - 1);
        else if ((anchor & 2) != 0)
            y -= (lineStep * (rows - 1)) >> 1;
        int line = startLine;
        // Lines at or past rows are not drawn even when endLine is larger, and positions count
        // from startLine.
        while (line < endLine && line < rows) {
            rangeStart = breakPositions[line] + 1;
            rangeEnd = breakPositions[line + 1];
            drawString(g, s, x, y + (line - startLine) * lineStep, anchor);
            line++;
        }
        rangeStart = -1;
        rangeEnd = -1;
    }

    /**
     * Values at or above paletteCount are ignored, and the current palette stays.
     */
    public final void setPalette(int palette) {
        if (palette < paletteCount) {
            paletteIndex = palette;
        }
    }

    /**
     * Decides whether drawModule draws: mode 0 returns true. Mode 2 stores the pixels, position,
     * size and mapped flags at [recordSlot][recordCount], advances recordCount and returns false;
     * any other mode also returns false.
     */
    private boolean recordOp(Object pixels, int x, int y, int width, int height, int flags) {
        if (renderMode == 0)
            return true;
        if (renderMode == 2) {
            opRecords[recordSlot][recordCount] = pixels;
            opX[recordSlot][recordCount] = (short) x;
            opY[recordSlot][recordCount] = (short) y;
            opW[recordSlot][recordCount] = (short) width;
            opH[recordSlot][recordCount] = (short) height;
            opParam[recordSlot][recordCount] = flags;
            recordCount++;
            return false;
        }
        return false;
    }
}
