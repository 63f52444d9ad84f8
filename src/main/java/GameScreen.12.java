/*
 * Holds the game's shared state in static fields and covers three jobs: prebuilding scaled sprite
 * frames, playing sounds through one media player, and running the sound/vibration options menu.
 * buildFrames draws one sprite frame into a full-size ARGB array through the shared pixelBuffer.
 * It then stores several scaled copies and their offsets in frameImages and frameData2. Sound
 * bytes are loaded into soundSlots, and playSoundLooped turns one slot into the single
 * backgroundMusic player, which stopMusic and closePlayer release. initGame must run first,
 * because it allocates the buffers and sprite arrays that the other methods index.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every member is static, so all methods work on one shared game state rather than per-instance
 * data.
 */
public final class GameScreen extends Engine {
    public static boolean paused = false;

    public static final int[]  keyCodes1     = { 0, 1, 2, 97, 3, 4, 5, 6 };
    public static final int[]  keyCodes2     = { 3, 7, 5, 89, 4, 8, 9 };
    /**
     * Text ids for the three options menu rows; the array length also gives the row count passed
     * to handleCursorInput.
     */
    public static final int[]  menuLabelIds    = { 77, 132, 81 };
    public static final int[]  colorTable2;
    public static int[]  valueTable;
    public static int[]  optionCountsA;
    public static int[]  cellStates;
    public static boolean toggled;
    public static int currentScreen;
    public static boolean       redrawAll;

    public static boolean          dirty;

    public static boolean        firstFrame;

    public static boolean  browserOpened;
    public static int animFrame3;
    public static int cursorY3;
    public static Image screenImage;
    /**
     * Element 0 holds the selected row of the options menu, 0 to 2, and is reset to 0 on a full
     * redraw unless dirty is set.
     */
    public static int[]           cursorPos;
    public static boolean         animating;
    public static boolean[] dirtyRegions;
    public static int[] colorCache;
    public static int currentNode;
    public static byte[] charBuf;
    public static int cursorRow;
    public static int pathIndex;
    public static int mode;
    public static int difficulty2;
    public static int depth;

    /**
     * Reused for every menu label and created lazily by drawOptionsMenu, so each label starts by
     * clearing it.
     */
    public static StringBuffer labelBuffer;

    public static boolean firstRun;
    public static int cursorX;
    public static boolean vibrationEnabled;
    public static boolean soundEnabled;

    public static int[] bestScores;
    public static int[] bestTimes;
    public static int[] sourcePixels;
    public static int lastKey;
    public static int bonusCount;

    public static int brightness;
    public static int maxDelta;
    public static int currentRank;
    public static int charIndex;


    /**
     * Indexed by the id given to buildFrames; each entry holds one image per scale slot, smallest
     * first.
     */
    public static Image[][] frameImages;
    /**
     * Two bytes per slot, the scaled x and y offset of the frame's top-left corner, in the same
     * order as frameImages.
     */
    public static byte[][] frameData2;
    public static int[][] frameOffsets;
    public static int[] gaugeBuffer;
    // Sprites used by the game
    public static TextRow[] sprites;
    public static TextRow[] actionButtons;
    /**
     * Scratch array of 3000 ints shared with TextMetrics; it must fit each module's pixels and
     * each scaled image buildFrames makes.
     */
    public static int[] pixelBuffer;
    public static TextRow[] buttonSprites;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean autoSpeed;
    public static int delay;
    public static boolean canRotate;
    public static boolean carLocked;
    public static boolean isDemo;
    public static boolean isTutorialShown;
    public static int gravity;
    public static int ammo;
    public static int currentSegment;
    public static int cameraLateral;
    public static int trackPosition;
    public static int trackSpeed;
    public static int trackLength;
    /**
     * bounceTimer and flashTimer also serve as sprite slot indices in setupSprites and
     * releaseSprites.
     */
    public static int bounceTimer;
    public static int flashTimer;
    public static int glowTimer;
    public static int segmentCount;
    /**
     * Each row is read as [ring index, angle]; getDelta and getRatio compare index 0 of two rows
     * through normalizeAngle.
     */
    public static int[][] angleTable;
    public static Racer player;
    /**
     * Raw sound bytes per id; playSoundLooped accepts ids 0 to 13 and treats ids below 4 as wave
     * data.
     */
    public static byte[][] soundSlots;
    /** slot id playing the background track */
    public static int currentSound;
    /** player used to play the background track */
    public static Player backgroundMusic;
    public static boolean exitRequested;

    // Renders one sprite frame into an RGB buffer and builds scaled copies of it.
    private static void buildFrames(int id, int src, int cluster, boolean useActionButtons, int slots) {
        TextRow sn;

        if (useActionButtons) {
            sn = actionButtons[src];
        } else {
            sn = sprites[src];
        }
        // Receives the frame's bounding box as left, top, right, bottom, from which width and
        // height are derived.
        int[] dest = new int[4];

        sn.drawPixels(dest, cluster, 0, 0, 0);
        int xPos = dest[0];
        int yPos = dest[1];
        int width = dest[2] - dest[0];
        int height = dest[3] - dest[1];

        // Frees memory before the one full-frame array, which is the largest allocation here.
        Engine.freeMemory();
        int[] framePixels = new int[width * height];

        // A frame's modules are stored contiguously, starting at frameModuleStart and running for
        // frameModuleCounts entries.
        byte moduleCount = sn.renderer.frameModuleCounts[cluster];
        int idx = sn.renderer.frameModuleStart[cluster];

        for (int i = 0; i < moduleCount; i++) {
            byte type = sn.renderer.moduleIds[idx];
            // Module positions are shifted so the bounding box's top-left becomes 0,0 in
            // framePixels.
            int x = sn.renderer.moduleX[idx] - xPos;
            int y = sn.renderer.moduleY[idx] - yPos;
            byte flags = sn.renderer.moduleFlags[idx];

            short pW = sn.renderer.moduleWidths[type];
            short pH = sn.renderer.moduleHeights[type];
            boolean mirrX = (flags & 1) != 0;
            boolean mirrY = (flags & 2) != 0;

            // Either path leaves the module's pixels row-major at the start of pixelBuffer with a
            // stride of pW, which the copy loop below reads.
            if (sn.renderer.pixelData != null) {
                sn.getRow(type);

            } else if (sn.renderer.moduleImages != null && sn.renderer.moduleImages[sn.getCount()] != null && sn.renderer.moduleImages[sn.getCount()][type] != null) {
                Image moduleImage = sn.renderer.moduleImages[sn.getCount()][type];
                shiftPixelRows(moduleImage, pixelBuffer, 0, pW, 0, 0, pW, pH);
            }
            int col = 0;
            // Under vertical mirroring, destination rows run bottom-up while col still reads
            // source rows in order, so source row 0 lands on row pH-1.
            for (int yy = mirrY ? pH - 1 : 0, endY = mirrY ? -1 : pH, incY = mirrY ? -1 : 1; yy != endY; yy += incY) {
                int ptr = (y + yy) * width + x;

                if (!mirrX) {
                    for (int p = pW; p > 0; p--) {

                        int c = pixelBuffer[col++];
                        // copy only pixels with a non-zero alpha
                        if ((c & ~0xFFFFFF) != 0x00) {
                            framePixels[ptr] = c;
                        }
                        ptr++;
                    }
                } else {
                    // Jumps col to the last pixel of the source row and reads backwards; with pW 4
                    // and col 0 it reads 3, 2, 1, 0, and col++ then moves to 4, the next row's
                    // start.
                    col += pW - 1;
                    for (int p = 0; p < pW; p++) {

                        int c = pixelBuffer[col - p];
                        if ((c & ~0xFFFFFF) != 0x00) {
                            framePixels[ptr] = c;
                        }
                        ptr++;
                    }
                    col++;
                }
            }
            // NEXT SPRITE
            idx++;
        }
        // Two offset bytes, x and y, per scaled copy.
        byte[] offsets = new byte[slots << 1];
        Image[] images = new Image[slots];

        for (int i = 0; i < slots; i++) {
            // The scale is (i+1)/slots as a fixed-point fraction; with slots 4 the copies are a
            // quarter, half, three quarters and full size, so a width of 40 gives 10, 20, 30, 40.
            int k = Engine.toFixed(i + 1) / slots;
            int wi = (Engine.fromFixed(width * k));
            int he = (Engine.fromFixed(height * k));

            if (wi < 1) {
                wi = 1;
            }
            if (he < 1) {
                he = 1;
            }
            // Scaled offsets are truncated to bytes, so they must lie in -128..127.
            offsets[i << 1] = (byte) (Engine.fromFixed(xPos * k));
            offsets[(i << 1) + 1] = (byte) (Engine.fromFixed(yPos * k));
            for (int y = 0; y < he; y++) {
                for (int x = 0; x < wi; x++) {
                    // Nearest-neighbour sampling: a pixel's offset from the new centre is divided
                    // by the scale to find its offset from the source centre, then clamped to the
                    // frame edges.
                    int xx = Engine.toFixed(x - (wi >> 1)) / k + (width >> 1);
                    int yy = Engine.toFixed(y - (he >> 1)) / k + (height >> 1);
                    if (xx < 0) {
                        xx = 0;
                    }
                    if (xx >= width) {
                        xx = width - 1;
                    }
                    if (yy < 0) {
                        yy = 0;
                    }
                    if (yy >= height) {
                        yy = height - 1;
                    }
                    pixelBuffer[x + y * wi] = framePixels[xx + yy * width];
                }
            }
            // Alpha processing is on, so pixels left at zero in framePixels stay transparent.
            images[i] = Image.createRGBImage(pixelBuffer, wi, he, true);
        }
        frameImages[id] = images;
        frameData2[id] = offsets;
    }
    // Releases the player and drops all loaded sound data.

    private static void clearSoundCache() {
        // Releases the player before dropping the data it may have been built from.
        closePlayer();
        for (int i = 0; i < soundSlots.length; i++) {
            soundSlots[i] = null;
        }
    }

    private static void clearSoundSlot(int idx) {
        soundSlots[idx] = null;
    }
    // Stops and closes the current player.

    private static void closePlayer() {
        if (backgroundMusic != null) {
            try {
                if (backgroundMusic.getState() == Player.STARTED) {
                    backgroundMusic.stop();

                }
                backgroundMusic.close();
                backgroundMusic = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads a slot only when it is empty; a filled slot is kept until cleared.
     */
    private static void loadSoundSlot(int idx) {
        if (soundSlots[idx] == null) {
            soundSlots[idx] = Engine.readEntry(idx);
        }
    }

    /**
     * Reads entry i of pack "/5" into slot i; an entry that fails leaves its slot null, and
     * playSoundLooped then skips that id without sound.
     */
    private static void loadAllSounds() {
        clearSoundCache();
        Engine.openPack("/5");
        for (int i = 0; i < soundSlots.length; i++) {

            try {
                soundSlots[i] = Engine.readEntry(i);
            } catch (Exception ex) {
            }
        }
        Engine.closePack();
    }

    public static void playSound(int idx) {
        playSoundLooped(idx, 1);
    }

    /**
     * Does nothing when sound is off, the id is outside 0..13, or the slot holds no data.
     */
    private static void playSoundLooped(int idx, int loopCount) {
        if (!soundEnabled) {
            return;
        }
        if (idx < 0 || idx >= 14) {
            return;
        }
        if (soundSlots != null && soundSlots[idx] != null) {
            // Asking for the slot that is already playing does not restart it, except slot 4,
            // which always restarts.
            if (currentSound != 4 && currentSound == idx && currentSound != -1 && backgroundMusic != null) {
                if (backgroundMusic.getState() == Player.STARTED) {
                    return;
                }
            }
            // While slot 10 or 13 is playing, requests for slots 2 and 3 are ignored so they don't
            // cut it off.
            if ((currentSound == 10 || currentSound == 13) && (idx == 2 || idx == 3) && backgroundMusic != null && backgroundMusic.getState() == Player.STARTED) {
            } else {
                try {
                    // stopMusic clears currentSound before the new id is stored, and closePlayer
                    // then frees the old player so only one exists at a time.
                    stopMusic();


                    currentSound = idx;

                    closePlayer();
                    ByteArrayInputStream bais = new ByteArrayInputStream(soundSlots[idx]);

                    // the first slots hold wave samples, the rest MIDI tracks
                    if (idx < 4) {
                        backgroundMusic = Manager.createPlayer(bais, "audio/x-wav");
                        backgroundMusic.realize();
                    } else {
                        backgroundMusic = Manager.createPlayer(bais, "audio/midi");
                        backgroundMusic.realize();
                    }
                    // Sets the level to 100, the top of VolumeControl's 0 to 100 range.
                    VolumeControl vc = (VolumeControl) ((Controllable) backgroundMusic).getControl("VolumeControl");
                    vc.setLevel(100);
                    // playSound passes 1, so one-shot sounds play once.
                    backgroundMusic.setLoopCount(loopCount);
                    backgroundMusic.start();

                    Thread.sleep(5);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Stops and deallocates but keeps the player object, which closePlayer later releases;
     * currentSound is reset only when a player exists.
     */
    public static void stopMusic() {
        if (currentSound != -1 && backgroundMusic != null) {
            try {
                if (backgroundMusic.getState() == Player.STARTED) {
                    backgroundMusic.stop();
                }
                if (backgroundMusic.getState() == Player.PREFETCHED) {
                    backgroundMusic.deallocate();
                }
                currentSound = -1;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sets defaults and allocates the sprite, buffer and score arrays; resetOptions and loadRms
     * run only after soundEnabled has been set false here.
     */
    private static void initGame() throws Exception {
        isTutorialShown = true;
        isDemo = false;
        exitRequested = true;
        autoSpeed = false;
        delay = 0;
        canRotate = false;
        firstRun = true;
        sprites = new TextRow[17];
        actionButtons = new TextRow[1];
        buttonSprites = new TextRow[1];
        pixelBuffer = new int[3000];
        // TextMetrics uses the same array, so text drawing and buildFrames overwrite each other's
        // scratch data.
        TextMetrics.pixelBuffer = pixelBuffer;
        vibrationEnabled = true;
        charBuf = new byte[3];
        cursorPos = new int[10];
        dirtyRegions = new boolean[10];
        colorCache = new int[10];
        animating = true;
        Engine.loadText("/TEXT", 1);
        soundEnabled = false;
        resetOptions();
        bestScores = new int[9];
        bestTimes = new int[9];
        bestScores = new int[9];
        optionCountsA = new int[14];
        cellStates = new int[9];
        lastKey = 0;
        bonusCount = 0;
        brightness = 0;
        maxDelta = 0;
        loadRms();
    }

    /**
     * bounceTimer, flashTimer and glowTimer must be set first, because they choose the sprite
     * slots and the selected item; the three sprites are then handed to Racer's static fields.
     */
    private static void setupSprites() throws Exception {
        Engine.openPack("/6");
        loadActor(bounceTimer, false);
        sprites[bounceTimer].selectItem(glowTimer);
        loadActor(flashTimer, false);
        sprites[flashTimer].selectItem(glowTimer);
        loadActor(5, true);
        sprites[bounceTimer].selectItem(glowTimer);
        sprites[bounceTimer].setArea(glowTimer, 0, -1, -1);
        sprites[2].clear();
        sprites[flashTimer].selectItem(glowTimer);
        sprites[flashTimer].setArea(glowTimer, 0, -1, -1);
        sprites[3].clear();
        sprites[5].setArea(0, 0, -1, -1);
        sprites[5].clear();
        Racer.primarySprite = sprites[bounceTimer];
        Racer.secondarySprite = sprites[flashTimer];
        Racer.sharedSprite = sprites[5];
        Engine.closePack();
    }

    /**
     * Undoes setupSprites: it frees the same three slots and drops Racer's references to them.
     */
    private static void releaseSprites() {
        clearActor(bounceTimer);
        clearActor(flashTimer);
        clearActor(5);
        Racer.sharedSprite = Racer.primarySprite = Racer.secondarySprite = null;
    }

    // Rotates the square source buffer by the given angle (12-bit fixed point).
    private static void rotateBuffer(int angle) {

        // Rotation runs only while carLocked is set and the player is not stopped; otherwise
        // gaugeBuffer keeps its last contents.
        if (!carLocked || player.stopped) {
            return;
        }
        // Half the width serves as the centre on both axes, so the buffer is treated as square.
        int w = bufferWidth >> 1;
        int cosine = Engine.cos(angle);
        int sine = Engine.sin(angle);
        for (int i = 0; i < bufferWidth; i++) {
            for (int j = 0; j < bufferHeight; j++) {
                int xx = (i - w);
                int yy = (j - w);
                // Maps each destination pixel back to its source by rotating its offset from the
                // centre; the >> 12 drops the 12-bit fraction of the sine and cosine.
                int sx = w + (yy * sine + xx * cosine >> 12);
                int sy = w + (yy * cosine - xx * sine >> 12);
                // Destination pixels whose source falls outside the buffer are left unchanged.
                if (sx >= 0 && sy >= 0 && sx < bufferWidth && sy < bufferHeight) {
                    gaugeBuffer[j * bufferWidth + i] = sourcePixels[sy * bufferWidth + sx];
                }
            }
        }
    }

    /**
     * Divides the angle change between rows a and b, clamped to 0..10, by their signed ring
     * distance, so the two rows' index 0 values must differ.
     */
    private static int getDelta(int a, int b) {

        int angle1 = angleTable[a][1];
        int disp1 = angleTable[a][0];
        int angle2 = angleTable[b][1];
        int disp2 = angleTable[b][0];
        int targetAngle = clamp(angle2 - angle1, 0, 10);
        int disp = angleDifference(disp2, disp1);
        return targetAngle / disp;
    }

    /**
     * Returns 255 in fixed point divided by the signed ring distance from row a to row b.
     */
    private static int getRatio(int a, int b) {
        int d1 = angleTable[a][0];
        int d2 = angleTable[b][0];
        return Engine.toFixed(255) / angleDifference(d2, d1);
    }

    /**
     * Applies the option only when key 5 or 18 was pressed this frame.
     */
    private static boolean handleSelect(int idx) {
        if (!Engine.isKeyPressed(5) && !Engine.isKeyPressed(18)) {
            return false;
        }
        return applyOption(idx);
    }

    private static int angleDifference(int a, int b) {
        return normalizeAngle(a) - normalizeAngle(b);
    }

    // Maps indices in the upper half of the segment ring to negative values.
    private static int normalizeAngle(int a) {
        // With segmentCount 20 the half is 10: 3 stays 3, 15 becomes -(10-5) = -5, and 10 becomes
        // -10.
        int half = segmentCount >> 1;
        if (a >= half) {
            return -(half - (a % half));
        }
        return a;
    }

    /** Paints onscreen options menu refreshing header and rows. */
    private static void drawOptionsMenu() {
        // A full redraw moves the selection back to the first row unless dirty is set.
        if (redrawAll) {
            if (!dirty) {
                cursorPos[0] = 0;
            }
            redrawAll = false;
        }
        if (labelBuffer == null) {
            labelBuffer = new StringBuffer();
        }
        Engine.graphics.setColor(0x000000);
        fillClippedRect(0, 0, 128, 116);
        drawHeader();
        drawFooter(19);
        drawMenuRow(3);
        // Rows are 20 pixels apart starting at y 34, and the pointer is placed at the selected
        // row.
        storePointer(64, 34 + cursorPos[0] * 20 - 6);
        drawFrameIcons(3);
        labelBuffer.delete(0, labelBuffer.length());
        labelBuffer.append(Engine.getText(menuLabelIds[0]));
        labelBuffer.append(Engine.getText(soundEnabled ? 86 : 87));
        // Switches the button sprite to its highlighted item for the selected row before that
        // row's text is drawn.
        buttonSprites[0].selectItem(cursorPos[0] == 0 ? 1 : 0);
        drawText(labelBuffer.toString(), 0, 64, 34, 17);
        labelBuffer.delete(0, labelBuffer.length());
        labelBuffer.append(Engine.getText(menuLabelIds[1]));
        labelBuffer.append(" ");
        labelBuffer.append(Engine.getText(vibrationEnabled ? 86 : 87));
        buttonSprites[0].selectItem(cursorPos[0] == 1 ? 1 : 0);
        drawText(labelBuffer.toString(), 0, 64, 54, 17);
        buttonSprites[0].selectItem(cursorPos[0] == 2 ? 1 : 0);
        drawText(Engine.getText(81), 0, 64, 74, 17);
        drawCursor(cursorX, 28 + cursorPos[0] * 20);
        // Keys 3 and 4 both toggle the selected option on the first two rows; the last row reacts
        // only to select.
        if (cursorPos[0] != 2) {
            if (Engine.isKeyPressed(3)) {
                applyOption(cursorPos[0]);
            } else if (Engine.isKeyPressed(4)) {
                applyOption(cursorPos[0]);
            }
        }
        // Key 19 leaves the menu for screen 14 before any selection is handled.
        if (Engine.isKeyPressed(19)) {
            setScreen(14);
            return;
        }
        if (handleCursorInput(0, menuLabelIds.length, true, true)) {
            handleSelect(cursorPos[0]);
        }
    }

    /**
     * Row 0 toggles sound and plays sound 3 when it turns on, row 1 toggles vibration and vibrates
     * once when it turns on, and row 2 switches screen; any index returns true.
     */
    private static boolean applyOption(int idx) {
        switch (idx) {
            case 0:
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playSound(3);
                } else {
                    stopMusic();
                }
                break;
            case 1:
                vibrationEnabled = !vibrationEnabled;
                if (vibrationEnabled) {
                    Engine.vibrate(409);
                }
                break;
            case 2:
                setScreenAndParam(61, 0x10);

                break;
            default:
                break;
        }
        return true;
    }
}
