/*
 * Runs the game's menu and screen-state layer on top of GameCanvas, keeping all menu, race,
 * rendering and audio state in static fields that a static initializer seeds with item lists,
 * tuning tables and default settings. Screen changes go through changeState, which records the
 * previous state, resets the timer and raises inputPending; latchInput later turns that flag into
 * inputWasPending. tick does the per-frame housekeeping: one-time promo setup, browser handoff,
 * interrupt handling and capped game-time accumulation. Settings travel to and from the "F1"
 * record as little-endian ints, and the loaders read car and level parameters from resource
 * streams in a fixed byte order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so all GameMenu instances share one copy of this state, and the
 * constructor resets the state fields each time one is built.
 */
public final class GameMenu extends GameCanvas {
    public static final int[] mainMenuItems = {112, 0, 1, 2};
    public static final int[] optionMenuItems = {0, 1, 2, 3, 4, 5, 6};
    public static final int[] pauseMenuItems = {80, 81, 82};
    public static final int[] gameMenuItems = {0, 1, 2, 94, 3, 4, 5, 6};
    public static final int[] settingsMenuItems;
    public static final int[] confirmMenuItems;
    public static final int[] backMenuItems;
    public static final int[] yesNoItems;
    public static final int[] resumeItems;
    public static int[] cellTypes;
    public static final int[][] menuTransitions;
    public static final int[] cheatCode;
    public static boolean cheatUnlocked;
    /**
     * Filled per level by loadLevelDigits, with three ratios in columns 0 to 2. The static
     * initializer leaves it null, so each row needs at least three columns before any level is
     * loaded.
     */
    public static int[][] levelRatios;
    public static final int[] colorTable;
    public static final int[][] carTuningTable;
    public static boolean animating;
    /**
     * tick uses this as a run-once flag: it is false until the first tick initializes PromoScreen,
     * then stays true.
     */
    public static boolean promoInitialized;
    /**
     * Changed only through changeState or setStateQuiet. When an interrupt is handled, tick checks
     * it for 15, 61, 62, 28 and 27.
     */
    public static int currentState;
    /**
     * Holds one level of history, written by changeState and used as the target of revertState.
     */
    public static int prevScreenState;
    public static int gameState;
    public static int previousState;
    public static byte stateTimer;
    public static boolean labelsDirty;
    public static boolean wasInterrupted;
    public static boolean inputWasPending;
    /**
     * Raised by every state change and moved into inputWasPending by latchInput, which then clears
     * it.
     */
    public static boolean inputPending;
    public static long elapsedFrames;
    public static final int[][] colorPalettes;
    public static int animFrame;
    public static int animFrame2;
    public static int flagCount;
    public static int counterTicks;
    public static long frameTimeMs;
    public static Graphics backGraphics;
    public static Image backImage;
    public static Graphics backGraphics2;
    public static Image backImage2;
    public static int mapWidth;
    public static String dialogText;
    public static int[] menuCursor;
    public static int menuDelta;
    public static boolean audioReady;
    public static boolean[] menuChanged;
    public static int[] stateStack;
    public static int frameCount2;
    public static int currentState2;
    public static byte[] animFrame3Data;
    public static int animFrame3;
    public static int countdown;
    public static int keyState;
    public static int dispX;
    public static int dispY;
    public static int difficulty;
    /**
     * Only the values 0, 1 and 2 scale opponent target speed in loadCarData. It is loaded from
     * settings slot 2 and written back there by saveSettings.
     */
    public static int difficultySetting;
    public static int elapsedTicks;
    public static StringBuffer logBuffer;
    public static int[][] drawQueue;
    public static int scrollY;
    public static int[][] gridLayouts;
    /**
     * Reset to 300 here and again whenever state 18 is entered.
     */
    public static int startDelay;
    public static int lapsToWin;
    public static boolean bonusLocked;
    public static boolean dataLoaded;
    public static int lapIndex;
    public static int lapCount;
    public static int raceTime;
    public static int bestTime;
    public static int[][][] trackLayouts;
    public static int trackIndex;
    public static int trackCount;
    public static int[] levelParams;
    public static boolean mirrored;
    public static boolean optionEnabled;
    public static boolean introSeen;
    /**
     * Default values for the settings record; its length sets the sizes of savedValues and
     * settingsBytes.
     */
    public static final int[] defaultSettings;
    /**
     * Working copy of the settings record, one int per slot. Slots 2, 3, 4 and 7 feed difficultySetting,
     * animating, optionEnabled and savedSlot.
     */
    public static int[] savedValues;
    public static byte[] settingsBytes;
    public static int[] levelOrder;
    public static int savedSlot;
    public static int selectedSlot;
    public static int slotOffset;
    public static int slotCount;
    public static int recordCount;
    public static SpriteFont[] carSprites;
    public static SpriteFont[] trackSprites;
    public static short[] spriteFrames;
    public static int[] boundsArray;
    public static byte[][] spriteData;
    public static short[][][] frameModules;
    public static int[][] paletteTable;
    public static int[][] colorRamps;
    public static int spriteCount;
    public static SpriteFont[] uiSprites;
    public static SpriteFont hudSprite;
    public static int hudFrame;
    public static boolean hudVisible;
    public static byte[][] mapData;
    public static short[][] mapTiles;
    public static int mapRows;
    public static int mapCols;
    public static int viewX;
    public static int viewY;
    public static boolean soundLoaded;
    public static String playerName;
    public static boolean hasSkippedBest;
    public static int screenShake;
    public static int horizonOffset;
    public static int horizonY;
    public static int skyColor;
    public static int groundColor;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int cameraAngle;
    public static int cameraPitch;
    public static int cameraDistance;
    public static int cameraHeight;
    public static int focalLength;
    public static int projectionScale;
    public static int viewDepth;
    public static int[] depthTable;
    public static short[] roadCurve;
    public static short[][] roadSegments;
    public static Image[][] tileImages;
    public static int[][] tileOffsets;
    public static int segmentIndex;
    public static int segmentCount;
    public static int segmentOffset;
    public static int roadWidth;
    public static int roadCenter;
    public static int roadScroll;
    public static int curveAmount;
    public static int hillAmount;
    public static int tempFlag;
    public static int fogColor;
    public static byte weatherType;
    public static short[] objectPositions;
    public static int objectCount;
    public static int visibleObjects;
    public static int nearestObject;
    public static int[] objectX;
    public static int[] objectZ;
    public static byte[] objectTypes;
    public static byte[] objectSides;
    public static int[][] objectBounds;
    public static int[][] objectScreen;
    public static int checkpointIndex;
    public static int checkpointCount;
    public static int checkpointTime;
    public static int bonusTime;
    public static int timeLeft;
    public static int timeWarning;
    public static byte[] checkpointFlags;
    public static short[][][] animationData;
    public static int animationCount;
    public static int[] animationFrames;
    public static int[][] animationTimers;
    public static byte[] particleTypes;
    public static int particleCount;
    public static int[] particleX;
    public static int particleLimit;
    public static int[] particleY;
    public static int[] particleLife;
    public static int[][] particleVelocity;
    public static short[][] smokeFrames;
    public static int smokeCount;
    public static short[][] dustFrames;
    public static int[] skidX;
    public static int[] skidY;
    public static byte[] skidLife;
    public static int skidCount;
    public static byte[] opponentLanes;
    public static short[] opponentSpeeds;
    public static short[] opponentPositions;
    public static short[] opponentTargets;
    public static short[] opponentOffsets;
    public static boolean[] opponentActive;
    public static byte[] opponentStates;
    public static byte[] opponentTimers;
    public static byte[] opponentFrames;
    public static int[] opponentDistances;
    public static byte[] rankOrder;
    public static byte[] rankPrevious;
    public static byte[] lapsDone;
    public static byte[] finishOrder;
    public static int[] lapTimes;
    public static int[] bestLapTimes;
    public static int[] raceTimes;
    public static int[] splitTimes;
    public static int[] totalPoints;
    public static int[] racePoints;
    public static int[] pointsTable;
    public static int[] standings;
    public static int[] carColors;
    public static int[] carModels;
    public static int[] carLevels;
    public static short[] carIndices;
    public static Car[][] carGrid;
    public static short[] gridIndices;
    public static Car[][] laneCars;
    public static int gridSize;
    public static int[] collisionX;
    public static int[] collisionY;
    public static int[] collisionZ;
    public static int[] collisionForce;
    public static int[] collisionTimes;
    public static int[] collisionTargets;
    public static int collisionCount;
    public static int impactX;
    public static int impactY;
    public static int impactPower;
    public static int impactTimer;
    public static int[] speedHistory;
    public static short[] steerHistory;
    public static short[] throttleHistory;
    public static int historyIndex;
    public static int historyLength;
    public static int speed;
    public static int maxSpeed;
    public static int acceleration;
    public static int braking;
    public static int steering;
    public static int gear;
    public static int rpm;
    public static int turbo;
    public static int turboTimer;
    public static int drift;
    public static int driftAngle;
    public static int heading;
    public static int lateralOffset;
    public static int verticalOffset;
    public static int jumpHeight;
    public static int jumpSpeed;
    public static int bounce;
    public static int damage;
    public static int energy;
    public static int score;
    public static int combo;
    public static int bonusScore;
    public static Car player;
    public static Car[] cars;
    public static Car[] opponents;
    public static int carCount;
    public static int opponentCount;
    public static int leaderIndex;
    public static int playerRank;
    public static int[][] rankings;
    public static int rankingCount;
    public static int[][] levelDigits;
    public static int digitCount;
    public static int digitValue;
    public static boolean newRecord;
    public static int recordTime;
    public static int[] pathHistory;
    public static int pathIndex;
    public static int pathLength;
    public static int pathTarget;
    public static int horizonBase;
    public static byte[] pathNodes;
    public static int nodeCount;
    public static boolean[] loadedFlags;
    public static boolean[] doneFlags;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textScroll;
    public static int textLines;
    public static int textPage;
    public static int pageCount;
    public static int lineHeight;
    public static int lineCount;
    public static int firstLine;
    public static int lastLine;
    public static short[] lineWidths;
    public static int[] itemWidths;
    public static int menuX;
    public static int menuY;
    public static int menuScroll;
    public static int menuOffset;
    public static int[] spanX;
    public static int[] spanY;
    public static int spanCount;
    public static int spanIndex;
    public static int[][] edgeSpans;
    public static int edgeLeft;
    public static int edgeRight;
    public static int edgeTop;
    public static int edgeBottom;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static int fillColor;
    public static int boxLeft;
    public static int boxTop;
    public static int boxRight;
    public static int boxBottom;
    public static int boxColor;
    public static int boxStyle;
    public static Player musicPlayer;
    public static byte[][] trackData;
    public static int musicIndex;
    public static long musicStartTime;
    public static int musicVolume;
    public static boolean musicPlaying;
    public static int soundIndex;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int zoomLevel;
    public static int zoomLimit;
    public static int zoomSpeed;
    public static int zoomTarget;
    public static byte zoomMode;
    public static int effectCount;
    public static byte[] saveBytes;
    public static int[] laneA;
    public static int[] laneB;
    public static short[] sparkKind;
    public static short[] sparkColor;
    public static int[] indexA;
    public static int[] indexB;
    public static int[] indexC;
    public static short[][] effectTimers;

    static {
        int[] soundIds = {57, 58, 59};
        settingsMenuItems = new int[]{3, 7, 5, 86, 4, 8, 9};
        confirmMenuItems = new int[]{74, 129, 78};
        int[] fillerIds = {86, 86, 86, 86, 86, 86, 86, 86, 86, 86, 86, 86, 86, 86, 86, 86, 86, 86};
        backMenuItems = new int[]{6, 6};
        (new int[1])[0] = 59;
        yesNoItems = new int[]{83, 84};
        resumeItems = new int[]{65, 66};
        cellTypes = null;
        menuTransitions = new int[][]{{14, 0, 1, 22, 7, 21, 3, 16, 17, 5}, {45, 2, 1, 20}, {0}, {16, 2, 1}, {19, 2, 1, 8},
                {15, 0, 1, -1, 2}, {31, 2, 1, 4, 4, 4, 4}, {32, 2, 1, 25}, {33, 2, 1, 1, 1}, {34, 2, 1, 1},
                {35, 0, 1, 9, 11}, {36, 0, 1, 0}, {37, 0, 1}, {38, 2, 1, 14}, {39, 2, 1, 18, 18}, {43, 2, 1},
                {17, 2, 0}, {18, 2, 0}, {44, 2, 1, 1}, {58, 2, 0, 0}, {49, 25}, {46, 2, 1, 20}, {59, 2, 1, 27},
                {60, 2, 1, 19, 19, 19}, {65, 2, 1, 23}, {64, 2, 1, 24, 24, 24}, {66, 2, 1, 21, 21, 21},
                {67, 2, 1, 1, 1, 1}, {14, 0, 1, 22, 7, 21, 29, 3, 16, 17, 5}, {4, 2, 1, 30}, {6, 2, 1, 28}};
        cheatCode = new int[]{7, 9, 7, 13};
        int[] highlightColors = {13119798, 13263874, 15702866};
        String[][] keypadLetters = {{" ", "0"}, {".", ",", "?", "!", "1"}, {"A", "B", "C", "2"}, {"D", "E", "F", "3"},
                {"G", "H", "I", "4"}, {"J", "K", "L", "5"}, {"M", "N", "O", "6"}, {"P", "Q", "R", "S", "7"},
                {"T", "U", "V", "8"}, {"W", "X", "Y", "Z", "9"}};
        int[] waveOffsets = {4, 3, 2, 1, 0, 0, 1, 2, 3, 4};
        colorTable = new int[]{1, 1, 1};
        // Five rows of three durations, each converted once at class load through toSeconds; rows
        // 1 and 2 hold the same values.
        carTuningTable = new int[][]{{toSeconds(400), toSeconds(300), toSeconds(200)},
                {toSeconds(600), toSeconds(450), toSeconds(300)},
                {toSeconds(600), toSeconds(450), toSeconds(300)},
                {toSeconds(800), toSeconds(600), toSeconds(400)},
                {toSeconds(200), toSeconds(150), toSeconds(100)}};
        promoInitialized = false;
        colorPalettes = new int[][]{{5263440, 4210752, 58}, {3685657, 5330215, 60}, {5058074, 6438182, 58},
                {5263440, 4210752, 56}};
        frameTimeMs = 0L;
        difficultySetting = 1;
        logBuffer = new StringBuffer();
        startDelay = 300;
        lapsToWin = 5;
        introSeen = false;
        // Slots 5 to 7 default to -1, so a freshly created record yields savedSlot -1, the same
        // value it is given below.
        defaultSettings = new int[]{21845, 1, 1, 1, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                70000, 67250, 71800, 67140, 60260, 58320};
        // Must come after defaultSettings is assigned, because both arrays are sized from it.
        // settingsBytes holds four bytes per int, so 28 slots need 112 bytes.
        savedValues = new int[defaultSettings.length];
        settingsBytes = new byte[defaultSettings.length << 2];
        levelOrder = new int[14];
        savedSlot = -1;
        selectedSlot = 0;
        recordCount = 0;
        boundsArray = new int[4];
        hasSkippedBest = false;
        tempFlag = 4949926;
        levelDigits = new int[12][2];
        digitCount = 0;
        pathHistory = new int[10];
        horizonBase = 98;
        loadedFlags = null;
        doneFlags = null;
        lineWidths = new short[200];
        itemWidths = new int[]{4180, 5245, 4555, 4448, 4801, 3380};
        int[] hitData = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2,
                -13, -20, 5, 14, -20, 15};
        int[][] adjacency = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        menuScroll = 0;
        menuOffset = 0;
        spanX = new int[16];
        spanY = new int[6];
        edgeSpans = new int[4][4];
        trackData = new byte[14][];
        zoomLevel = 512;
        zoomLimit = 650;
        saveBytes = new byte[200];
        laneA = new int[200];
        laneB = new int[200];
        sparkKind = new short[200];
        sparkColor = new short[200];
        indexA = new int[200];
        indexB = new int[200];
        indexC = new int[200];
        effectTimers = new short[4][4];
    }

    /**
     * Looks the text up by id through GameCanvas.getText, so it gets the same one-pixel downward
     * shift as drawLabel.
     */
    public static final void drawMessage(int textId, int index, int x, int y, int align) {
		drawLabel(GameCanvas.getText(textId), index, x, y, align);
	}

    /**
     * index picks a font from uiSprites, which must already be loaded. y is moved down one pixel
     * before drawing, which the wrapped variant does not do.
     */
    private static void drawLabel(String text, int index, int x, int y, int align) {
		uiSprites[index].drawText(GameCanvas.currentGraphics, text, x, y + 1, align);
	}

    private static void drawLabelWrapped(String text, int index, int x, int y, int align) {
		uiSprites[index].drawTextWrapped(GameCanvas.currentGraphics, text, x, y, align);
	}

    public static final int measureTextWidth(String text, int index) {
		// measureText leaves its result in shared state that TextRenderer.getTextWidth then reads,
		// so the two calls must stay next to each other with no other measurement between them.
		uiSprites[index].glyphs.measureText(text);
		return TextRenderer.getTextWidth();
	}

    // Digits are drawn right to left starting at x. Flag 1 centers, flag 8 anchors right, otherwise
    // left; flag 0x20 anchors bottom, flag 2 centers vertically; flags >> 8 is the minimum digit count.
    // With a null graphics only the width is measured.
    public static int drawNumber(Graphics graphics, int index, int value, int x, int y, int flags) {
		// Once value reaches 0, both loops keep emitting value % 10 (a zero) until the minimum
		// count is used up. Value 7 with flags 3 << 8 gives 007.
		int digits = flags >> 8;
		int width = 0;

		// The measuring pass adds up glyph widths digit by digit under the same stop rule as the
		// drawing pass, so the width matches what gets drawn.
		if (graphics == null) {
			while(true) {
				int total = width + uiSprites[index].measureSpan(value % 10, 0);
				--digits;
				if ((value /= 10) == 0 && digits <= 0) {
					return total;
				}
                width = total;
			}
		} else {
			// Digits are drawn leftward from x, so moving x right by the full width makes the
			// number start at the given x, and moving by half centers it. A width of 30 at x 100
			// with flag 1 runs from 115 down to 85. Flag 1 is tested first, so it takes priority
			// over 8.
			if ((flags & 1) != 0) {
				x += drawNumber(null, index, value, 0, 0, flags) >> 1;
			} else if ((flags & 8) == 0) {
				x += drawNumber(null, index, value, 0, 0, flags);
			}

			// 0x20 is tested first, so it takes priority over 2.
			if ((flags & 0x20) != 0) {
                y -= uiSprites[index].glyphs.lineGap;
			} else if ((flags & 2) != 0) {
				y -= uiSprites[index].glyphs.lineGap >> 1;
			}

			int startX = x;

			while(true) {
                // Each digit's left edge comes from subtracting that digit's own width, so glyphs
                // of different widths sit next to each other without gaps.
                int cursorX = x - uiSprites[index].measureSpan(value % 10, 0);
				uiSprites[index].drawAligned(graphics, value % 10, cursorX, y);
				--digits;
				if ((value /= 10) == 0 && digits <= 0) {
					// Returns the total width drawn, measured from the starting right edge to the
					// last left edge.
					return startX - cursorX;
				}

				x = cursorX;
			}
		}
	}

    // Little-endian bytes to ints.
    private static void bytesToInts(byte[] data, int[] out) {
		// data must hold at least 4 * out.length bytes, or an ArrayIndexOutOfBoundsException is
		// thrown; any extra bytes are ignored. The bytes 34 12 00 00 decode to 0x1234.
		for(int i = 0; i < out.length; ++i) {
			out[i] = (data[(i << 2) + 3] & 255) << 24 | (data[(i << 2) + 2] & 255) << 16 | (data[(i << 2) + 1] & 255) << 8 | data[i << 2] & 255;
		}
	}

    // Ints to little-endian bytes.
    private static void intsToBytes(int[] ints, byte[] out) {
		for(int i = 0; i < ints.length; ++i) {
			// Arithmetic shifts masked with 255 keep the full bit pattern, so -1 becomes four 0xFF
			// bytes and bytesToInts turns them back into -1.
			out[i << 2] = (byte)(ints[i] & 255);
			out[(i << 2) + 1] = (byte)(ints[i] >> 8 & 255);
			out[(i << 2) + 2] = (byte)(ints[i] >> 16 & 255);
			out[(i << 2) + 3] = (byte)(ints[i] >> 24 & 255);
		}
	}

    private static void loadSettings() {
		byte[] data;
		// A missing F1 record is built from the defaults and saved right away, so later loads take
		// the other branch.
		if ((data = GameCanvas.loadRecord("F1")) == null) {
			intsToBytes(defaultSettings, settingsBytes);
			System.arraycopy(defaultSettings, 0, savedValues, 0, savedValues.length);
			GameCanvas.saveRecord("F1", settingsBytes);
		} else {
			// savedValues has a fixed length, so a stored record with fewer than four bytes per
			// slot makes bytesToInts throw.
			bytesToInts(data, savedValues);
		}

		// Runs after either branch, so these fields always match savedValues.
		animating = savedValues[3] == 1;
		optionEnabled = savedValues[4] == 1;
		difficultySetting = savedValues[2];
		savedSlot = savedValues[7];
	}

    public static void saveSettings() {
		// Only slots 3, 4 and 2 are refreshed from fields; every other slot is saved as it
		// currently stands in savedValues.
		savedValues[3] = animating ? 1 : 0;
		savedValues[4] = optionEnabled ? 1 : 0;
		savedValues[2] = difficultySetting;
		intsToBytes(savedValues, settingsBytes);
		GameCanvas.saveRecord("F1", settingsBytes);
	}

    // Restores the defaults but keeps slot 3.
    private static void resetSettings() {
		// Slot 3 is read before the copy overwrites it.
		int animSetting = savedValues[3];
		System.arraycopy(defaultSettings, 0, savedValues, 0, savedValues.length);
		savedValues[3] = animSetting;
		intsToBytes(savedValues, settingsBytes);
		GameCanvas.saveRecord("F1", settingsBytes);
		// The fields are reloaded from the reset array, so they show the defaults without reading
		// the record again.
		animating = savedValues[3] == 1;
		optionEnabled = savedValues[4] == 1;
		difficultySetting = savedValues[2];
	}

	public GameMenu(Object o1, Object o2) {
        super(o1, o2);
        // changeState copies the old currentState into prevScreenState, so the reset to -1 has to
        // come after this call.
        changeState(1);
        prevScreenState = -1;
		gameState = -1;
		previousState = -1;
		stateTimer = 0;
		fillClipBox(0, 0, 208, 208);
	}

	private static void tick() {
		// promoInitialized starts as false, so PromoScreen is initialized only on the first tick.
		if (!promoInitialized) {
			PromoScreen.initialize(GameCanvas.application);
			promoInitialized = true;
		}

        // A pending browser URL ends the frame before clipping and timing, and the app is prepared
        // to quit before the browser is opened.
        if (PromoScreen.browserUrl != null) {
			GameCanvas.log("Quitting from app to launch browser for IGP...");
			GameCanvas.prepareQuit();
			GameCanvas.openBrowser(PromoScreen.browserUrl);
			return;
		} else {
			setClip(0, 0, 208, 208);
			// While suspended, no interrupt handling or timing happens, so gameTime does not
			// advance.
			if (GameCanvas.suspended) {
				return;
			} else {
				// The interrupt flag is consumed here: it is copied to wasInterrupted and cleared, so
				// each interruption is handled on a single tick.
				wasInterrupted = GameCanvas.interrupted;
				GameCanvas.interrupted = false;
				// After an interruption, cursor 1 is reset to 0 for states 15, 61, 62 and 28, and
				// cursor 0 for state 27.
				if (wasInterrupted) {
					if (currentState == 15 ||
                        currentState == 61 ||
                        currentState == 62 ||
                        currentState == 28) {
						menuCursor[1] = 0;
					}

                    if (currentState == 27) {
						menuCursor[0] = 0;
                    }
				}

				GameCanvas.frameStartTime = System.currentTimeMillis();
				// frameDelta is capped at 819, so a long stall adds at most that much to gameTime;
				// a delta of 2000 adds 819.
				if (GameCanvas.frameDelta > 819) {
					GameCanvas.frameDelta = 819;
				}

				GameCanvas.gameTime += GameCanvas.frameDelta;
				++GameCanvas.frameCount;
			}
		}
	}

    private static void latchInput() {
		// The pending flag is kept while suspended, so a state change made before suspension is
		// still seen afterwards.
		if (GameCanvas.suspended) {
			return;
		} else {
			// Copying and then clearing makes inputWasPending true for exactly one latch after
			// each changeState or setStateQuiet.
			inputWasPending = inputPending;
			inputPending = false;
		}
	}

    private static void changeState(int newState) {
		// Entering state 18 restores startDelay to its initial 300.
		if (newState == 18) {
			startDelay = 300;
        }

        // Ranks are sorted before the switch, so state 60 sees them in order from its first frame.
        if (newState == 60) {
			sortRanks();
        }

		prevScreenState = currentState;
		currentState = newState;
		stateTimer = 0;
		labelsDirty = true;
		inputPending = true;
		// elapsedFrames restarts at zero for every new state.
		elapsedFrames = 0L;
	}

    // Like changeState, but keeps the previous state and the frame count.
    private static void setStateQuiet(int newState) {
		// Because prevScreenState is untouched, a following revertState returns to the state from
		// before the quiet change, not to the one being left.
		currentState = newState;
		stateTimer = 0;
		labelsDirty = true;
		inputPending = true;
	}

    public static void setScreenStateWithValue(int newState, int value) {
		changeState(newState);
		// The value is stored after the change, and reenterState later uses it as a target state.
		gameState = value;
	}

    private static void reenterState() {
		// gameState is -1 until setScreenStateWithValue runs, so calling this first would switch
		// to state -1.
		changeState(gameState);
	}

    private static void revertState() {
		// changeState overwrites prevScreenState with the current state, so calling this twice in
		// a row switches back and forth between the same two states.
		changeState(prevScreenState);
	}

    public static final void loadCarData(int index, Car car) {
		try {
			// Reads must follow the resource's byte order exactly; the skipped and discarded reads
			// keep the stream lined up with the later fields.
			GameCanvas.openResource(index);
			GameCanvas.skip(3);
			GameCanvas.readInt();
			car.type = GameCanvas.toFixed(GameCanvas.readInt());
			car.enginePower = shiftBy12(GameCanvas.readInt(), 8);
			readUnsignedByte();
			GameCanvas.skip(1);
			car.targetSpeed = toTenths(GameCanvas.readInt());
			// Opponents are slowed down by difficulty.
			if (car != player) {
				// Multiplying before dividing keeps precision: 2000 at difficulty 1 becomes 2000 *
				// 90 / 100 = 1800.
				if (difficultySetting == 0) {
					car.targetSpeed *= 85;
				} else if (difficultySetting == 1) {
					car.targetSpeed *= 90;
				} else if (difficultySetting == 2) {
					car.targetSpeed *= 95;
				}

                car.targetSpeed /= 100;
			}

			int gearCount = readUnsignedByte();

			// Slot 0 is 0 and gears 1 to gearCount follow it, so a count of 0 gives a one-element
			// array.
			car.gearSpeeds = new int[gearCount + 1];
			car.gearSpeeds[0] = 0;
			for(int i = 0; i < gearCount; ++i) {
				int gearRaw = GameCanvas.readInt();
				car.gearSpeeds[i + 1] = toTenths(gearRaw);
			}

			// Car.sectorLengths is static and reallocated on every call, so the last car loaded
			// sets it for all cars. Index 3 is never written and stays 0.
			Car.sectorLengths = new short[16];
            int sectorA;
			int sectorAValue = toSeconds((sectorA = readUnsignedByte()) * 10);
            Car.sectorLengths[0] = (short) sectorAValue;
            int sectorB;
			int sectorBValue = toSeconds((sectorB = readUnsignedByte()) * 10);
			Car.sectorLengths[1] = (short) sectorBValue;
            Car.sectorLengths[2] = (short) (readUnsignedByte() * 100);
            Car.sectorLengths[4] = (short) readUnsignedByte();
            Car.sectorLengths[5] = (short) readUnsignedByte();
            Car.sectorLengths[6] = (short) readUnsignedByte();
            Car.sectorLengths[7] = (short) readUnsignedByte();
            Car.sectorLengths[8] = (short) readUnsignedByte();
            Car.sectorLengths[9] = (short) readUnsignedByte();
            Car.sectorLengths[10] = (short) readUnsignedByte();
            Car.sectorLengths[11] = (short) readUnsignedByte();
            Car.sectorLengths[12] = (short) readUnsignedByte();
            Car.sectorLengths[13] = (short) readUnsignedByte();
            Car.sectorLengths[14] = (short) readUnsignedByte();
            Car.sectorLengths[15] = (short) (readUnsignedByte() * 10);

			// Only car 0 keeps the segment tables; the others skip them.
			if (car.id == 0) {
				// Each of the 11 tables is a count byte followed by that many three-byte entries.
				Car.segmentData = new byte[11][];
				for(int i = 0; i < 11; ++i) {
                    int segCount = readUnsignedByte();
					Car.segmentData[i] = new byte[segCount * 3];
					if (segCount > 0) {
						GameCanvas.readBytes(Car.segmentData[i], 0, segCount * 3);
                    }
				}
			} else {
				// Other cars still read past the tables so that the stream position stays correct.
				for(int i = 0; i < 11; ++i) {
					GameCanvas.skip(readUnsignedByte() * 3);
                }
			}

			car.place(0, 0, 0, 0, 0);
		} catch (Exception e) {
			// Any failure is logged with the resource index and not rethrown, leaving the car
			// filled only with what was read before the error.
			GameCanvas.log(new StringBuffer().append(e).append(": Load_carData(").append(index).append(")").toString());
		}
	}

    // Reads three percentages as fixed-point ratios and one plain value for a level.
    private static void loadLevelDigits(int index) throws Exception {
		// levelRatios[index] and levelParams must be allocated beforehand, since both are null at
		// class load. Read errors pass up to the caller.
		GameCanvas.openResource(index);

		// Each raw byte from 0 to 255 is divided by 100 in fixed point, so 50 gives one half and
		// values above 100 give more than one.
		int digitA = GameCanvas.fixedDiv(GameCanvas.toFixed(readUnsignedByte()), GameCanvas.toFixed(100));
		levelRatios[index][0] = digitA;
		int digitB = GameCanvas.fixedDiv(GameCanvas.toFixed(readUnsignedByte()), GameCanvas.toFixed(100));
		levelRatios[index][1] = digitB;
        int digitC = GameCanvas.fixedDiv(GameCanvas.toFixed(readUnsignedByte()), GameCanvas.toFixed(100));
		levelRatios[index][2] = digitC;
		// The fourth byte is stored as read, without scaling.
		levelParams[index] = readUnsignedByte();
	}
}
