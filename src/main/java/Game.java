import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable {
    public static Graphics graphics;
    public static DataInputStream input;
    public static boolean practice = false;
    public static boolean campaign = false;
    public static boolean resultsPending = false;
    public static boolean resume = false;
    public static int savedLevel;
    public static int retryCount;
    public static boolean finished = false;
    public static boolean newRecord = false;
    public static boolean highlight = false;
    public static boolean[] cupsWon = new boolean[5];
    public static boolean unlocked = false;
    public static int countdownStep = 0;
    public static int[] standings = new int[10];
    // each menu: title, items..., left soft key action, right soft key action; the high word of an item is its price
    public static int[][] menuTable = {{3, 22, 21}, {3, 22, 3}, {3, 4, 5, 133, 6, 7, 8, 9, 25, 3}, {32, 23, 24, 25, 3},
            {3, 3, 131075, 262147, 25, 21}, {3, 3, 131075, 327683, 720899, 25, 21},
            {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 25, 21}, {6, 11, 10, 12, 25, 21}, {6, 11, 10, 25, 21}, {3, 22, 21},
            {33, 23, 24, 25, 21}, {33, 23, 24, 25, 21}, {103, 23, 24, 25, 3}, {33, 23, 24, 25, 21},
            {33, 23, 24, 25, 21}, {3, 126, 127, 6, 7, 26, 9, 25, 3}, {3, 28, 3}};
    public static int pageIndex;
    public static int pageCount;
    public static int pageBase;
    public static long totalTime;
    public static long lastFrameTime;
    public static long prevFrameTime;
    public static int frameDelta;
    public static int stateTicks;
    public static boolean hideHud = false;
    public static int loadStep;
    public static int[] progress;
    public static int[][][] carData;
    public static int[] indicators;
    public static int rivalPalette;
    public static boolean metric;
    public static boolean soundOn;
    public static int lapNumber;
    public static int lapShown;
    public static int lastSpeed;
    public static byte lap;
    public static byte lastLap;
    public static long finishTimer;
    public static int lapDelay;
    public static int resourceId;
    public static String resourceName;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static int dataOffset;
    public static int[] resourceSizes;
    public static byte[] keyMap;
    public static short[] sinTable;
    public static int inputDelay;
    public static Image iconImage = null;
    public static Image trackImage = null;
    public static Image[] trackPreviews = null;
    public static int gameTime;
    public static byte[] textData;
    public static int frame;
    public static int heading;
    public static int steerSmooth;
    public static int steerDisplay;
    public static int lateralPos;
    public static int lateralLimit;
    public static int baseSteer = 16;
    public static int steerLimit;
    public static int baseAngle = 1000;
    public static int driftCount;
    public static int cameraHeight;
    public static int cameraDist;
    public static int angle;
    public static int cameraZ;
    public static int segIndex;
    public static int segOffset;
    public static int camX;
    public static int prevSeg;
    public static int prevOffset;
    public static int screenBase;
    public static int[] trackHeader;
    public static int screenShift;
    public static int skyLine;
    public static int skyColor;
    public static int groundColor;
    public static short[] roadSlice;
    public static int roadWidth;
    public static short[] stripData;
    public static short[] stripEnds = new short[40];
    public static int trackSpan;
    public static int trackHalf;
    public static byte trackLanes;
    public static int shoulder;
    public static int laneWidth;
    public static int laneOffset;
    public static int leftLanes;
    public static int rightLanes;
    public static int flagHigh;
    public static int flagLow;
    public static int segmentCount;
    public static byte[] segmentX;
    public static byte[] segmentY;
    public static byte[] segmentTypes;
    public static short objectTypeCount;
    public static byte[] partCounts;
    public static short[][][] partShapes;
    public static int[] partStart;
    public static byte[][] leftSigns;
    public static byte[][] rightSigns;
    public static int[] sceneryId;
    public static int[] sceneryX;
    public static int[] sceneryY;
    public static byte[] sceneryAltA;
    public static byte[] sceneryAltB;
    public static short signCount;
    public static byte[] signKind;
    public static short[] signPos;
    public static short[] segmentCode;
    public static int extraCount;
    public static short[] extraValues;
    public static int slotCount;
    public static int[] slotSegment;
    public static int[] slotLateral;
    public static int[] slotDepth;
    public static int[] slotHeight;
    public static int[] slotDx;
    public static int[] slotDz;
    public static int[] slotDy;
    public static short[] slotSpriteCount;
    public static short[][] slotSpriteIds;
    public static int[][] slotSpriteDepth;
    public static int clipTop;
    public static int[] leftX;
    public static int[] topY;
    public static int[] leftScale;
    public static int[] rightX;
    public static int[] bottomY;
    public static int[] rightScale;
    public static int signDistance;
    public static int objectCount;
    public static int[] objectColors;
    public static short[] objectWidths;
    public static short[] objectHeights;
    public static int roadColorA;
    public static int roadColorB;
    public static int roadColorAlt;
    public static int roadColorAltB;
    public static int edgeColor;
    public static int wallScale;
    public static int wallScaleNum;
    public static int roofHeight;
    public static int[] sliceKind;
    public static int[] screenLeft;
    public static int[] screenRight;
    public static int[] screenTop;
    public static int[] screenBottom;
    public static int score;
    public static int raceScore = 0;
    public static int penalty = 0;
    public static int bonusA;
    public static int offRoadTime;
    public static int crashCount;
    public static Racer player;
    public static Racer[] rivals;
    public static int lapProgress;
    public static int curvePush;
    public static byte racerCount;
    public static byte rank;
    public static byte lastRank;
    public static int avgTime;
    public static int avgCount;
    public static int avgSum;
    public static byte levelCount;
    public static int countdownTime;
    public static boolean playerFrozen;
    public static int frozenTime;
    public static short[] entityType = new short[39];
    public static boolean[] entityDone = new boolean[39];
    public static byte[] entityPalette = new byte[39];
    public static int[] entityAux = new int[39];
    public static int[] entityAnim = new int[39];
    public static int[] entityFrame = new int[39];
    public static int[] entityTick = new int[39];
    public static boolean hudDirty = true;
    public static int lastKeys = 0;
    public static int keysDown = 0;
    public static int keys = 0;
    public static int keysReleased = 0;
    public static int[] savedState = new int[8];
    public static int[] savedMenu = new int[8];
    public static int[] savedSel = new int[8];
    public static int[] savedPage = new int[8];
    public static int stackTop = -1;
    public static int menuId;
    public static int menuSel;
    public static int menuScroll;
    public static int[] menuItems;
    public static boolean pendingIntro = false;
    public static int detailLevel;
    // pi in 16.16 fixed point
    public static int fullCircle = 205887;
    public static int halfCircle = fullCircle >> 1;
    public static int sinKey = -1;
    public static int sinValue = -1;
    public static byte[] saveBuffer = new byte[472];
    public static boolean selectPulse = false;
    public static Sound[] sounds;
    public static boolean soundLoop;
    public static int playingSound = 0;
    public static int cacheBytes = 0;
    public static int cacheHead;
    public static int cacheCount;
    public static byte[][] spriteCache = new byte[25][];
    public static int[] cacheKeys = new int[100];
    public static short[][] cachedPixels = new short[100][];
    public static int[] spriteRows = new int[25];
    public static byte[][] spriteWidths = new byte[25][];
    public static byte[][] spriteHeights = new byte[25][];
    public static byte[][] framePartCounts = new byte[25][];
    public static short[][] framePartStart = new short[25][];
    public static byte[][] frameParts = new byte[25][];
    public static byte[][] animFrameCounts = new byte[25][];
    public static short[][] animFrameStart = new short[25][];
    public static byte[][] animFrameData = new byte[25][];
    public static short[][][] palettes = new short[25][][];
    public static int[] paletteCount = new int[25];
    public static int variant;
    public static short[] pixelFormat = new short[25];
    public static byte[][] pixelData = new byte[25][];
    public static short[][] pixelOffsets = new short[25][];
    public static int dimLevel;
    public static int shadeLevel;
    public static boolean useFlags = false;
    public static int[] flipMasks = new int[]{0, 8192, 16384, 24576, 270, 8282, 16474, 90};
    public static int textWidth = -1;
    public static int textHeight;
    public static int textStart = -1;
    public static int textEnd = -1;
    public static boolean measuring = false;
    public static byte[] charMap = null;
    public static int state;
    public static boolean resumePending;
    public static Random random;
    public static int randomValue;
    public static long frameStart;
    public static int bonusTimer = 0;
    public static int comboIndex;
    public static boolean cheatEnabled;
    public static int raceTime;
    public static int[] lapTimes = new int[7];
    public static int trackIndex = 0;
    public static int raceClass = 0;
    public static int selectedCar = 0;
    public static boolean countdownHold = false;
    public static int[][] medalLimits = new int[][]{{0, 99, 99, 99}, {2, 99, 99, 99}, {4, 99, 99, 99}};
    public static int distance = 0;
    public static int[] bestTimes;
    public static int[] bestScores;
    public static byte[] achievements;
    public static boolean quickRace = false;
    public static int introStage = 0;
    public static boolean careerActive = false;
    public static DirectGraphics directGraphics = null;
    public static DirectGraphics pixelDraw = null;

    public static final void shuffleStandings() {
        for(int i = 0; i < 10; i++) {
            standings[i] = 72 + i;
        }

        for(int i = 0; i < 10; i++) {
            int swap = randomInRange(0, 10, -1);
            int tmp = standings[i];
            standings[i] = standings[swap];
            standings[swap] = tmp;
        }

        int playerName = 72 + progress[0];

        for(int i = 0; i < 5; i++) {
            if(highlight && rank == i) {
                standings[i] = playerName;
            } else if(standings[i] == playerName) {
                standings[i] = standings[9];
            }
        }
    }

    public static final int allocEntity(int slot) {
        if(slot < 0) {
            for(int i = 19; i < 39; i++) {
                if(entityType[i] == 0) {
                    slot = i;
                    break;
                }
            }
        }

        entityType[slot] = -1;
        entityPalette[slot] = 0;
        entityDone[slot] = false;
        entityPalette[slot] = 0;
        entityAux[slot] = 0;
        entityAnim[slot] = 0;
        entityFrame[slot] = 0;
        entityTick[slot] = 0;
        return slot;
    }

    public static final void playEntity(int slot, int x, int y) {
        playEntityAt(slot, x, y, 0, 0);
    }

    public static final void playEntityAt(int slot, int x, int y, int scale, int flags) {
        if(entityType[slot] >= 0 && entityType[slot] < 25) {
            variant = entityPalette[slot];
            dimLevel = scale;
            shadeLevel = scale;
            drawAnimFrame(entityType[slot], entityAnim[slot], entityFrame[slot], x, y, flags);
            dimLevel = 0;
            shadeLevel = 0;
            variant = 0;
            entityTick[slot]++;
            int duration;
            if((duration = frameDuration(entityType[slot], entityAnim[slot], entityFrame[slot])) != 0 && duration <= entityTick[slot]) {
                entityTick[slot] = 0;
                if(entityFrame[slot] + 1 >= (animFrameCounts[entityType[slot]][entityAnim[slot]] & 0xff)) {
                    entityFrame[slot] = 0;
                    entityDone[slot] = true;
                    return;
                }
                entityFrame[slot]++;
            }
        }
    }

    public static final void setEntitySeq(int slot, int anim) {
        if(entityAnim[slot] != anim) {
            entityAnim[slot] = anim;
            entityDone[slot] = false;
            entityFrame[slot] = 0;
            entityTick[slot] = 0;
        }
    }

    public static final void setEntityFrame(int slot, int frameIndex) {
        entityTick[slot] = 0;
        entityFrame[slot] = frameIndex;
    }

    public static final void drawHud() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        if(hudDirty) {
            graphics.fillRect(0, 0, 128, 18);
            graphics.setColor(0);
            graphics.fillRect(0, 110, 128, 18);
            drawScaledSprite((short)17, 1, 2, 121, 0, 0, 0);
            drawThreeDigits(player.speed * (metric?36:22) * 2 / 2560, 68, 114, 6, 1);
            drawText(metric?"KM/H":"MPH", 100, 116, 20);
            drawText(getText(107), 45, 1, 20);
            drawText(getText(110), 45, 9, 20);
            lapShown = -1;
            lastRank = -1;
            lastLap = -1;
            lastSpeed = -1;
            hudDirty = false;
            if(practice) {
                drawText("-/-", 85, 1, 20);
                drawText("-/-", 85, 9, 20);
            }
        }

        int activeRivals = 0;

        for(int i = 0; i < racerCount; i++) {
            if(Racer.aiTable[i][4] > 0) {
                activeRivals++;
            }
        }

        graphics.setColor(0);
        graphics.fillRect(2, 1, 40, 18);
        drawTimeAndLap();
        if(!practice && rank != lastRank) {
            graphics.fillRect(85, 1, 30, 7);
            drawText("" + getText(118 + rank) + "/" + (activeRivals + 1), 126, 1, 24);
            lastRank = rank;
        }

        if(!practice && lap != lastLap) {
            byte shownLap = lap;
            if(lap > 3) {
                shownLap = 3;
            }

            graphics.fillRect(85, 9, 30, 7);
            drawText(getText(108) + " " + (lap == 0?1:(int)shownLap) + "/3", 126, 9, 24);
            lastLap = lap;
        }

        if(lapNumber != lapShown) {
            lapShown = lapNumber;
        }

        graphics.setClip(0, 0, 128, 128);
        if(player.speed != lastSpeed) {
            drawThreeDigits(player.speed * (metric?36:22) * 2 / 2560, 68, 114, 6, 1);
            lastSpeed = player.speed;
        }
    }

    public static final boolean drawThreeDigits(int value, int x, int y, int spacing, int digitOffsetY) {
        if(value >= 0 && value <= 999) {
            int hundreds = value / 100;
            int tens = value / 10 % 10;
            int ones = value % 100 % 10;
            drawSprite((short)2, 10, x, y, 0);
            drawSprite((short)2, 11 + hundreds, x + 6, y + digitOffsetY, 0);
            drawSprite((short)2, 11 + tens, x + 6 + spacing, y + digitOffsetY, 0);
            drawSprite((short)2, 11 + ones, x + 6 + spacing * 2, y + digitOffsetY, 0);
            return true;
        }
        return false;
    }

    public static final boolean drawTimeAndLap() {
        if(!practice) {
            drawTime(raceTime + lapTimes[lap], 2, 1, 0);
        } else {
            drawText("--:--.--", 2, 1, 0);
        }

        byte shownLap = lap;
        if(!practice && shownLap > 3) {
            shownLap = 3;
        }

        drawTime(lapTimes[shownLap], 2, 8, 0);
        return true;
    }

    public static final void drawTime(int millis, int x, int y, int flags) {
        drawNumber(2, millis / 1000 / 60, 11, x, y, flags);
        drawText(":", x + 12 - 1, y + 7, 36);
        drawNumber(2, millis / 1000 % 60, 11, x + 14, y, flags);
        drawText(".", x + 24 + 1, y + 7, 36);
        drawNumber(2, millis % 1000 / 10, 11, x + 28, y, flags);
    }

    public static final void drawNumber(int sprite, int value, int firstDigit, int x, int y, int flags) {
        if(value >= 0 && value <= 99) {
            drawSprite((short)sprite, firstDigit + value / 10, x, y, flags);
            drawSprite((short)sprite, firstDigit + value % 10, x + 6, y, flags);
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            keys = 1 << keyMap[Math.abs(keyCode)];
        } catch (Exception e) {
        }
    }

    public final void keyRepeated(int keyCode) {
        try {
            keys = 1 << keyMap[Math.abs(keyCode)];
        } catch (Exception e) {
        }
    }

    public final void keyReleased(int keyCode) {
        try {
            int bit = 1 << keyMap[Math.abs(keyCode)];
            if((lastKeys & bit) != 0) {
                keys &= ~bit;
            } else {
                keysReleased |= bit;
            }
        } catch (Exception e) {
        }
    }

    public static final void clearKeys() {
        lastKeys = 0;
        keysDown = 0;
        keys = 0;
    }

    public static final void loadCar(int carId, Racer racer, boolean isPlayer) {
        openPak("/CAR.pak");
        seekPak(carId);
        racer.setPosition(0, 0);

        try {
            input.read();
            input.read();

            for(int i = 0; i <= 4; i++) {
                int value;
                if((value = input.read() & 0xff) > 127) {
                    value = -(256 - value);
                }
                racer.rates[i] = value << 7;
            }

            for(int i = 0; i <= 4; i++) {
                int value = input.read() & 0xff;
                racer.speeds[i] = (value * 2560 + 36) / 36;
            }

            racer.stats = new short[12];
            racer.stats[0] = (short)((input.read() & 0xff) * 10);
            racer.stats[1] = (short)((input.read() & 0xff) * 10);
            racer.stats[2] = (short)((input.read() & 0xff) * 100 * 2 / 3);
            racer.stats[3] = (short)((input.read() & 0xff) * 100 * 2 / 3);
            racer.stats[4] = (short)(input.read() & 0xff);
            racer.stats[5] = (short)((input.read() & 0xff) * 10 * 2 / 3);
            racer.stats[6] = (short)((input.read() & 0xff) * 10 * 2 / 3);
            racer.stats[7] = (short)(input.read() & 0xff);
            racer.stats[8] = (short)(input.read() & 0xff);
            racer.stats[9] = (short)(input.read() & 0xff);
            racer.stats[10] = (short)(input.read() & 0xff);
            racer.stats[11] = (short)(input.read() & 0xff);
            input.skip(9L);
            input.skip(192L);
        } catch (Exception e) {
        }

        closePak();
    }

    public static final int loadSpriteSet(int entry, int slot) {
        openPak("/SPRITE1.pak");
        byte[] data = readPakEntry(entry);
        closePak();
        loadSprite((short)slot, data);
        System.gc();
        return 1;
    }

    public static final void freeSprite(int slot) {
        if(slot == 0) {
            return;
        }
        if(slot == 17) {
            return;
        }

        spriteWidths[slot] = null;
        spriteHeights[slot] = null;
        framePartCounts[slot] = null;
        framePartStart[slot] = null;
        frameParts[slot] = null;
        animFrameCounts[slot] = null;
        animFrameStart[slot] = null;
        animFrameData[slot] = null;
        palettes[slot] = null;
        pixelData[slot] = null;
        pixelOffsets[slot] = null;
        spriteCache[slot] = null;
        cacheBytes = 0;

        for(int i = 0; i < cacheCount; i++) {
            int entry = (cacheHead + i) % 100;
            int owner;
            if((owner = cacheKeys[entry] & 0xff) != slot) {
                int module = cacheKeys[entry] >> 24 & 0xff;
                if(spriteWidths[owner] != null) {
                    for(int shade = 0; shade < 3; shade++) {
                        for(int pal = 0; pal < 7; pal++) {
                            spriteCache[owner][module + shade * spriteRows[owner] * 7 + pal * spriteRows[owner]] = -1;
                        }
                    }
                }
            }
            cachedPixels[entry] = null;
        }

        cacheHead = 0;
        cacheCount = 0;
    }

    public static final void loadStage(int stage) {
        switch(stage) {
        case 0:
            return;
        case 1:
            return;
        case 2:
            if(state == 1) {
                loadSpriteSet(1, 0);
                openPak("/SPRITE1.pak");
                charMap = readPakEntry(10);
                keyMap = readPakEntry(11);
                readPakEntry(12);
                closePak();
                return;
            }
            break;
        case 3:
            openPak("/TEXT.pak");
            textData = readPakEntry(0);
            closePak();
            return;
        case 4: {
            openPak("/SPRITE1.pak");
            byte[] data = readPakEntry(20);
            iconImage = Image.createImage(data, 0, data.length);
            closePak();
            return;
        }
        case 5:
            loadCarData();
            return;
        case 6:
            loadTrackPreviews();
            return;
        case 7:
            loadSpriteSet(7, 20);
            allocEntity(20);
            entityType[6] = 20;
            return;
        case 8:
            loadSpriteSet(16, 21);
            return;
        case 9:
            sinTable = new short[2048];
            for(int i = 0; i < 2048; i++) {
                int value = i * fullCircle * 2 / 2048;
                sinTable[i] = (short)(sinFixed(value) >> 1);
            }
            loadSpriteSet(9, 24);
            return;
        case 10:
            loadSpriteSet(5, 17);
            entityType[4] = 17;
            break;
        default:
            break;
        }
    }

    public static final void freeCarData() {
        freeSprite(24);

        for(int i = 0; i < 10; i++) {
            if(carData[i] != null && carData != null) {
                for(int j = 0; j < carData[i].length; j++) {
                    carData[i][j] = null;
                }
            }
            carData[i] = null;
        }

        carData = null;
        System.gc();
    }

    public static final void loadTrackPreviews() {
        openPak("/SPRITE1.pak");
        trackPreviews = new Image[3];

        for(int i = 0; i < 3; i++) {
            byte[] data = readPakEntry(13 + i);
            trackPreviews[i] = Image.createImage(data, 0, data.length);
        }

        closePak();
    }

    public static final void freeTrackPreviews() {
        if(trackPreviews == null) {
            return;
        }
        for(int i = 0; i < 3; i++) {
            trackPreviews[i] = null;
        }
        trackPreviews = null;
        System.gc();
    }

    public static final void freeTrackImage() {
        if(trackImage != null) {
            trackImage = null;
            System.gc();
        }
    }

    public static final void loadCarData() {
        carData = new int[10][][];
        openPak("/CAR.pak");

        for(int i = 0; i < 10; i++) {
            carData[i] = new int[34][];
            seekPak(i);

            try {
                input.skip(24L);
                carData[i][0] = new int[6];
                carData[i][0][0] = readShort();
                carData[i][0][1] = input.read() & 0xff;
                carData[i][0][2] = input.read() & 0xff;
                carData[i][0][3] = input.read() & 0xff;
                carData[i][0][4] = readShort();
                carData[i][0][5] = readShort();
            } catch (Exception e) {
            }
        }

        closePak();
    }

    public static final boolean menuEnabled() {
        boolean enabled = false;
        if(state != 5) {
            enabled = true;
        } else if(menuId == 4) {
            if(menuSel - 1 <= retryCount) {
                enabled = true;
            } else if(finished && !campaign) {
                enabled = true;
            }
        } else if(menuId == 6) {
            if((menuSel & 1) == 1) {
                enabled = true;
            } else {
                enabled = cupsWon[(menuSel - 1) / 2];
            }
        } else {
            enabled = true;
        }

        return enabled;
    }

    public static final void drawStatusLine(int leftText, int rightText) {
        drawText(menuEnabled()?getText(leftText):getText(3), 7, 127, 36);
        drawText(getText(rightText), 121, 127, 40);
    }

    public static final void pushMenu() {
        stackTop++;
        savedState[stackTop] = state;
        savedMenu[stackTop] = menuId;
        savedSel[stackTop] = menuSel;
        savedPage[stackTop] = menuScroll;
        menuSel = 1;
        stateTicks = 0;
    }

    public static final void popMenu() {
        if(stackTop <= -1) {
            return;
        }

        state = savedState[stackTop];
        if(savedMenu[stackTop] >= 0) {
            openMenu(savedMenu[stackTop], savedSel[stackTop]);
            menuScroll = savedPage[stackTop];
        }

        stackTop--;
        stateTicks = 0;
    }

    public static final String menuText(int item) {
        if(item == 11) {
            return getText(11) + " " + getText(15 + (metric?0:1));
        }
        if(item == 10) {
            return getText(10) + " " + getText(13 + (soundOn?1:0));
        }
        return getText(item);
    }

    private static void openMenu(int id, int selection) {
        stateTicks = 0;
        menuId = id;
        menuSel = selection;
        menuScroll = 0;
        pageIndex = 0;
        menuItems = menuTable[id];
    }

    private static void drawMenuItems(int centerY) {
        int top = centerY - (menuItems.length - 3) * 12 / 2;
        if((menuItems[0] & 0xffff) != 3) {
            top += 10;
            variant = 0;
            drawWrappedText(menuText(menuItems[0] & 0xffff), 64, top - 20, 118, 17);
            variant = 0;
        }

        top -= 9;
        int row = 1;

        for(int i = 1; i <= menuItems.length - 3; i++) {
            int item;
            if(((item = menuItems[i]) & 0xffff) == 3) {
                return;
            }

            String label = menuText(item & 0xffff);
            if(menuSel == i) {
                entityType[4] = 17;
                setEntitySeq(4, 1);
                playEntity(4, (128 - label.length() * 6) / 2 - (menuItems == menuTable[7]?0:1), top + row * 12 + 4 - 1);
                variant = 1;
            }

            drawText(label, 64, top + row * 12, 17);
            variant = 0;
            row++;
        }
    }

    private static void updateMenu() {
        int itemCount;
        switch(menuId) {
        case 6:
            itemCount = menuItems.length - 3;
            break;
        case 16:
            itemCount = menuItems.length - 3;
            break;
        default:
            itemCount = menuItems.length - 3;
            break;
        }

        if((keysDown & 6) != 0) {
            stateTicks = 1;
            if(menuId != 6 && menuId != 5 && menuId != 4) {
                if((keysDown & 2) != 0) {
                    menuSel--;
                    if(menuSel <= 0) {
                        menuSel = itemCount;
                    }
                } else {
                    menuSel++;
                    if(menuSel > itemCount) {
                        menuSel = 1;
                    }
                }
            }
        } else if((keysDown & 0x18) != 0 && (!campaign || menuId != 4)) {
            stateTicks = 1;
            if((keysDown & 8) != 0) {
                menuSel--;
                if(menuSel <= 0) {
                    menuSel = itemCount;
                }
            } else {
                menuSel++;
                if(menuSel > itemCount) {
                    menuSel = 1;
                }
            }

            if(menuId == 6) {
                progress[0] = menuSel - 1;
            }
        }

        if((keysDown & 0x200) != 0) {
            if(menuId == 9) {
                stateTicks = 0;
                pageIndex++;
                if(pageIndex >= pageCount) {
                    pageIndex = 0;
                }
                return;
            }

            if(pageIndex == 0 && menuEnabled()) {
                runAction(menuItems[menuItems.length - 2]);
                if((menuItems[menuItems.length - 2] & 0xffff) == 25) {
                    playSound(3);
                    return;
                }
            }
        } else {
            if((keysDown & 0x100) != 0) {
                if(menuId == 4) {
                    saveRecord(1);
                }
                runAction(menuItems[menuItems.length - 1]);
                return;
            }

            if((keysDown & 0x80) != 0) {
                if(menuId == 4 && menuEnabled()) {
                    playSound(3);
                    claimMedal(selectedCar + 3 + 12);
                    progress[1] = menuSel - 1;
                    freeCarData();
                    menuId = -1;
                    randomInRange(0, 3, -1);
                    drawLoading(0, 3);
                    state = 7;
                    return;
                }

                if(menuId == 6 && menuEnabled() || menuId == 12) {
                    runAction(25);
                    return;
                }

                runAction(menuItems[menuSel]);
                if((menuItems[menuItems.length - 2] & 0xffff) == 25) {
                    playSound(3);
                }
            }
        }
    }

    private static void runAction(int action) {
        if((action & 0xffff) == 3) {
            return;
        }

        // the high word holds the price of a locked item
        if((action >> 16) * 100 > score && (campaign || !careerActive)) {
            return;
        }

        int id;
        done: {
            goBack: {
                switch(id = action & 0xffff) {
                case 4:
                    pushMenu();
                    openMenu(6, 1);
                    quickRace = true;
                    campaign = false;
                    practice = false;
                    break done;
                case 5:
                    pushMenu();
                    if(resume) {
                        selectedCar = savedLevel;
                        openMenu(4, 1);
                    } else {
                        openMenu(6, 1);
                    }
                    quickRace = false;
                    campaign = true;
                    practice = false;
                    break done;
                case 6:
                    pushMenu();
                    if(menuId == 2) {
                        openMenu(7, 1);
                        break done;
                    }
                    openMenu(8, 1);
                    break done;
                case 7:
                    pageBase = 0;
                    pageCount = 6;
                    pageIndex = 0;
                    pushMenu();
                    openMenu(9, 1);
                    playSound(3);
                    break done;
                case 8:
                    pageBase = 6;
                    pageCount = 10;
                    pageIndex = 0;
                    pushMenu();
                    openMenu(9, 1);
                    playSound(3);
                    break done;
                case 9:
                    pushMenu();
                    openMenu(10, 2);
                    stopSounds();
                    break done;
                case 10:
                    stateTicks = 0;
                    soundOn = !soundOn;
                    if(!soundOn) {
                        stopSounds();
                    }
                    break done;
                case 11:
                    stateTicks = 0;
                    metric = !metric;
                    break done;
                case 12:
                    pushMenu();
                    openMenu(14, 2);
                    break done;
                case 21:
                    break goBack;
                case 23:
                    switch(menuId) {
                    case 10:
                        saveRecord(1);
                        state = -1;
                        return;
                    case 11:
                        stackTop = -1;
                        progress[2] = -1;
                        state = 15;
                        if(campaign) {
                            shuffleStandings();
                        }
                        freeTrackImage();
                        quickRace = false;
                        return;
                    case 13:
                        popMenu();
                        popMenu();
                        state = 10;
                        return;
                    case 14:
                        metric = true;
                        score = 0;
                        for(int i = 0; i < 84; i++) {
                            progress[i] = 0;
                        }
                        for(int i = 0; i < 12; i++) {
                            bestTimes[i] = 0;
                            bestScores[i] = 0;
                        }
                        for(int i = 0; i < 25; i++) {
                            achievements[i] = 0;
                        }
                        careerActive = false;
                        resume = false;
                        finished = false;
                        retryCount = 0;
                        savedLevel = 0;
                        for(int i = 0; i < cupsWon.length; i++) {
                            cupsWon[i] = false;
                        }
                        saveRecord(1);
                        popMenu();
                        return;
                    default:
                        break;
                    }
                    break;
                case 24:
                    break;
                case 25:
                    switch(menuId) {
                    case 4:
                        progress[1] = menuSel - 1;
                        claimMedal(menuSel - 1);
                        stopSounds();
                        freeCarData();
                        menuId = -1;
                        randomInRange(0, 3, -1);
                        drawLoading(0, 3);
                        state = 7;
                        break;
                    case 6:
                        progress[0] = menuSel - 1;
                        claimMedal(menuSel - 1 + 3 + 12);
                        pushMenu();
                        openMenu(4, 1);
                        break;
                    case 12:
                        if(menuSel == 1) {
                            state = 10;
                            return;
                        }
                        stackTop = -1;
                        progress[2] = -1;
                        state = 15;
                        if(campaign) {
                            shuffleStandings();
                        }
                        freeTrackImage();
                        return;
                    default:
                        runAction(menuItems[menuSel]);
                        break;
                    }
                    break done;
                case 26:
                    pushMenu();
                    openMenu(11, 2);
                    break done;
                case 27:
                    stopSounds();
                    freeCarData();
                    randomInRange(0, 3, -1);
                    drawLoading(0, 3);
                    state = 7;
                    break done;
                case 28:
                    loadStep = 0;
                    stackTop = -1;
                    if(campaign) {
                        if((resume || !finished) && score < 1000000) {
                            openMenu(2, 1);
                            pushMenu();
                            openMenu(4, 1);
                            break done;
                        }
                        score = 0;
                        for(int i = 0; i < 84; i++) {
                            progress[i] = 0;
                        }
                        for(int i = 0; i < 12; i++) {
                            bestTimes[i] = 0;
                            bestScores[i] = 0;
                        }
                        for(int i = 0; i < 25; i++) {
                            achievements[i] = 0;
                        }
                        careerActive = true;
                        finished = true;
                        retryCount = 0;
                        savedLevel = 0;
                        saveRecord(1);
                        state = 11;
                        introStage = 0;
                    } else {
                        openMenu(2, 1);
                    }
                    progress[2] = -1;
                    break done;
                case 126:
                    resumePending = false;
                    hudDirty = true;
                    pendingIntro = true;
                    break goBack;
                case 127:
                    pushMenu();
                    openMenu(13, 2);
                    break done;
                case 133:
                    pushMenu();
                    openMenu(6, 1);
                    quickRace = false;
                    campaign = false;
                    practice = true;
                    break done;
                default:
                    break done;
                }

                switch(menuId) {
                case 3:
                    soundOn = id == 23;
                    state = 4;
                    playSound(0);
                    break;
                case 10:
                case 11:
                case 13:
                case 14:
                    popMenu();
                    return;
                default:
                    openMenu(2, 1);
                    break;
                }
                break done;
            }

            if(menuId == 4) {
                stopSounds();
            }
            popMenu();
        }

        if((id & 0xffff) == 25) {
            playSound(3);
        }
    }

    public static final String getText(int index) {
        short id = (short)index;
        short start = -1;
        short length = 0;
        short count = 0;

        for(short pos = 0; pos < textData.length; pos++) {
            if(start == -1 && count == id) {
                start = pos;
            }

            if(count == id + 1 || pos == textData.length - 1) {
                length = (short)(pos - start);
                break;
            }

            if(textData[pos] == 0) {
                count++;
            }
        }

        String text = new String();

        for(short pos = start; pos < start + length; pos++) {
            text = text + (char)(textData[pos] & 0xff);
        }

        // '~' is replaced by the application version
        if(text.indexOf("~") != -1) {
            text = text.substring(0, text.indexOf("~")) + GloftMORA.instance.getAppProperty("MIDlet-Version") + text.substring(text.indexOf("~") + 1, text.length());
        }

        return text;
    }

    public static final void loadTrack(int track) {
        openPak("/TRACK.pak");
        seekPak(track);
        trackHeader = new int[6];

        try {
            trackHeader[0] = input.read();
            skyColor = readInt();
            groundColor = readInt();
            trackSpan = readShort() * 1 / 2;
            trackHalf = readShort() * 1 / 2;
            readShort();
            trackLanes = (byte)((byte)input.read() & 0x7f);
            byte laneFlags = (byte)input.read();
            shoulder = trackSpan * 16 / 100;
            laneWidth = (trackSpan - shoulder << 1) / trackLanes;
            if(trackLanes == 2) {
                laneOffset = -laneWidth;
            } else if(trackLanes == 3) {
                laneOffset = -laneWidth - (laneWidth >> 1);
            } else if(trackLanes == 4) {
                laneOffset = -2 * laneWidth;
            }

            laneOffset += laneWidth / 2;
            flagHigh = (byte)((laneFlags & 0xf0) >>> 4) & 0xf;
            flagLow = (byte)(laneFlags & 0xf);
            leftLanes = 0;
            rightLanes = 0;

            for(int i = 0; i < trackLanes; i++) {
                if((flagLow >> i & 1) == 1) {
                    leftLanes++;
                }
            }

            for(int i = 0; i < trackLanes; i++) {
                if(((flagLow & ~flagHigh) >> i & 1) == 1) {
                    rightLanes++;
                }
            }

            segmentCount = readShort();
            segmentX = new byte[segmentCount];
            segmentY = new byte[segmentCount];
            segmentTypes = new byte[segmentCount];

            for(int i = 0; i < segmentCount; i++) {
                segmentX[i] = (byte)(input.read() << 2);
                segmentY[i] = (byte)(input.read() << 2);
                segmentTypes[i] = (byte)input.read();
            }

            roadColorA = readInt();
            roadColorB = readInt();
            roadColorAlt = readInt();
            roadColorAltB = readInt();
            edgeColor = readInt();
            roofHeight = readShort();
            wallScaleNum = readShort();
            wallScale = readShort() * 1 / 2;
            signDistance = readShort() * 2 / 3;
            readShort();
            readShort();
            readShort();
            objectCount = readShort();
            if(objectCount != 0) {
                objectColors = new int[objectCount];
                objectWidths = new short[objectCount];
                objectHeights = new short[objectCount];

                for(int i = 0; i < objectCount; i++) {
                    objectColors[i] = readInt();
                    objectWidths[i] = (short)(readShort() * 1 / 2);
                    objectHeights[i] = readShort();
                }
            } else {
                objectColors = null;
                objectWidths = null;
                objectHeights = null;
            }

            short sceneryCount;
            sceneryId = new int[sceneryCount = readShort()];
            sceneryX = new int[sceneryCount];
            sceneryY = new int[sceneryCount];
            sceneryAltA = new byte[sceneryCount];
            sceneryAltB = new byte[sceneryCount];
            leftSigns = new byte[sceneryCount][];
            rightSigns = new byte[sceneryCount][];

            for(int i = 0; i < sceneryCount; i++) {
                byte leftA = (byte)input.read();
                byte leftB = (byte)input.read();
                byte rightA = (byte)input.read();
                byte rightB = (byte)input.read();
                if(leftA != -1) {
                    leftSigns[i] = new byte[3];
                    leftSigns[i][1] = leftA;
                    leftSigns[i][2] = leftB;
                }

                if(rightA != -1 || rightB != -1) {
                    rightSigns[i] = new byte[3];
                    rightSigns[i][1] = rightA;
                    rightSigns[i][2] = rightB;
                }

                sceneryId[i] = readShort();
                sceneryX[i] = readShort();
                sceneryY[i] = readShort() * 1 / 2;
                sceneryAltA[i] = (byte)input.read();
                sceneryAltB[i] = (byte)input.read();
                sceneryX[i] = sceneryX[i] * 640 * 512 / 12800;
            }

            objectTypeCount = readShort();
            partCounts = new byte[objectTypeCount];
            partShapes = new short[objectTypeCount][][];
            partStart = new int[objectTypeCount];

            for(int i = 0; i < objectTypeCount; i++) {
                partCounts[i] = (byte)input.read();
                partShapes[i] = new short[partCounts[i]][];
                partStart[i] = readShort();

                for(int j = 0; j < partCounts[i]; j++) {
                    byte kind;
                    if((kind = (byte)input.read()) == 0) {
                        partShapes[i][j] = new short[4];
                        partShapes[i][j][0] = (short)kind;
                        partShapes[i][j][1] = (short)input.read();
                        partShapes[i][j][2] = (short)input.read();
                        partShapes[i][j][3] = (short)input.read();
                    } else if(kind == 1) {
                        partShapes[i][j] = new short[5];
                        partShapes[i][j][0] = (short)kind;
                        partShapes[i][j][1] = (short)(readShort() * 1 / 2);
                        partShapes[i][j][2] = readShort();
                        partShapes[i][j][3] = (short)(readShort() * 1 / 2);
                        partShapes[i][j][4] = readShort();
                    } else if(kind == 4) {
                        partShapes[i][j] = new short[3];
                        partShapes[i][j][0] = (short)kind;
                        partShapes[i][j][1] = readShort();
                        partShapes[i][j][2] = (short)(readShort() * 1 / 2);
                    } else if(kind == 3) {
                        partShapes[i][j] = new short[5];
                        partShapes[i][j][0] = (short)kind;
                        partShapes[i][j][1] = (short)(readShort() * 1 / 2);
                        partShapes[i][j][2] = readShort();
                        partShapes[i][j][3] = (short)(readShort() * 1 / 2);
                        partShapes[i][j][4] = readShort();
                    }
                }
            }

            signCount = readShort();
            signKind = new byte[signCount];
            signPos = new short[signCount];

            for(int i = 0; i < signCount; i++) {
                signKind[i] = (byte)input.read();
                signPos[i] = (short)(readShort() * 1 / 2);
            }

            segmentCode = new short[segmentCount];

            for(int i = 0; i < segmentCount; i++) {
                segmentCode[i] = readShort();
            }

            racerCount = (byte)input.read();
            Racer.aiTable = new int[racerCount + 2][];

            for(int i = 0; i < racerCount + 2; i++) {
                Racer.aiTable[i] = new int[7];
            }

            for(int i = 0; i < racerCount; i++) {
                Racer.aiTable[i][0] = input.read() & 0xff;
                Racer.aiTable[i][1] = readShort();
                Racer.aiTable[i][2] = input.read() & 0xff;
                Racer.aiTable[i][5] = input.read() & 0xff;
                Racer.aiTable[i][3] = readShort();
                Racer.aiTable[i][4] = Racer.aiTable[i][5];
                Racer.aiTable[i][6] = -1;
                Racer.aiTable[i][0] = (short)((Racer.aiTable[i][0] << 8) / 100);
                Racer.aiTable[i][2] = 0;
            }

            levelCount = (byte)input.read();
            Racer.spawnTable = new int[levelCount][];
            Racer.bonusTable = new int[levelCount][];
            Racer.levelTable = new int[levelCount][];

            for(int i = 0; i < levelCount; i++) {
                Racer.spawnTable[i] = new int[5];
                Racer.spawnTable[i][0] = input.read() & 0xff;
                if(i != 1 && i != 2) {
                    input.skip(6L);
                } else {
                    Racer.bonusTable[i] = new int[3];
                    for(int j = 0; j < 3; j++) {
                        Racer.bonusTable[i][j] = readShort();
                    }
                }

                Racer.levelTable[i] = new int[5];
                for(int j = 0; j < 5; j++) {
                    Racer.levelTable[i][j] = input.read() & 0xff;
                }

                input.skip(3L);
                Racer.spawnTable[i][3] = readShort();
                Racer.spawnTable[i][4] = readShort();
            }

            extraCount = readShort();
            if(extraCount > 0) {
                extraValues = new short[extraCount];
                for(int i = 0; i < extraCount; i++) {
                    extraValues[i] = readShort();
                }
            }
        } catch (Exception e) {
        }

        closePak();
    }

    public static final void playEntityScaled(int slot, int x, int y, int size, int flags) {
        if(size >= 448) {
            detailLevel = 0;
        } else if(size >= 175) {
            detailLevel = 1;
        } else {
            if(size < 75) {
                return;
            }
            detailLevel = 2;
        }

        playEntityAt(slot, x, y, detailLevel, flags);
    }

    public static final int fixedMul(int a, int b) {
        if(a == 0) {
            return 0;
        }
        long product = (long)a * b;
        return (int)(product >> 16);
    }

    // polynomial sine in 16.16 fixed point, the last result is cached
    public static final int sinFixed(int value) {
        if(value == 0) {
            return 0;
        }
        if(value == sinKey) {
            return sinValue;
        }

        sinKey = value;
        int sign = 1;
        if(value > halfCircle && value <= fullCircle) {
            value = fullCircle - value;
        } else if(value > fullCircle && value <= fullCircle + halfCircle) {
            value -= fullCircle;
            sign = -1;
        } else if(value > fullCircle + halfCircle) {
            value = (fullCircle << 1) - value;
            sign = -1;
        }

        int square = fixedMul(value, value);
        int term = fixedMul(fixedMul(498, square) - 10882, square) + 65536;
        sinValue = sign * fixedMul(term, value);
        return sinValue;
    }

    public static final short readShort() throws Exception {
        return (short)(input.read() & 0xff | (input.read() & 0xff) << 8);
    }

    public static final int readInt() throws Exception {
        return 0xff000000 | (input.read() & 0xff) << 16 | (input.read() & 0xff) << 8 | input.read() & 0xff;
    }

    public static final boolean openPak(String name) {
        resourceName = name;
        if(resourceId != -1) {
            closePak();
        }

        try {
            input = new DataInputStream("".getClass().getResourceAsStream(name));
            resourceCount = readShort();
            dataOffset = 2 + (resourceCount << 2);
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];

            for(int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = input.read() & 0xff | (input.read() & 0xff) << 8 | ((input.read() & 0xff) << 16 | (input.read() & 0xff) << 24);
                if(i != 0) {
                    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                }
            }

            input.close();
            input = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final byte[] readPakEntry(int index) {
        byte[] data = null;
        seekPak(index);

        try {
            data = new byte[resourceSizes[index]];
            input.readFully(data);
        } catch (Exception e) {
        }

        closePak();
        return data;
    }

    public static final void seekPak(int index) {
        int remaining = resourceOffsets[index] + dataOffset;
        byte[] buffer = new byte[1024];

        try {
            if(input != null) {
                input.close();
            }

            input = new DataInputStream("".getClass().getResourceAsStream(resourceName));

            for(; remaining > 1024; remaining -= 1024) {
                input.readFully(buffer, 0, 1024);
            }

            if(remaining > 0) {
                input.readFully(buffer, 0, remaining);
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    public static final void closePak() {
        try {
            input.close();
            input = null;
        } catch (Exception e) {
        }

        resourceId = -1;
        System.gc();
    }

    // mode 0 loads the saved game, mode 1 stores it
    public static final boolean saveRecord(int mode) {
        switch(mode) {
        case 0:
            try {
                RecordStore store;
                if((store = RecordStore.openRecordStore("A4", true)).getNumRecords() >= 1) {
                    saveBuffer = store.getRecord(1);
                    store.closeRecordStore();
                    metric = saveBuffer[0] != 0;
                    score = saveBuffer[4] & 0xff | (saveBuffer[3] & 0xff) << 8 | ((saveBuffer[2] & 0xff) << 16 | (saveBuffer[1] & 0xff) << 24);

                    for(int i = 0; i < 84; i++) {
                        progress[i] = saveBuffer[5 + i * 4 + 3] & 0xff | (saveBuffer[5 + i * 4 + 2] & 0xff) << 8 | ((saveBuffer[5 + i * 4 + 1] & 0xff) << 16 | (saveBuffer[5 + i * 4] & 0xff) << 24);
                    }

                    for(int i = 0; i < 12; i++) {
                        bestTimes[i] = saveBuffer[341 + i * 4 + 3] & 0xff | (saveBuffer[341 + i * 4 + 2] & 0xff) << 8 | ((saveBuffer[341 + i * 4 + 1] & 0xff) << 16 | (saveBuffer[341 + i * 4] & 0xff) << 24);
                    }

                    for(int i = 0; i < 12; i++) {
                        bestScores[i] = saveBuffer[389 + i * 4 + 3] & 0xff | (saveBuffer[389 + i * 4 + 2] & 0xff) << 8 | ((saveBuffer[389 + i * 4 + 1] & 0xff) << 16 | (saveBuffer[389 + i * 4] & 0xff) << 24);
                    }

                    for(int i = 0; i < 25; i++) {
                        achievements[i] = saveBuffer[437 + i];
                    }

                    careerActive = saveBuffer[462] != 0;
                    savedLevel = saveBuffer[463];
                    resume = saveBuffer[464] != 0;
                    retryCount = saveBuffer[465];
                    finished = saveBuffer[466] != 0;

                    for(int i = 0; i < cupsWon.length; i++) {
                        cupsWon[i] = saveBuffer[467 + i] != 0;
                    }
                    break;
                }
                store.closeRecordStore();
                return false;
            } catch (Exception e) {
                return false;
            }
        case 1:
            try {
                RecordStore store = RecordStore.openRecordStore("A4", true);
                saveBuffer[0] = (byte)(metric?1:0);
                saveBuffer[1] = (byte)(score >>> 24);
                saveBuffer[2] = (byte)(score >>> 16 & 0xff);
                saveBuffer[3] = (byte)(score >>> 8 & 0xff);
                saveBuffer[4] = (byte)(score & 0xff);

                for(int i = 0; i < 84; i++) {
                    saveBuffer[5 + i * 4] = (byte)(progress[i] >>> 24);
                    saveBuffer[5 + i * 4 + 1] = (byte)(progress[i] >>> 16 & 0xff);
                    saveBuffer[5 + i * 4 + 2] = (byte)(progress[i] >>> 8 & 0xff);
                    saveBuffer[5 + i * 4 + 3] = (byte)(progress[i] & 0xff);
                }

                for(int i = 0; i < 12; i++) {
                    saveBuffer[341 + i * 4] = (byte)(bestTimes[i] >>> 24);
                    saveBuffer[341 + i * 4 + 1] = (byte)(bestTimes[i] >>> 16 & 0xff);
                    saveBuffer[341 + i * 4 + 2] = (byte)(bestTimes[i] >>> 8 & 0xff);
                    saveBuffer[341 + i * 4 + 3] = (byte)(bestTimes[i] & 0xff);
                }

                for(int i = 0; i < 12; i++) {
                    saveBuffer[389 + i * 4] = (byte)(bestScores[i] >>> 24);
                    saveBuffer[389 + i * 4 + 1] = (byte)(bestScores[i] >>> 16 & 0xff);
                    saveBuffer[389 + i * 4 + 2] = (byte)(bestScores[i] >>> 8 & 0xff);
                    saveBuffer[389 + i * 4 + 3] = (byte)(bestScores[i] & 0xff);
                }

                for(int i = 0; i < 25; i++) {
                    saveBuffer[437 + i] = achievements[i];
                }

                saveBuffer[462] = (byte)(careerActive?1:0);
                saveBuffer[463] = (byte)savedLevel;
                saveBuffer[464] = (byte)(resume?1:0);
                saveBuffer[465] = (byte)retryCount;
                saveBuffer[466] = (byte)(finished?1:0);

                for(int i = 0; i < cupsWon.length; i++) {
                    saveBuffer[467 + i] = (byte)(cupsWon[i]?1:0);
                }

                if(store.getNumRecords() == 0) {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                } else {
                    store.setRecord(1, saveBuffer, 0, saveBuffer.length);
                }

                store.closeRecordStore();
                break;
            } catch (Exception e) {
                return false;
            }
        default:
            break;
        }

        System.gc();
        return true;
    }

    public static final void loadSounds() {
        if(sounds == null) {
            sounds = new Sound[8];
        }

        openPak("/SFX.pak");
        seekPak(0);
        short i = 0;

        try {
            for(; i < 8; i++) {
                byte[] data = new byte[resourceSizes[i]];
                input.read(data);
                sounds[i] = new Sound(data, 1);
            }
        } catch (Exception e) {
        }

        closePak();
    }

    public static final void playSound(int id) {
        if(soundOn && (playingSound != 0 || sounds[playingSound].getState() != 0)) {
            try {
                stopSounds();
                sounds[id].setGain(100);
                if(soundLoop) {
                    sounds[id].play(0);
                } else {
                    sounds[id].play(1);
                }

                playingSound = id;
            } catch (Exception e) {
            }
        }
    }

    public static final void stopSounds() {
        try {
            if(sounds != null) {
                for(short i = 0; i < 8; i++) {
                    if(sounds[i] != null) {
                        sounds[i].stop();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static final void drawAnimFrame(short sprite, int anim, int frameIndex, int x, int y, int flags) {
        int offset = (animFrameStart[sprite][anim] + frameIndex) * 3;
        drawSprite(sprite, animFrameData[sprite][offset] & 0xff, x, y, flags ^ animFrameData[sprite][offset + 2] & 0xf);
    }

    public static final void drawSprite(short sprite, int frameIndex, int x, int y, int flags) {
        byte parts = framePartCounts[sprite][frameIndex];

        for(int i = 0; i < parts; i++) {
            drawSpritePart(sprite, frameIndex, i, x, y, flags);
        }
    }

    public static final void drawSpritePart(short sprite, int frameIndex, int part, int x, int y, int flags) {
        int offset = framePartStart[sprite][frameIndex] + part << 2;
        int partFlags = frameParts[sprite][offset + 3] & 0xff;
        int savedVariant = variant;
        int allowed = 0;
        if(useFlags) {
            if(progress[4 + progress[0] * 8 + 2] != 0) {
                allowed = 64;
            }

            if(progress[4 + progress[0] * 8 + 1] != 0) {
                allowed |= 0x80;
            }

            if((partFlags & 0x40) != 0) {
                variant = 1 + (progress[4 + progress[0] * 8 + 2] - 1);
                if(sprite == 5 || sprite == 14) {
                    variant--;
                }
            }

            if((partFlags & 0x80) != 0) {
                variant = 4 + (progress[4 + progress[0] * 8 + 1] - 1);
            }
        }

        if((partFlags & 0xec) != 0 && (partFlags & allowed) == 0) {
            variant = savedVariant;
            if(progress[4 + progress[0] * 8 + 2] != 0 || (partFlags & 0x40) == 0) {
                return;
            }
        }

        byte module = frameParts[sprite][offset];
        int width = spriteWidths[sprite][module] & 0xff;
        int height = spriteHeights[sprite][module] & 0xff;
        int scaledWidth = width - width * dimLevel / 3;
        int scaledHeight = height - height * shadeLevel / 3;
        if(scaledWidth == 0) {
            scaledWidth = width;
        }

        if(scaledHeight == 0) {
            scaledHeight = height;
        }

        int yStep = (scaledHeight << 16) / height;
        int xStep = (scaledWidth << 16) / width;
        int baseX = x << 16;
        int baseY = (y << 16) + (height - scaledHeight) * yStep;
        int drawX;
        if((flags & 1) != 0) {
            drawX = baseX - (frameParts[sprite][offset + 1] * xStep + spriteWidths[sprite][module] * xStep);
        } else {
            drawX = baseX + frameParts[sprite][offset + 1] * xStep;
        }

        int drawY;
        if((flags & 2) != 0) {
            drawY = baseY - (frameParts[sprite][offset + 2] * yStep + spriteHeights[sprite][module] * yStep);
        } else {
            drawY = baseY + frameParts[sprite][offset + 2] * yStep;
        }

        drawScaledSprite(sprite, module, drawX >> 16, drawY >> 16, flags ^ partFlags & 3, scaledWidth, scaledHeight);
        variant = savedVariant;
    }

    public static final void drawScaledSprite(short sprite, int module, int x, int y, int flags, int drawWidth, int drawHeight) {
        int width = spriteWidths[sprite][module] & 0xff;
        int height = spriteHeights[sprite][module] & 0xff;
        if(drawWidth <= 0) {
            drawWidth = width;
        }

        if(drawHeight <= 0) {
            drawHeight = height;
        }

        if(spriteCache[sprite][module + shadeLevel * spriteRows[sprite] * 7 + spriteRows[sprite] * variant] == -1 && renderSprite(sprite, module, drawWidth, drawHeight) == null) {
            return;
        }

        short[] pixels = cachedPixels[spriteCache[sprite][module + shadeLevel * spriteRows[sprite] * 7 + spriteRows[sprite] * variant]];
        pixelDraw.drawPixels(pixels, true, 0, drawWidth, x, y, drawWidth, drawHeight, flipMasks[flags & 7], 4444);
    }

    private static short[] renderSprite(short sprite, int module, int drawWidth, int drawHeight) {
        short[] palette = palettes[sprite][variant];
        int width = spriteWidths[sprite][module] & 0xff;
        int height = spriteHeights[sprite][module] & 0xff;
        if(drawWidth == 0) {
            drawWidth = width;
        }

        if(drawHeight == 0) {
            drawHeight = height;
        }

        int size = width * height + 7;

        // evict the oldest bitmaps until the new one fits in the cache
        while(cacheCount > 0 && (cacheBytes + size > 12288 || cacheCount == 100)) {
            int key;
            int oldModule = (key = cacheKeys[cacheHead]) >> 24 & 0xff;
            int oldShade = key >> 16 & 0xff;
            int oldVariant = key >> 8 & 0xff;
            int oldSprite = key & 0xff;
            int oldSize = (spriteWidths[oldSprite][oldModule] & 0xff) * (spriteHeights[oldSprite][oldModule] & 0xff) + 7;
            cacheBytes -= oldSize;
            spriteCache[oldSprite][oldModule + oldShade * spriteRows[oldSprite] * 7 + spriteRows[oldSprite] * oldVariant] = -1;
            cachedPixels[cacheHead] = null;
            cacheHead = (cacheHead + 1) % 100;
            cacheCount--;
        }

        int entry = (cacheHead + cacheCount) % 100;
        cacheCount++;
        cacheKeys[entry] = sprite + (variant << 8) + (shadeLevel << 16) + (module << 24);
        spriteCache[sprite][module + shadeLevel * spriteRows[sprite] * 7 + spriteRows[sprite] * variant] = (byte)entry;
        cachedPixels[entry] = new short[size];
        cacheBytes += size;
        short[] pixels = cachedPixels[entry];
        int read = 0;
        int written = 0;
        int rowStarted = 0;
        int xStep = (width << 16) / drawWidth;
        int yStep = (height << 16) / drawHeight;
        int xAcc = xStep;
        int yFrac = 0;
        if(pixelFormat[sprite] == 10225) {
            // run-length encoded: codes above 127 repeat the next palette index
            byte[] data = pixelData[sprite];
            int pos = pixelOffsets[sprite][module] & 0xffff;
            int total = width * height;
            pixelLoop:
            while(read < total) {
                int code;
                if((code = data[pos++] & 0xff) > 127) {
                    short color = palette[data[pos++] & 0xff];
                    code -= 128;
                    while(true) {
                        int run = code;
                        code = run - 1;
                        if(run <= 0) {
                            continue pixelLoop;
                        }
                        read++;
                        if(rowStarted == 0 && (read - 1) % width == 0) {
                            rowStarted = 1;
                            int step = yFrac + (yStep - 65536);
                            xAcc += (step >> 16 << 16) * width;
                            yFrac = step - (step >> 16 << 16);
                            while(written % drawWidth != 0) {
                                pixels[written++] = color;
                            }
                        }
                        if((xAcc -= 65536) <= 0) {
                            pixels[written++] = color;
                            xAcc += xStep;
                            rowStarted = 0;
                        }
                    }
                }
                read++;
                if(rowStarted == 0 && (read - 1) % width == 0) {
                    rowStarted = 1;
                    int step = yFrac + (yStep - 65536);
                    xAcc += (step >> 16 << 16) * width;
                    yFrac = step - (step >> 16 << 16);
                    while(written % drawWidth != 0) {
                        pixels[written++] = palette[code];
                    }
                }
                if((xAcc -= 65536) <= 0) {
                    pixels[written++] = palette[code];
                    xAcc += xStep;
                    rowStarted = 0;
                }
            }
        } else {
            byte[] data = pixelData[sprite];
            int pos = pixelOffsets[sprite][module] & 0xffff;
            int total = width * height;
            int bits = 0;
            int mask = 0;
            switch(pixelFormat[sprite]) {
            case 1024:
                bits = 2;
                mask = 3;
                break;
            case 5632:
                bits = 4;
                mask = 15;
                break;
            default:
                break;
            }
            int shift = 8 - bits;
            while(read < total) {
                read++;
                if(rowStarted == 0 && (read - 1) % width == 0) {
                    rowStarted = 1;
                    int step = yFrac + (yStep - 65536);
                    xAcc += (step >> 16 << 16) * width;
                    yFrac = step - (step >> 16 << 16);
                    while(written % drawWidth != 0) {
                        pixels[written++] = palette[0];
                    }
                }
                if((xAcc -= 65536) <= 0) {
                    pixels[written++] = palette[data[pos] >> shift & mask];
                    xAcc += xStep;
                    rowStarted = 0;
                }
                if(shift == 0) {
                    pos++;
                    shift = 8 - bits;
                    continue;
                }
                shift -= bits;
            }
        }
        return pixels;
    }

    public static final void loadSprite(short sprite, byte[] data) {
        int pos = 0;
        pos++;
        int low = data[0] & 0xff;
        pos++;
        short moduleCount = (short)(low + ((data[1] & 0xff) << 8));
        spriteRows[sprite] = moduleCount;
        if(moduleCount > 0) {
            spriteWidths[sprite] = new byte[moduleCount];
            spriteHeights[sprite] = new byte[moduleCount];
            spriteCache[sprite] = new byte[moduleCount * 7 * 3];

            for(int i = 0; i < moduleCount * 7 * 3; i++) {
                spriteCache[sprite][i] = -1;
            }

            for(int i = 0; i < moduleCount; i++) {
                spriteWidths[sprite][i] = (byte)(data[pos++] & 0xff);
                spriteHeights[sprite][i] = (byte)(data[pos++] & 0xff);
            }
        }

        int partCount;
        if((partCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            int bytes = partCount << 2;
            frameParts[sprite] = new byte[bytes];
            System.arraycopy(data, pos, frameParts[sprite], 0, bytes);
            pos += bytes;
        }

        int frameCount;
        if((frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            framePartCounts[sprite] = new byte[frameCount];
            framePartStart[sprite] = new short[frameCount];
            System.arraycopy(data, pos, framePartCounts[sprite], 0, frameCount);
            pos += frameCount;

            for(int i = 0; i < frameCount; i++) {
                framePartStart[sprite][i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }

        int animFrames;
        if((animFrames = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            int bytes = animFrames * 3;
            animFrameData[sprite] = new byte[bytes];
            System.arraycopy(data, pos, animFrameData[sprite], 0, bytes);
            pos += bytes;
        }

        int animCount;
        if((animCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            animFrameCounts[sprite] = new byte[animCount];
            animFrameStart[sprite] = new short[animCount];
            System.arraycopy(data, pos, animFrameCounts[sprite], 0, animCount);
            pos += animCount;

            for(int i = 0; i < animCount; i++) {
                animFrameStart[sprite][i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }

        paletteCount[sprite] = data[pos++] & 0xff;
        int colors = data[pos++] & 0xff;
        palettes[sprite] = new short[7][];

        for(int i = 0; i < paletteCount[sprite]; i++) {
            palettes[sprite][i] = new short[colors];
            for(int j = 0; j < colors; j++) {
                palettes[sprite][i][j] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }

        pixelFormat[sprite] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if(moduleCount > 0) {
            pixelOffsets[sprite] = new short[moduleCount];
            int total = 0;
            int scan = pos;

            for(int i = 0; i < moduleCount; i++) {
                int length = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
                pixelOffsets[sprite][i] = (short)total;
                scan += length;
                total += length;
            }

            pixelData[sprite] = new byte[total];

            for(int i = 0; i < moduleCount; i++) {
                int length = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                System.arraycopy(data, pos, pixelData[sprite], pixelOffsets[sprite][i] & 0xffff, length);
                pos += length;
            }
        }
    }

    public static final int frameDuration(short sprite, int anim, int frameIndex) {
        return animFrameData[sprite][(animFrameStart[sprite][anim] + frameIndex) * 3 + 1] & 0xff;
    }

    public static final void drawText(String text, int x, int y, int anchor) {
        int top = y - frameParts[0][2];
        if((anchor & 0x2b) != 0) {
            measuring = true;
            drawText(text, 0, 0, 0);
            if((anchor & 8) != 0) {
                x -= textWidth;
            } else if((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }

            if((anchor & 0x20) != 0) {
                top -= textHeight;
            } else if((anchor & 2) != 0) {
                top -= textHeight >> 1;
            }

            measuring = false;
        }

        if(measuring) {
            textWidth = 0;
            textHeight = 7;
        }

        int penX = x;
        int penY = top;
        int first = textStart >= 0?textStart:0;
        int last = textEnd >= 0?textEnd:text.length();

        for(int i = first; i < last; i++) {
            char ch;
            if((ch = text.charAt(i)) > ' ') {
                int glyph = charMap[ch] & 0xff;
                byte module = frameParts[0][framePartStart[0][glyph] << 2];
                if(!measuring) {
                    drawAnimFrame((short)0, 0, glyph, penX, penY, 0);
                }

                penX += spriteWidths[0][module];
            } else if(ch == ' ') {
                penX += 3 + frameParts[0][1];
            } else if(ch == '\n') {
                if(measuring) {
                    if(penX > textWidth) {
                        textWidth = penX;
                    }
                    textHeight += 8;
                }

                penX = x;
                penY += 8;
            } else {
                // control characters switch the font palette
                switch(ch) {
                case '\u0001':
                    variant = 1;
                    break;
                case '\u0002':
                    variant = 0;
                    break;
                default:
                    break;
                }
            }
        }

        if(measuring) {
            if(penX > textWidth) {
                textWidth = penX;
            }

            if(textWidth > 0) {
                textWidth -= frameParts[0][1];
            }
        }
    }

    public static final void drawWrappedText(String text, int x, int y, int maxWidth, int anchor) {
        int lineCount = 0;
        int length = text.length();
        int[] breaks = new int[100];
        int lineWidth = 0;
        int lastSpace = 0;

        for(int i = 0; i < length; i++) {
            if(text.charAt(i) == ' ') {
                lastSpace = i;
            }

            lineWidth += charWidth(text.charAt(i));
            if(text.charAt(i) == '\n' || lineWidth >= maxWidth) {
                breaks[lineCount++] = text.charAt(i) == '\n'?i:lastSpace;
                lineWidth = 0;
                int next;
                if(text.charAt(i) == '\n') {
                    next = i;
                } else {
                    next = lastSpace;
                    lastSpace++;
                }

                i = next;

                while(text.charAt(lastSpace++) == ' ') {
                }
            }
        }

        breaks[lineCount++] = length;
        if((anchor & 0x20) != 0) {
            y -= 9 * (lineCount - 1);
        } else if((anchor & 2) != 0) {
            y -= 9 * (lineCount - 1) >> 1;
        }

        for(int i = 0; i < lineCount; i++) {
            textStart = i > 0?breaks[i - 1] + 1:0;
            textEnd = breaks[i];
            drawText(text, x, y + i * 9, anchor);
        }

        textStart = -1;
        textEnd = -1;
    }

    public static final int charWidth(int ch) {
        if(ch > 32) {
            int glyph = charMap[ch] & 0xff;
            return spriteWidths[0][frameParts[0][framePartStart[0][glyph] << 2]];
        }
        if(ch == 32) {
            return 3 + frameParts[0][1];
        }
        return 0;
    }

    public static final void buildRoad() {
        int segment = segIndex;
        int curve = segmentX[segment] * (1024 - segOffset) / 1024 + heading;
        int pitch = segmentY[segment] - cameraZ;
        int lateral = -camX;
        int depth = -segOffset;
        int height = -cameraHeight;
        slotCount = 0;

        for(int i = 0; i < 8; i++) {
            slotSpriteCount[i] = 0;
            int dx = -sinTable[(curve < 0?curve + 2048:curve) & 0x7ff] >> 5;
            int dz = sinTable[512 + (pitch < 0?pitch + 2048:pitch) & 0x7ff] >> 5;
            int dy = sinTable[(pitch < 0?pitch + 2048:pitch) & 0x7ff] >> 5;
            int nearZ = depth;
            int farZ = depth + dz;
            int nearX = lateral;
            int farX = lateral + dx;
            int nearY = height;
            int farY = height + dy;
            if(farZ >= 300) {
                // clip the near edge to the camera plane
                if(nearZ < 300) {
                    nearX += dx * (300 - depth) / dz;
                    nearY += dy * (300 - depth) / dz;
                    nearZ = 300;
                }

                int nearScale = 8388608 / nearZ;
                topY[i] = screenBase - (nearY * nearScale >> 16) & ~1;
                leftX[i] = 64 + (nearX * nearScale >> 16);
                leftScale[i] = (2 * (trackSpan / 1) * nearScale - 1310720 >> 16) * 7943 >> 16;
                int farScale = 8388608 / farZ;
                bottomY[i] = screenBase - (farY * farScale >> 16) & ~1;
                rightX[i] = 64 + (farX * farScale >> 16);
                rightScale[i] = (2 * (trackSpan / 1) * farScale - 1310720 >> 16) * 7943 >> 16;
            }

            slotSegment[i] = segment;
            slotLateral[i] = lateral;
            slotDepth[i] = depth;
            slotHeight[i] = height;
            slotDx[i] = dx;
            slotDz[i] = dz;
            slotDy[i] = dy;
            slotCount++;
            segment++;
            if(segment >= segmentCount) {
                segment = 0;
            }

            lateral += dx;
            depth += dz;
            height += dy;
            curve += segmentX[segment];
            pitch = segmentY[segment] - cameraZ;
        }

        if(bottomY[0] < topY[1]) {
            bottomY[0] = topY[1];
        }
    }

    public static final void drawRoadStripes() {
        clipTop = 110;
        graphics.setColor(16711680);

        for(int i = 0; i < 8; i++) {
            int nearX = leftX[i];
            int farX = rightX[i];
            int nearY = topY[i];
            int farY = bottomY[i];
            int nearWidth = leftScale[i];
            int farWidth = rightScale[i];
            if(nearY >= 18 && farY <= 110 && nearY >= farY) {
                int row = nearY;
                if(nearY >= farY) {
                    int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                    int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                    int xPos = (nearX << 16) + (row - nearY) * xStep;
                    int widthPos = (nearWidth << 16) + (row - nearY) * widthStep;

                    while(row >= farY) {
                        if(widthPos >> 16 >= 0 && widthPos >> 16 < 40) {
                            int strip;
                            short start = (strip = widthPos >> 16) > 0?stripEnds[strip - 1]:(short)0;
                            int stripWidth = (strip > 0?stripEnds[strip] - stripEnds[strip - 1]:(int)stripEnds[strip]) / 1;
                            int left = (xPos >> 16) - stripWidth / 2;
                            pixelDraw.drawPixels(stripData, true, start, start + stripWidth, left, row, stripWidth, 1, 0, 4444);
                        }

                        row--;
                        xPos -= xStep;
                        widthPos -= widthStep;
                    }

                    clipTop = row + 1;
                }
            }
        }
    }

    public static final void updateScene(int delta) {
        player.update(delta);

        for(int i = 0; i < rivals.length; i++) {
            rivals[i].updateAi(delta);
        }

        if(!Racer.destroyed && !Racer.respawning) {
            for(int i = 0; i < rivals.length; i++) {
                if(rivals[i].active) {
                    if(rivals[i].health() > 0) {
                        rivals[i].resolveCollision(player, delta);
                    }

                    rivals[i].updateMode(delta);
                }
            }
        }

        if(!playerFrozen) {
            player.collideTrack(delta);
            player.updateMode(delta);
        }

        screenBase = 44;
        cameraDist = 540;
        prevSeg = segIndex;
        prevOffset = segOffset;
        segIndex = player.segment;
        segOffset = player.fraction - cameraDist;
        if(segOffset < 0) {
            segOffset += 1024;
            segIndex--;
            if(segIndex < 0) {
                segIndex += segmentCount;
            }
        }

        if(lap <= 3 && racerCount != 0) {
            Racer rival = rivals[0];
            int ahead = rival.distanceTo(player);
            int rivalRank = Racer.aiTable[rival.lane][6];
            if(ahead > 0 && rivalRank > rank) {
                Racer.aiTable[rival.lane][6] = rank;
                rank++;
            } else if(ahead < 0 && rivalRank < rank) {
                Racer.aiTable[rival.lane][6] = rank;
                rank--;
            }
        }

        byte curve = segmentX[segIndex];
        camX = player.offset - (cameraDist * sinTable[(heading < 0?heading + 2048:heading) & 0x7ff] >> 14) * segOffset / 1024
                - (cameraDist * sinTable[(curve < 0?curve + 2048:(int)curve) & 0x7ff] >> 14) * segOffset / 1024 * 3 / 4;
        int previous;
        if((previous = segIndex - 1) < 0) {
            previous += segmentCount;
        }

        int rise = segmentY[segIndex] - segmentY[previous];
        cameraZ = rise * segOffset / 1000 + segmentY[previous];
        skyLine = 18 + (sinFixed(cameraZ * fullCircle / 360) << 7 >> 16) + (bonusTimer >= 0?player.speed / 2560:0);
        if(prevSeg == segIndex) {
            angle -= segmentX[prevSeg] * (segOffset - prevOffset) / 1000 << 4;
        } else {
            angle -= segmentX[prevSeg] * (1000 - prevOffset) / 1000 << 4;
            angle -= segmentX[segIndex] * segOffset / 1000 << 4;
        }

        while(angle < 0) {
            angle += 5760;
        }

        while(angle > 5760) {
            angle -= 5760;
        }

        screenShift = 128 * angle / 5760;

        while(screenShift < 0) {
            screenShift += 128;
        }

        while(screenShift > 128) {
            screenShift -= 128;
        }
    }

    public static final void projectTunnels() {
        for(int i = slotCount - 1; i >= 0; i--) {
            sliceKind[i] = 0;
            int segment = slotSegment[i];
            short code;
            if((code = segmentCode[segment]) == 4096 || code == 4097) {
                int left = trackSpan * -1 + slotLateral[i];
                int right = trackSpan + slotLateral[i];
                int bottom = 0 + slotHeight[i];
                int top = roofHeight + slotHeight[i];
                int depth;
                if((depth = slotDepth[i]) > 500) {
                    sliceKind[i] = (code & 1) + 1;
                    int scale = 8388608 / depth;
                    screenLeft[i] = 64 + (left * scale >> 16);
                    screenRight[i] = 64 + (right * scale >> 16);
                    screenBottom[i] = screenBase - (bottom * scale >> 16);
                    screenTop[i] = screenBase - (top * scale >> 16);
                }
            }
        }
    }

    public static final void drawScene() {
        graphics.setClip(0, 18, 128, 92);

        for(int i = slotCount - 1; i >= 0; i--) {
            int segment = slotSegment[i];
            short code;
            if((((code = segmentCode[segment]) & 0xf000) == 20480 || (sliceKind[i] & 3) != 0 && (slotSegment[i] & 1) == 1) && i != 0 && i < 15) {
                int mirrored = code & 0x800;
                int type = code & 0x7ff;
                if((sliceKind[i] & 3) != 0) {
                    type = 0;
                }

                int depth = slotDepth[i];
                int color = 0;
                if(depth > 500) {
                    for(int p = 0; p < partCounts[type]; p++) {
                        short[] shape;
                        if((shape = partShapes[type][p])[0] == 0) {
                            color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                        } else if(shape[0] == 1) {
                            int x1;
                            int x2;
                            if(mirrored != 0) {
                                x1 = -shape[1] - shape[3] + slotLateral[i];
                                x2 = -shape[1] + slotLateral[i];
                            } else {
                                x1 = shape[1] + slotLateral[i];
                                x2 = shape[1] + shape[3] + slotLateral[i];
                            }

                            int y1 = shape[2] + slotHeight[i];
                            int y2 = shape[2] + shape[4] + slotHeight[i];
                            if(slotDepth[i] != 0) {
                                int scale = 8388608 / slotDepth[i];
                                int left = 64 + (x1 * scale >> 16);
                                int right = 64 + (x2 * scale >> 16);
                                int bottom = screenBase - (y1 * scale >> 16);
                                int top = screenBase - (y2 * scale >> 16);
                                graphics.setColor(color);
                                graphics.fillRect(left, top, right - left, bottom - top);
                            }
                        } else if(shape[0] == 3) {
                            int slotA = i;
                            int slotB = i;
                            int yA = shape[2];
                            int yB = shape[4];
                            // the top bit selects the next slot
                            if((yA & 0x8000) != 0) {
                                slotA = i + 1;
                                yA -= -32768;
                            }

                            if((yB & 0x8000) != 0) {
                                slotB = i + 1;
                                yB -= -32768;
                            }

                            int xA;
                            int xB;
                            if(mirrored != 0) {
                                xA = -shape[1] + slotLateral[slotA];
                                xB = -shape[3] + slotLateral[slotB];
                            } else {
                                xA = shape[1] + slotLateral[slotA];
                                xB = shape[3] + slotLateral[slotB];
                            }

                            if(slotDepth[slotA] != 0 && slotDepth[slotB] != 0) {
                                int scaleA = 8388608 / slotDepth[slotA];
                                int scaleB = 8388608 / slotDepth[slotB];
                                int screenXA = 64 + (xA * scaleA >> 16);
                                int screenXB = 64 + (xB * scaleB >> 16);
                                int screenYA = screenBase - ((yA + slotHeight[slotA]) * scaleA >> 16);
                                int screenYB = screenBase - ((yB + slotHeight[slotB]) * scaleB >> 16);
                                graphics.setColor(color);
                                graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                            }
                        } else if(shape[0] == 4) {
                            int sides = shape[1];
                            short offset = shape[2];
                            if(mirrored != 0) {
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;
                            }

                            if(slotDepth[i] != 0 && slotDepth[i + 1] != 0) {
                                int nearScale = 8388608 / slotDepth[i];
                                int farScale = 8388608 / slotDepth[i + 1];
                                int nearY = screenBase - (slotHeight[i] * nearScale >> 16);
                                int farY = screenBase - (slotHeight[i + 1] * farScale >> 16);
                                graphics.setColor(color);
                                if((sides & 1) != 0) {
                                    int nearX = 64 + ((offset + slotLateral[i]) * nearScale >> 16);
                                    int farX = 64 + ((offset + slotLateral[i + 1]) * farScale >> 16);
                                    int edgeX;
                                    int edgeY;
                                    if(nearX > farX) {
                                        edgeX = nearX;
                                        edgeY = farY;
                                    } else {
                                        edgeX = farX;
                                        edgeY = nearY;
                                    }

                                    pixelDraw.fillTriangle(farX, farY, edgeX, edgeY, nearX, nearY, color | 0xff000000);
                                    graphics.fillRect(edgeX, farY, 128 - edgeX, nearY - farY);
                                }

                                if((sides & 2) != 0) {
                                    int nearX = 64 + ((-offset + slotLateral[i]) * nearScale >> 16);
                                    int farX = 64 + ((-offset + slotLateral[i + 1]) * farScale >> 16);
                                    int edgeX;
                                    int edgeY;
                                    if(nearX < farX) {
                                        edgeX = nearX;
                                        edgeY = farY;
                                    } else {
                                        edgeX = farX;
                                        edgeY = nearY;
                                    }

                                    pixelDraw.fillTriangle(farX, farY, edgeX, edgeY, nearX, nearY, color | 0xff000000);
                                    graphics.fillRect(0, farY, edgeX - 0, nearY - farY);
                                }
                            }
                        }
                    }
                }
            }

            int signSegment = slotSegment[i];
            short signCode;
            if(((signCode = segmentCode[signSegment]) & 0xf000) == 8192) {
                int mirrored = signCode & 0x800;
                int type = signCode & 0x7ff;
                int offsetX = trackSpan + signDistance;
                int width = objectWidths[type];
                if(mirrored != 0) {
                    offsetX *= -1;
                    width *= -1;
                }

                int x1 = offsetX + slotLateral[i];
                int x2 = offsetX + width + slotLateral[i];
                int y1 = 0 + slotHeight[i];
                int y2 = objectHeights[type] + slotHeight[i];
                int depth;
                if((depth = slotDepth[i]) > 500) {
                    int scale = 8388608 / depth;
                    int left = 64 + (x1 * scale >> 16);
                    int right = 64 + (x2 * scale >> 16);
                    int bottom = screenBase - (y1 * scale >> 16);
                    int top = screenBase - (y2 * scale >> 16);
                    graphics.setColor(objectColors[type]);
                    if(left <= right) {
                        graphics.fillRect(left, top, right - left, bottom - top);
                    } else {
                        graphics.fillRect(right, top, left - right, bottom - top);
                    }
                }
            } else if((sliceKind[i] & 3) == 2) {
                int left = screenLeft[i];
                int right = screenRight[i];
                int bottom = screenBottom[i];
                int top = screenTop[i];
                int wallColor;
                int roofColor;
                if((slotSegment[i] & 1) == 0) {
                    wallColor = roadColorA;
                    roofColor = roadColorB;
                } else {
                    wallColor = roadColorAlt;
                    roofColor = roadColorAltB;
                }

                graphics.setColor(wallColor);
                if(i > 0 && sliceKind[i - 1] != 0) {
                    int prevLeft = screenLeft[i - 1];
                    int prevRight = screenRight[i - 1];
                    int prevTop = screenTop[i - 1];
                    graphics.fillRect(prevLeft, prevTop, left - prevLeft, bottom - prevTop);
                    graphics.fillRect(right, prevTop, prevRight - right, bottom - prevTop);
                    graphics.setColor(roofColor);
                    graphics.fillRect(left, prevTop, right - left, top - prevTop);
                } else {
                    if(left >= 0) {
                        graphics.fillRect(0, 18, left, bottom - 18);
                    }

                    if(right < 128) {
                        graphics.fillRect(right, 18, 128 - right, bottom - 18);
                    }

                    if(top > 18) {
                        graphics.setColor(roofColor);
                        graphics.fillRect(left, 18, right - left, top - 18);
                    }
                }
            } else if((sliceKind[i] & 3) == 1) {
                int left = screenLeft[i];
                int right = screenRight[i];
                int bottom = screenBottom[i];
                int top = screenTop[i];
                int border = (right - left) * wallScale / 1000;
                int borderHeight = (bottom - top) * wallScaleNum / roofHeight;
                int outerLeft = left - border;
                int outerRight = right + border;
                int outerTop = bottom - borderHeight;
                graphics.setColor(edgeColor);
                graphics.fillRect(outerLeft, outerTop, left - outerLeft, bottom - outerTop);
                graphics.fillRect(right, outerTop, outerRight - right, bottom - outerTop);
                graphics.fillRect(left, outerTop, right - left, top - outerTop);
            }

            if(slotSpriteCount[i] > 0) {
                if(i > 12) {
                    continue;
                }

                graphics.setClip(0, 18, 128, 92);

                for(int s = 0; s < slotSpriteCount[i]; s++) {
                    short id;
                    if((id = slotSpriteIds[i][s]) == 0) {
                        player.drawPlayer(i);
                    } else if((id & 0xfff) == 1) {
                        rivals[id >> 12].drawCar(i);
                    }
                }
            }

            if((signCode & 0xf000) == 16384) {
                System.currentTimeMillis();
            }
        }
    }

    public static final void runFrame() {
        frame++;
        prevFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        frameDelta = (int)(lastFrameTime - prevFrameTime);
        totalTime += (long)frameDelta;
        stateTicks++;
        switch(state) {
        case 0:
            saveRecord(0);
            state = 1;
            loadStep = 0;
            progress[2] = -1;
            loadSpriteSet(2, 9);
            resumePending = false;
            return;
        case 1:
        case 2:
            if(loadStep == 0) {
                randomInRange(0, 3, -1);
            }

            loadStage(loadStep++);
            drawLoading(loadStep, 12);
            if(state == 1) {
                drawSprite((short)9, 0, 64, 64, 0);
                if(loadStep == 1) {
                    loadSounds();
                }
            }

            if(loadStep == 12) {
                if(state == 1) {
                    openMenu(3, 2);
                } else {
                    openMenu(2, 1);
                }

                state = 5;
                stateTicks = 0;
                if(resultsPending && !practice) {
                    resultsPending = false;
                    openMenu(16, 1);
                    return;
                }

                if(quickRace) {
                    pushMenu();
                    openMenu(2, 1);
                    quickRace = false;
                    trackIndex = 0;
                }

                freeSprite(9);
                System.gc();
                return;
            }
            break;
        case 4:
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            drawSprite((short)24, 1, 0, 40, 0);
            if(pendingIntro && stateTicks == 10) {
                playSound(0);
                pendingIntro = false;
            }

            if(keysDown != 0 && keysDown != 1) {
                state = 5;
                openMenu(2, 1);
            }

            drawText(getText(1), 64, 120, 1);
            if(frame % 6 != 0) {
                drawText(getText(0), 64, 110, 1);
                return;
            }
            break;
        case 5: {
            // key sequence that toggles the cheat mode
            int[] cheatKeys = {2, 4096, 16, 4};
            if(menuId != 15 && menuId != 9) {
                if((keysDown & cheatKeys[comboIndex]) != 0) {
                    comboIndex++;
                } else if(keysDown != 0) {
                    comboIndex = 0;
                }

                if(comboIndex == cheatKeys.length) {
                    comboIndex = 0;
                    cheatEnabled = !cheatEnabled;
                    selectPulse = !selectPulse;
                }

                if(cheatEnabled && (keysDown & 0x2000) != 0) {
                    score = 1000000;
                    stateTicks = 1;
                }
            }

            updateMenu();
            if(pendingIntro && stateTicks == 10 && menuId == 2) {
                playSound(0);
                pendingIntro = false;
            }

            if(stateTicks != 1 && menuId != 4 && menuId != 5 && menuId != 6) {
                break;
            }

            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            if(menuId == 2) {
                drawSprite((short)24, 0, -1, 5, 0);
                drawText(getText(26), 64, 13, 17);
            }

            graphics.setColor(0);
            graphics.fillRect(0, 118, 128, 10);
            drawStatusLine(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            drawScaledSprite((short)17, 2, 0, 117, 0, 0, 0);
            int menuY = 64 + 6 * (menuId == 15?-1:menuId == 2?2:1);
            switch(menuId) {
            case 4:
            case 5:
            case 6:
                drawSprite((short)24, 0, 5, -3, 0);
                break;
            default:
                break;
            }

            switch(menuId) {
            case 4:
                menuY = 57;
                shadeLevel = 1;
                shadeLevel = 0;
                drawText(getText(38), 55, 5, 1);
                if(campaign) {
                    trackIndex = retryCount;
                } else {
                    trackIndex = menuSel - 1;
                }

                graphics.drawImage(trackPreviews[trackIndex], 64, 51, 3);
                graphics.setColor(5264451);
                graphics.fillRect(0, 86, 128, 12);
                drawText(getText(66 + trackIndex), 64, 89, 1);
                drawSprite((short)20, 7 + trackIndex, 64, 99, 1);
                if(!campaign) {
                    setEntitySeq(4, 0);
                    playEntity(4, 42, 107);
                    setEntitySeq(4, 1);
                    playEntity(4, 86, 107);
                }
                break;
            case 6:
            case 16: {
                useFlags = true;
                menuY = -1;
                int item = menuId == 6?menuSel - 1:progress[0];
                switch(menuId) {
                case 6:
                case 16:
                    if(menuId != 16) {
                        drawText(getText(40), 55, 5, 1);
                        selectedCar = menuSel - 1;
                        drawText(getText(72 + selectedCar), 64, 65, 1);
                        int shownCar = selectedCar;
                        if((selectedCar & 1) == 1 && cupsWon[selectedCar / 2]) {
                            shownCar = selectedCar - 1;
                        }
                        drawSprite((short)21, shownCar, 58, 22, 0);
                    }

                    if(menuId == 6) {
                        setEntitySeq(4, 0);
                        playEntity(4, 19, 40);
                        setEntitySeq(4, 1);
                        playEntity(4, 107, 40);
                        if((menuItems[item + 1] >> 16) * 100 <= score) {
                            progress[4 + progress[0] * 8 + 0] = 0;
                        }
                    } else {
                        menuY = 98;
                    }

                    if(menuId == 16) {
                        if(rank == 0) {
                            achievements[3 + trackIndex * 4] |= 8;
                        }

                        drawSprite((short)20, 14, 0, 0, 0);
                        drawText(getText(99), 64, 4, 1);
                        for(int i = 0; i < 5; i++) {
                            if(highlight && rank < 3 && i == rank) {
                                drawSprite((short)20, 15 + rank, 10, 20 + i * 15, 0);
                            }
                            drawText(getText(standings[i]), 30, 23 + i * 15, 0);
                        }

                        drawSprite((short)20, 0, 0, 100, 0);
                        if(campaign) {
                            if(resume) {
                                String message = getText(114);
                                if(newRecord) {
                                    message = message + " " + getText(66 + retryCount);
                                }
                                drawText(message, 5, 104, 0);
                            }
                        } else if(!practice) {
                            String message = getText(114);
                            if(unlocked) {
                                message = message + " " + getText(72 + selectedCar + 1);
                            }
                            drawText(message, 5, 104, 0);
                        }

                        variant = 0;
                        break;
                    }

                    if((menuItems[item + 1] >> 16) * 100 <= score) {
                        for(int stat = 0; stat < 3; stat++) {
                            drawText(getText(82 + stat), 4, 80 + 12 * stat, 6);
                            graphics.setColor(16711680);
                            int rating = 0;
                            if(carData != null) {
                                rating = stat == 0?carData[selectedCar][0][0]
                                        :stat == 1?carData[selectedCar][0][1]:carData[selectedCar][0][3];
                            }

                            int count = rating;
                            int barX = 50;
                            for(int n = 0; n < count; n++) {
                                graphics.drawImage(iconImage, barX, 80 + stat * 12 - 3, 0);
                                barX += 5;
                            }
                        }
                        break;
                    }

                    drawText(getText(115) + "  " + (menuItems[item + 1] >> 16) * 100, 3, 88, 0);
                    break;
                default:
                    break;
                }
                break;
            }
            case 9:
                if(pageIndex >= pageCount) {
                    popMenu();
                    break;
                }

                openPak("/TEXT.pak");
                textData = readPakEntry(1);
                drawWrappedText(getText(pageBase + pageIndex % pageCount), 64, 64, 118, 3);
                textData = readPakEntry(0);
                break;
            default:
                break;
            }

            if(menuY != -1) {
                drawMenuItems(menuY);
                return;
            }
            break;
        }
        case 7:
            if(campaign) {
                if(resume) {
                    progress[0] = savedLevel;
                    progress[1] = retryCount;
                } else {
                    savedLevel = progress[0];
                    resume = true;
                    saveRecord(1);
                }
            }

            rivalPalette = randomInRange(0, 5, -1);
            for(int i = 1; i < 25; i++) {
                if(i != 17 && i != 18) {
                    freeSprite(i);
                }
            }

            rank = racerCount;
            lastRank = -1;
            lastSpeed = -1;
            distance = 0;
            raceScore = 0;
            penalty = 0;
            bonusA = 0;
            offRoadTime = 0;
            crashCount = 0;
            countdownHold = false;
            finishTimer = 0L;
            freeTrackPreviews();
            System.gc();
            loadTrack(progress[1]);
            if(raceClass != 1 && raceClass != 2) {
                if(raceClass == 3) {
                    racerCount = 1;
                }
            } else {
                racerCount = 0;
            }

            if(practice) {
                racerCount = 0;
            }

            System.gc();
            slotSegment = new int[20];
            slotLateral = new int[20];
            slotDepth = new int[20];
            slotHeight = new int[20];
            slotDx = new int[20];
            slotDz = new int[20];
            slotDy = new int[20];
            slotSpriteCount = new short[20];
            slotSpriteIds = new short[20][10];
            slotSpriteDepth = new int[20][10];
            leftX = new int[20];
            topY = new int[20];
            leftScale = new int[20];
            bottomY = new int[20];
            rightX = new int[20];
            rightScale = new int[20];
            sliceKind = new int[8];
            screenLeft = new int[8];
            screenRight = new int[8];
            screenBottom = new int[8];
            screenTop = new int[8];
            angle = 0;
            cameraZ = 0;
            segIndex = 0;
            segOffset = 360;
            camX = 0;
            prevSeg = segIndex;
            prevOffset = segOffset;
            screenShift = 0;
            skyLine = 58;
            screenBase = 116;
            lastFrameTime = System.currentTimeMillis();
            totalTime = 0L;
            System.gc();
            lapProgress = 0;
            drawLoading(1, 3);
            state = 8;
            return;
        case 8:
            player = new Racer(0, 5);
            allocEntity(player.sprites[0]);
            loadCar(0 + progress[0], player, true);
            loadSpriteSet(6, 3);
            entityType[player.sprites[0]] = 3;
            allocEntity(player.sprites[4]);
            entityType[player.sprites[4]] = 8;
            rivals = new Racer[2];
            for(int i = 0; i < 2; i++) {
                rivals[i] = new Racer(1, 0);
                loadCar(progress[0], rivals[i], false);
            }

            allocEntity(10);
            entityType[10] = entityType[player.sprites[0]];
            drawLoading(2, 3);
            state = 9;
            return;
        case 9: {
            allocEntity(11);
            loadSpriteSet(3, 1);
            entityType[7] = 1;
            entityType[9] = entityType[7];
            loadSpriteSet(4, 2);
            loadSpriteSet(8, 23);
            allocEntity(12);
            entityType[12] = 2;
            int savedVariant = variant;
            variant = trackHeader[0];
            loadSpriteSet(0, 19);
            roadWidth = spriteWidths[19][0] & 0xff;
            roadSlice = renderSprite((short)19, 0, 0, 0);
            variant = savedVariant;
            int mirroredWidth = roadWidth << 1;
            System.gc();
            // pre-scale the mirrored road texture into 40 strips of growing width
            stripData = new short[7220];
            short stripPos = 0;
            short[] line = new short[350];
            for(int i = 0; i < 40; i++) {
                int width = 20 + 330 * i / 40;
                int step = (mirroredWidth << 16) / width;
                for(int row = 0; row < 1; row++) {
                    for(int x = 0; x < width; x++) {
                        int source;
                        if((source = x * step >> 16) >= roadWidth) {
                            source = 2 * roadWidth - source - 1;
                        }
                        line[row * width + x] = roadSlice[(row + 0) * roadWidth + source];
                    }
                }

                System.arraycopy(line, 0, stripData, stripPos, width * 1);
                stripPos += width * 1;
                stripEnds[i] = stripPos;
            }

            roadSlice = null;
            freeSprite(19);
            openPak("/SPRITE1.pak");
            byte[] data = readPakEntry(17 + trackIndex);
            trackImage = Image.createImage(data, 0, data.length);
            closePak();
            drawLoading(3, 3);
            state = 10;
            return;
        }
        case 10:
            hudDirty = true;
            bonusTimer = 0;
            for(int i = 0; i < lapTimes.length; i++) {
                lapTimes[i] = 0;
            }

            raceTime = 0;
            for(int i = 0; i < 28; i++) {
                indicators[i] = 0;
            }

            for(int i = 0; i < racerCount; i++) {
                Racer.aiTable[i][6] = -1;
            }

            player.setPosition(0, 0);
            if(!practice && raceClass != 1 && raceClass != 2) {
                for(int i = 0; i < 2; i++) {
                    rivals[i].setPosition(0, 0);
                }
                Racer.initRacers();
            }

            lapNumber = 0;
            lap = 0;
            lapProgress = 0;
            Racer.health = 100;
            Racer.destroyed = false;
            Racer.respawning = false;
            countdownTime = 0;
            countdownHold = false;
            stateTicks = 0;
            rank = racerCount;
            lastRank = -1;
            lastSpeed = -1;
            distance = 0;
            raceScore = 0;
            penalty = 0;
            bonusA = 0;
            offRoadTime = 0;
            crashCount = 0;
            countdownHold = false;
            introStage = 0;
            finishTimer = 0L;
            playerFrozen = false;
            state = 17;
            camX = player.offset;
            resumePending = false;
            pendingIntro = true;
            newRecord = false;
            highlight = false;
            unlocked = false;
            countdownStep = 0;
            return;
        case 11:
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            if(keysDown != 0) {
                pageBase = 6;
                pageCount = 10;
                pageIndex = 0;
                state = 5;
                openMenu(2, 1);
                pushMenu();
                openMenu(9, 1);
            }

            drawWrappedText(getText(36 + introStage), 64, introStage == 0?8:30, 108, 1);
            if(frame % 6 != 0) {
                drawText(getText(0), 64, 120, 1);
                return;
            }
            break;
        case 14:
            updateMenu();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            drawMenuItems(64);
            drawScaledSprite((short)17, 2, 0, 117, 0, 0, 0);
            drawStatusLine(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            return;
        case 15:
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            drawLoading(0, 12);
            slotSegment = null;
            slotLateral = null;
            slotDepth = null;
            slotHeight = null;
            slotDx = null;
            slotDz = null;
            slotDy = null;
            slotSpriteCount = null;
            for(int i = 0; i < slotSpriteIds.length; i++) {
                slotSpriteIds[i] = null;
            }
            slotSpriteIds = null;
            for(int i = 0; i < slotSpriteDepth.length; i++) {
                slotSpriteDepth[i] = null;
            }
            slotSpriteDepth = null;
            leftX = null;
            topY = null;
            leftScale = null;
            bottomY = null;
            rightX = null;
            rightScale = null;
            sliceKind = null;
            screenLeft = null;
            screenRight = null;
            screenBottom = null;
            screenTop = null;
            segmentX = null;
            segmentY = null;
            segmentTypes = null;
            objectColors = null;
            objectWidths = null;
            objectHeights = null;
            sceneryId = null;
            sceneryX = null;
            sceneryY = null;
            sceneryAltA = null;
            sceneryAltB = null;
            signKind = null;
            signPos = null;
            segmentCode = null;
            partStart = null;
            partCounts = null;
            for(int i = 0; i < partShapes.length; i++) {
                for(int j = 0; j < partShapes[i].length; j++) {
                    partShapes[i][j] = null;
                }
                partShapes[i] = null;
            }
            partShapes = null;
            entityType[7] = -1;
            entityType[9] = -1;
            stripData = null;
            player.dispose();
            player = null;
            for(int i = 0; i < rivals.length; i++) {
                if(rivals[i] != null) {
                    rivals[i].dispose();
                    rivals[i] = null;
                }
            }
            rivals = null;
            for(int i = 0; i < Racer.aiTable.length; i++) {
                if(Racer.aiTable[i] != null) {
                    Racer.aiTable[i] = null;
                }
            }
            Racer.aiTable = null;
            for(int i = 0; i < Racer.spawnTable.length; i++) {
                if(Racer.spawnTable[i] != null) {
                    Racer.spawnTable[i] = null;
                }
            }
            Racer.spawnTable = null;
            for(int i = 0; i < Racer.bonusTable.length; i++) {
                if(Racer.bonusTable[i] != null) {
                    Racer.bonusTable[i] = null;
                }
            }
            Racer.bonusTable = null;
            for(int i = 0; i < Racer.levelTable.length; i++) {
                if(Racer.levelTable[i] != null) {
                    Racer.levelTable[i] = null;
                }
            }
            Racer.levelTable = null;
            for(int i = 19; i < 39; i++) {
                entityType[i] = 0;
            }
            entityType[progress[0]] = 0;
            for(int i = 1; i < 25; i++) {
                freeSprite(i);
            }
            extraValues = null;
            System.gc();
            loadStep = 0;
            state = 2;
            return;
        case 16:
        case 17: {
            if(state == 16 && cheatEnabled) {
                if((keysDown & 0x2000) != 0) {
                    lap = 4;
                    rank = 0;
                } else if((keysDown & 0x1000) != 0) {
                    lap = 4;
                    rank = 2;
                }
            }

            if(lap > 3 && player.speed == 0) {
                resultsPending = true;
                highlight = true;
                if(finishTimer > 3000L) {
                    int won = 0;
                    raceTime += lapTimes[lap];
                    if(raceClass != 2 && !quickRace) {
                        if(bestTimes[trackIndex * 4 + raceClass] == 0) {
                            bestTimes[trackIndex * 4 + raceClass] = raceTime;
                        } else if(bestTimes[trackIndex * 4 + raceClass] > raceTime) {
                            bestTimes[trackIndex * 4 + raceClass] = raceTime;
                        }
                    }

                    indicators[22] = rank;
                    if(rank == 0) {
                        won = 1;
                    }

                    if(won != 0 && !quickRace) {
                        penalty = bonusA * 100 + offRoadTime + crashCount * 1000 - Racer.health * 20;
                        if(penalty > 30000) {
                            penalty = 30000;
                        }

                        computeRankScore();
                        if(bestScores[trackIndex * 4 + raceClass] < raceScore) {
                            score += raceScore - bestScores[trackIndex * 4 + raceClass];
                            bestScores[trackIndex * 4 + raceClass] = raceScore;
                        }

                        if(score - raceScore <= 400) {
                            unlockMedals();
                        }
                    }

                    shuffleStandings();
                    if(won != 0) {
                        newRecord = true;
                        if(campaign) {
                            retryCount++;
                            if(retryCount >= 3) {
                                resume = false;
                                finished = true;
                                retryCount = 0;
                            }
                        } else if(!practice && (selectedCar & 1) == 0 && !cupsWon[selectedCar / 2]) {
                            cupsWon[selectedCar / 2] = true;
                            unlocked = true;
                        }

                        saveRecord(1);
                        loadStep = 0;
                        state = 15;
                        freeTrackImage();
                        return;
                    }

                    openMenu(12, 2);
                    state = 14;
                    return;
                }

                finishTimer += (long)frameDelta;
            }

            if(lap <= 3 && state != 17) {
                lapTimes[lap] += frameDelta;
            }

            if(playerFrozen) {
                frozenTime += frameDelta;
                if(frozenTime < 3500 && (keysDown & 0x80) == 0) {
                    frameDelta = 0;
                } else {
                    player.setPosition(player.segment, player.fraction);
                    player.drift = 0;
                    player.steer = 0;
                    playerFrozen = false;
                    hudDirty = true;
                    clearKeys();
                }
            }

            int delta = frameDelta;
            if(state == 17) {
                delta = 0;
            }

            gameTime += delta;
            if(lapDelay > 0) {
                lapDelay -= delta;
            }

            updateScene(delta);
            advanceLaps();
            if(state == 17) {
                delta = frameDelta;
            }

            buildRoad();
            projectTunnels();
            if(!hideHud) {
                drawHud();
            }

            if(state == 16 || state == 17) {
                graphics.setColor(skyColor);
                graphics.setClip(0, 18, 128, 92);
                if(skyLine > 18) {
                    graphics.fillRect(0, 18, 128, skyLine - 18);
                }

                graphics.setClip(0, 18, 128, 32);
                graphics.drawImage(trackImage, screenShift * -1, 18, 0);
                if(screenShift != 0) {
                    graphics.drawImage(trackImage, screenShift * -1 + 128, 18, 0);
                }

                graphics.setClip(0, 18, 128, 92);
                graphics.setClip(0, 50, 128, 60);
                graphics.setColor(groundColor);
                graphics.fillRect(0, 50, 128, 60);
                drawRoadStripes();
                for(int i = 0; i < rivals.length; i++) {
                    if(rivals[i].active) {
                        int slot;
                        if((slot = rivals[i].segment - segIndex) < 0) {
                            slot = rivals[i].segment + segmentCount - segIndex;
                        }

                        if(slot >= 0 && slot < slotCount) {
                            short count = slotSpriteCount[slot];
                            slotSpriteIds[slot][count] = (short)(rivals[i].kind + (i << 12));
                            slotSpriteDepth[slot][count] = rivals[i].fraction;
                            slotSpriteCount[slot]++;
                        }
                    }
                }

                int playerSlot;
                if((playerSlot = player.segment - segIndex) < 0) {
                    playerSlot = player.segment + segmentCount - segIndex;
                }

                if(playerSlot >= 0 && playerSlot < slotCount) {
                    short count = slotSpriteCount[playerSlot];
                    slotSpriteIds[playerSlot][count] = 0;
                    slotSpriteDepth[playerSlot][count] = player.fraction;
                    slotSpriteCount[playerSlot] = (short)(count + 1);
                }

                // sort the cars in each slot from far to near
                for(int s = 0; s < slotCount; s++) {
                    if(slotSpriteCount[s] > 1) {
                        for(int first = 0; first < slotSpriteCount[s] - 1; first++) {
                            for(int second = first + 1; second < slotSpriteCount[s]; second++) {
                                if(slotSpriteDepth[s][first] < slotSpriteDepth[s][second]) {
                                    short id = slotSpriteIds[s][first];
                                    slotSpriteIds[s][first] = slotSpriteIds[s][second];
                                    slotSpriteIds[s][second] = id;
                                    int depth = slotSpriteDepth[s][first];
                                    slotSpriteDepth[s][first] = slotSpriteDepth[s][second];
                                    slotSpriteDepth[s][second] = depth;
                                }
                            }
                        }
                    }
                }

                drawScene();
                graphics.setClip(0, 18, 128, 92);
                if(state == 17) {
                    if(countdownTime < 1200) {
                        cameraHeight = 270;
                        int remaining = 1024 - (countdownTime << 10) / 1200;
                        int eased = remaining * remaining >> 10;
                        cameraHeight += 800 * eased >> 10;
                        if(countdownTime + delta >= 1200) {
                            countdownHold = false;
                            countdownTime += delta;
                        }

                        if(playingSound != 7) {
                            stopSounds();
                            soundLoop = false;
                            playSound(7);
                        }
                    } else if(countdownTime <= 1400) {
                        loadStep = 1400;
                    } else if(countdownTime <= 6200) {
                        int step = 5 - (6200 - countdownTime) / 800;
                        if(countdownStep != step) {
                            if(step == 5) {
                                playSound(6);
                            } else {
                                playSound(5);
                            }
                            countdownStep = step;
                        }

                        drawSprite((short)23, step, 65, 42, 0);
                    } else {
                        hudDirty = true;
                        cameraHeight = 255;
                        state = 16;
                    }

                    if(!countdownHold) {
                        countdownTime += delta;
                    }
                } else if(bonusTimer >= 0) {
                    if(bonusTimer == 0) {
                        bonusTimer--;
                    }

                    bonusTimer -= frameDelta;
                    if(bonusTimer < 0) {
                        player.gear = 0;
                    }
                }

                if(!practice && lap > 3) {
                    int won = 0;
                    if(raceClass == 2) {
                        int covered = distance * 2560 / 1024 >> 8;
                        if(covered >= Racer.bonusTable[raceClass][2]) {
                            won = 1;
                        }
                    } else if(raceClass == 1) {
                        int total = 0;
                        for(int n = 0; n <= lap; n++) {
                            total += lapTimes[n];
                        }

                        if(total <= Racer.bonusTable[raceClass][2] * 1000) {
                            won = 1;
                        }
                    } else if(raceClass == 3) {
                        won = rank == 0?1:0;
                    } else {
                        won = rank <= 2?1:0;
                    }

                    if(lap == 5) {
                        stopSounds();
                        soundLoop = false;
                        if(won != 0) {
                            playSound(1);
                        } else {
                            playSound(2);
                        }
                    }

                    if(lap < 6) {
                        lap++;
                    }

                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 128);
                    for(int y = 57; y < 71; y += 2) {
                        graphics.fillRect(0, y, 128, 1);
                    }

                    drawText(won != 0?getText(129):getText(65), 64, 62, 3);
                }
            }

            if((keysDown & 0x200) == 0 && !resumePending) {
                break;
            }

            resumePending = false;
            pushMenu();
            openMenu(15, 1);
            state = 5;
            stopSounds();
            soundLoop = false;
            break;
        }
        default:
            break;
        }
    }

    public static final void advanceLaps() {
        for(int i = 0; i < slotCount; i++) {
            while(slotSegment[0] >= lapProgress && slotSegment[0] - lapProgress < segmentCount >> 1 || lapProgress - slotSegment[0] > segmentCount >> 1) {
                if(lapProgress == 1) {
                    if(lap > 0 && lap < 3) {
                        stopSounds();
                        soundLoop = false;
                        playSound(7);
                    }

                    if(practice) {
                        lapTimes[0] = 0;
                    } else {
                        if(lap <= 3) {
                            lap++;
                            lapDelay = 3000;
                        }

                        if(lap == 1) {
                            lapTimes[1] = lapTimes[0];
                        } else {
                            raceTime += lapTimes[lap - 1];
                        }
                    }
                }

                lapProgress++;
                if(lapProgress == segmentCount) {
                    lapProgress = 0;
                }
            }
        }
    }

    public static final void computeRankScore() {
        if(rank == 0) {
            raceScore = 200;
        } else if(rank == 1) {
            raceScore = 100;
        } else if(rank == 2) {
            raceScore = 50;
        } else {
            raceScore = 0;
        }

        raceScore += (30000 - penalty) / 600;
    }

    public static final void unlockMedals() {
        int index = 0;
        achievements[0] |= 1;
        index++;

        for(int i = 1; i < 3; i++) {
            if(score >= medalLimits[i][0] * 100 && achievements[index] == 0) {
                achievements[index] |= 2;
            }
            index++;
        }

        for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 4; j++) {
                if(score >= medalLimits[i][j] * 100 && achievements[index] == 0) {
                    achievements[index] |= 2;
                    if(i != 0 || j != 0) {
                        achievements[i] &= ~1;
                        achievements[i] |= 2;
                    }
                }
                index++;
            }
        }

        achievements[3] &= ~2;
        achievements[3] |= 1;
        achievements[index++] |= 1;
        if(score >= 500 && achievements[index] == 0) {
            achievements[index] |= 2;
        }

        index++;
        if(score >= 1200 && achievements[index] == 0) {
            achievements[index] |= 2;
        }
    }

    public static final void claimMedal(int index) {
        if((achievements[index] & 2) != 0) {
            achievements[index] &= ~2;
            achievements[index] |= 1;
        }
    }

    public Game() {
        Racer.aiTable = null;
        Racer.spawnTable = null;
        state = 0;
        resumePending = false;
        random = null;
        randomValue = 0;
        hideHud = false;
        score = 0;
        indicators = new int[28];
        cameraHeight = 270;
        progress = new int[84];
        bestTimes = new int[12];
        bestScores = new int[12];
        achievements = new byte[25];
        metric = true;
        soundOn = false;
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
        resumePending = true;
        stateTicks = 0;
        lastFrameTime = System.currentTimeMillis();
        if(menuId == 10 || menuId == 11 || menuId == 11 || menuId == 13 || menuId == 12 || menuId == 14 || menuId == 3) {
            menuSel = 2;
        }

        if(menuId == 2 || state == 4) {
            pendingIntro = true;
        }

        if(state == 16 && menuId != 15 && menuId != 9) {
            pendingIntro = true;
        }

        soundLoop = false;
        hudDirty = true;
    }

    public final void clearDisplay() {
        Display.getDisplay(GloftMORA.instance).setCurrent(null);
    }

    public final void run() {
        random = new Random(System.currentTimeMillis());

        while(state != -1) {
            Thread.yield();
            frameStart = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            Thread.yield();

            while(System.currentTimeMillis() - frameStart < 166L) {
                Thread.yield();
            }
        }

        GloftMORA.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        try {
            keysDown = ~lastKeys & keys;
            lastKeys = keys;
            graphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
            pixelDraw = directGraphics;

            try {
                runFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(keysReleased != 0) {
                keys = 0;
            }

            keysReleased = 0;
        } catch (Exception e) {
            e.printStackTrace();
            state = -1;
        }
    }

    public static final int randomInRange(int min, int max, int excluded) {
        if(max != min) {
            do {
                randomValue = random.nextInt();
                if(randomValue < 0) {
                    randomValue *= -1;
                }
            } while(min + randomValue % (max - min) == excluded);

            return min + randomValue % (max - min);
        }
        return max;
    }

    public static final void drawLoading(int done, int total) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(789540);
        graphics.fillRect(0, 0, 128, 128);
        if(state != 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }

        graphics.setColor(4737096);
        graphics.fillRect(14, 116, 100, 2);
        if(done > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(14, 116, 100 * done / total, 2);
        }

        if(textData != null) {
            drawText(getText(141), 64, 106, 17);
        }
    }
}
