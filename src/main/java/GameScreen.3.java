/*
 * Loads menu and level resources in numbered steps and releases them afterwards. advanceState and
 * runLoadStep each do the one step chosen by menuRow and then increment it. They return true only
 * at their final step, so the caller keeps calling them. Some steps decrement menuRow so that they
 * run again, with menuPage as the inner counter. All state is static and shared: sprites,
 * doneFlags, frameImages/frameData, carParams and the image fields. During level loading,
 * loadFrameSet feeds buildGradientImages, which uses blendRows and blendColor to build
 * width-scaled images. buildSlopeTable turns angleTable rows into per-segment x offsets, and
 * releaseAll nulls the level data and flushes.
 */
import javax.microedition.lcdui.Image;

/**
 * Main game screen: the menu and level loading steps and the release of their resources.
 */
public final class GameScreen extends Engine {
    public static final int[] SLOT_TABLE = {0, 1, 2, 97, 3, 4, 5, 6};
    public static final int[] LAYER_TABLE = {3, 7, 5, 89, 4, 8, 9};
    public static final int[] STEP_TABLE;
    public static int[] indexTable;
    public static final int[] LIMIT_TABLE;
    public static Image backgroundImage;
    public static int[] valueTable;
    public static int[] offsetTable;
    public static Image titleImage;
    public static Image buttonImage;
    public static Image menuImage;
    public static Image levelBackground;
    public static Image buttonImage2;
    public static Image sideImage;
    public static Image buttonImage3;
    public static Image sideImage2;
    public static int[] scoreTable;
    public static int frameTick;
    public static byte[] charBuf;
    public static int stepTick;
    public static int mode;
    public static int[] digitBuf;
    public static StringBuffer labelBuffer;
    public static int[][] drawQueue;
    public static int cursorX;
    public static int cursorY;
    public static int cursorIndex;
    public static int lineSpacing;
    public static int lastKey;
    public static int frameCounter;
    public static int updateTick;
    public static int currentNode;
    public static int keyHeld;
    public static int alternateLevel;
    public static int bestTime;
    /**
     * Indexed by actor slot 0..16. loadActor fills an entry, clearActor nulls it, and runLoadStep
     * reads fixed slots such as 0, 1, 7, 10 and 11 after step 14 has loaded them.
     */
    public static Sprite[] sprites;
    /**
     * Scratch output for blendRows, reused for every gradient image. It must hold at least 2 × fov
     * ints, which is 820 for the widest image of 410.
     */
    public static int[] menuHeights;
    /**
     * Allocated in runLoadStep step 18 with 73 + checkpointCount entries. Step 23 fills slots
     * named by Tables.stageInfo and fixed slots 56..61, and refreshTiles(true) fills slot 73 + i
     * for each active slot i.
     */
    public static byte[][] frameData;
    public static Image[][] frameImages;
    public static int[][] frameOffsets;
    public static int[] enemyStates;
    public static int[] gaugeBuffer;
    public static Sprite[] buttonSprites;
    public static Sprite currentActor;
    /**
     * Step index shared by advanceState and runLoadStep. Each call handles the case for this value
     * and then increments it, unless the call returns true.
     */
    public static int menuRow;
    /**
     * Inner counter for steps that repeat themselves. It holds the image index in runLoadStep
     * steps 6 and 7 and the next actor slot to check in step 14.
     */
    public static int menuPage;
    public static String aboutText;
    public static int ammo;
    public static int cameraLateral;
    public static int currentSegment;
    public static int scrollX;
    public static int scrollY;
    public static int[] carParams;
    /**
     * Holds the 32×8 source strip as 256 ints, one 32-pixel row after another. It is allocated in
     * step 5, filled by loadFrameSet and nulled in step 8.
     */
    public static int[] blendRow;
    public static Image[] numberImages;
    /**
     * Two sets of 49 images. 49 is the count of widths from 20 to 410 in steps of 8, since (410 −
     * 20) / 8 + 1 = 49.
     */
    public static Image[][] fontImages;
    public static int airTime;
    public static int colorFrom;
    public static int colorTo;
    public static int carWeight;
    public static int carSpeedLimit;
    public static byte cellDivisor;
    public static short[] frameWidths;
    public static int segmentCount;
    public static int[] curveDeltas;
    public static int[] enemyY;
    public static byte[] mapTiles;
    public static byte[] bottomRowData;
    /**
     * One {x, 0} pair per road segment, built by buildSlopeTable.
     */
    public static int[][] itemGrid;
    /**
     * Rows of {segment index, column}. buildSlopeTable expects the segment indices to rise from
     * row to row.
     */
    public static int[][] angleTable;
    public static byte[] animFrameCount;
    public static short[][][] animFrames;
    public static int[] propTypes;
    public static int[][] propValues;
    public static byte[] paletteBytes;
    public static int[][] checkpointPos;
    public static short[][] activeSlots;
    public static int checkpointCount;
    public static short[][] laneAltPoints;
    public static int[] decorX;
    public static int[] decorY;
    public static byte[] attackData;
    public static byte[] defenseData;
    public static short[] shadowX;
    public static short[] cellFlags;
    public static byte[] itemData;
    public static byte[] saveSlotB;
    public static int[] levelValues;
    public static int[] hpMax;
    public static int[] mpMax;
    public static int[] attackValues;
    public static int[] defenseValues;
    public static int[] agilityValues;
    public static int[] luckValues;
    public static int[] expValues;
    public static int[] goldValues;
    public static int[] dropValues;
    public static int[] clipLeft;
    public static int[] castValues;
    public static short[] cooldownValues;
    public static Unit[][] buttonGrid;
    public static short[] backCount;
    public static Unit[][] backSprites;
    public static int[] aggroValues;
    public static int[] enemyHealth;
    public static int[] enemySpeed;
    public static int[] enemyReward;
    public static int[] enemyPaths;
    public static int[] enemyFrames;
    public static int[] comboTable;
    public static short[] fenceX;
    public static short[] fenceY;
    public static int activeUnit;
    public static Image mapImage;
    public static int cursorFrame;
    public static int backColor;
    public static int bounceTimer;
    public static int flashTimer;
    public static int glowTimer;
    public static Unit player;
    public static Unit[] profiles;
    public static Unit[] cars;
    public static int historyIndex;
    public static int lastColumn;
    public static boolean isBusy;
    public static boolean isWaiting;
    /**
     * One flag per sprite slot (17). markDirty sets a flag, and runLoadStep step 14 loads every
     * flagged slot. The array exists only from step 1 to step 31 of runLoadStep, so markDirty must
     * not be called outside that window.
     */
    public static boolean[] doneFlags;
    public static boolean isLoaded;
    public static boolean assetsLoaded;

    /**
     * Generate itemGrid from angleTable. Each entry in itemGrid[] is {x, 0}, where x is
     * interpolated linearly between the rows of angleTable.
     */
    private static void buildSlopeTable()
    {
        // numTbl is also where the outer loop stops. The last-row branch leaves lastTbl equal to
        // numTbl.
        int numTbl = angleTable.length;

        // full road width in world units
        int roadWidth = (carWeight << 1) / cellDivisor;
        int entry = 0;

        // step added to x per segment
        int blockSlope;
        int groundCounter = 0;
        itemGrid = new int[segmentCount][];
        while (entry < numTbl)
        {
            // This x is the centre of column c when the width from −carWeight to +carWeight is cut
            // into cellDivisor columns. Example: carWeight 100, cellDivisor 4 gives roadWidth 50
            // and baseH −75, so columns 0..3 map to −75, −25, 25 and 75.
            int baseH = -carWeight + (roadWidth >> 1);
            int bottomH = baseH + roadWidth * angleTable[entry][1];
            int lastTbl = entry + 1;

            // fill segments sharing the same column
            while (lastTbl < numTbl && angleTable[entry][1] == angleTable[lastTbl][1])
            {
                entry = lastTbl;
                for (; groundCounter <= angleTable[lastTbl][0]; groundCounter++)
                {
                    itemGrid[groundCounter] = new int[2];
                    itemGrid[groundCounter][0] = bottomH;
                    itemGrid[groundCounter][1] = 0;
                }
                lastTbl++;
            }
            if (lastTbl < numTbl)
            {
                // column change: interpolate towards the next row
                int xa = -carWeight + (roadWidth >> 1);
                int xb = xa + roadWidth * angleTable[lastTbl][1];
                // abs drops the direction, so the step added per segment is whatever slope returns
                // for this magnitude. The divisor requires the two rows' segment indices to
                // differ. Example: x −25 to 25 over segments 10 to 20 gives 50 / 10 = 5.
                int groundYRef = abs(xb - bottomH) / (angleTable[lastTbl][0] - angleTable[entry][0]);
                blockSlope = slope(groundYRef);
                // The first filled segment is already one step past bottomH, so the row at
                // angleTable[lastTbl][0] is the one that lands on the next column's x.
                int sx = bottomH + blockSlope;
                for (; groundCounter <= angleTable[lastTbl][0]; groundCounter++)
                {
                    itemGrid[groundCounter] = new int[2];
                    itemGrid[groundCounter][0] = sx;
                    itemGrid[groundCounter][1] = 0;
                    sx += blockSlope;
                }
                entry = lastTbl;
                continue;
            }

            // last row: interpolate towards the first row for the remaining segments
            if (angleTable[entry][1] != angleTable[0][1])
            {
                int xa2 = -carWeight + (roadWidth >> 1);
                int xb2 = xa2 + roadWidth * angleTable[0][1];
                int groundYRef2 = abs(xb2 - bottomH) / (angleTable[0][0] + segmentCount - angleTable[entry][0]);
                blockSlope = slope(groundYRef2);
                bottomH = bottomH + blockSlope;
            } else
            {
                blockSlope = 0;
            }
            // Fills every segment still unset up to segmentCount − 1. The outer loop then ends,
            // because lastTbl equals numTbl here.
            for (; groundCounter < segmentCount; groundCounter++)
            {
                itemGrid[groundCounter] = new int[2];
                itemGrid[groundCounter][0] = bottomH;
                itemGrid[groundCounter][1] = 0;
                bottomH += blockSlope;
            }
            entry = lastTbl;
        }
    }

    /**
     * With a false, flags each slot's sprite (and its second sprite, if any) for loading in step
     * 14. With a true, it runs after those sprites are loaded and passes frames into frameImages
     * slots 73 + i. runLoadStep calls it with false at step 10 and with true at step 24.
     */
    private static void refreshTiles(boolean a)
    {
        if (activeSlots == null)
            return;
        for (int i = 0; i < activeSlots.length; i++)
        {
            if (activeSlots[i] == null)
                continue;
            // Each slot row is {sprite index, frame selector}. The selector is passed to frameAt
            // together with 0.
            short spritetypeIdx = activeSlots[i][0];
            short paletteIdx = activeSlots[i][1];
            if (a)
            {
                drawUnflipped(73 + i, spritetypeIdx, sprites[spritetypeIdx].frameAt(paletteIdx, 0), 5);
            }
            else
            {
                markDirty(spritetypeIdx);
            }

            // optional second sprite of this slot
            if (laneAltPoints[i] != null)
            {
                short visible = laneAltPoints[i][0];

                // A negative index in laneAltPoints means the slot has no second sprite.
                if (visible >= 0 && !a)
                {
                    markDirty(visible);
                }
            }
        }
        if (a)
        {
            // rebuild the second sprites that still hold pixel data
            for (int i = 0; i < activeSlots.length; i++)
            {
                // Second sprites get the same setArea(0, 0, −1, −1) then clear sequence used for
                // sprites 0, 7 and 10 in runLoadStep. It runs only when their renderer still has
                // pixel data.
                if (laneAltPoints[i] == null || laneAltPoints[i][0] < 0)
                    continue;
                Sprite cell = sprites[laneAltPoints[i][0]];
                if (cell.renderer.pixels != null)
                {
                    cell.setArea(0, 0, -1, -1);
                    cell.clear();
                }
            }
        }
        Engine.flush();
    }

    /**
     * Read the 32x8 source strip of a frame set and build its scaled gradient rows.
     */
    private static void loadFrameSet(int idx) throws Exception
    {
        // blendRow is filled with the 32×8 strip. It must have been allocated (256 ints) in step
        // 5.
        readRgb(numberImages[idx], blendRow, 0, 32, 0, 0, 32, 8);
        // The source image is dropped as soon as its pixels are copied into blendRow, before the
        // 49 images of this set are built.
        numberImages[idx] = null;
        Engine.flush();

        // airTime is the colour for the widest images and colorFrom (set in step 5) the colour for
        // the narrowest. carParams[6], [7] and [5] supply lowWidth, highWidth and the width
        // divisor.
        buildGradientImages(blendRow, fontImages[idx], 20, 410, airTime, colorFrom, carParams[6], carParams[7], carParams[5]);
    }

    private static void buildGradientImages(int[] source, Image[] images, int minWidth, int maxWidth, int accentColor, int baseColor, int lowWidth, int highWidth, int width)
    {
        int rowOffset, findex;
        findex = 0;

        // one image per width from minWidth to maxWidth, in steps of 8
        for (int fov = minWidth; fov <= maxWidth; fov += 8, findex++)
        {
            int tint, scale;
            // determine which color zone this width belongs to and the blend progress
            tint = 0;
            scale = 0;
            // Widths strictly between lowWidth and highWidth keep tint 0 and scale 0, and
            // blendColor returns the texture unchanged for ratio 0. Each zone that is reached
            // needs its two bounds to differ, because their difference is the divisor.
            if (fov >= highWidth)
            {
                // upper zone: blend toward accentColor
                scale = ((fov - highWidth) << 8) / (maxWidth - highWidth);
                tint = accentColor;
            } else if (fov <= lowWidth)
            {
                // lower zone: blend toward baseColor
                scale = ((fov - lowWidth) << 8) / (minWidth - lowWidth);
                tint = baseColor;
            }

            // Chooses which of the 8 source rows the image starts on. Example with width 100: fov
            // 20 gives 12800 × 7 / 100 = 896, and 896 % 8 = 0; fov 28 gives 9142 × 7 / 100 = 639,
            // and 639 % 8 = 7.
            rowOffset = (256000 / fov) * 7;
            rowOffset /= width;
            rowOffset %= 8;
            blendRows(source, menuHeights, fov, rowOffset, 2, tint, scale);

            // The image is fov pixels wide and 2 rows high. With processAlpha false it is drawn as
            // opaque.
            images[findex] = Image.createRGBImage(menuHeights, fov, 2, false);
        }
    }

    private static void blendRows(int source[], int[] dest, int fov, int rowOffset, int height, int tint, int scale)
    {
        int uStep, i, j, sx, color, rowStart;
        // uStep is in 8.8 fixed point. Half the image (fov / 2 pixels) advances sx by about 8192,
        // which is 32 << 8, so the 32 source pixels span half the width and are mirrored onto the
        // other half. Example: fov 20 gives 819 per pixel.
        uStep = 16384 / fov;
        // render the rows for this width
        for (i = 0; i < height; i++)
        {
            // Reduces rowOffset + i modulo 8 by subtraction. Example: rowOffset 7 and i 1 give j =
            // 0.
            for (j = rowOffset + i; j >= 8; j -= 8);

            // Start of source row j in 8.8 fixed point. The multiplication binds first, so this is
            // (32 × j) << 8.
            sx = 32 * j << 8;
            rowStart = i * fov;
            for (j = 0; j <= fov >> 1; j++)
            {
                color = source[sx >> 8];
                // The low 8 bits of sx weight the next source pixel. The last pixel of each
                // 32-pixel row is not blended with the first pixel of the next row.
                if (((sx >> 8) + 1) % 32 != 0)
                {
                    color = blendColor(source[(sx >> 8) + 1], color, sx & 0xff);
                }
                // blend with tint using scale, write forwards and backwards
                color = blendColor(tint, color, scale);
                dest[rowStart + j] = color;
                // The pixel is written at j and at its mirror fov − j − 1, so each row is
                // symmetric about its centre.
                dest[rowStart + (fov - j - 1)] = color;
                sx += uStep;
            }
        }
    }

    /**
     * Blend two RGB colours using a ratio (0..256); the result is opaque.
     * ratio=0 → pure colour b, ratio=256 → pure colour a.
     */
    private static int blendColor(int a, int b, int ratio)
    {
        int mask = 0xff0000;
        int result = 0xff000000;

        // shortcuts for ratio extremes
        if (ratio <= 0)
            return b;
        if (ratio >= 256)
            return a;

        // blend R, G and B channels
        while (mask > 0)
        {
            // The red product can exceed the int range, but the wrap keeps the low 32 bits intact.
            // Only bits 16–23 survive the mask, so the result stays correct. Example: a 0xFF0000,
            // b 0x0000FF, ratio 128 gives 0xFF7F007F.
            result |= ((((a & mask) * ratio + (b & mask) * (256 - ratio)) >> 8) & mask);
            // The loop runs three times, for the red, green and blue masks, and stops when the
            // mask reaches 0.
            mask = mask >> 8;
        }
        return result;
    }

    private static void markDirty(int i)
    {
        doneFlags[i] = true;
    }

    /**
     * Loads the frame data for slot into a new sprite. When a is true it calls setArea(j, f, ch,
     * −1) for every item, followed by a single refresh. loadActor passes f 0 and ch −1; step 14
     * passes ch 1 for sprite 8.
     */
    private static Sprite createActor(int slot, boolean a, int f, int ch) throws Exception
    {
        Sprite bh = new Sprite();
        bh.loadData(Engine.loadFrameData(slot), 0);
        if (a)
        {
            for (int j = 0; j < bh.renderer.itemCount; j++)
            {
                bh.setArea(j, f, ch, -1);
            }
            bh.renderer.refresh();
        }
        return bh;
    }

    private static void loadActor(int slot, boolean a) throws Exception
    {
        sprites[slot] = createActor(slot, a, 0, -1);
    }

    private static void clearActor(int i)
    {
        sprites[i] = null;
    }

    /**
     * Release sprite 11 and flush.
     */
    private static void releaseBackdrop()
    {
        sprites[11] = null;
        Engine.flush();
    }

    /**
     * Load stages /4 and /6 and sprite 11.
     */
    private static void openMenuPanel() throws Exception
    {
        loadStage("/4");
        finishStep();
        loadStage("/6");

        // Loaded without the per-item setup; only item 0 is prepared afterwards, with 1 as the
        // second argument.
        loadActor(11, false);
        sprites[11].setArea(0, 1, -1, -1);
        finishStep();
    }

    /**
     * Run one step of the menu loading sequence; returns true when loading is complete.
     */
    private static boolean advanceState() throws Exception
    {
        Engine.flush();
        // Rows without a case, such as 3, 7 and 9–11, are empty steps that only advance menuRow.
        // Most asset loads happen only when assetsLoaded is set.
        switch(menuRow)
        {
        case 1:
            clearCaches();
            loadMenuData();
            showTextPanel();
            break;
        case 2:
            saveRms();
            break;
        case 4:
            finishStep();
            if (assetsLoaded)
            {
                Engine.flush();
                loadStage("/7");
                menuImage = loadImageResource(16);
            }
            break;

        case 5:
            if (assetsLoaded)
            {
                Engine.flush();
                loadStage("/7");
                // titleImage is loaded only when null, so it survives repeated passes. The other
                // images in this step are loaded on each pass.
                if (titleImage == null)
                    titleImage = loadImageResource(29);
                buttonImage = loadImageResource(17);
                buttonImage2 = loadImageResource(18);
                sideImage = loadImageResource(30);
                buttonImage3 = loadImageResource(31);
                levelBackground = loadImageResource(13);
            }
            break;

        case 6:
            if (assetsLoaded)
            {
                levelBackground = loadImageResource(13);
            }
            break;

        case 8:
            if (assetsLoaded)
            {
                loadStage("/6");
            }
            break;

        case 12:
            if (assetsLoaded)
            {
                loadActor(9, true);
            }
            break;
        case 13:
            if (assetsLoaded)
            {
                finishStep();
            }
            break;

        case 16:
            loadStage("/4");
            break;

        case 17:
            initCursorActor();
            break;
        case 20:
            finishStep();
            break;
        case 24:
            finishStep();
            break;
        case 25:
            clearCaches();
            loadGameData();
            break;

        case 29:
            // menuRow is not incremented here, so it stays at 29 and further calls keep returning
            // true.
            return true;
        default:
            break;
        }

        menuRow++;
        return false;
    }

    /**
     * Select text set 0 and finish the loading step.
     */
    private static void showTextPanel() throws Exception
    {
        setTextMode("/TEXT", 0);
        finishStep();
    }

    /**
     * Reload button sprite 0 and prepare its frames 0 and 2.
     */
    private static void initCursorActor() throws Exception
    {
        // The old sprite is nulled and Engine.flush is called before the reload. This is the same
        // release-then-flush order used before large loads elsewhere in this class.
        buttonSprites[0] = null;
        Engine.flush();

        loadButtonSprite(1, 0);
        buttonSprites[0].renderer.cursorPos = 0;
        buttonSprites[0].selectItem(0);
        buttonSprites[0].setArea(0, 0, -1, -1);
        buttonSprites[0].selectItem(0);
        buttonSprites[0].setArea(0, 0, -1, -1);
        buttonSprites[0].selectItem(2);
        buttonSprites[0].setArea(2, 0, -1, -1);
    }

    /**
     * Release all actors except 9, 11, 13, 15 and 16 and reset the loaded flag.
     */
    private static void resetScene() throws Exception
    {
        stopMusic();
        clearCaches();
        isLoaded = false;
        for (int i = 0; i < 17; i++)
        {
            // Slots 9, 11, 13, 15 and 16 keep their sprites. releaseAll keeps only 11, 13, 15 and
            // 16.
            if (i != 11 && i != 9 && i != 13 && i != 15 && i != 16)
            {
                clearActor(i);
            }
        }
        aboutText = null;
        Engine.flush();
    }

    /**
     * Run one step of the level loading sequence; returns true when loading is complete.
     */
    private static boolean runLoadStep() throws Exception
    {
        // initialZ picks the Tables.stageInfo row (18 ints per row) used in step 13. Mode 2 takes
        // charBuf[0], mode 1 takes bestTime and any other mode takes alternateLevel.
        int initialZ = 0;
        if (mode == 2)
        {
            initialZ = charBuf[0];
        } else if (mode == 1)
        {
            initialZ = bestTime;
        } else
        {
            initialZ = alternateLevel;
        }
        // These three images are nulled on every call, before whichever step runs.
        buttonImage2 = null;
        sideImage = null;
        sideImage2 = null;
        isBusy = false;
        isWaiting = false;
        Engine.flush();
        switch (menuRow)
        {
        case 1:
            // Nulls the cells of sprite 11's first grid row, except cells 5 and 6. doneFlags is
            // then allocated with 17 entries, one per sprite slot, for steps 10–14.
            for (int i = 0; i < 8; i++)
            {
                if (i == 5 || i == 6) continue;
                sprites[11].renderer.cellGrid[0][i] = null;
            }
            sprites[16] = null;
            stopMusic();

            saveRms();
            doneFlags = new boolean[17];
            finishStep();
            break;

        case 2:
            hpMax = new int[5];
            mpMax = new int[6];
            attackValues = new int[6];
            defenseValues = new int[6];
            agilityValues = new int[5];
            levelValues = new int[5];
            luckValues = new int[5];
            expValues = new int[5];
            goldValues = new int[6];
            dropValues = new int[5];
            clipLeft = new int[6];
            castValues = new int[6];
            cooldownValues = new short[5];
            buttonGrid = new Unit[5][10];
            backCount = new short[5];
            backSprites = new Unit[5][10];
            enemyReward = new int[6];
            enemyPaths = new int[6];
            enemyFrames = new int[6];
            enemyHealth = new int[6];
            enemySpeed = new int[6];
            aggroValues = new int[6];
            digitBuf = new int[4];

            // labelBuffer is created only once. releaseAll empties it rather than nulling it, so
            // later passes reuse it.
            if (labelBuffer == null)
                labelBuffer = new StringBuffer();

            drawQueue = new int[25][3];
            break;

        case 3:

            if (mode == 1 || mode == 2)
            {
                loadLevel(charBuf[1]);
            } else
            {
                loadLevel(charBuf[1]);
            }
            int roll = Engine.randomInt(0, 100);
            // With historyIndex set to 0, step 5 takes the first set of carParams indices: 0, 9,
            // 11 and 13.
            historyIndex = 0;
            if (historyIndex == 1)
            {
                rollBonus(roll);
            }
            break;
        case 4:
            loadStage("/4");
            initCursorActor();
            finishStep();
            clearCaches();

            // Step 4 reloads stage /4 and button sprite 0, then prepares actors 10, 13, 11, 12 and
            // 9.
            prepareActor(10);
            prepareActor(13);
            prepareActor(11);
            prepareActor(12);
            prepareActor(9);
            break;
        case 5:
            loadStage("/7");
            backgroundImage = loadImageResource(28);
            if (historyIndex == 0)
            {
                mapImage = loadImageResource(carParams[0]);
                cursorFrame = mapImage.getWidth();
                backColor = carParams[9];
                colorFrom = carParams[11];
                colorTo = carParams[13];
            } else
            {
                mapImage = loadImageResource(carParams[1]);
                cursorFrame = mapImage.getWidth();
                backColor = carParams[10];
                colorFrom = carParams[12];
                colorTo = carParams[14];
            }
            // Gradient buffers for steps 6–8: a 256-int strip buffer and 2 sets of 49 width
            // images.
            blendRow = new int[256];
            numberImages = new Image[2];
            fontImages = new Image[2][49];
            menuPage = 0;
            break;
        case 6:
            numberImages[menuPage] = loadImageResource(carParams[2 + menuPage]);
            menuPage++;
            // The step repeats once, so carParams[2] and carParams[3] fill numberImages[0] and
            // numberImages[1]. menuPage is then reset for step 7.
            if (menuPage < 2)
            {
                menuRow--;
            } else
            {
                menuPage = 0;
            }
            break;

        case 7:
            loadFrameSet(menuPage++);
            // The step runs twice, once per frame set. menuPage is left at 2, and step 13 resets
            // it.
            if (menuPage < 2)
                menuRow--;
            break;

        case 8:
            frameWidths = new short[49];
            for (int i = 0; i < 49; i++)
            {
                if (fontImages[0][i] != null)
                    frameWidths[i] = (short) (fontImages[0][i].getWidth() / cellDivisor);
            }
            blendRow = null;
            Engine.flush();
            break;
        case 9:
            finishStep();
            break;
        case 10:
            // Steps 10–12 only set doneFlags entries. They must run after doneFlags is allocated
            // in step 1 and before step 14 reads it.
            refreshTiles(false);
            break;
        case 11:
            markDirty(0);
            markDirty(1);
            markDirty(4);
            markDirty(5);
            markDirty(2);
            markDirty(3);
            break;
        case 12:
            markDirty(10);
            markDirty(7);
            break;
        case 13:
            player = new Unit(0);
            setTextMode("/TEXT", 1);
            loadStage("/2");
            // The stage row starts at initialZ × 18. Example: initialZ 3 takes the unit id from
            // index 55, bounceTimer from 56 and glowTimer from 58.
            loadUnit(Tables.stageInfo[initialZ * 18 + 1], player);
            player.delay = initialZ;
            bounceTimer = Tables.stageInfo[player.delay * 18 + 2];
            flashTimer = 3;
            glowTimer = Tables.stageInfo[player.delay * 18 + 4];
            createUnitNodes();
            createNodes();
            Engine.flush();
            // menuPage is reset here so that step 14 scans the sprite slots from 0.
            menuPage = 0;
            setTextMode("/TEXT", 2);
            finishStep();
            loadStage("/6");
            loadActor(9, true);
            break;
        case 14:
            // load the next marked actor, one per step
            while (menuPage < 17 && !doneFlags[menuPage])
                menuPage++;
            if (menuPage < 17)
            {
                loadActor(menuPage, false);
                menuPage++;
                menuRow--;
                break;
            }
            sprites[8] = createActor(8, true, 0, 1);
            menuPage = 0;
            finishStep();
            break;
        case 15:
            // Needs sprite 1, flagged in step 11 and loaded in step 14. Every pixel whose alpha
            // byte is non-zero is replaced by the whole carSpeedLimit value, alpha included.
            int[] pixels = (int[]) sprites[1].renderer.getFrameData(0);
            for (int i = 0; i < pixels.length; i++)
            {
                // recolour every pixel with a non-zero alpha
                if ((pixels[i] & 0xff000000) != 0)
                {
                    pixels[i] = carSpeedLimit;
                }
            }
            sprites[1].setArea(0, 0, -1, -1);
            sprites[1].renderer.refresh();
            break;

        case 16:
            sprites[7].setArea(0, 0, -1, -1);
            sprites[7].clear();
            break;
        case 17:
            currentActor = sprites[7];
            // Sprites 0 and 1 are shared through Unit's static fields. releaseAll nulls those
            // fields again.
            Unit.headerRow = sprites[0];
            Unit.footerRow = sprites[1];
            break;
        case 18:
            // Slots below 73 are addressed by stageInfo and by the fixed slots 56..61.
            // refreshTiles(true) in step 24 writes slot 73 + i, so this size must cover every
            // index of activeSlots.
            frameImages = new Image[73 + checkpointCount + 0][];
            frameData = new byte[73 + checkpointCount + 0][];
            break;

        case 22:
            sprites[10].setArea(0, 0, -1, -1);
            sprites[10].clear();
            break;

        case 23:
            lastColumn = -1;
            // Fields of each of the 14 stage rows: 2 is the sprite, 9 the frame, 4 the column, 5
            // the slot, and 6 and 10 the second slot and its frame. lastColumn −1 forces the first
            // row to draw.
            for (int i = 0; i < 14; i++)
            {
                int spriteIndex = Tables.stageInfo[i * 18 + 2];
                int frame = Tables.stageInfo[i * 18 + 9];
                int column = Tables.stageInfo[i * 18 + 4];
                int slot = Tables.stageInfo[i * 18 + 5];
                sprites[spriteIndex].selectItem(column);
                // Only consecutive rows are compared. A row whose column matches the row before it
                // reuses that row's two frame slots instead of drawing them again.
                if (lastColumn == column)
                {
                    // same column as the previous entry: share its frames
                    int previousSlot = Tables.stageInfo[(i - 1) * 18 + 5];
                    frameImages[slot] = frameImages[previousSlot];
                    frameData[slot] = frameData[previousSlot];
                    int secondSlot = Tables.stageInfo[i * 18 + 6];
                    previousSlot = Tables.stageInfo[(i - 1) * 18 + 6];
                    frameImages[secondSlot] = frameImages[previousSlot];
                    frameData[secondSlot] = frameData[previousSlot];
                } else
                {
                    lastColumn = column;
                    drawUnflipped(slot, spriteIndex, frame, 5);
                    drawUnflipped(Tables.stageInfo[i * 18 + 6], spriteIndex, Tables.stageInfo[i * 18 + 10], 5);
                }
            }

            drawUnflipped(56, 5, 21, 5);
            drawUnflipped(57, 5, 11, 5);
            drawUnflipped(58, 1, 10, 5);
            drawUnflipped(59, 1, 5, 5);
            drawUnflipped(60, 4, 5, 5);
            drawUnflipped(61, 4, 0, 5);
            // Sprites 2 and 3 are released once the frames have been drawn.
            clearActor(2);
            clearActor(3);
            Engine.flush();
            menuPage = 0;
            break;
        case 24:
            refreshTiles(true);
            break;
        case 25:
            sprites[0].setArea(0, 0, -1, -1);
            sprites[0].clear();
            Engine.flush();
            break;

        case 30:
            sprites[16] = null;
            finishLoading();
            break;
        case 31:
            doneFlags = null;
            break;

        case 32:
            setTextMode("/TEXT", 1);
            releaseBackdrop();
            // Like advanceState's final row, this returns true without incrementing menuRow.
            return true;
        default:
            break;
        }
        menuRow++;
        return false;
    }

    public static void createNodes()
    {
        cars = new Unit[14];
        for (int i = 0; i < 14; i++)
        {
            cars[i] = new Unit();
        }
    }

    private static void createUnitNodes()
    {
        // unitInfo holds 8 values per profile. Example: a length of 40 gives 5 profiles.
        profiles = new Unit[Tables.unitInfo.length / 8];
        for (int i = 0; i < profiles.length; i++)
        {
            profiles[i] = new Unit();
            // Runs after profiles[i] is assigned, so the profile object exists when it is
            // initialised.
            Unit.initProfile(i);
        }
    }

    private static void releaseAll() throws Exception
    {
        backgroundImage = null;
        isLoaded = false;
        levelBackground = null;
        stopMusic();

        carParams = null;
        hpMax = null;
        mpMax = null;
        attackValues = null;
        defenseValues = null;
        agilityValues = null;
        levelValues = null;
        luckValues = null;
        expValues = null;
        goldValues = null;
        dropValues = null;
        clipLeft = null;
        castValues = null;
        cooldownValues = null;
        backCount = null;
        enemyHealth = null;
        enemySpeed = null;
        aggroValues = null;

        if (buttonGrid != null)
        {
            for (int i = 0; i < buttonGrid.length; i++)
            {
                buttonGrid[i] = null;
            }
            buttonGrid = (Unit[][]) null;
        }
        if (backSprites != null)
        {
            for (int i = 0; i < backSprites.length; i++)
            {
                backSprites[i] = null;
            }
            backSprites = (Unit[][]) null;
        }

        enemyReward = null;
        enemyPaths = null;
        enemyFrames = null;
        enemyStates = null;
        gaugeBuffer = null;
        digitBuf = null;
        // Requires labelBuffer to exist, which step 2 of runLoadStep ensures. It is emptied rather
        // than nulled so that it can be reused.
        labelBuffer.delete(0, labelBuffer.length());
        drawQueue = null;
        mapImage = null;

        curveDeltas = null;
        enemyY = null;
        mapTiles = null;
        bottomRowData = null;
        comboTable = null;
        fenceX = null;
        fenceY = null;
        clearActor(activeUnit);
        decorX = null;
        decorY = null;
        attackData = null;
        frameWidths = null;

        if (activeSlots != null)
        {
            for (int i = 0; i < activeSlots.length; i++)
            {
                activeSlots[i] = null;
            }
            activeSlots = null;
        }

        if (laneAltPoints != null)
        {
            for (int i = 0; i < laneAltPoints.length; i++)
            {
                laneAltPoints[i] = null;
            }
            laneAltPoints = null;
        }

        defenseData = null;
        shadowX = null;
        cellFlags = null;
        itemData = null;
        saveSlotB = null;

        if (fontImages != null)
        {
            for (int i = 0; i < fontImages.length; i++)
            {
                if (fontImages[i] != null)
                {
                    for (int j = 0; j < fontImages[i].length; j++)
                        fontImages[i][j] = null;
                }
                fontImages[i] = null;
            }
            fontImages = null;
        }
        animFrameCount = null;
        if (animFrames != null)
        {
            for (int i = 0; i < animFrames.length; i++)
            {
                if (animFrames[i] != null)
                {
                    for (int j = 0; j < animFrames[i].length; j++)
                    {
                        animFrames[i][j] = null;
                    }
                    animFrames[i] = null;
                }
            }
            animFrames = null;
        }
        checkpointPos = null;
        releaseSprites();
        Unit.headerRow = null;
        Unit.footerRow = null;
        currentActor = null;

        if (frameData != null)
        {
            for (int i = 0; i < frameData.length; i++)
            {
                if (frameData[i] != null)
                {
                    frameData[i] = null;
                }
            }
            frameData = null;
        }
        if (frameImages != null)
        {
            for (int i = 0; i < frameImages.length; i++)
            {
                if (frameImages[i] != null)
                {
                    for (int j = 0; j < frameImages[i].length; j++)
                    {
                        frameImages[i][j] = null;
                    }
                    frameImages[i] = null;
                }
            }
            frameImages = null;
        }
        if (frameOffsets != null)
        {
            for (int i = 0; i < frameOffsets.length; i++)
            {
                frameOffsets[i] = null;
            }
            frameOffsets = null;
        }
        // Unlike resetScene, sprite 9 is released here too. Only slots 11, 13, 15 and 16 keep
        // their sprites.
        for (int i = 0; i < 17; i++)
        {
            if (!(i == 11 || i == 13 || i == 15 || i == 16))
            {
                clearActor(i);
            }
        }
        propTypes = null;
        paletteBytes = null;
        propValues = null;
        Unit.cellIndex = (byte[][]) null;
        Engine.flush();
    }

    private static void clearTitleImage()
    {
        sideImage = null;
    }

}
