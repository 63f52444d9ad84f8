/*
 * Holds the game's shared state as static fields (menu tables, race, HUD, camera, trail and
 * persistence values) and sets their defaults and fixed tables in one static initializer. Small
 * drawing helpers pass text to the shared fonts array at a given anchor. saveRms packs selected
 * fields into up to three record stores, "MOTO1", "MOTO2" and "MOTO3", as four-byte integers and
 * single-byte flags at fixed offsets. loadRms reads those same offsets back, and readInt and
 * readString decode the raw bytes. The save and load offsets must stay in step, because neither
 * record carries any field tags.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field here is static and shared across the game except selectedIndex, so any method of
 * Engine or of this class sees the same menu, race and save values.
 */
public final class GameScreen extends Engine {
  public static boolean paused = false;
  public static final int[] menuItemsMain = {115, 0, 1, 2};
  public static final int[] menuItemsOptions = {0, 1, 2, 3, 4, 5, 6};
  public static final int[] menuItemsSound = {83, 84, 85};
  public static final int[] menuItemsPause = {0, 1, 2, 97, 3, 4, 5, 6};
  public static final int[] menuItemsConfirm = {60, 61, 62};
  public static final int[] menuItemsGame = {3, 7, 5, 89, 4, 8, 9};
  public static final int[] menuItemsExtra = {77, 132, 81};
  public static final int[] menuItemsHelp;
  public static final int[] menuItemsYesNo;
  public static final int[] menuItemsContinue;
  /**
   * Starts as null in the static block, so no menu list is active until code assigns one of the
   * menuItems arrays or another list.
   */
  public static int[] activeMenuItems;
  public static final int[][] screenLayouts;
  public static final int[] menuFrameSizes;
  public static Image splashImage;
  /**
   * Not allocated here, yet saveRms and loadRms read and write its first 14 entries, so it must be
   * created before either runs.
   */
  public static int[] optionCountsA;
  /**
   * Also allocated elsewhere; saveRms and loadRms use entries 0 to 8, stored at record offsets 12
   * to 47.
   */
  public static int[] cellStates;
  public static int[][] menuStack;
  /**
   * The only private static field; the static block resets it to zero.
   */
  private static int menuDepth;
  public static final int[] hardMode;
  public static final int[][] timeLimits;
  public static boolean cursorVisible;
  public static boolean musicPlaying;
  public static int gameState;
  public static int nextGameState;
  public static int previousGameState;
  public static int stateTimer;
  public static byte inputMode;
  public static boolean keyLeft;
  public static boolean keyRight;
  public static boolean keyUp;
  public static boolean keyDown;
  public static long frameStartTime;
  public static int frameCount;
  public static int screenWidth;
  public static int screenHeight;
  public static int halfScreenWidth;
  public static long lastTickTime;
  /**
   * The only per-instance field; -1 lies outside every array index, so no entry counts as selected
   * at first.
   */
  public int selectedIndex = -1;
  public static int loadingProgress;
  public static Image backgroundImage;
  public static Image titleImage;
  public static Image arrowImage;
  public static Image iconsImage;
  public static Image panelImage;
  public static boolean imagesLoaded;
  public static int blinkTimer;
  public static Image hudImage;
  public static Image digitsImage;
  public static Image bikeImage;
  public static Image riderImage;
  public static Image wheelImage;
  public static String messageText;
  public static int[] textLineOffsets;
  public static int textLineCount;
  public static boolean textScrolling;
  public static boolean[] keyStates;
  public static int[] keyCodeMap;
  public static int pressedKey;
  public static int releasedKey;
  public static byte[] textBuffer;
  public static int cameraX;
  public static int cameraY;
  public static int cameraZ;
  public static int viewOffsetX;
  public static int viewOffsetY;
  public static int loadState;
  public static int difficulty;
  public static int menuCursor;
  public static int[] scoreDigits;
  public static StringBuffer textBuilder;
  public static int[][] textLines;
  public static int textScroll;
  public static int textHeight;
  public static int[][] creditLines;
  public static int aboutVScroll;
  public static int scrollSpeed;
  public static boolean scrollPaused;
  public static int raceTime;
  public static int raceTimeLimit;
  public static int[][][] trackSegments;
  public static int segmentCount;
  public static int currentSegment;
  public static int[] segmentLengths;
  public static boolean raceStarted;
  public static boolean hasSaveFile;
  public static boolean raceFinished;
  public static int[] checkpointTimes;
  /**
   * saveRms and loadRms use nine entries of this array, stored at offsets 48 to 83 of "MOTO1", so
   * it must be allocated before either call.
   */
  public static int[] levelTimes;
  /**
   * Created lazily with 14 entries by saveRms or loadRms when still null; entry 0 also helps
   * decide whether "MOTO2" is written at all.
   */
  public static int[] lapTimes;
  public static int[] recordTimes;
  /**
   * Holds up to 14 names, each stored in a 22-byte slot of "MOTO2"; a null entry is saved as zero
   * bytes and loads back as null.
   */
  public static String[] playerName;
  public static String[] trackNames;
  public static int[] trackLengths;
  public static int[] trackRewards;
  public static int[] trackTargets;
  /**
   * Nine unlock flags, one byte each at offsets 368 to 376 of "MOTO2"; created lazily as all false
   * when missing.
   */
  public static boolean[] trackUnlocked;
  public static int lastKey;
  public static int bonusCount;
  public static int brightness;
  public static int maxDelta;
  public static boolean showTutorial;
  public static boolean vibrationEnabled;
  public static int bestTime;
  public static int currentScore;
  public static int targetMenu;
  public static boolean newRecord;
  public static boolean allTracksDone;
  public static int money;
  public static int lastPressed;
  public static int hudX;
  public static int hudY;
  public static int charIndex;
  public static int upgradeCost;
  public static int upgradeLevel;
  public static int shopCursor;
  public static BitmapFont[] menuFonts;
  public static BitmapFont[] hudFonts;
  public static int[] fontHeights;
  public static int[] fontColors;
  public static byte[][] spriteData;
  public static Image[][] spriteFrames;
  public static int[][] spriteSizes;
  public static int spriteCount;
  public static BitmapFont titleFont;
  public static int titleX;
  public static int titleY;
  public static int[] starX;
  public static int[] starY;
  public static int starCount;
  public static int starSpeed;
  public static BitmapFont[] fonts;
  public static BitmapFont smallFont;
  public static int fontIndex;
  public static boolean fontsLoaded;
  public static byte[][] mapData;
  public static short[][] mapHeights;
  public static int mapWidth;
  public static int mapHeight;
  public static int mapOffset;
  public static boolean mapLoaded;
  public static String mapName;
  public static boolean editingName;
  public static int nameCursor;
  public static int nameKey;
  public static int nameKeyPresses;
  public static int nameKeyTimer;
  public static int nameLength;
  public static int playerX;
  public static int playerY;
  public static int playerZ;
  public static int playerSpeed;
  public static int playerAngle;
  public static int playerLean;
  public static int playerAccel;
  public static int playerMaxSpeed;
  public static int playerBrake;
  public static int playerGrip;
  public static int[] opponentX;
  public static int[] opponentY;
  public static Image[] opponentImages;
  public static Image[][] opponentFrames;
  public static int horizonY;
  public static int roadWidth;
  public static int roadCenter;
  public static int roadCurve;
  public static int roadSlope;
  public static int skyColor;
  public static int groundColor;
  public static int roadColor;
  public static int stripeColor;
  public static int grassColor;
  public static int fogColor;
  public static byte weather;
  public static short[] roadProfile;
  public static int profileIndex;
  public static int profileLength;
  public static int profileStep;
  public static int[] sceneryX;
  public static int[] sceneryY;
  public static byte[] sceneryType;
  public static byte[] scenerySide;
  public static int[][] sceneryRects;
  public static int[][] sceneryOffsets;
  public static int sceneryCount;
  public static int sceneryFirst;
  public static int sceneryLast;
  public static int jumpHeight;
  public static int jumpSpeed;
  public static int jumpTimer;
  public static byte[] landingFlags;
  public static short[][][] animTables;
  public static int animFrame;
  public static int[] animDelays;
  public static int[][] animSequences;
  public static byte[] animFlags;
  public static int animCount;
  public static int[] particleX;
  public static int particleCount;
  public static int[] particleY;
  public static int[] particleLife;
  public static int[][] particleData;
  public static short[][] effectTables;
  public static int effectIndex;
  public static short[][] effectFrames;
  public static int[] effectX;
  public static int[] effectY;
  public static byte[] effectType;
  public static int effectCount;
  public static byte[] objectType;
  public static short[] objectX;
  public static short[] objectY;
  public static short[] objectZ;
  public static short[] objectWidth;
  public static boolean[] objectActive;
  public static byte[] objectState;
  public static byte[] objectFrame;
  public static byte[] objectSide;
  public static int[] objectTimer;
  public static byte[] pickupKinds;
  public static byte[] pickupValues;
  public static byte[] pickupFrames;
  public static byte[] pickupStates;
  public static int[] pickupX;
  public static int[] pickupY;
  public static int[] pickupZ;
  public static int[] obstacleX;
  public static int[] obstacleY;
  public static int[] obstacleZ;
  public static int[] obstacleWidth;
  public static int[] obstacleHeight;
  public static int[] rampX;
  public static int[] rampY;
  public static int[] rampLength;
  public static short[] racerSlots;
  public static Racer[][] racerGrid;
  public static short[] racerOrder;
  public static Racer[][] racerGroups;
  public static int racerCount;
  public static int[] racerPositions;
  public static int[] racerSpeeds;
  public static int[] racerLaps;
  public static int[] racerTimes;
  public static int[] racerTargets;
  public static int[] racerOffsets;
  public static int leaderIndex;
  public static int playerPosition;
  public static int lapCount;
  public static int totalLaps;
  public static int countdown;
  public static int[] finishOrder;
  public static short[] ghostX;
  public static short[] ghostY;
  public static int ghostFrame;
  public static int ghostLength;
  public static int boostTime;
  public static int boostPower;
  public static int crashTimer;
  public static int crashCount;
  public static int fuel;
  public static int maxFuel;
  public static int health;
  public static int maxHealth;
  public static int distance;
  public static int maxDistance;
  public static int stuntScore;
  public static int stuntCount;
  public static int stuntTimer;
  public static int comboCount;
  public static int comboTimer;
  public static Image fontImage;
  public static int hudFlash;
  public static int hudBlink;
  public static int speedometer;
  public static int rpm;
  public static int gear;
  public static int throttle;
  public static int steering;
  public static int tiltAngle;
  public static int wheelie;
  /**
   * Its bGun field holds the name that saveRms matches against playerName to store the selected
   * index; loadRms creates the racer with new Racer(0) if it is still null.
   */
  public static Racer currentRacer;
  public static Racer[] racers;
  public static Racer[] rivals;
  public static int rivalCount;
  public static int timeBudget;
  public static int elapsedTime;
  public static int bonusTime;
  public static int penaltyTime;
  public static int finishTime;
  public static int[][] resultTable;
  public static int resultCount;
  public static int[][] highscoreTable;
  public static int highscoreIndex;
  public static int highscoreCount;
  public static boolean highscoreChanged;
  public static int replayIndex;
  public static int[] replayBuffer;
  public static int replayLength;
  public static int replayTimer;
  public static int replaySpeed;
  public static int letterBase;
  public static int[] softKeyLabels;
  public static int softKeyLeft;
  public static int softKeyRight;
  public static int dialogType;
  public static int dialogResult;
  public static int dialogTimer;
  public static int dialogCursor;
  public static int dialogScroll;
  public static boolean dialogVisible;
  public static String currentPlayerName;
  public static int extraSetting;
  public static boolean demoMode;
  public static int demoTimer;
  public static boolean[] levelCompleted;
  public static int clipLeft;
  public static int clipTop;
  public static int clipRight;
  public static int clipBottom;
  public static int clipWidth;
  public static int clipHeight;
  public static boolean clipEnabled;
  public static int shakeX;
  public static int shakeY;
  public static int loadedTrack;
  public static int loadedBike;
  public static int loadedRider;
  public static int loadedBackground;
  public static int loadedMusic;
  public static int loadedSound;
  public static int loadedFont;
  public static int loadedSkin;
  public static int shopItem;
  public static int shopPage;
  public static short[] trailDepth;
  public static boolean trailEnabled;
  public static boolean trailVisible;
  public static int targetTrack;
  public static int targetBike;
  public static int targetRider;
  public static int cameraShake;
  public static int tutorialStep;
  public static int tutorialTimer;
  public static int[] tutorialFlags;
  public static int[] statValues;
  public static int statIndex;
  public static int statMax;
  public static int[][] colorMatrix;
  public static int menuX;
  public static int menuY;
  public static int menuWidth;
  public static int menuHeight;
  public static int menuItemHeight;
  public static int menuItemCount;
  public static int menuFirstVisible;
  public static int menuVisibleCount;
  public static int menuAnimTimer;
  public static int menuAnimStep;
  public static int menuTitle;
  public static int menuTransition;
  public static int menuTransitionDir;
  public static int menuReturnState;
  public static int menuSelection;
  public static Player musicPlayer;
  public static byte[][] soundData;
  public static int currentSound;
  public static int soundVolume;
  public static boolean soundOn;
  public static boolean musicOn;
  public static boolean exitRequested;
  public static boolean vibrationOn;
  public static int fixedScale;
  public static int fixedOne;
  public static int sinIndex;
  public static int cosIndex;
  public static byte language;
  /**
   * trailType through trailAge are parallel arrays of 200 entries each, so one index addresses
   * every attribute of a single trail entry, and a valid index stays below 200.
   */
  public static int trailCount;
  public static byte[] trailType;
  public static int[] trailPosX;
  public static int[] trailPosY;
  public static short[] trailWidth;
  public static short[] trailHeight;
  public static int[] trailColor;
  public static int[] trailLife;
  public static int[] trailAge;

  static {
    // Runs once at class load and gives fixed tables and starting values to the static fields
    // declared above.
    int[] repeatedIds = {89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89};
    menuItemsHelp = new int[]{6, 6};
    (new int[1])[0] = 62;
    menuItemsYesNo = new int[]{86, 87};
    menuItemsContinue = new int[]{68, 69};
    activeMenuItems = null;
    // Thirty-one rows of differing length; each row is a separate array, so code reading a row
    // must respect that row's own length.
    screenLayouts = new int[][]{{14, 0, 1, 22, 7, 21, 3, 16, 17, 5}, {45, 2, 1, 20}, {0}, {16, 2, 1}, {19, 2, 1, 8},
        {15, 0, 1, -1, 2}, {31, 2, 1, 4, 4, 4, 4}, {32, 2, 1, 25}, {33, 2, 1, 1, 1}, {34, 2, 1, 1},
        {35, 0, 1, 9, 11}, {36, 0, 1, 0}, {37, 0, 1}, {38, 2, 1, 14}, {39, 2, 1, 18, 18}, {43, 2, 1},
        {17, 2, 0}, {18, 2, 0}, {44, 2, 1, 1}, {58, 2, 0, 0}, {49, 25}, {46, 2, 1, 20}, {59, 2, 1, 27},
        {60, 2, 1, 19, 19, 19}, {65, 2, 1, 23}, {64, 2, 1, 24, 24, 24}, {66, 2, 1, 21, 21, 21},
        {67, 2, 1, 1, 1, 1}, {14, 0, 1, 22, 7, 21, 29, 3, 16, 17, 5}, {4, 2, 1, 30}, {6, 2, 1, 28}};
    menuFrameSizes = new int[]{7, 9, 7, 13};
    int[] menuColors = {13119798, 13263874, 15702866};
    String[][] strokeData = {{" ", "0"}, {".", ",", "?", "!", "1"}, {"A", "B", "C", "2"}, {"D", "E", "F", "3"},
        {"G", "H", "I", "4"}, {"J", "K", "L", "5"}, {"M", "N", "O", "6"}, {"P", "Q", "R", "S", "7"},
        {"T", "U", "V", "8"}, {"W", "X", "Y", "Z", "9"}};
    menuDepth = 0;
    int[] digitMap = {4, 3, 2, 1, 0, 0, 1, 2, 3, 4};
    hardMode = new int[]{1, 1, 1};
    // Five rows of three limits each, converted through ticksToSeconds at class load; within every
    // row the values fall from the first column to the third, e.g. 400, 300, 200 in row 0.
    timeLimits = new int[][]{{ticksToSeconds(400), ticksToSeconds(300), ticksToSeconds(200)},
        {ticksToSeconds(600), ticksToSeconds(450), ticksToSeconds(300)},
        {ticksToSeconds(600), ticksToSeconds(450), ticksToSeconds(300)},
        {ticksToSeconds(800), ticksToSeconds(600), ticksToSeconds(400)},
        {ticksToSeconds(200), ticksToSeconds(150), ticksToSeconds(100)}};
    musicPlaying = false;
    int[][] palette = {{5263440, 4210752, 66}, {3685657, 5330215, 68}, {5058074, 6438182, 66}, {5263440, 4210752, 64}};
    lastTickTime = 0L;
    imagesLoaded = false;
    difficulty = 1;
    textBuilder = new StringBuffer();
    textScroll = 0;
    aboutVScroll = 140;
    scrollSpeed = 2;
    raceFinished = false;
    showTutorial = true;
    vibrationEnabled = true;
    bestTime = 0;
    currentScore = 0;
    targetMenu = 0;
    newRecord = false;
    allTracksDone = false;
    charIndex = 0;
    shopCursor = 0;
    fontColors = new int[4];
    editingName = false;
    stripeColor = 4949926;
    timeBudget = 5940000;
    // Twelve entries of two ints each, filled with zeros by the array allocation.
    highscoreTable = new int[12][2];
    highscoreIndex = 0;
    replayBuffer = new int[10];
    letterBase = 48;
    softKeyLabels = new int[4];
    softKeyLeft = 0;
    // Starts at -1 while softKeyLeft starts at 0, so at first only the left soft key holds an
    // index into the four-entry softKeyLabels.
    softKeyRight = -1;
    dialogType = 0;
    dialogResult = 0;
    dialogTimer = 0;
    dialogCursor = 0;
    dialogScroll = 0;
    levelCompleted = null;
    clipEnabled = true;
    shakeX = 0;
    shakeY = 0;
    // All eight loaded values start at -1, a value no array index can match, so any first
    // comparison with a real index differs.
    loadedTrack = -1;
    loadedBike = -1;
    loadedRider = -1;
    loadedBackground = -1;
    loadedMusic = -1;
    loadedSound = -1;
    loadedFont = -1;
    loadedSkin = -1;
    // Sized to 200 to match the other trail arrays allocated at the end of this block.
    trailDepth = new short[200];
    trailEnabled = true;
    trailVisible = false;
    targetTrack = -1;
    targetRider = -1;
    int[] partOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
        14, -20, 15};
    int[][] neighborGroups = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    tutorialStep = 0;
    tutorialTimer = 0;
    tutorialFlags = new int[16];
    statValues = new int[6];
    colorMatrix = new int[4][4];
    soundData = new byte[14][];
    fixedScale = 341;
    fixedOne = 512;
    trailType = new byte[200];
    trailPosX = new int[200];
    trailPosY = new int[200];
    trailWidth = new short[200];
    trailHeight = new short[200];
    trailColor = new int[200];
    trailLife = new int[200];
    trailAge = new int[200];
  }

  // =====================================================================
  // Drawing helpers
  // =====================================================================
  private static void drawSprite(int textId, int font, int x, int y, int anchor) {
    // Looks up the text with getString and draws it through drawText, so it picks up the same
    // one-pixel downward shift.
    drawText(getString(textId), font, x, y, anchor);
  }

  public static final void drawText(String text, int font, int x, int y, int anchor) {
    // The y + 1 moves every string drawn here one pixel lower than asked; drawLabel draws without
    // that shift.
    fonts[font].drawString(gfx, text, x, y + 1, anchor);
  }

  private static void drawLabel(String text, int font, int x, int y, int anchor) {
    // Calls the font's drawText rather than drawString and passes y unchanged.
    fonts[font].drawText(gfx, text, x, y, anchor);
  }

  private static int appendToPanel(String text, int font) {
    // Adds the text to the chosen font's renderer before the width is read.
    fonts[font].renderer.append(text);
    // Returns whatever TextMeasure reports right after the append, so the two statements must stay
    // in this order for the width to belong to this text.
    return TextMeasure.lastWidth();
  }

  // =====================================================================
  // Persistence
  // =====================================================================
  private static void saveRms() throws Exception {
    // Builds "MOTO1" every time, but writes "MOTO2" and "MOTO3" only under the conditions below;
    // any exception from the record calls reaches the caller.
    showStatus("Saving RMS...");

    // Layout: flag bytes at 8, 176 and 188, cellStates at 12, levelTimes at 48, bestTime at 84,
    // exit flag at 92, then charIndex, targetMenu, lastPressed, hudX and hudY at 96 to 112,
    // optionCountsA at 116 to 171, and bonusCount, brightness, maxDelta and lastKey at 192 to 204.
    byte[] slot1 = new byte[220];
    // Booleans take one byte each, 1 for true and 0 for false; loadRms reads byte 8 back as true
    // only when it equals 1.
    slot1[8] = (byte) (cursorVisible ? 1 : 0);
    slot1[188] = (byte) (hasSaveFile ? 1 : 0);
    // Stored as a single byte, so only difficulty values from -128 to 127 survive the round trip
    // through loadRms.
    slot1[176] = (byte) difficulty;
    // One four-byte scratch buffer is refilled for every int and copied to its offset before the
    // next write reuses it.
    byte[] tmp = new byte[4];

    // Entry i of cellStates goes to 12 + 4i and entry i of levelTimes to 48 + 4i; for i = 8 these
    // are 44 and 80, so the two nine-int blocks end at 47 and 83.
    for (int i = 0; i < 9; i++) {
      writeIntBigEndian(tmp, cellStates[i]);
      copyBytes(tmp, 0, slot1, 12 + i * 4, 4);
      writeIntBigEndian(tmp, levelTimes[i]);
      copyBytes(tmp, 0, slot1, 48 + i * 4, 4);
    }
    writeIntBigEndian(tmp, lastKey);  copyBytes(tmp, 0, slot1, 204, 4);
    writeIntBigEndian(tmp, bonusCount); copyBytes(tmp, 0, slot1, 192, 4);
    writeIntBigEndian(tmp, brightness); copyBytes(tmp, 0, slot1, 196, 4);
    writeIntBigEndian(tmp, maxDelta);  copyBytes(tmp, 0, slot1, 200, 4);
    writeIntBigEndian(tmp, bestTime);  copyBytes(tmp, 0, slot1, 84, 4);

    // Fourteen ints from offset 116; the last one, i = 13, starts at 168 and ends at 171.
    for (int i = 0; i < 14; i++) {
      writeIntBigEndian(tmp, optionCountsA[i]);
      copyBytes(tmp, 0, slot1, 116 + i * 4, 4);
    }

    // The boolean is widened to a full int so that loadRms can treat any nonzero value as true.
    if (exitRequested) writeIntBigEndian(tmp, 1);
    else               writeIntBigEndian(tmp, 0);
    copyBytes(tmp, 0, slot1, 92, 4);

    writeIntBigEndian(tmp, charIndex);    copyBytes(tmp, 0, slot1, 96, 4);
    writeIntBigEndian(tmp, targetMenu);   copyBytes(tmp, 0, slot1, 100, 4);
    writeIntBigEndian(tmp, lastPressed);  copyBytes(tmp, 0, slot1, 104, 4);
    writeIntBigEndian(tmp, hudX);  copyBytes(tmp, 0, slot1, 108, 4);
    writeIntBigEndian(tmp, hudY);  copyBytes(tmp, 0, slot1, 112, 4);
    // Writes the whole 220-byte buffer under the name "MOTO1"; bytes not set above stay zero.
    writeRecord("MOTO1", slot1);

    // Allocated before the condition below, because that condition reads lapTimes[0].
    if (lapTimes == null) lapTimes = new int[14];
    // With loadState 0, "MOTO2" is written when lap time 0 is nonzero, or when it is zero and
    // allTracksDone is set; when gameState is 61 it is written whatever loadState holds.
    boolean shouldSaveSlot2 = (loadState == 0 && lapTimes[0] != 0)
        || (loadState == 0 && lapTimes[0] == 0 && allTracksDone)
        || gameState == 61;
    if (shouldSaveSlot2) {
      // Layout: record times at 0, names (22 bytes each) at 56, selected name index at 364,
      // unlock flags at 368, lap times at 377.
      byte[] slot2 = new byte[433];
      // Missing arrays are created as zeros, so a first save writes empty record times rather than
      // failing.
      if (recordTimes == null) recordTimes = new int[14];
      for (int i = 0; i < 14; i++) {
        writeIntBigEndian(tmp, recordTimes[i]);
        copyBytes(tmp, 0, slot2, 0 + i * 4, 4);
      }
      // Lap times take 14 ints from 377; the last ends at 377 + 13 * 4 + 3 = 432, the final byte
      // of the 433-byte buffer.
      for (int i = 0; i < 14; i++) {
        writeIntBigEndian(tmp, lapTimes[i]);
        copyBytes(tmp, 0, slot2, 377 + i * 4, 4);
      }
      if (playerName == null) playerName = new String[14];
      // Name i starts at 56 + 22i, so name 13 starts at 342 and its slot ends at 363, just before
      // the index at 364; each encoded name is expected to fit its 22 bytes.
      for (int i = 0; i < 14; i++) {
        byte[] nameBytes = stringToBytes(playerName[i]);
        // When stringToBytes gives null the slot keeps its zero bytes, which readString later
        // turns back into a null name.
        if (nameBytes != null) {
          copyBytes(nameBytes, 0, slot2, 56 + i * 22, nameBytes.length);
          // currentRacer must be non-null once any name is present. If no name matches, offset 364
          // stays zero and loadRms selects name 0.
          if (playerName[i].equals(currentRacer.bGun)) {
            writeIntBigEndian(tmp, i);
            copyBytes(tmp, 0, slot2, 364, 4);
          }
        }
      }
      // One byte per flag from 368, nine bytes up to 376, which ends just before the lap times at
      // 377.
      if (trackUnlocked == null) trackUnlocked = new boolean[9];
      for (int i = 0; i < trackUnlocked.length; i++) {
        if (trackUnlocked[i]) slot2[368 + i] = 1;
        else                  slot2[368 + i] = 0;
      }
      writeRecord("MOTO2", slot2);
    }

    // "MOTO3" holds only extraSetting as one four-byte int and is written when loadState is 0 or
    // 3.
    if (loadState == 0 || loadState == 3) {
      byte[] slot3 = new byte[4];
      writeIntBigEndian(tmp, extraSetting);
      copyBytes(tmp, 0, slot3, 0, 4);
      writeRecord("MOTO3", slot3);
    }
  }

  /**
   * Reads each record by name. A missing "MOTO1" falls back to initRms, while a missing "MOTO2" or
   * "MOTO3" leaves the matching fields unchanged.
   */
  private static void loadRms() throws Exception {
    showStatus("Loading RMS...");
    byte[] slot1 = readRecord("MOTO1");
    byte[] tmp = new byte[4];
    byte[] nameBuf = new byte[22];

    // With no "MOTO1" record, initRms runs instead and none of the fields below are read.
    if (slot1 == null) {
      initRms();
    } else {
      // Byte 8 counts as true only when it equals exactly 1, whereas byte 188 counts as true for
      // any nonzero value.
      cursorVisible = slot1[8] == 1;
      hasSaveFile = slot1[188] != 0;
      // The stored byte is sign-extended, so a saved value of 200 would come back as -56; values
      // from 0 to 127 return unchanged.
      difficulty = slot1[176];
      // cellStates and levelTimes must already be allocated; only lapTimes, recordTimes,
      // playerName, currentRacer and trackUnlocked are created here when missing.
      for (int i = 0; i < 9; i++) {
        copyBytes(slot1, 12 + i * 4, tmp, 0, 4);
        cellStates[i] = readInt(tmp);
        copyBytes(slot1, 48 + i * 4, tmp, 0, 4);
        levelTimes[i] = readInt(tmp);
      }
      copyBytes(slot1, 204, tmp, 0, 4); lastKey = readInt(tmp);
      copyBytes(slot1, 192, tmp, 0, 4); bonusCount = readInt(tmp);
      copyBytes(slot1, 196, tmp, 0, 4); brightness = readInt(tmp);
      copyBytes(slot1, 200, tmp, 0, 4); maxDelta = readInt(tmp);
      copyBytes(slot1, 84, tmp, 0, 4);  bestTime = readInt(tmp);
      for (int i = 0; i < 14; i++) {
        copyBytes(slot1, 116 + i * 4, tmp, 0, 4);
        optionCountsA[i] = readInt(tmp);
      }
      copyBytes(slot1, 92, tmp, 0, 4);
      int exitFlag = readInt(tmp);
      // Any nonzero int at offset 92 sets the flag, matching saveRms, which writes 1 or 0 there.
      if (exitFlag == 0) exitRequested = false;
      else               exitRequested = true;
      copyBytes(slot1, 96, tmp, 0, 4);  charIndex = readInt(tmp);
      copyBytes(slot1, 100, tmp, 0, 4); targetMenu = readInt(tmp);
      copyBytes(slot1, 104, tmp, 0, 4); lastPressed = readInt(tmp);
      copyBytes(slot1, 108, tmp, 0, 4); hudX = readInt(tmp);
      copyBytes(slot1, 112, tmp, 0, 4); hudY = readInt(tmp);
    }

    // The slot1 variable is reused for the second record, so from here on it holds "MOTO2" bytes
    // and not "MOTO1".
    slot1 = readRecord("MOTO2");
    if (slot1 != null) {
      if (recordTimes == null) recordTimes = new int[14];
      for (int i = 0; i < 14; i++) {
        copyBytes(slot1, 0 + i * 4, tmp, 0, 4);
        recordTimes[i] = readInt(tmp);
      }
      if (lapTimes == null) lapTimes = new int[14];
      for (int i = 0; i < 14; i++) {
        copyBytes(slot1, 377 + i * 4, tmp, 0, 4);
        lapTimes[i] = readInt(tmp);
      }
      if (playerName == null) playerName = new String[14];
      for (int i = 0; i < 14; i++) {
        // Each name is copied into the 22-byte nameBuf first, because readString looks for the
        // terminating zero only within the bytes it is given.
        copyBytes(slot1, 56 + i * 22, nameBuf, 0, 22);
        playerName[i] = readString(nameBuf);
      }
      // The racer must exist before the selected name is assigned to it; a new one is made with
      // new Racer(0).
      if (currentRacer == null) currentRacer = new Racer(0);
      copyBytes(slot1, 364, tmp, 0, 4);
      // The index at 364 picks one of the 14 names just loaded; a record saved with no matching
      // name gives index 0, and if that slot was empty the selected name is null.
      currentRacer.bGun = playerName[readInt(tmp)];
      currentPlayerName = currentRacer.bGun;
      if (trackUnlocked == null) trackUnlocked = new boolean[9];
      for (int i = 0; i < trackUnlocked.length; i++) {
        // Any nonzero flag byte unlocks the track, the reverse of saveRms, which writes 1 or 0.
        if (slot1[368 + i] == 0) trackUnlocked[i] = false;
        else                     trackUnlocked[i] = true;
      }
    }

    // Only the first four bytes are read, as the single extraSetting int that saveRms writes.
    slot1 = readRecord("MOTO3");
    if (slot1 != null) {
      copyBytes(slot1, 0, tmp, 0, 4);
      extraSetting = readInt(tmp);
    }
  }

  /**
   * Combines four bytes with the most significant first; bytes 00 00 01 2C give 256 + 44 = 300.
   * Masking each byte with 0xff keeps a negative byte such as -1 from sign-extending into the
   * upper bits.
   */
  private static int readInt(byte[] b) {
    return (b[0] & 0xff) << 24
         | (b[1] & 0xff) << 16
         | (b[2] & 0xff) << 8
         |  (b[3] & 0xff);
  }

  // Reads a zero-terminated name; null when the first byte is zero.
  private static String readString(byte[] raw) {
    // buf stays null when no zero byte is found, which then selects the whole-buffer path below.
    byte[] buf = null;
    for (int i = 0; i < raw.length; i++) {
      if (raw[i] == 0) {
        // A zero in the first byte marks an empty slot, so null is returned and not an empty
        // string.
        if (i == 0) return null;
        // The first zero sets the length; for bytes 'A', 'B', 0 the buffer gets length 2 and the
        // result is "AB".
        buf = new byte[i];
        break;
      }
    }
    // With no zero byte, all of raw becomes the string, so a name that fills all 22 bytes comes
    // back whole.
    if (buf == null) return new String(raw);
    // Copies only the bytes before the first zero, so trailing zero padding is not included in the
    // returned string.
    for (int i = 0; i < buf.length; i++) buf[i] = raw[i];
    return new String(buf);
  }
}
