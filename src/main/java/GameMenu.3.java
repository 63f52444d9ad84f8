/*
 * Keeps the game's shared tables as static fields and loads them in stages, with two pixel helpers
 * for mirrored, tinted strips. runLoadStep prepares the menu and runAsyncLoadStep prepares a
 * track; each does one step per call, chosen by activeIdx. Each step adds one to activeIdx, and
 * the loader returns true only at its last step (29 or 35). A repeating step lowers activeIdx
 * first while pendingPhase counts up, so the same case runs again. A pack opened in one step can
 * stay open over several later steps until a later step closes it. releaseResources2 sets almost
 * every table to null so that a new load starts from empty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu extends GameCanvas
{
    public static final int[] menuItemsBasic = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Same list as menuItemsBasic with 94 added after item 2; case 25 of runLoadStep picks between
     * the two lists using Settings.extendedMenu.
     */
    public static final int[] menuItemsExtended = {0, 1, 2, 94, 3, 4, 5, 6};
    public static final int[] fixedTable;
    public static final int[] indexTable;
    public static int[] workTable;
    public static final int[] stepTable;
    public static int[][] levelDigits;
    public static final int[] limitTable;
    public static Graphics backGraphics;
    public static Image backImage;
    public static Graphics backGraphics2;
    public static Image backImage2;
    public static int menuIndex;
    /**
     * Allocated with ten entries only in the last step of runLoadStep, and releaseResources2 never
     * clears it, so step 0 of runAsyncLoadStep relies on the menu load having finished.
     */
    public static int[] menuCursor;
    public static int menuCount;
    public static boolean[] menuChanged;
    public static int[] stateStack;
    public static int subState;
    public static int frameTick;
    /**
     * saveData[0] chooses the player's car (and targetC as saveData[0] >> 1), and saveData[1]
     * chooses the track and the text index used in the final step.
     */
    public static byte[] saveData;
    public static int timerValue;
    public static int tickCount;
    public static int scoreValue;
    public static int bonusValue;
    public static int difficulty;
    public static int selection;
    public static StringBuffer logBuffer;
    public static int[][] drawQueue;
    public static int viewX;
    public static int viewY;
    public static int[][][] animData;
    public static int[] levelIndex;
    public static TextLabel[] effectSprites;
    public static short[] decodeBuffer;
    public static int[] boundsArray;
    public static byte[][] compressedChunks;
    public static short[][][] frameImages;
    public static int[][] chunkRows;
    public static int[][] bandTable;
    public static int gameMode;
    public static TextLabel[] uiSprites;
    public static TextLabel activeSprite;
    public static int activeIdx;
    /**
     * Counter for steps that repeat; it is set to 0 before each loop (cases 3, 28, 30) so that
     * every repeating case starts from its first pass.
     */
    public static int pendingPhase;
    public static String introText;
    public static int originX;
    public static int originY;
    public static int[] stageParams;
    public static short[] lineBuffer;
    public static short[][] animFrames;
    public static Image[][] imageStrips;
    public static int[][] scoreTable;
    public static int colorBg;
    public static int fogColor;
    public static int ballsLeft;
    /**
     * Divisor for stripWidths in case 34; a value of 0 there would throw ArithmeticException.
     */
    public static byte scaleFactor;
    public static short[] stripWidths;
    public static int[] historyBuffer;
    public static int[] historyTimes;
    public static byte[] bankBytesA;
    public static byte[] bankBytesB;
    public static int[][] animSequences;
    public static int[][] controlPoints;
    public static byte[] bankBytesC;
    public static short[][][] eventData;
    public static int[] frameDelays;
    public static int[][] mapCellsC;
    public static byte[] bankBytesD;
    public static int[] animTimesX;
    public static int[] animTimesY;
    public static int[] animTimesZ;
    public static int[][] mapCellsD;
    public static short[][] hitBoxes;
    /**
     * Number of entries added after the 65 base entries in frameImages, chunkRows and
     * compressedChunks when case 24 allocates them.
     */
    public static int extraSlots;
    public static short[][] actorBoxes;
    public static int[] nodeX;
    public static int[] nodeY;
    public static byte[] actorTypes;
    public static byte[] objectTypeIndex;
    public static short[] objectOffsetX;
    public static short[] cellFlags;
    public static short[] cellOffsetX;
    public static short[] cellOffsetY;
    public static boolean[] cellActivated;
    public static byte[] scriptBytesA;
    public static byte[] scriptBytesB;
    public static byte[] scriptBytesC;
    public static int[] drawX;
    public static byte[] saveBytes;
    public static byte[] laneA2;
    public static byte[] laneB2;
    public static byte[] laneC;
    public static int[] damageA;
    public static int[] damageB;
    public static int[] damageC;
    public static int[] damageD;
    public static int[] damageE;
    public static int[] rangeA;
    public static int[] rangeB;
    public static int[] rangeC;
    public static int[] rangeD;
    public static int[] rangeE;
    public static int[] rangeF;
    public static short[] costShorts;
    public static Car[][] playerUnits;
    public static short[] leftSpriteCount;
    public static Car[][] enemyUnits;
    public static int[] prevSegmentScale;
    public static int[] scoreB;
    public static int[] scoreC;
    public static int[] screenX;
    public static int[] screenY;
    public static int[] screenWidth;
    public static int[] checkpointIds;
    public static short[] checkpointX;
    public static short[] checkpointY;
    /**
     * The effectSprites slot and frame that case 12 measures into boundsArray; releaseResources2
     * clears this slot even though its loop leaves slots 2, 4 and 25 alone.
     */
    public static int mainSpriteIndex;
    public static int mainSpriteFrame;
    public static int centerAngle;
    public static int sceneWidth;
    public static int angleScale;
    public static int colorFg;
    public static int bgColorIndex;
    public static int targetC;
    public static Car player;
    public static Car[] enemyUnitArray;
    public static Car[] ballArray;
    public static int[][] routeTable;
    public static int maxLevel;
    public static int[][] offsetTable;
    public static int branchChoice;
    /**
     * Two random values from 0 to 6 at indices 0 and 1, repeated alternately over the rest of the
     * array.
     */
    public static byte[] randomSequence;
    public static boolean[] loadedFlags;
    public static boolean[] doneFlags;
    public static byte[] sparkFlags;
    public static int[] laneA;
    public static int[] laneB;
    public static short[] sparkKind;
    public static short[] sparkColor;
    public static int[] sparkX;
    public static int[] sparkY;
    public static int[] sparkLife;
    public static short[][] effectTimers;

    // 按 64 像素宽的源图逐行采样并左右镜像填充, 再与 tint 混色
    private static void renderMirroredStrip(short[] src, short[] dst, int width, int startRow, int rows, int tint, int tintAmount) {
        // Source step per output column in 8.8 fixed point. Half the width times 32768/width is
        // 16384, which is 64 << 8, so the left half always covers one full 64-pixel source row.
        // Example: width 128 gives step 256, one source pixel per column.
        int step = 32768 / width;
        for (int row = 0; row < rows; row++) {
            int srcRow;
            // Wraps the row into 0..15, so the source is read as 16 rows of 64 pixels; for example
            // startRow 5 plus row 30 gives 35, which becomes 3.
            for (srcRow = startRow + row; srcRow >= 16; srcRow -= 16) {}
            // Multiplication binds before the shift, so this is (64 * srcRow) << 8, the row start
            // in 8.8 fixed point.
            int pos = 64 * srcRow << 8;
            int rowBase = row * width;
            // Only the left half is computed, and each value is also written at the mirrored
            // column; with an odd width the centre column is not written.
            for (int col = 0; col < width >> 1; col++) {
                int color = unpackColor(src[pos >> 8]);
                // Skips interpolation at the last pixel of a 64-pixel row, so no read crosses into
                // the next row. Otherwise the fraction pos & 0xff weights the right neighbour: 0
                // keeps the current pixel and 128 gives an even mix.
                if (((pos >> 8) + 1) % 64 != 0) {
                    color = blendColor(unpackColor(src[(pos >> 8) + 1]), color, pos & 0xff);
                }
                // tintAmount 0 leaves the sampled color as it is, and 256 or more replaces it with
                // tint.
                int tinted = blendColor(tint, color, tintAmount);
                dst[rowBase + col] = packColor(tinted);
                dst[rowBase + (width - col - 1)] = packColor(tinted);
                pos += step;
            }
        }
    }

    // 按 amount/256 的比例混合两个 RGB 颜色, 结果不透明
    private static int blendColor(int from, int to, int amount) {
        // Starts at the red channel and shifts right by 8 each pass through green and blue,
        // stopping when the mask reaches zero.
        int mask = 16711680;
        // Starts with alpha 0xFF, so a blended result is always opaque. The early returns below
        // give back the input unchanged, including its alpha.
        int result = -16777216;
        if (amount <= 0) {
            return to;
        }
        if (amount >= 256) {
            return from;
        }
        for (; mask > 0; mask >>= 8) {
            // Weighted sum for one channel. Example: red 200 from and red 100 to at amount 64
            // gives (200*64 + 100*192) >> 8 = 125. For red the sum can pass the signed int range,
            // but the low 32 bits are still right and the mask drops the sign bits that the shift
            // brings in.
            result |= (from & mask) * amount + (to & mask) * (256 - amount) >> 8 & mask;
        }
        return result;
    }

    private static void markLoaded(int idx) {
        loadedFlags[idx] = true;
    }

    /**
     * Reads resource id through GameCanvas.getResource, so the pack that holds it must be open.
     * With prepare set it calls setRegion(frame, from, to, -1) on every frame and commits once at
     * the end.
     */
    private static TextLabel loadSprite(int id, boolean prepare, int from, int to) throws Exception {
        TextLabel sprite = new TextLabel();
        sprite.load(GameCanvas.getResource(id), 0);
        if (prepare) {
            for (int frame = 0; frame < sprite.glyphs.frameCount; frame++) {
                sprite.setRegion(frame, from, to, -1);
            }
            sprite.glyphs.commit();
        }
        return sprite;
    }

    /**
     * The slot number is also the resource id, so slot 9 always holds resource 9.
     */
    private static void loadSpriteSlot(int slot, boolean prepare) throws Exception {
        effectSprites[slot] = loadSprite(slot, prepare, 0, -1);
    }

    private static void clearSpriteSlot(int slot) {
        effectSprites[slot] = null;
    }

    private static void markDone(int idx) {
        doneFlags[idx] = true;
    }

    /**
     * Sets references to null so the storage can be reclaimed. It keeps menuCursor, menuChanged,
     * uiSprites and effectSprites slots 2, 4 and 25, and it closes the current pack. The uiSprites
     * entries must already exist, because their palettes are set to 40 here.
     */
    public static void releaseResources2()
    {
        releasePlayer();
        levelDigits = null;
        ImageCodec.byteBuffer = null;
        randomSequence = null;
        offsetTable = null;
        sparkFlags = null;
        laneA = null;
        laneB = null;
        sparkKind = null;
        sparkColor = null;
        sparkX = null;
        sparkY = null;
        sparkLife = null;
        stateStack = null;
        ImageCodec.tempShorts = null;
        decodeBuffer = null;
        effectTimers = null;
        backImage = null;
        backImage2 = null;
        backGraphics = null;
        backGraphics2 = null;
        // Assumes effectSprites has at least 26 slots.
        for (int n = 0; n < 26; ++n) {
            if (n != 2 && n != 4 && n != 25) {
                effectSprites[n] = null;
            }
        }
        ImageCodec.tempBytes = null;
        GameCanvas.releaseBuffers();
        animData = null;
        levelIndex = null;
        GameCanvas.closePack();
        uiSprites[1].glyphs.setPalette(40);
        uiSprites[0].glyphs.setPalette(40);
        stageParams = null;
        damageA = null;
        damageB = null;
        damageC = null;
        damageD = null;
        damageE = null;
        drawX = null;
        rangeA = null;
        rangeB = null;
        rangeC = null;
        rangeD = null;
        rangeE = null;
        rangeF = null;
        costShorts = null;
        leftSpriteCount = null;
        scoreB = null;
        scoreC = null;
        prevSegmentScale = null;
        if (playerUnits != null) {
            for (int n2 = 0; n2 < playerUnits.length; ++n2) {
                playerUnits[n2] = null;
            }
            playerUnits = null;
        }
        if (enemyUnits != null) {
            for (int n3 = 0; n3 < enemyUnits.length; ++n3) {
                enemyUnits[n3] = null;
            }
            enemyUnits = null;
        }
        screenX = null;
        screenY = null;
        screenWidth = null;
        logBuffer = null;
        drawQueue = null;
        historyBuffer = null;
        historyTimes = null;
        bankBytesA = null;
        bankBytesB = null;
        checkpointIds = null;
        checkpointX = null;
        checkpointY = null;
        clearSpriteSlot(mainSpriteIndex);
        nodeX = null;
        nodeY = null;
        actorTypes = null;
        stripWidths = null;
        if (hitBoxes != null) {
            for (int n4 = 0; n4 < hitBoxes.length; ++n4) {
                hitBoxes[n4] = null;
            }
            hitBoxes = null;
        }
        if (actorBoxes != null) {
            for (int n5 = 0; n5 < actorBoxes.length; ++n5) {
                actorBoxes[n5] = null;
            }
            actorBoxes = null;
        }
        objectTypeIndex = null;
        objectOffsetX = null;
        cellFlags = null;
        scriptBytesA = null;
        scriptBytesB = null;
        if (imageStrips != null) {
            for (int n6 = 0; n6 < imageStrips.length; ++n6) {
                if (imageStrips[n6] != null) {
                    for (int n7 = 0; n7 < imageStrips[n6].length; ++n7) {
                        imageStrips[n6][n7] = null;
                    }
                }
                imageStrips[n6] = null;
            }
            imageStrips = null;
        }
        bankBytesC = null;
        if (eventData != null) {
            for (int n8 = 0; n8 < eventData.length; ++n8) {
                if (eventData[n8] != null) {
                    for (int n9 = 0; n9 < eventData[n8].length; ++n9) {
                        eventData[n8][n9] = null;
                    }
                    eventData[n8] = null;
                }
            }
            eventData = null;
        }
        mapCellsD = null;
        releaseResources();
        Car.effectSprite = null;
        Car.smokeSprite = null;
        activeSprite = null;
        // Car.clearTrackData runs once for each non-null ball and once more for the player, so it
        // must be fine to call more than once.
        if (ballArray != null) {
            for (int n10 = 0; n10 < ballArray.length; ++n10) {
                if (ballArray[n10] != null) {
                    Car.clearTrackData();
                    ballArray[n10] = null;
                }
            }
        }
        if (player != null) {
            Car.clearTrackData();
            player = null;
        }
        if (compressedChunks != null) {
            for (int n11 = 0; n11 < compressedChunks.length; ++n11) {
                if (compressedChunks[n11] != null) {
                    compressedChunks[n11] = null;
                }
            }
            compressedChunks = null;
        }
        if (frameImages != null) {
            for (int n12 = 0; n12 < frameImages.length; ++n12) {
                if (frameImages[n12] != null) {
                    for (int n13 = 0; n13 < frameImages[n12].length; ++n13) {
                        frameImages[n12][n13] = null;
                    }
                    frameImages[n12] = null;
                }
            }
            frameImages = null;
        }
        if (bandTable != null) {
            for (int n14 = 0; n14 < bandTable.length; ++n14) {
                bandTable[n14] = null;
            }
            bandTable = null;
        }
        frameDelays = null;
        bankBytesD = null;
        mapCellsC = null;
        Car.segmentData = null;
        animSequences = null;
        controlPoints = null;
        animTimesX = null;
        animTimesY = null;
        animTimesZ = null;
        if (enemyUnitArray != null) {
            for (int n15 = 0; n15 < enemyUnitArray.length; ++n15) {
                enemyUnitArray[n15] = null;
            }
            enemyUnitArray = null;
        }
        routeTable = null;
        cellActivated = null;
        scriptBytesC = null;
        saveBytes = null;
        laneA2 = null;
        laneB2 = null;
        laneC = null;
        cellOffsetX = null;
        cellOffsetY = null;
        introText = null;
    }

    // --- 异步加载管理 ---
    // 每次调用执行一步, 全部完成时返回 true
    private static boolean runLoadStep() throws Exception {
        switch (activeIdx) {
            // The 7448-short decodeBuffer is also given to ImageCodec.tempShorts, so both names
            // point to the same array until something replaces one of them.
            case 0: resetGame(); releaseResources2(); decodeBuffer = new short[7448]; ImageCodec.tempShorts = decodeBuffer; break;
            case 1: loadTextResource(); break;
            case 2: prepareLevel(); break;
            // Opens pack "/2" and sets up a 14-entry pass that the next step runs.
            case 3: GameCanvas.openPack("/2"); pendingPhase = 0; levelIndex = new int[14]; levelDigits = new int[14][3]; break;
            // While pendingPhase is below 14, lowering activeIdx and then adding one at the end
            // keeps the loader on this step. That gives loadStage(0) to loadStage(13) over 14
            // calls, and the pack is closed on the 15th call.
            case 4: if(pendingPhase < 14) { loadStage(pendingPhase); activeIdx--; pendingPhase++; break; } GameCanvas.closePack(); break;
            case 7: for(int i=0;i<6;i++) loadFrames(i); break;
            // Draws item 0 of resource 0 into backImage and item 1 into backImage2, both 208x208,
            // then drops the sprite so only the two images stay.
            case 8: GameCanvas.openPack("/6"); loadSpriteSlot(0, false); effectSprites[0].glyphs.setPalette(1); backImage = Image.createImage(208, 208); backImage2 = Image.createImage(208, 208); backGraphics = backImage.getGraphics(); backGraphics2 = backImage2.getGraphics(); effectSprites[0].drawRegion(backGraphics, 0, 0, 0, 0); effectSprites[0].setItem(1); effectSprites[0].drawRegion(backGraphics2, 0, 0, 0, 0); clearSpriteSlot(0); GameCanvas.closePack(); break;
            // Pack "/7" opened here stays open through steps 10-12 and is closed in step 13.
            // hasAlphaData is true only while slot 5 loads.
            case 9: GameCanvas.openPack("/7"); loadSpriteSlot(7, false); effectSprites[7].glyphs.setPalette(2); loadSpriteSlot(3, false); effectSprites[3].glyphs.setPalette(1); ImageCodec.hasAlphaData = true; loadSpriteSlot(5, false); ImageCodec.hasAlphaData = false; effectSprites[5].glyphs.setPalette(1); break;
            case 10: loadSpriteSlot(6, false); effectSprites[6].glyphs.setPalette(1); break;
            case 11: loadSpriteSlot(8, false); effectSprites[8].glyphs.setPalette(1); break;
            case 12: loadSpriteSlot(4, true); loadSpriteSlot(1, true); loadSpriteSlot(0, true); break;
            case 13: GameCanvas.closePack(); break;
            case 17: uiSprites[0].glyphs.setPalette(40); break;
            case 18: uiSprites[1].glyphs.paletteIndex = 0; uiSprites[1].glyphs.setPalette(40); break;
            case 21: { int slot = 0; break; }
            case 24: GameCanvas.closePack(); loadTracks(); break;
            case 25: {
                // 临时把绘制目标切到 backGraphics2, 预先画好菜单背景
                Graphics saved = GameCanvas.graphics;
                // GameCanvas.graphics must be put back afterwards, or later screen drawing would
                // keep going into backImage2.
                GameCanvas.graphics = backGraphics2;
                drawBackground();
                drawTitle(113);
                drawTabs(2);
                drawMenuItems(Settings.extendedMenu ? menuItemsExtended : menuItemsBasic, -1, 36, 19);
                GameCanvas.graphics = saved;
                break;
            }
            // Returns before the increment, so activeIdx stays at 29 when the load is complete.
            case 29: logBuffer = new StringBuffer(); menuCursor = new int[10]; menuChanged = new boolean[10]; stateStack = new int[10]; return true;
            default: break;
        }
        activeIdx++; return false;
    }

    private static void loadTextResource() throws Exception {
        GameCanvas.loadText("/TEXT", 0); GameCanvas.closePack();
    }

    /**
     * Yields and sleeps 10 ms before every step, so a slow load still leaves time for other
     * threads.
     */
    private static boolean runAsyncLoadStep() throws Exception {
        Thread.yield(); Thread.sleep(10L);
        switch (activeIdx) {
            case 0: menuCursor[0] = 0; releaseResources2(); break;
            case 1:
                // Length is TrackData.table.length / 8, so that table must hold at least 16
                // entries for indices 0 and 1 to exist.
                randomSequence = new byte[TrackData.table.length / 8];
                for (int i = 0; i < 2; i++) {
                    int value = GameCanvas.abs(GameCanvas.nextRandom()) % 7;
                    boolean duplicate = false; for(int j=0; j<i; j++) if(value == randomSequence[0]) {duplicate = true; break;}
                    if(!duplicate) randomSequence[i] = (byte)value; else i--;
                }
                // Repeats the first two values alternately, for example [3, 5, 3, 5, 3, ...].
                for(int i=2; i<randomSequence.length; i++) randomSequence[i] = randomSequence[i%2];
                prepareLevel(); ImageCodec.tempShorts = new short[7448]; break;
            case 3:
                if (difficulty != 1 && difficulty != 2) loadTrack(saveData[1]); else loadTrack(saveData[1]);
                {
                    int rank = GameCanvas.randomRange(0, 100);
                    // stageParams[8] is the cut-off for the second branch: with 30 there, a rank
                    // of 12 picks branch 1 and a rank of 57 picks branch 0.
                    branchChoice = (rank < stageParams[8]) ? 1 : 0;
                    if (branchChoice == 1) initSparks(rank);
                    // stageParams 9/11/13 belong to branch 0 and 10/12/14 to branch 1.
                    if (branchChoice == 0) { colorFg = stageParams[9]; fogColor = stageParams[11]; ballsLeft = stageParams[13]; }
                    else { colorFg = stageParams[10]; fogColor = stageParams[12]; ballsLeft = stageParams[14]; }
                }
                break;
            case 10: GameCanvas.openPack("/7"); break;
            // targetC is half of saveData[0], for example car 5 gives 2, and only that item of
            // slot 13 gets its region set.
            case 11: bgColorIndex = 13; targetC = saveData[0] >> 1; loadSpriteSlot(13, false); effectSprites[13].setRegion(targetC, 0, -1, -1); break;
            // Reads the bounds of mainSpriteFrame. sceneWidth is right minus left and centerAngle
            // is bottom minus top. angleScale uses integer division: a width of 620 gives 2, and
            // any width under 310 gives 0.
            case 12: loadSpriteSlot(9, false); loadSpriteSlot(10, false); loadSpriteSlot(14, false); loadSpriteSlot(24, false); loadSpriteSlot(17, false); loadSpriteSlot(16, false); loadSpriteSlot(mainSpriteIndex, false); effectSprites[mainSpriteIndex].drawPixels(boundsArray, mainSpriteFrame, 0, 0, 0); sceneWidth = boundsArray[2] - boundsArray[0]; centerAngle = boundsArray[3] - boundsArray[1]; angleScale = sceneWidth / 310; break;
            case 13: GameCanvas.closePack(); break;
            case 14: effectSprites[9].setRegion(0, 0, -1, -1); effectSprites[9].glyphs.commit(); break;
            case 15: effectSprites[10].setRegion(0, 0, -1, -1); effectSprites[10].glyphs.commit(); break;
            case 17: effectSprites[14].setRegion(0, 0, -1, -1); effectSprites[14].glyphs.commit(); break;
            case 18: effectSprites[24].setRegion(0, 0, -1, -1); effectSprites[24].glyphs.commit(); break;
            // The same sprite gets two setRegion calls, the first with directMode on and the
            // second with it off; both must come before the single commit.
            case 19: ImageCodec.directMode = true; effectSprites[17].setRegion(0, 0, 5, -1); ImageCodec.directMode = false; effectSprites[17].setRegion(0, 6, 7, -1); effectSprites[17].glyphs.commit(); break;
            // The item prepared and selected follows branchChoice, so branch 1 shows item 1 of the
            // main sprite.
            case 20: { int branchItem = branchChoice == 0 ? 0 : 1; effectSprites[mainSpriteIndex].setRegion(branchItem, 0, -1, -1); effectSprites[mainSpriteIndex].glyphs.commit(); effectSprites[mainSpriteIndex].setItem(branchItem); break; }
            case 21: uiSprites[1].glyphs.paletteIndex = 0; GameCanvas.openPack("/7"); loadSpriteSlot(0, true); GameCanvas.closePack(); break;
            case 22: uiSprites[0].glyphs.setPalette(40); uiSprites[1].glyphs.setPalette(40); ImageCodec.tempShorts = null; break;
            // These two 18958-byte buffers exist only until step 26 sets them back to null.
            case 23: ImageCodec.tempBytes = new byte[18958]; ImageCodec.byteBuffer = new byte[18958]; activeSprite = effectSprites[17]; Car.effectSprite = effectSprites[9]; Car.smokeSprite = effectSprites[10]; break;
            case 24:
                { frameImages = new short[65 + extraSlots][][]; chunkRows = new int[65 + extraSlots][]; compressedChunks = new byte[65 + extraSlots][]; }
                break;
            case 25: updateHitBoxes(true); clearSpriteSlot(16); break;
            case 26: {
                // For each of the two random values, baseX is the value times 2 and then that plus
                // 1; for example value 3 gives spans 6 and 7.
                for (int i = 0; i < 2; i++) {
                    byte skinIndex = randomSequence[i]; int baseX = randomSequence[i] << 1;
                    effectSprites[13].setItem(skinIndex);
                    drawSpan(baseX, 13, 10, 5);
                    baseX++;
                    drawSpan(baseX, 13, 5, 5);
                }
                // Switches back to the player's item targetC before the commit, because the loop
                // left slot 13 on the last random item.
                effectSprites[13].setItem(targetC); effectSprites[13].glyphs.commit();
                Car.carSprite = effectSprites[13]; Car.wheelSprite = effectSprites[14]; ImageCodec.tempBytes = null; ImageCodec.byteBuffer = null; break;
            }
            case 27: GameCanvas.loadText("/TEXT", 1); break;
            // Pack "/2" is opened and closed inside this one step. pendingPhase is set to 0 here
            // for the two-pass step 30.
            case 28: player = new Car(0); GameCanvas.openPack("/2"); setupCar(saveData[0], player); player.carId = saveData[0]; bgColorIndex = 13; initPlayers(); initUnitArray(); GameCanvas.closePack(); animFrames = new short[2][]; pendingPhase = 0; break;
            case 29: GameCanvas.openPack("/8"); ImageCodec.tempShorts = new short[1024]; break;
            // Runs twice, loading stageParams[2] and then stageParams[3]. Only frame [0][0] of
            // each sprite is kept in animFrames, and the sprite itself is dropped.
            case 30: { TextLabel s = loadSprite(stageParams[2 + pendingPhase], true, 0, -1); animFrames[pendingPhase] = s.glyphs.frames[0][0]; pendingPhase++; if(pendingPhase < 2) { activeIdx--; break; } pendingPhase = 0; break; }
            case 31: ImageCodec.tempShorts = null; GameCanvas.closePack(); break;
            case 32: damageA = new int[5]; damageB = new int[6]; damageC = new int[6]; damageD = new int[6]; damageE = new int[5]; drawX = new int[5]; rangeA = new int[5]; rangeB = new int[5]; rangeC = new int[6]; rangeD = new int[5]; rangeE = new int[6]; rangeF = new int[6]; costShorts = new short[5]; playerUnits = new Car[5][10]; leftSpriteCount = new short[5]; enemyUnits = new Car[5][10]; screenX = new int[6]; screenY = new int[6]; screenWidth = new int[6]; scoreB = new int[6]; scoreC = new int[6]; prevSegmentScale = new int[6]; logBuffer = new StringBuffer(); drawQueue = new int[25][3]; imageStrips = new Image[2][29]; scoreTable = new int[2][29]; lineBuffer = new short[1024]; decodeBuffer = new short[992]; break;
            // pendingPhase starts at 0 from step 30, so this calls loadLevelImages(0) and then
            // loadLevelImages(1) before moving on.
            case 33: loadLevelImages(pendingPhase++); if(pendingPhase < 2) activeIdx--; break;
            // Width is half the scoreTable entry divided by scaleFactor; for example 120 with
            // scale 2 gives 30. Entries whose image is null stay 0.
            case 34: decodeBuffer = null; lineBuffer = null; stripWidths = new short[29]; for(int i=0;i<29;i++) { if(imageStrips[0][i] != null) stripWidths[i] = (short)((scoreTable[0][i] >> 1) / scaleFactor); } break;
            case 35: {
                // Points ImageCodec's canvas at frame 0 of slot 17, with maxW as its width, for
                // the text drawn next.
                ImageCodec.directMode = true; short[] framePixels = effectSprites[17].glyphs.frames[0][0]; int maxW = effectSprites[17].getCharHeight(0);
                ImageCodec.canvasPixels = framePixels; ImageCodec.canvasWidth = maxW;
                uiSprites[1].setItem(1);
                // Difficulty 3 skips this label; otherwise the panel value is 1 for difficulty 2
                // and 14 for the others.
                if(difficulty != 3) { uiSprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(26), 36, 8, 20); drawPanelText(GameCanvas.graphics, 0, difficulty == 2 ? 1 : 14, 18, 24, 0); }
                uiSprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(28), 52, 32, 20); uiSprites[0].setItem(0); drawPanelText(GameCanvas.graphics, 0, maxLevel, 38, 48, 0);
                uiSprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(saveData[1] + 28 + 1), 83, 3, 20);
                // Changes the canvas to frame 4 and draws the same text again, moved left by the
                // width read from frame 0.
                ImageCodec.canvasPixels = effectSprites[17].glyphs.frames[0][4]; ImageCodec.canvasWidth = effectSprites[17].getCharHeight(4);
                uiSprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(saveData[1] + 28 + 1), 83 - maxW, 3, 20);
                ImageCodec.directMode = false;
                // Allocated last and returned without the increment, so activeIdx stays at 35 when
                // the track load is done.
                offsetTable = new int[12][2]; effectTimers = new short[4][4];
                return true;
            }
            default: break;
        }
        activeIdx++; return false;
    }

    /**
     * Fills all 14 ball slots with new Car objects, so no slot in ballArray is null after this
     * call.
     */
    public static void initUnitArray() {
        int cnt = 14;
        ballArray = new Car[cnt];
        for(int i=0; i<cnt; i++) ballArray[i] = new Car();
    }
}
