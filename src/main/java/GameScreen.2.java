/*
 * Holds the game's shared state in static fields and handles screen switching and the loading of
 * binary resources into that state. Screen changes go through goToScreen, which records the old
 * screen, resets loadState and sets redrawAll and screenEntered. updateInputFlags then turns
 * screenEntered into firstFrame for one frame, and updateFrame latches key presses and advances
 * the frame clock. Each loader reads its resource through Engine's sequential stream calls, so the
 * order of reads must match the file layout exactly. The loaders fill static arrays that other
 * code reads later; loadTrack ends by opening a second file and calling loadActor.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

   public static final int[] frameOrder = new int[]{ 0, 1, 2, 97, 3, 4, 5, 6 };
   public static final int[] keyCodes2 = new int[]{ 3, 7, 5, 89, 4, 8, 9 };
   public static final int[] alphaTable;
   public static final int[] colorTable2;
   public static int[] auxValues;
   public static int[][] slotValues;
   public static boolean cursorVisible;
   public static boolean browserOpened;
   /**
    * Id of the screen shown now; goToScreen copies it into previousScreen before replacing it.
    */
   public static int screenState;
   public static int previousScreen;
   /**
    * Target for goToNextScreen, stored by setScreenAndParam; -1 until one is set.
    */
   public static int nextScreen;
   public static int historyDepth;
   /**
    * Reset to 0 on every screen change, so the new screen's loading starts from its first step.
    */
   public static byte loadState;
   public static boolean redrawAll;
   /**
    * True for the frame in which a key press was latched; updateFrame copies it from
    * Engine.keyPressed and clears that flag.
    */
   public static boolean dirty;
   /**
    * True for one updateInputFlags call after a screen change, copied from screenEntered.
    */
   public static boolean firstFrame;
   public static boolean screenEntered;
   public static long blinkTick;
   public static int bitPosition;
   public static boolean carSelected;
   public static Image heroImage;
   public static Image imgToBuyText2;
   public static Image lastToBuyTextImg;
   public static Image buttonImage3;
   public static int[] cursorPos;
   public static boolean animating;
   public static int coins;
   public static int frameValue;
   public static int displayWidth;
   public static int mode;
   public static int difficulty;
   public static int auxCounter;
   public static int cursorY;
   public static int[][] cellColors;
   public static int extraCount;
   public static int[][][] curveTables;
   public static int[] hitCounts;
   public static int bestTime;
   public static int alternateLevel;
   public static TextRow[] sprites;
   public static TextRow[] buttonSprites;
   public static byte[][] fontCharMap;
   public static short[][] fontMetrics;
   public static int[] carParams;
   public static int airTime;
   public static int carEngine;
   public static int carWeight;
   public static int carDrag;
   public static int carTireGrip;
   public static int carSteerRate;
   public static int carBrakeForce;
   public static int carSpeedLimit;
   public static byte cellDivisor;
   public static int carRevLimit;
   public static int segmentCount;
   public static int laneCount;
   public static int[] curveDeltas;
   public static int[] enemyY;
   public static byte[] mapTiles;
   public static byte[] bottomRowData;
   public static int[][] angleTable;
   public static int decorCount;
   public static byte[] animFrameCount;
   public static short[][][] animFrames;
   public static int layerCount;
   public static int[] propTypes;
   public static int[][] propValues;
   public static byte[] paletteBytes;
   public static int paletteSize;
   public static int[] frameData;
   public static int pathLength;
   public static int[] colorPalette;
   public static int[] checkpointDist;
   public static int[][] checkpointPos;
   public static short[][] colls;
   public static int checkpointCount;
   public static short[][] lines;
   public static int[] decorX;
   public static int[] decorY;
   public static byte[] attackData;
   public static int dialogIndex;
   public static byte[] defenseData;
   public static short[] shadowX;
   public static short[] cellFlags;
   public static short[] glowX;
   public static short[] glowY;
   public static boolean[] tileVisited;
   public static byte[] itemData;
   public static byte[] saveSlotB;
   public static byte[] saveSlotC;
   public static byte[] packedA;
   public static byte[] packedB;
   public static byte[] packedC;
   public static byte[] packedD;
   public static int edgeOffset;
   public static int enemyMax;
   public static int enemyDeaths;
   public static int enemyLeaks;
   public static int enemyWaves;
   public static int[] enemyStates;
   public static short[] fenceX;
   public static short[] fenceY;
   public static int carTrackA;
   public static int carTrackB;
   public static int carTrackC;
   public static int carTrackD;
   public static int carTrackE;
   public static int carTrackF;
   public static int carTrackG;
   public static int carTrackH;
   public static int bendScale;
   public static int activeUnit;
   public static int freezeTimer;
   public static int baseY;
   public static int camY;
   public static int burnTimer;
   public static int chillTimer;
   public static int angleScale;
   public static int blinkTimer2;
   public static int carOffset;

   /**
    * Returns the string's bytes in the platform default encoding, or null for a null string or
    * when getBytes throws.
    */
   private static byte[] stringToBytes(String str) {
      if (str == null) {
         return null;
      }
      try {
         return str.getBytes();
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Writes value into the first four bytes, most significant first: 0x01020304 gives 1, 2, 3, 4.
    * A null buffer is ignored; a buffer shorter than four bytes throws.
    */
   private static void writeIntBigEndian(byte[] buf, int value) {
      if (buf == null) {
         return;
      }
      buf[0] = (byte) (0xFF & value >> 24);
      buf[1] = (byte) (0xFF & value >> 16);
      buf[2] = (byte) (0xFF & value >> 8);
      buf[3] = (byte) (0xFF & value);
   }

   /**
    * Runs initFlags and initLapTimes, then sets the default difficulty and cursor flag, so these
    * two values hold even after the init calls.
    */
   private static void initRms() throws Exception {
      Engine.log("Initializing RMS...");
      initFlags();
      initLapTimes();
      difficulty = 1;
      cursorVisible = true;
   }

   public GameScreen(Object first, Object second) {
      super(first, second);
      // goToScreen records the current screen as previous, so the history fields are set to -1
      // only after this call.
      goToScreen(1);
      previousScreen = -1;
      nextScreen = -1;
      historyDepth = -1;
      loadState = 0;
      setClipBounds(0, 0, 116, 128);
   }

   /**
    * Called once per frame. Attaches IgpMenu on the first call only; the browserOpened flag keeps
    * later frames from attaching again.
    */
   private static void updateFrame() {
      if (!browserOpened) {
         IgpMenu.attach(Engine.appContext);
         browserOpened = true;
      }
      // Once the menu has set a URL, the app hands it to the browser and exits, and the rest of
      // the frame is skipped.
      if (IgpMenu.browserUrl != null) {
         Engine.log("Quitting from app to launch browser for IGP...");
         Engine.launchBrowser(IgpMenu.browserUrl);
         Engine.exitApp();
      }
      setClipRect(0, 0, 128, 116);
      // While paused, key state and the frame clock stay untouched, so a press made during the
      // pause stays latched until play resumes.
      if (Engine.paused) {
         return;
      }

      // Latch and clear in one step, so each press is seen in exactly one frame.
      dirty = Engine.keyPressed;
      Engine.keyPressed = false;

      if (dirty) {
         // reset the cursor row/column on screens that move it on key press
         if (screenState == 15 || screenState == 61 || screenState == 62 || screenState == 28) {
            cursorPos[1] = 0;
         }
         if (screenState == 27) {
            cursorPos[0] = 0;
         }
      }

      Engine.lastFrameTime = System.currentTimeMillis();
      // Caps one frame's time step at 819: after a 3000 ms stall, totalTime grows by only 819, so
      // timed logic never makes one huge jump.
      if (Engine.frameDelta > 819) {
         Engine.frameDelta = 819;
      }
      Engine.totalTime += Engine.frameDelta;
      Engine.frameCount++;
   }

   /**
    * Must run once per frame, after any goToScreen call, for firstFrame to be true on exactly the
    * first frame of a screen.
    */
   private static void updateInputFlags() {
      if (Engine.paused) {
         return;
      }
      firstFrame = screenEntered;
      screenEntered = false;
   }

   /**
    * Full screen change. Because previousScreen is overwritten with the screen being left,
    * goToPreviousScreen called twice toggles between two screens: from 5 reached via 3, it goes to
    * 3, and the next call goes back to 5.
    */
   private static void goToScreen(int screen) {
      // Entering screen 18 resets extraCount to 300 before the switch.
      if (screen == 18) {
         extraCount = 300;
      }
      previousScreen = screenState;
      screenState = screen;
      loadState = 0;
      redrawAll = true;
      screenEntered = true;
      // Restarts the blink timing so a blinking element starts in the same phase on each entry.
      blinkTick = 0L;

      // These three screens start with the cursor column at 0.
      if (screen == 45 || screen == 65 || screen == 46) {
         cursorPos[0] = 0;
      }
   }

   /**
    * Switches without touching previousScreen or blinkTick, so a later goToPreviousScreen returns
    * to the screen before the last goToScreen.
    */
   private static void setScreen(int screen) {
      screenState = screen;
      loadState = 0;
      redrawAll = true;
      screenEntered = true;
   }

   /**
    * nextScreen is set after goToScreen, so the value stays for a later goToNextScreen.
    */
   public static void setScreenAndParam(int screen, int next) {
      goToScreen(screen);
      nextScreen = next;
   }

   private static void goToNextScreen() {
      goToScreen(nextScreen);
   }

   private static void goToPreviousScreen() {
      goToScreen(previousScreen);
   }

   /**
    * Reads one car resource in file order into r and into Racer's shared tables. On any exception
    * the error is logged and r keeps whatever fields were set before the failure.
    */
   public static final void loadCarData(int idx, Racer r) {
      try {
         Engine.openResource(idx);
         // Skips a 3-byte header and one unsigned short, then reads the speed fields, each
         // converted by its own helper.
         Engine.skipBytes(3);
         Engine.readUShort();
         r.baseSpeed = Engine.toFixed(Engine.readUShort());
         r.scaledSpeed = scaleFixed12(Engine.readUShort(), 8);
         readUByte();
         Engine.skipBytes(1);
         r.maxSpeed = convertUnits(Engine.readUShort());

         int sectorCount = readUByte();
         // Slot 0 is a fixed zero start time, so sector i ends at index i + 1; with zero sectors
         // the array holds just that zero.
         r.checkpointTimes = new int[ sectorCount + 1 ];
         r.checkpointTimes[ 0 ] = 0;
         for (int i = 0; i < sectorCount; ++i) {
            int rawTime = Engine.readUShort();
            r.checkpointTimes[ i + 1 ] = convertUnits(rawTime);
         }

         // Racer.stats is replaced on every call, so the last car loaded decides the shared stats.
         // Index 3 is never read and stays 0.
         Racer.stats = new short[ 16 ];
         // The first two bytes are tenths: a byte of 12 becomes 120 before ticksToSeconds converts
         // it.
         Racer.stats[ 0 ] = (short) ticksToSeconds(readUByte() * 10);
         Racer.stats[ 1 ] = (short) ticksToSeconds(readUByte() * 10);
         Racer.stats[ 2 ] = (short) (readUByte() * 100);
         Racer.stats[ 4 ] = (short) readUByte();
         Racer.stats[ 5 ] = (short) readUByte();
         Racer.stats[ 6 ] = (short) readUByte();
         Racer.stats[ 7 ] = (short) readUByte();
         Racer.stats[ 8 ] = (short) readUByte();
         Racer.stats[ 9 ] = (short) readUByte();
         Racer.stats[ 10 ] = (short) readUByte();
         Racer.stats[ 11 ] = (short) readUByte();
         Racer.stats[ 12 ] = (short) readUByte();
         Racer.stats[ 13 ] = (short) readUByte();
         Racer.stats[ 14 ] = (short) readUByte();
         Racer.stats[ 15 ] = (short) (readUByte() * 10);

         // each of the 11 gear entries holds a variable number of 3-byte points
         if (r.kind == 0) {
            Racer.gearData = new byte[11][];

            for (int i = 0; i < 11; ++i) {
               int pointCount = readUByte();
               // A count of 0 gives an empty array and no read.
               Racer.gearData[ i ] = new byte[ pointCount * 3 ];
               if (pointCount > 0) {
                  Engine.readBytes(Racer.gearData[ i ], 0, pointCount * 3);
               }
            }

         } else {
            // only advance the stream past the gear data
            for (int i = 0; i < 11; ++i) {
               int pointCount = readUByte();
               Engine.skipBytes(pointCount * 3);
            }
         }
         // Applies tuning with all five arguments at zero once the base values are loaded.
         r.applyTuning(0, 0, 0, 0, 0);
      } catch (Exception ex) {
         Engine.log(ex + ": " + "Load_carData(" + idx + ")");
      }
   }

   /**
    * Opens the track's record through Tables.glyphTable at index trackIndex * 18 + 1. Each of the
    * first three bytes becomes the fixed-point value byte / 100, so 50 gives one half and 100
    * gives one.
    */
   private static void loadTrackRecord(int trackIndex) throws Exception {
      Engine.openResource(Tables.glyphTable[ trackIndex * 18 + 1 ]);
      slotValues[ trackIndex ][ 0 ] = Engine.fixedDivide(Engine.toFixed(readUByte()), Engine.toFixed(100));
      slotValues[ trackIndex ][ 1 ] = Engine.fixedDivide(Engine.toFixed(readUByte()), Engine.toFixed(100));
      slotValues[ trackIndex ][ 2 ] = Engine.fixedDivide(Engine.toFixed(readUByte()), Engine.toFixed(100));
      // The fourth byte is stored as a plain count.
      hitCounts[ trackIndex ] = readUByte();
   }

   /**
    * Builds a lookup from character code to glyph index for font 0. Every code starts at glyph 0,
    * so codes not listed in the file draw as the first glyph.
    */
   private static void loadFonts() {
      fontCharMap = new byte[ 1 ][];
      fontMetrics = new short[ 1 ][ 4 ];
      try {
         for (int fontIdx = 0; fontIdx < 1; fontIdx++) {
            Engine.openResource(0);
            // The header gives the glyph count and the highest code; the map gets codeRange + 1
            // slots so that code itself fits.
            int glyphCount = Engine.readUShort();
            int codeRange = Engine.readUShort();
            fontCharMap[ fontIdx ] = new byte[ codeRange + 1 ];
            // Four metrics follow, which initFont copies into charWidth, ascent, descent and
            // lineHeight in that order.
            for (int k = 0; k < 4; k++) {
               fontMetrics[ fontIdx ][ k ] = (short) Engine.readUShort();
            }
            for (int i2 = 0; i2 < fontCharMap[ fontIdx ].length; i2++) {
               fontCharMap[ fontIdx ][ i2 ] = 0;
            }
            for (int glyph = 0; glyph < glyphCount; glyph++) {
               // The file lists one code per glyph in glyph order. A code above codeRange throws,
               // and the catch logs it, leaving the map partly filled.
               fontCharMap[ fontIdx ][ Engine.readUShort() ] = (byte) glyph;
            }
         }
      } catch (Exception ex) {
         Engine.log("Error LoadFonts: " + ex);
      }
   }

   /**
    * Needs loadFonts to have run and buttonSprites to be allocated; it reads fontCharMap and
    * fontMetrics for fontIdx.
    */
   private static void initFont(int dataIdx, int fontIdx) throws Exception {
      buttonSprites[ fontIdx ] = new TextRow();
      buttonSprites[ fontIdx ].loadData(Engine.getSpriteData(dataIdx), 0);
      buttonSprites[ fontIdx ].renderer.loadGlyphs(fontCharMap[ fontIdx ]);
      buttonSprites[ fontIdx ].renderer.charWidth = fontMetrics[ fontIdx ][ 0 ];
      buttonSprites[ fontIdx ].renderer.ascent = fontMetrics[ fontIdx ][ 1 ];
      buttonSprites[ fontIdx ].renderer.descent = fontMetrics[ fontIdx ][ 2 ];
      buttonSprites[ fontIdx ].renderer.lineHeight = fontMetrics[ fontIdx ][ 3 ];
   }

   /**
    * Fills the three 36-entry tables for one map from file "/3", at the resource Tables.keyMap
    * gives for index mapIndex * 4 + 2. The first table keeps raw unsigned shorts; the other two
    * hold signed bytes made fixed-point and scaled by the ratio of the two constants.
    */
   private static void loadCurveTable(int mapIndex) {
      int scale = Engine.fixedDivide(475136, 520192);
      Engine.openFile("/3");
      Engine.openResource(Tables.keyMap[ mapIndex * 4 + 2 ]);
      // Allocated once for 9 maps; a later call replaces only the slot for mapIndex.
      if (curveTables == null) {
         curveTables = new int[ 9 ][ 3 ][];
      }
      curveTables[ mapIndex ][ 0 ] = new int[ 36 ];
      curveTables[ mapIndex ][ 1 ] = new int[ 36 ];
      curveTables[ mapIndex ][ 2 ] = new int[ 36 ];
      for (int i = 0; i < 36; ++i) {
         curveTables[ mapIndex ][ 0 ][ i ] = Engine.readUShort();
         curveTables[ mapIndex ][ 1 ][ i ] = Engine.fixedMultiply(Engine.toFixed(readSignedByte()), scale);
         curveTables[ mapIndex ][ 2 ][ i ] = Engine.fixedMultiply(Engine.toFixed(readSignedByte()), scale);
      }
      Engine.closeStream();
   }

   /**
    * Parses one track resource from file "/3" strictly in file order. Blocks with a count prefix
    * allocate their arrays only when the count is above zero, so most zero counts keep the arrays
    * from the previous track; the enemy arrays are the exception and are set to null. Any
    * exception is logged and loading stops at that point.
    */
   private static void loadTrack(int mapIndex) {

      try {

         Engine.openFile("/3");
         Engine.openResource(mapIndex);
         carParams = new int[ 17 ];

         // The first 144 bytes are not read here.
         Engine.skipBytes(144);

         carParams[ 8 ] = readUByte();
         carParams[ 9 ] = readColor();
         carParams[ 10 ] = readColor();
         airTime = readColor();
         carParams[ 11 ] = readColor();
         carParams[ 12 ] = readColor();
         carParams[ 13 ] = readColor();
         carParams[ 14 ] = readColor();
         carEngine = Engine.readUShort();
         carParams[ 2 ] = readUByte();
         carParams[ 3 ] = readUByte();
         carParams[ 4 ] = readUByte();
         carParams[ 5 ] = Engine.readUShort();
         carParams[ 6 ] = Engine.readUShort();
         carParams[ 7 ] = Engine.readUShort();
         carWeight = Engine.readUShort();
         carDrag = Engine.readUShort();
         carTireGrip = readColor();
         carSteerRate = readColor();
         byte packed = (byte) readUByte();
         // Bits 4 to 6 of the byte give a value from 0 to 7: a byte of 0x35 gives 3, so
         // carRevLimit becomes carWeight * 2 / 3.
         cellDivisor = (byte) ((packed & 0x70) >> 4);

         carRevLimit = (carWeight << 1) / cellDivisor;

         carBrakeForce = readColor();
         carSpeedLimit = readColor();

         carTrackA = readColor();
         carTrackB = readColor();
         carTrackC = readColor();
         carTrackD = readColor();
         carTrackE = readColor();
         carTrackH = Engine.readUShort();
         bendScale = Engine.readUShort();
         carTrackG = Engine.readUShort();
         carTrackF = Engine.readUShort();
         readColor();
         readColor();
         carParams[ 15 ] = readColor();
         carParams[ 16 ] = readColor();

         // Count of two-value entries that follow.
         cursorY = readUByte();
         if (cursorY != 0) {
            cellColors = new int[ cursorY ][ 2 ];
            for (int i = 0; i < cursorY; i++) {
               cellColors[ i ][ 0 ] = Engine.readUShort();
               cellColors[ i ][ 1 ] = Engine.readUShort();
            }
         }

         edgeOffset = Engine.readUShort();

         enemyMax = readUByte();
         enemyDeaths = readUByte();
         enemyLeaks = readUByte();
         enemyWaves = readUByte();
         if (enemyWaves != 0) {
            enemyStates = new int[ enemyWaves ];
            fenceX = new short[ enemyWaves ];
            fenceY = new short[ enemyWaves ];
            for (int i = 0; i < enemyWaves; i++) {
               enemyStates[ i ] = readColor();
               fenceX[ i ] = (short) Engine.readUShort();
               fenceY[ i ] = (short) Engine.readUShort();
            }
         } else {
            enemyStates = null;
            fenceX = null;
            fenceY = null;
         }

         checkpointCount = Engine.readUShort();
         if (checkpointCount > 0) {
            decorX = new int[ checkpointCount ];
            decorY = new int[ checkpointCount ];
            attackData = new byte[ checkpointCount ];
            colls = new short[ checkpointCount ][];
            lines = new short[ checkpointCount ][];
            for (int i = 0; i < checkpointCount; i++) {
               // 255 marks an absent coordinate
               int coll1xPos = readUByte();
               if (coll1xPos == 0xFF) coll1xPos = -1;
               int coll1yPos = readUByte();
               if (coll1yPos == 0xFF) coll1yPos = -1;
               // Kept as a signed byte, so raw 0xFE is stored as -2.
               byte cdv0 = (byte) Engine.readRawByte();
               int cdv1 = readUByte();
               int cdv2 = readUByte();
               int collision2xPos = readUByte();
               if (collision2xPos == 0xFF) collision2xPos = -1;
               int collision2yPos = readUByte();
               if (collision2yPos == 0xFF) collision2yPos = -1;
               if (coll1xPos >= 0 && coll1yPos >= 0) {
                  colls[ i ] = new short[ 5 ];
                  colls[ i ][ 0 ] = (short) coll1xPos;
                  colls[ i ][ 1 ] = (short) coll1yPos;
                  colls[ i ][ 2 ] = cdv0;
                  colls[ i ][ 3 ] = (short) cdv1;
                  colls[ i ][ 4 ] = (short) cdv2;
               }

               if (collision2xPos >= 0 && collision2yPos >= 0) {
                  lines[ i ] = new short[ 2 ];
                  lines[ i ][ 0 ] = (short) collision2xPos;
                  lines[ i ][ 1 ] = (short) collision2yPos;
               }

               decorX[ i ] = Engine.readUShort();
               decorY[ i ] = Engine.readUShort();
               // This byte is read and discarded to keep the stream aligned.
               Engine.readRawByte();
               attackData[ i ] = (byte) readUByte();
            }
         }

         int skip;
         // Skips a block whose length is given by the preceding byte.
         if ((skip = readUByte()) > 0) {
            Engine.skipBytes(skip);
         }

         decorCount = Engine.readUShort();
         if (decorCount > 0) {
            animFrameCount = new byte[ decorCount ];
            animFrames = new short[ decorCount ][][];
            for (int i = 0; i < decorCount; i++) {
               animFrameCount[ i ] = (byte) readUByte();
               animFrames[ i ] = new short[ animFrameCount[ i ] ][];
               for (int i2 = 0; i2 < animFrameCount[ i ]; i2++) {
                  // the sub type decides how many values follow
                  byte animSubType = (byte) readUByte();
                  if (animSubType == 0) {
                     animFrames[ i ][ i2 ] = new short[ 4 ];
                     animFrames[ i ][ i2 ][ 0 ] = animSubType;
                     animFrames[ i ][ i2 ][ 1 ] = (short) readUByte();
                     animFrames[ i ][ i2 ][ 2 ] = (short) readUByte();
                     animFrames[ i ][ i2 ][ 3 ] = (short) readUByte();
                  } else if (animSubType == 1)
                  {
                     animFrames[ i ][ i2 ] = new short[ 5 ];
                     animFrames[ i ][ i2 ][ 0 ] = animSubType;
                     animFrames[ i ][ i2 ][ 1 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 2 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 3 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 4 ] = (short) Engine.readUShort();
                  } else if (animSubType == 2)
                  {
                     animFrames[ i ][ i2 ] = new short[ 7 ];
                     animFrames[ i ][ i2 ][ 0 ] = animSubType;
                     animFrames[ i ][ i2 ][ 1 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 2 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 3 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 4 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 5 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 6 ] = (short) Engine.readUShort();
                  } else if (animSubType == 3)
                  {
                     animFrames[ i ][ i2 ] = new short[ 5 ];
                     animFrames[ i ][ i2 ][ 0 ] = animSubType;
                     animFrames[ i ][ i2 ][ 1 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 2 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 3 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 4 ] = (short) Engine.readUShort();
                  } else if (animSubType == 6)
                  {
                     animFrames[ i ][ i2 ] = new short[ 10 ];
                     animFrames[ i ][ i2 ][ 0 ] = animSubType;
                     animFrames[ i ][ i2 ][ 1 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 2 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 3 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 4 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 5 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 6 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 7 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 8 ] = (short) Engine.readUShort();
                     animFrames[ i ][ i2 ][ 9 ] = (short) Engine.readUShort();
                  } else if (animSubType == 5) {
                     animFrames[ i ][ i2 ] = new short[ 2 ];
                     animFrames[ i ][ i2 ][ 0 ] = animSubType;
                     animFrames[ i ][ i2 ][ 1 ] = (short) Engine.readUShort();
                  }
               }
            }
         }

         // Each layer reads one short, one byte and two values through readColor.
         layerCount = Engine.readUShort();
         if (layerCount > 0) {
            propTypes = new int[ layerCount ];
            paletteBytes = new byte[ layerCount ];
            propValues = new int[ layerCount ][ 2 ];
            for (int i = 0; i < layerCount; i++) {
               propTypes[ i ] = Engine.readUShort();
               paletteBytes[ i ] = (byte) readUByte();
               for (int i2 = 0; i2 < 2; i2++) {
                  propValues[ i ][ i2 ] = readColor();
               }
            }
         }

         paletteSize = readUByte();
         if (paletteSize >= 0) {
            // Five ints per entry. The three middle bytes are signed and scaled by 10, so raw 0xF6
            // is -10 and becomes -100.
            frameData = new int[ paletteSize * 5 ];
            for (int i = 0; i < paletteSize; i++) {
               frameData[ i * 5 + 0 ] = Engine.readUShort();
               frameData[ i * 5 + 1 ] = (byte) Engine.readRawByte() * 10;
               frameData[ i * 5 + 2 ] = (byte) Engine.readRawByte() * 10;
               frameData[ i * 5 + 3 ] = (byte) Engine.readRawByte() * 10;
               frameData[ i * 5 + 4 ] = readUByte();
            }
         }

         pathLength = readUByte();
         if (pathLength > 0) {
            // Four ints per entry: two readColor values then two bytes.
            colorPalette = new int[ pathLength * 4 ];
            for (int i = 0; i < pathLength; ++i) {
               colorPalette[ i * 4 + 0 ] = readColor();
               colorPalette[ i * 4 + 1 ] = readColor();
               colorPalette[ i * 4 + 2 ] = readUByte();
               colorPalette[ i * 4 + 3 ] = readUByte();
            }
         }

         dialogIndex = Engine.readUShort();
         if (dialogIndex > 0) {
            defenseData = new byte[ dialogIndex ];
            shadowX = new short[ dialogIndex ];
            for (int i = 0; i < dialogIndex; i++) {
               defenseData[ i ] = (byte) readUByte();
               shadowX[ i ] = (short) Engine.readUShort();
            }
         }

         segmentCount = Engine.readUShort();
         laneCount = readUByte();

         carParams[ 0 ] = readUByte();
         carParams[ 1 ] = readUByte();

         // The same value becomes the start of blinkTimer2.
         carOffset = readSignedShort();
         blinkTimer2 = carOffset;

         // Parallel arrays, one slot per segment, indexed alike by every segment loop below.
         curveDeltas = new int[ segmentCount ];
         enemyY = new int[ segmentCount ];
         mapTiles = new byte[ segmentCount ];
         bottomRowData = new byte[ segmentCount ];

         // each segment packs two signed 5-bit values, a 5-bit tile and a flag bit
         for (int i = 0; i < segmentCount; ++i) {
            int packedSegment = Engine.readUShort();
            int signedValue = packedSegment >> 10 & 0x1F;
            if (signedValue > 15) {
               signedValue -= 32;
            }
            // Only the first value is tripled before conversion.
            curveDeltas[ i ] = Engine.readFixedValue( signedValue * 3 );
            signedValue = packedSegment >> 5 & 0x1F;
            if (signedValue > 15) {
               signedValue -= 32;
            }
            enemyY[ i ] = Engine.readFixedValue( signedValue );
            mapTiles[ i ] = (byte) (packedSegment & 31);
            bottomRowData[ i ] = (byte) (packedSegment >> 15 & 1);
         }

         checkpointDist = new int[ segmentCount ];
         for (int i = 0; i < segmentCount; ++i) {
            checkpointDist[ i ] = readUByte();
         }

         packedA = new byte[ segmentCount ];
         packedB = new byte[ segmentCount ];
         packedC = new byte[ segmentCount ];
         packedD = new byte[ segmentCount ];
         // four nibbles per segment
         for (int i = 0; i < segmentCount; ++i) {
            // 0x12AF splits into 1, 2, 10 and 15, highest nibble first.
            int nibbles = Engine.readUShort();
            packedA[ i ] = (byte) (nibbles >> 12 & 0xF);
            packedB[ i ] = (byte) (nibbles >> 8 & 0xF);
            packedC[ i ] = (byte) (nibbles >> 4 & 0xF);
            packedD[ i ] = (byte) (nibbles & 0xF);
         }

         int cellCount;
         // One cell per segment and lane, so 40 segments with 3 lanes give 120 cells. glowX, glowY
         // and tileVisited are only allocated here; this loop reads only cellFlags.
         cellFlags = new short[ cellCount = segmentCount * laneCount ];
         glowX = new short[ cellCount ];
         glowY = new short[ cellCount ];
         tileVisited = new boolean[ cellCount ];

         for (int i = 0; i < cellCount; ++i) {
            cellFlags[ i ] = (short) Engine.readUShort();
         }

         checkpointPos = new int[ segmentCount ][ 2 ];
         for (int k = 0; k < segmentCount; ++k) {
            // The first coordinate is stored negated.
            checkpointPos[ k ][ 0 ] = Engine.readUShort() * -1;
            checkpointPos[ k ][ 1 ] = Engine.readUShort();
         }

         itemData = new byte[ segmentCount ];
         for (int k = 0; k < segmentCount; ++k) {
            itemData[ k ] = (byte) readUByte();
         }

         saveSlotB = new byte[ segmentCount ];
         for (int k = 0; k < segmentCount; ++k) {
            saveSlotB[ k ] = (byte) readUByte();
         }

         saveSlotC = new byte[ segmentCount ];
         for (int k = 0; k < segmentCount; ++k) {
            saveSlotC[ k ] = (byte) readUByte();
         }

         int angleCount;
         // Each entry keeps a short and two bytes; the bytes are stored as ints.
         angleTable = new int[ angleCount = Engine.readUShort() ][];
         for (int a = 0; a < angleCount; a++) {
            angleTable[ a ] = new int[ 3 ];
            angleTable[ a ][ 0 ] = Engine.readUShort();
            angleTable[ a ][ 1 ] = (short) readUByte();
            angleTable[ a ][ 2 ] = (short) readUByte();
         }

         // unused values
         Engine.readUShort();
         Engine.readUShort();
         Engine.readUShort();
         Engine.readUShort();
         Engine.readUShort();
         Engine.readUShort();
         readUByte();

         activeUnit = readUByte();
         freezeTimer = readUByte();

         baseY = readSignedShort();
         // camY starts at the same value as baseY.
         camY = baseY;
         Engine.closeStream();
         // The track stream is closed first, since the actor comes from a separate file, "/6".
         Engine.openFile("/6");
         loadActor(activeUnit, false);
         Engine.closeStream();

         int[] bounds = new int[ 4 ];
         // drawText fills bounds, and burnTimer becomes the height from bounds[1] to bounds[3].
         sprites[ activeUnit ].drawText( bounds, freezeTimer, 0, 0, 0 );
         chillTimer = 240;
         burnTimer = (bounds[ 3 ] - bounds[ 1 ]);
         // Integer division: 240 / 180 gives 1.
         angleScale = chillTimer / 180;

      } catch (Exception ex) {
         Engine.log(ex + ": " + "loadTrack(" + mapIndex + ")");
      }
   }
}
