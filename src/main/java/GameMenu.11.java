/**
 * Holds the shared static state and helpers for a game screen with a player car. It draws a
 * horizontally sliding menu bar whose highlight eases towards the selected item, and it places
 * scenery at random and moves falling particles each tick. It also draws timed effect sprites and
 * reads signed, unsigned and colour values from the inherited byte stream. Every member is static,
 * so order matters: initScenery allocates the arrays that updateScenery walks, and player,
 * cellFlags and cellsPerRow must be set before playerRowHasMarker runs.
 */
public final class GameMenu extends GameCanvas {
    public static final int[] frameOrder = {0, 1, 2, 94, 3, 4, 5, 6};
    public static final int[] choiceIds;
    public static final int[] keySequence;
    public static int pendingScreen;
    public static final int[][] frameTable;
    public static int elapsedTicks;
    public static int countdown;
    /**
     * Only element 0 is read here, as the index of the selected menu item.
     */
    public static int[] menuCursor;
    public static int menuDelta;
    public static boolean audioReady;
    public static boolean[] menuChanged;
    public static int scrollDistance;
    public static int itemX;
    public static int highlightX;
    public static int highlightWidth;
    public static int exitMode;
    public static int offsetY;
    public static boolean bonusLocked;
    public static boolean dataLoaded;
    /**
     * Pixel offset added to every menu item while the bar slides; it moves 10 towards zero each
     * frame, while scrollSteps counts down frames of highlight easing when there is no slide.
     */
    public static int scrollOffset;
    public static int scrollSteps;
    public static boolean mirrored;
    public static boolean metric;
    public static TextLabel[] effectSprites;
    public static TextLabel[] uiSprites;
    public static int lastHitId;
    public static int[][] scoreTable;
    public static int layoutLeft;
    public static int layoutTop;
    public static int roadHalfWidth;
    public static int layoutBottom;
    public static int cellsPerRow;
    public static int[][] animSequences;
    public static short[] cellFlags;
    public static Car player;
    public static int[][] offsetTable;
    public static int sceneryTheme;
    public static int sceneryCount;
    public static byte liveSceneryCount;
    public static int timedSceneryCount;
    /**
     * Only the first timedSceneryCount entries count down; a negative value marks the entry as
     * expired.
     */
    public static byte[] sceneryLife;
    public static int[] sceneryX;
    public static int[] sceneryZ;
    public static short[] sceneryKind;
    public static short[] sceneryVariant;
    public static int[] particleX;
    public static int[] particleKind;
    public static int[] particleY;
    /**
     * Entry 0 of each row is a frame counter, and entries 1 to 3 are passed to the effect sprite's
     * draw call.
     */
    public static short[][] activeEffects;

    // True if any cell in the player's current row carries the 0x8000 marker type.
    private static boolean playerRowHasMarker() {
        // Only the top four bits are compared, so a cell matches whatever its low 12 bits hold;
        // the row starts at segment * cellsPerRow, so segment must index a row inside the grid.
        boolean found = (cellFlags[player.segment * cellsPerRow] & 0xf000) == 32768;
        for (int i = 1; i < cellsPerRow; i++) {
            found |= (cellFlags[player.segment * cellsPerRow + i] & 0xf000) == 32768;
        }
        return found;
    }

    private static void closeMenu() throws Exception {
        // resetMenu always runs first; exit modes 0 and 1 both queue event 56, and any other mode
        // queues 54.
        resetMenu();
        if (exitMode == 1) {
            queueEvent(56);
            return;
        }
        if (exitMode == 0) {
            queueEvent(56);
            return;
        }
        queueEvent(54);
    }

    private static int toFixed12(int value, int bits) {
        // Example: value 16 with 4 fractional bits becomes 4096.
        return rescale(value, bits, 12);
    }

    // Converts a fixed-point value from one number of fractional bits to another.
    private static int rescale(int value, int fromBits, int toBits) {
        if (toBits > fromBits) {
            // Example: rescale(5, 4, 12) shifts left by 8 to give 1280; large values can overflow.
            // Going down uses an arithmetic shift, so dropped fraction bits round towards minus
            // infinity.
            return value << toBits - fromBits;
        }
        if (toBits < fromBits) {
            return value >> fromBits - toBits;
        }
        return value;
    }

    // Copies the grid, then moves each row to make room for a wider row layout.
    private static void shiftGrid(short[] src, short[] dst, int offset, int newWidth, int oldWidth, int rows) {
        // The full copy keeps every cell the loop does not touch, so dst must be at least as long
        // as src.
        System.arraycopy(src, 0, dst, 0, src.length);
        int step;
        int shift;
        // shift starts at step * rows + offset and drops by step before each row, so row r is
        // written step * r + offset cells after its old start; a total of zero leaves only the
        // plain copy.
        if ((shift = (step = newWidth - oldWidth) * rows + offset) == 0) {
            return;
        }
        for (int row = rows - 1; row >= 0; row--) {
            shift -= step;
            int rowStart = row * oldWidth;
            for (int col = oldWidth - 1; col >= 0; col--) {
                // Reads come only from src, so a cell already rewritten in dst is never read back
                // as input.
                dst[rowStart + col] = 0;
                dst[rowStart + shift + col] = src[rowStart + col];
            }
        }
    }

    private static int drawMenuBar(int[] items, boolean visible) {
        int steps = 0;
        // Both passes advance itemX from where layoutRow leaves it: the first finds the selected
        // item's position and width, and the second draws.
        layoutRow(items, 1, 0);
        if (menuChanged[0] && scrollOffset == 0 && menuDelta != 0) {
            // Rounds the distance down to a multiple of 10 so the per-frame steps of 10 land on
            // zero, e.g. distance 47 with delta -1 gives -40, which settles after four frames; a
            // zero distance instead eases the highlight over two frames.
            scrollOffset = scrollDistance / 10 * 10 * menuDelta;
            if (scrollDistance == 0) {
                scrollSteps = 2;
            }
        }
        int targetX = 0;
        int targetWidth = 0;
        // If menuCursor[0] is past the last item the loop never breaks, and the target position
        // and width stay 0.
        for (int i = 0; i < items.length; i++) {
            String text = GameCanvas.getText(items[i]);
            uiSprites[1].measure(text, 0, text.length());
            if (i == menuCursor[0]) {
                targetX = itemX - 1;
                targetWidth = TextMetrics.width + 2;
                break;
            }
            itemX += TextMetrics.width + 5;
        }
        GameCanvas.flags.setColor(16777215);
        if (scrollOffset == 0 && scrollSteps == 0) {
            highlightX = targetX;
            highlightWidth = targetWidth;
        } else {
            // Ease the highlight towards the selected item.
            steps = scrollOffset == 0 ? scrollSteps : Math.abs(scrollOffset) / 10;
            highlightX += (targetX - highlightX) / steps;
            highlightWidth += (targetWidth - highlightWidth) / steps;
        }
        // Clips to a narrow band so sliding text and the highlight stay inside it; the full 208 by
        // 208 clip is restored after drawing.
        setClip(12, 0, 184, 208);
        if (visible) {
            drawHighlight(highlightX, 175 - (TextMetrics.height >> 1) - 1, highlightWidth, TextMetrics.height + 2);
        }
        layoutRow(items, 1, 0);
        for (int i = 0; i < items.length; i++) {
            if (visible) {
                drawText(items[i], 1, itemX + scrollOffset, 175, 6);
            }
            itemX += TextMetrics.width + 5;
        }
        setClip(0, 0, 208, 208);
        // menuChanged[0] is cleared only once both counters have reached zero, so a new slide can
        // start only after the current one ends.
        if (scrollOffset == 0 && scrollSteps == 0) {
            menuChanged[0] = false;
        } else {
            if (scrollOffset != 0) {
                scrollOffset += scrollOffset > 0 ? -10 : 10;
            }
            if (scrollSteps != 0) {
                scrollSteps--;
            }
        }
        return steps;
    }

    private static void updateScenery() {
        int speedPercent = player.speed * 100 / player.maxSpeed;
        // Faster driving makes timed scenery expire sooner, e.g. 60 percent of top speed gives
        // decay 3, so life drops by 4 per tick; maxSpeed must not be zero.
        int decay = speedPercent / 20;
        for (int i = 0; i < sceneryCount; i++) {
            if (i < timedSceneryCount && sceneryLife[i] >= 0) {
                sceneryLife[i] -= decay + 1;
                if (sceneryLife[i] < 0) {
                    // Decremented once per entry, because the life >= 0 guard skips it after it
                    // goes negative.
                    liveSceneryCount--;
                }
            }
            // A particle whose y has reached 10 is respawned with a random kind, an x across the
            // 208-pixel width and a negative y above the top.
            if (particleY[i] < 0 || (particleKind[i] > 1 || particleY[i] >= 10) && (particleKind[i] <= 2 || particleY[i] >= 10)) {
                particleKind[i] = GameCanvas.randomRange(0, 4);
                particleX[i] = GameCanvas.randomRange(0, 208);
                particleY[i] = -GameCanvas.randomRange(1, 6);
            }
            particleY[i]++;
        }
    }

    private static void initScenery(int level) {
        sceneryKind = new short[200];
        sceneryX = new int[200];
        sceneryZ = new int[200];
        sceneryVariant = new short[200];
        sceneryLife = new byte[200];
        particleX = new int[200];
        particleKind = new int[200];
        particleY = new int[200];
        // The theme cycles every three levels, e.g. level 4 uses theme 1; the counts read from
        // LevelData must not exceed the 200-slot arrays.
        sceneryTheme = level % 3;
        timedSceneryCount = LevelData.timedCounts[sceneryTheme];
        sceneryCount = LevelData.totalCounts[sceneryTheme];
        for (int i = 0; i < sceneryCount; i++) {
            sceneryKind[i] = 0;
            int roll;
            // A roll below 2 gives kind 5, 2 to 3 gives 4, 4 to 7 gives 3, 8 to 11 gives 2, 12 to
            // 29 gives 1, and anything higher leaves kind 0.
            if ((roll = GameCanvas.randomRange(0, 100)) < 2) {
                sceneryKind[i] = 5;
            } else if (roll < 4) {
                sceneryKind[i] = 4;
            } else if (roll < 8) {
                sceneryKind[i] = 3;
            } else if (roll < 12) {
                sceneryKind[i] = 2;
            } else if (roll < 30) {
                sceneryKind[i] = 1;
            }
            // Scenery spreads up to 300 units beyond the road's half-width on either side.
            sceneryX[i] = GameCanvas.randomRange(-(roadHalfWidth + 300), roadHalfWidth + 300);
            sceneryZ[i] = GameCanvas.randomRange(0, 1024);
            sceneryVariant[i] = (short) GameCanvas.randomRange(0, 3);
        }
    }

    public static void drawEffects() {
        for (int i = 0; i < activeEffects.length; i++) {
            // An effect is drawn on each call until its counter reaches zero, after which it is
            // skipped.
            if (activeEffects[i][0] > 0) {
                effectSprites[11].draw(GameCanvas.flags, activeEffects[i][3], activeEffects[i][1], activeEffects[i][2], 0);
                activeEffects[i][0]--;
            }
        }
    }

    private static void randomizeOffsets() {
        // offsetTable must have at least 12 rows of two entries.
        for (int i = 0; i < 12; i++) {
            offsetTable[i][0] = GameCanvas.randomRange(0, 2048);
            offsetTable[i][1] = GameCanvas.randomRange(0, 50);
        }
    }

    public static final int toDisplayUnits(int value) {
        // Zero returns early without calling fromFixed.
        if (value == 0) {
            return 0;
        }
        int result;
        if (metric) {
            // Scales by 3.6 when metric is set and by 2.237 otherwise; multiplying before dividing
            // keeps small values precise, but large inputs can overflow int.
            result = GameCanvas.fromFixed(value * 36 / 10);
        } else {
            result = GameCanvas.fromFixed(value * 2237 / 1000);
        }
        return result;
    }

    private static int readUnsignedByte() {
        return GameCanvas.readByte() & 0xff;
    }

    // Reads one byte as a two's complement value.
    private static int readSignedByte() {
        int raw;
        int result;
        if (((raw = GameCanvas.readByte()) & 0x80) >> 7 == 1) {
            // Example: raw 0xFE gives (1 + 1) * -1 = -2, and raw 0x80 gives -128.
            result = ((~raw & 0x7f) + 1) * -1;
        } else {
            result = raw & 0x7f;
        }
        return result;
    }

    // Reads two bytes as a two's complement value.
    private static int readSignedShort() {
        int raw;
        int result;
        // Example: raw 0xFFFF gives (0 + 1) * -1 = -1, and raw 0x8000 gives -32768.
        if (((raw = GameCanvas.readShort()) & 0x8000) >> 15 == 1) {
            result = ((~raw & 0x7fff) + 1) * -1;
        } else {
            result = raw & 0x7fff;
        }
        return result;
    }

    public static int toSeconds(int ticks) {
        // Integer division truncates, e.g. 2999 thousandths gives 2.
        return GameCanvas.toThousandths(ticks) / 1000;
    }

    public static int toTenths(int ticks) {
        return GameCanvas.toThousandths(ticks) * 10 / 36;
    }

    public static int lerp(int from, int to, int f12) {
        // f12 is clamped to the range 0 to 4096 before it scales the span to - from.
        return from + GameCanvas.fromFixed(clamp(f12, 0, 4096) * (to - from));
    }

    private static int clamp(int val, int min, int max) {
        return Math.min(Math.max(val, min), max);
    }

    private static int readColor() throws Exception {
        // Three bytes are read in order into the bits 16, 8 and 0 of the result, and the alpha
        // byte is always forced to 0xff.
        return 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
    }

    private static void drawMenuTitle() {
        uiSprites[0].setStyle(0);
        // Cursor values 0 to 3 each draw their own title text; any other value draws nothing.
        switch (menuCursor[0]) {
            case 0:
                drawText(60, 0, 104, 79, 17);
                return;
            case 1:
                drawText(88, 0, 104, 79, 17);
                return;
            case 2:
                drawText(61, 0, 104, 79, 17);
                return;
            case 3:
                drawText(62, 0, 104, 79, 17);
                break;
            default:
                break;
        }
    }

    private static void drawRankLabel(int rank, int x, int y) {
        // Ranks 1 to 3 have their own label; any other rank, including 0 or a negative value, uses
        // text 71.
        switch (rank) {
            case 1:
                drawText(68, 1, x, y, 20);
                return;
            case 2:
                drawText(69, 1, x, y, 20);
                return;
            case 3:
                drawText(70, 1, x, y, 20);
                return;
            default:
                drawText(71, 1, x, y, 20);
                return;
        }
    }

    private static void drawPrompt(int x, int y) {
        uiSprites[0].setStyle(0);
        drawText(67, 1, x, y, 33);
    }
}
