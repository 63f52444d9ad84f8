/*
 * Keeps shared static state for the menu, level and weather views, with helpers that read packed
 * values from the Engine's data stream, convert fixed-point numbers for display, and draw menu
 * labels, badges and icons. drawScrollingLabels measures labels through textBoxes[0] and
 * TextMetrics, then carries labelX, highlightX, highlightWidth, scrollOffset and scrollSteps
 * across frames to glide a highlight toward the cursor label. setParticleSet must fill
 * particleCount, dropLimit and the particle arrays for a weather type before updateParticles ages
 * them. hasSolidTile reads tiles row by row, with tilesPerRow entries for each player segment.
 */
import javax.microedition.lcdui.Image;

final public class GameScreen extends Engine {

  public static boolean isActive = false;
  public static final int[] menuIcons = {
    115, 0, 1, 2
  };

  public static final int frameOrder[] = {
    3, 7, 5, 89, 4, 8, 9
  };

  public static int rowOffsets[];
  public static Image mainImage;
  public static boolean dirty;
  public static int currentScreen;
  public static int timer;
  public static int frameCount;
  public static boolean toggled;
  public static Image hudImage;
  public static Image iconImage;
  public static Image panelImage;
  public static Image frameImage;
  public static int[] cursorPos;
  public static int scrollDirection;
  public static boolean visible;
  public static boolean[] scrollRequested;
  public static int scrollDistance;

  //TICKER
  public static int labelX;
  public static int highlightX;
  public static int highlightWidth;
  public static int gameMode;
  public static StringBuffer labelBuffer;
  public static int offsetX;
  public static int offsetY;
  public static int scrollOffset;
  public static int scrollSteps;
  public static boolean useMetric;

  //TEXTBOX
  public static TextBox textBoxes[];

  //LEVEL
  public static int levelIndex;
  public static int scrollX;
  public static int scrollY;
  public static int targetX;
  public static int targetY;
  public static int spreadWidth;
  public static int tilesPerRow;
  public static short[] tiles;
  public static Racer player;
  public static int[][] cloudPositions;

  //WEATHER
  public static int weatherType;
  public static int particleCount;
  public static byte activeDrops;
  public static int dropLimit;
  public static byte[] dropLife;
  public static int[] particleX;
  public static int[] particleY;
  public static short[] particleSize;
  public static short[] particleFrame;
  public static int[] sparkX;
  public static int[] sparkType;
  public static int[] sparkAge;

  /**
   * Returns true if any tile in the player's segment row has 8 in its top nibble; index 0 is read
   * before the loop, so tilesPerRow must be at least 1.
   */
  private static boolean hasSolidTile() {
    //ONLY SOLID TILES
    boolean result = (tiles[player.segment * tilesPerRow] & 0xF000) == 0x8000;

    for (int i = 1; i < tilesPerRow; i++) {
      result |= (tiles[player.segment * tilesPerRow + i] & 0xF000) == 0x8000;
    }

    return result;
  }

  /**
   * Game modes 0 and 1 both go to screen 56 and every other mode goes to 54, always after
   * resetLevel.
   */
  private static void openSelectMenu() throws Exception {
    resetLevel();
    if (gameMode == 1) {
      setScreen(56);
      return;
    } else if (gameMode == 0) {
      setScreen(56);
      return;
    }
    setScreen(54);
  }

  static final int RANGE_BITS_12 = 12;

  /**
   * Rescales a value with `bits` fractional bits to 12, e.g. 3 at 8 bits becomes 3 << 4 = 48.
   */
  private static int scaleFixed12(int value, int bits) {
    return clamp(value, bits, RANGE_BITS_12);
  }

  // shifts a value from one fixed-point precision to another
  private static int clamp(int v, int from, int to) {
    if (to > from) {
      return v << (to - from);
    }
    // Narrowing shifts right and so rounds toward negative infinity, e.g. -3 from 12 to 8 bits
    // gives -1.
    if (to < from) {
      return v >> (from - to);
    }
    return v;
  }

  // reads the region into the buffer, then spreads its rows out to the given stride
  private static void shiftPixelRows(Image image, int[] pixels, int offset, int stride, int x, int y, int width, int height) {
    // getRGB packs rows tightly at `width`; each pixel then moves to row*stride + offset + col.
    // Going from the last row and column backwards keeps a move from overwriting pixels not yet
    // read, since targets are never before their source. Example: width 2, stride 3, height 2,
    // offset 0 moves row 1 from 2,3 to 3,4 and leaves row 0 in place. The buffer needs
    // (height-1)*stride + offset + width entries.
    image.getRGB(pixels, 0, width, x, y, width, height);

    int padding;
    int shift;
    // No move is needed when stride equals width and offset is 0.
    if ((shift = (padding = stride - width) * height + offset) == 0) {
      return;
    }

    for (int row = height - 1; row >= 0; --row) {
      shift -= padding;
      int rowStart = row * width;

      for (int col = width - 1; col >= 0; --col) {
        int pixel = pixels[rowStart + col];
        pixels[rowStart + col] = 0;
        pixels[rowStart + shift + col] = pixel;
      }
    }
  }

  private static int drawScrollingLabels(int[] labels, boolean draw) {
    int steps = 0;
    drawCenteredRow(labels, 0, 0);
    // A new scroll starts only when none is running: the distance is rounded down to a multiple of
    // 10 and signed, e.g. distance 37 and direction -1 give -30, which then decays by 10 each
    // frame. A zero distance instead gives a two-frame glide through scrollSteps.
    if (scrollRequested[0] && scrollOffset == 0 && scrollDirection != 0) {
      scrollOffset = scrollDistance / 10 * 10 * scrollDirection;
      if (scrollDistance == 0) {
        scrollSteps = 2;
      }
    }

    int goalX = 0;
    int goalWidth = 0;
    // The first pass measures labels only up to the cursor, advancing labelX by each width plus a
    // 5 px gap; the goal box is 1 px wider on each side.
    for (int i = 0; i < labels.length; i++) {
      String s = Engine.getString(labels[i]);
      textBoxes[0].loadText(s, 0, s.length());
      if (i == cursorPos[0]) {
        goalX = labelX - 1;
        goalWidth = TextMetrics.width + 2;
        break;
      }

      labelX += TextMetrics.width + 5;
    }

    Engine.graphics.setColor(0xffffff);
    if (scrollOffset == 0 && scrollSteps == 0) {
      highlightX = goalX;
      highlightWidth = goalWidth;
    } else {
      // steps is the frames left, so the highlight closes 1/steps of the gap: offset 30 gives 3
      // steps, moving highlightX from 0 toward 60 to 20. The last frame has steps 1 and lands
      // exactly; offsets stay multiples of 10, so steps is never 0 here.
      steps = scrollOffset == 0 ? scrollSteps : Math.abs(scrollOffset) / 10;
      highlightX += (goalX - highlightX) / steps;
      highlightWidth += (goalWidth - highlightWidth) / steps;
    }

    setClipRect(12, 0, 104, 116);
    if (draw) {
      fillClippedRect(highlightX, 97 - (TextMetrics.height >> 1) - 1, highlightWidth, TextMetrics.height + 2);
    }

    drawCenteredRow(labels, 0, 0);

    // The second pass draws each label shifted by scrollOffset so the row slides while the offset
    // decays.
    for (int i = 0; i < labels.length; i++) {
      if (draw) {
        drawSprite(labels[i], 0, labelX + scrollOffset, 97, 6);
      }

      labelX += TextMetrics.width + 5;
    }

    setClipRect(0, 0, 128, 116);
    // The request is cleared only once both counters reach zero; the return is 0 on idle frames.
    if (scrollOffset == 0 && scrollSteps == 0) {
      scrollRequested[0] = false;
    } else {
      if (scrollOffset != 0) {
        scrollOffset += scrollOffset > 0 ? -10 : 10;
      }

      if (scrollSteps != 0) {
        --scrollSteps;
      }
    }

    return steps;
  }

  private static void updateParticles() {
    int speedPercent;
    // Drop life falls faster with speed: at 65% of maxSpeed decay is 3, so life drops 4 per
    // update. activeDrops falls once, as a drop's life first goes below 0.
    int decay = (speedPercent = player.speed * 100 / player.maxSpeed) / 20;

    for (int i = 0; i < particleCount; ++i) {
      if (i < dropLimit && dropLife[i] >= 0) {
        dropLife[i] -= decay + 1;
        if (dropLife[i] < 0) {
          --activeDrops;
        }
      }
      // The test reduces to: reset when age is negative, age is 10 or more, or type is 2.
      if (sparkAge[i] < 0 || (sparkType[i] > 1 || sparkAge[i] >= 10) && (sparkType[i] <= 2 || sparkAge[i] >= 10)) {
        sparkType[i] = Engine.random(0, 4);
        sparkX[i] = Engine.random(0, 128);
        sparkAge[i] = -Engine.random(1, 6);
      }

      ++sparkAge[i];
    }
  }

  private static void setParticleSet(int type) {
    // Types wrap modulo 3 to index the SceneConfig tables.
    weatherType = type % 3;
    dropLimit = SceneConfig.dropLimits[weatherType];
    particleCount = SceneConfig.particleCounts[weatherType];
    for (int i = 0; i < particleCount; ++i) {
      particleSize[i] = 0;

      int roll;
      // Rolls below 2 give size 5, below 4 size 4, below 8 size 3, below 12 size 2, below 30 size
      // 1; the rest stay 0.
      if ((roll = Engine.random(0, 100)) < 2) {
        particleSize[i] = 5;
      } else if (roll < 4) {
        particleSize[i] = 4;
      } else if (roll < 8) {
        particleSize[i] = 3;
      } else if (roll < 12) {
        particleSize[i] = 2;
      } else if (roll < 30) {
        particleSize[i] = 1;
      }

      // Particles spread 300 units past spreadWidth on both sides.
      particleX[i] = Engine.random(-(spreadWidth + 300), spreadWidth + 300);
      particleY[i] = Engine.random(0, 1024);
      particleFrame[i] = (short) Engine.random(0, 3);
    }
  }

  private static void randomizeCloudPositions() {
    // Needs cloudPositions to have at least 12 rows of two entries.
    for (int i = 0; i < 12; i++) {
      cloudPositions[i][0] = Engine.random(0, 2048);
      cloudPositions[i][1] = Engine.random(0, 50);
    }
  }

  // converts a fixed-point speed to km/h or mph for display
  public static final int scaleByTiming(int ticks) {
    // Factors 3.6 and 2.237 convert metres per second to km/h and mph; multiplying before
    // fromFixed keeps the fractional bits, and integer division truncates.
    if (ticks == 0) {
      return 0;
    }
    int scaled;
    if (useMetric) {
      scaled = Engine.fromFixed(ticks * 36 / 10);
    } else {
      scaled = Engine.fromFixed(ticks * 2237 / 1000);
    }
    return scaled;
  }

  private static int readUByte() {
    return (Engine.readByte() & 0xFF);
  }

  private static int readSignedByte() {
    int raw = Engine.readByte();
    // Rebuilds the two's-complement value from the low 8 bits: 0xFF gives -1 and 0x80 gives -128.
    return (raw & 0x80) >> 7 == 1 ? ((~raw & 0x7F) + 1) * -1 : raw & 0x7F;
  }

  private static int readSignedShort() {
    int raw = Engine.readShort();
    // Same decoding for 16 bits: 0xFFFF gives -1 and 0x8000 gives -32768.
    return (raw & 0x8000) >> 15 == 1 ? ((~raw & 0x7FFF) + 1) * -1 : raw & 0x7FFF;
  }

  private static Image loadImageResource(int id) throws Exception {
    byte[] data;
    // The byte data is handed back through releaseData only after createImage has decoded it.
    Engine.check((data = Engine.loadData(id)) != null, "Data_loadImage::unable to load image data");
    Image image = Image.createImage(data, 0, data.length);
    Engine.releaseData();
    return image;
  }

  public static int ticksToSeconds(int ticks) {
    return Engine.toFixed(ticks) / 1000;
  }

  public static int convertUnits(int value) {
    // Divides by 3.6, the reverse of the metric factor in scaleByTiming.
    return (Engine.toFixed(value) * 10) / 36;
  }

  public static int interpolate(int from, int to, int t) {
    // t is clamped to 0..4096 before weighting the difference between from and to.
    return from + Engine.fromFixed(clampToRange(t, 0, 4096) * (to - from));
  }

  private static int clampToRange(int value, int min, int max) {
    return Math.min(Math.max(value, min), max);
  }

  private static int readColor() throws Exception {
    // Alpha is forced opaque; the bytes are read as red, then green, then blue.
    return 0xff000000 | (readUByte() << 16) | ((readUByte() & 0xff) << 8) | (readUByte() & 0xff);
  }

  private static void drawMenuTitle() {

    // Cursor values outside 0..3 draw no title.
    switch (cursorPos[0]) {
      case 0:
        drawLabel(Engine.getString(63), 0, 64, 37, 17);
        break;

      case 1:
        drawLabel(Engine.getString(91), 0, 64, 37, 17);
        break;

      case 2:
        drawLabel(Engine.getString(64), 0, 64, 37, 17);
        break;

      case 3:
        drawLabel(Engine.getString(65), 0, 64, 37, 17);
        break;
    }
  }

  private static void drawStatusIcon(int index) {
    switch (index) {
      case 0:
        drawSprite(29, 0, 64, 74, 17);
        break;

      case 1:
        drawSprite(30, 0, 64, 74, 17);
        break;

      case 2:
        drawSprite(31, 0, 64, 74, 17);
        break;

      case 3:
        drawSprite(32, 0, 64, 74, 17);
        break;

      case 4:
        drawSprite(33, 0, 64, 74, 17);
        break;

      case 5:
        drawSprite(34, 0, 64, 74, 17);
        break;

      case 6:
        drawSprite(35, 0, 64, 74, 17);
        break;

      case 7:
        drawSprite(36, 0, 64, 74, 17);
        break;

      case 8:
        drawSprite(37, 0, 64, 74, 17);
        break;
    }
  }

  /**
   * Ranks 1 to 3 have their own sprites; every other rank, zero and negatives included, uses
   * sprite 74.
   */
  public static void drawRankBadge(int rank, int x, int y) {
    switch (rank) {
      case 1:
        drawSprite(71, 0, x, y, 20);
        break;

      case 2:
        drawSprite(72, 0, x, y, 20);
        break;

      case 3:
        drawSprite(73, 0, x, y, 20);
        break;

      default:
        drawSprite(74, 0, x, y, 20);
        break;
    }
  }

  private static void drawNumberedLabel(int number, int x, int y, int anchor, int direction) {
    if (labelBuffer == null) {
      labelBuffer = new StringBuffer();
    }

    // The shared buffer is emptied and reused; numbers other than 1, 2 and 3, such as 12, get the
    // string 74 suffix.
    labelBuffer.delete(0, labelBuffer.length());
    labelBuffer.append(Integer.toString(number));

    switch (number) {
      case 1:
        labelBuffer.append(Engine.getString(71));
        break;

      case 2:
        labelBuffer.append(Engine.getString(72));
        break;

      case 3:
        labelBuffer.append(Engine.getString(73));
        break;

      default:
        labelBuffer.append(Engine.getString(74));
        break;
    }

    drawText(labelBuffer.toString(), x, y, anchor, direction);
  }

  private static void resetTextAndDrawHeader(int x, int y) {
    // Resets textBoxes[0] to item 0 before drawing the header sprite.
    textBoxes[0].selectItem(0);
    drawSprite(70, 0, x, y, 33);
  }
}
