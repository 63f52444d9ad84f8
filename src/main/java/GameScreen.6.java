/*
 * Draws and drives several menu screens of a Java ME game: a slot picker, a nine-entry item screen
 * with best times, a two-choice prompt and an intro label, plus helpers for lists, centred text
 * rows, mirrored images and borders. Each screen method is called once per frame; it reads input
 * first and returns before drawing if the player confirms or goes back. All state is static and
 * shared: cursorPos holds menu cursors, buttonSprites[0]'s selected item switches text styles, and
 * clipX..clipH remember the current clip. A frame with redrawAll repaints the whole 128x116 area,
 * one with dirtyRegions[0] repaints a smaller part, and other frames redraw only animated pieces.
 * Both flags are cleared at the end of a redrawn frame, then Engine.flushScreen shows it.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

    public static final int[] menuIcons =
        new int[] { 115, 0, 1, 2 };
    public static final int[] frameOrder =
        new int[] { 0, 1, 2, 97, 3, 4, 5, 6 };
    public static final int[] buttonIds =
        new int[] { 60, 61, 62 };
    public static final int[] keyCodes2 =
        new int[] { 3, 7, 5, 89, 4, 8, 9 };
    public static final int[] levelTable2;
    public static final int[] rowOffsets;

    /**
     * Per-slot flag for the slot screen, indexed by cursorPos[0]: only 1 lets the slot be
     * confirmed, and 0 draws the slot with alternate sprite items plus sprite 35.
     */
    public static int[] optionCountsA;
    /**
     * Per-entry flag for the item screen, indexed by cursorPos[0] (0 to 8): only 1 allows
     * confirmation, and 0 swaps the frame icons and orbit colour.
     */
    public static int[] cellStates;
    /**
     * Three values per slot, drawn as the three bars on the slot screen.
     */
    public static int[][] slotValues;

    public static boolean cursorVisible;
    public static int screenState;
    /**
     * Set when the whole screen must be repainted; the screen methods clear it after the frame
     * that repaints.
     */
    public static boolean redrawAll;
    /**
     * Read with redrawAll in drawItemMenu: a full redraw resets the cursor only while this is
     * false, and while it is true the menu sound restarts.
     */
    public static boolean dirty;
    /**
     * Blink timing uses blinkTick % 20 < 10, so blinking items show for the first 10 of every 20
     * ticks.
     */
    public static long blinkTick;
    /**
     * Animation frame of the side arrows, shared by both selector screens.
     */
    public static int arrowFrame;

    public static Image menuImage;
    public static Image arrowImage;
    public static Image overlayImage;

    /**
     * Cursor index per menu, addressed by the cursorId that handleCursorInput and updateOptionMenu
     * receive.
     */
    public static int[] cursorPos;
    /**
     * Only index 0 is used here; it asks for a partial redraw that is smaller than redrawAll.
     */
    public static boolean[] dirtyRegions;

    public static int[] colorCache;

    public static int currentNode;
    /**
     * Result bytes: the slot screen stores its chosen index in [0] and the item screen stores a
     * keyMap value in [1].
     */
    public static byte[] charBuf;
    /**
     * Outputs of measureStringRow and drawCenteredRow: total width, per-cursor scroll step and
     * left x of the row.
     */
    public static int rowWidth;
    public static int rowStep;
    public static int rowX;
    public static StringBuffer labelBuffer;
    public static int cursorX;
    public static int cursorY2;

    public static boolean hasSaveFile;
    public static int[] bestTimes;
    public static int bestTime;
    public static int alternateLevel;
    public static int lastPressed;
    public static int charIndex;

    public static TextRow[] sprites;
    public static int animFrame;
    public static int bestLap;

    public static int bufferHeight;
    public static TextRow[] buttonSprites;

    public static int delay;

    public static Racer player;
    public static int autoSaveTimer;

    public static int lastRow;
    /**
     * Clip rectangle chosen by drawItemMenu and restored by it and by drawBackground after
     * temporary clips.
     */
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;

    /**
     * Set only on redrawn frames of the item screen, so partial frames keep drawing the icon
     * chosen last.
     */
    public static int iconIndex;
    public static int currentSound;

    // Slot selection screen: confirms the highlighted slot or draws its details.
    private static void drawSlotMenu() {
        // Input is handled before drawing; a confirmation only counts when the slot's flag is 1,
        // and states 45 and 65 also copy the index into alternateLevel or bestTime before
        // navigating away.
        if (handleCursorInput(0, 14, false, true) && GameScreen.optionCountsA[GameScreen.cursorPos[0]] == 1) {
            GameScreen.charBuf[0] = (byte)GameScreen.cursorPos[0];
            if (GameScreen.screenState == 45) {
                GameScreen.alternateLevel = GameScreen.cursorPos[0];
            }
            else if (GameScreen.screenState == 65) {
                GameScreen.bestTime = GameScreen.cursorPos[0];
            }
            navigate(0, true);
            return;
        }
        if (Engine.isKeyPressed(19)) {
            goBack();
            return;
        }
        // A partial redraw clears just the footer strip (y 108 to 116); a full redraw clears all
        // 128x116.
        if (GameScreen.dirtyRegions[0]) {
            Engine.graphics.setColor(0);
            fillClippedRect(0, 108, 128, 8);
        }
        if (GameScreen.redrawAll) {
            Engine.graphics.setColor(0);
            fillClippedRect(0, 0, 128, 116);
        }
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            drawFooter(19);
        }
        if (GameScreen.redrawAll) {
            drawHeader();
        }
        if (GameScreen.redrawAll) {
            drawMenuRow(92);
        }
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            if (GameScreen.optionCountsA[GameScreen.cursorPos[0]] == 0) {
                drawFrameIcons(1);
            }
            else {
                drawFrameIcons(3);
            }
        }
        // sprites[11] supplies both the arrow animation and the empty and filled bar images below.
        final TextRow textRow = GameScreen.sprites[11];
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            GameScreen.sprites[14].selectItem((GameScreen.optionCountsA[GameScreen.cursorPos[0]] == 0) ? 1 : 0);
            // glyphTable holds 18 entries per slot; this screen reads entries 0, 13, 14, 15 and
            // 17, so slot 2 starts at index 36.
            GameScreen.sprites[14].drawAligned(Engine.graphics, Tables.glyphTable[GameScreen.cursorPos[0] * 18 + 17], 48, 20);
            GameScreen.sprites[15].selectItem((GameScreen.optionCountsA[GameScreen.cursorPos[0]] == 0) ? 1 : 0);
            GameScreen.sprites[15].drawAligned(Engine.graphics, Tables.glyphTable[GameScreen.cursorPos[0] * 18 + 15], 60, 24);
            GameScreen.sprites[13].selectItem((GameScreen.optionCountsA[GameScreen.cursorPos[0]] == 0) ? 1 : Tables.glyphTable[GameScreen.cursorPos[0] * 18 + 14]);
            GameScreen.sprites[13].drawAligned(Engine.graphics, Tables.glyphTable[GameScreen.cursorPos[0] * 18 + 13], 48, 20);
        }
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            drawArrows(64, 55);
        }
        if (GameScreen.optionCountsA[GameScreen.cursorPos[0]] == 0) {
            GameScreen.buttonSprites[0].selectItem(2);
        }
        else {
            GameScreen.buttonSprites[0].selectItem(0);
        }
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            drawSprite(Tables.glyphTable[GameScreen.cursorPos[0] * 18 + 0], 0, 64, 59, 17);
        }
        final int itemWidth = GameScreen.sprites[11].getItemWidth(0);
        // Arrows advance every fourth frame and wrap at the item width of sprites[11]; with width
        // 6 the frames run 0 to 5.
        if (Engine.frameCounter % 4 == 0) {
            GameScreen.arrowFrame = (GameScreen.arrowFrame + 1) % itemWidth;
        }
        GameScreen.buttonSprites[0].selectItem(0);
        // appendToPanel returns the title's width, and the arrows sit 10 pixels outside it around
        // x 64: width 40 gives leftX 34 and rightX 94.
        final int textWidth = appendToPanel(Engine.getText(Tables.glyphTable[GameScreen.cursorPos[0] * 18 + 0]), 0);
        final int leftX = 64 - textWidth / 2 - 10;
        final int rightX = 64 + textWidth / 2 + 10;
        // Both arrows use the same frame every frame, differing only in the last argument, so they
        // animate together even without a redraw.
        textRow.draw(Engine.graphics, 0, GameScreen.arrowFrame, leftX, 59, 0);
        textRow.draw(Engine.graphics, 0, GameScreen.arrowFrame, rightX, 59, 1);
        // The sprite items set here stay selected for the drawing calls that follow in this frame.
        if (GameScreen.optionCountsA[GameScreen.cursorPos[0]] == 0) {
            GameScreen.sprites[13].selectItem(1);
            GameScreen.sprites[15].selectItem(1);
            GameScreen.sprites[14].selectItem(1);
            GameScreen.buttonSprites[0].selectItem(1);
            if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
                drawSprite(35, 0, 64, 43, 17);
            }
        }
        else {
            GameScreen.sprites[13].selectItem(Tables.glyphTable[GameScreen.cursorPos[0] * 18 + 14]);
            GameScreen.sprites[14].selectItem(0);
            GameScreen.sprites[15].selectItem(0);
        }
        GameScreen.buttonSprites[0].selectItem(0);
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            drawSprite(21, 0, 20, 73, 20);
            drawSprite(22, 0, 20, 85, 20);
            drawSprite(23, 0, 20, 97, 20);
        }
        GameScreen.buttonSprites[0].selectItem(0);
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            // Each bar length runs through Engine's fixed-point helpers and is multiplied by 5, so
            // it is always a multiple of 5 pixels.
            final int n3 = Engine.fromFixed(Engine.fixedDiv(Engine.fixedMul(Engine.toFixed(55), GameScreen.slotValues[GameScreen.cursorPos[0]][0]), Engine.toFixed(5))) * 5;
            setClipRect(0, 0, 128, 116);
            // The empty bar (item 7) is drawn under a full clip, then the filled bar (item 6)
            // under a clip only as wide as the bar, showing only that much of it.
            textRow.drawAligned(Engine.graphics, 7, 30, 80);
            setClipRect(30, 80, n3, 11);
            textRow.drawAligned(Engine.graphics, 6, 30, 80);
            final int n4 = Engine.fromFixed(Engine.fixedDiv(Engine.fixedMul(Engine.toFixed(55), GameScreen.slotValues[GameScreen.cursorPos[0]][1]), Engine.toFixed(5))) * 5;
            setClipRect(0, 0, 128, 116);
            textRow.drawAligned(Engine.graphics, 7, 30, 92);
            setClipRect(30, 92, n4, 11);
            textRow.drawAligned(Engine.graphics, 6, 30, 92);
            final int n5 = Engine.fromFixed(Engine.fixedDiv(Engine.fixedMul(Engine.toFixed(55), GameScreen.slotValues[GameScreen.cursorPos[0]][2]), Engine.toFixed(5))) * 5;
            setClipRect(0, 0, 128, 116);
            textRow.drawAligned(Engine.graphics, 7, 30, 104);
            setClipRect(30, 104, n5, 11);
            textRow.drawAligned(Engine.graphics, 6, 30, 104);
        }
        // The clip is reset before the flags are cleared so later drawing is not limited to the
        // last bar.
        setClipRect(0, 0, 128, 116);
        if (GameScreen.dirtyRegions[0] || GameScreen.redrawAll) {
            GameScreen.redrawAll = (GameScreen.dirtyRegions[0] = false);
        }
        Engine.flushScreen();
    }

    /**
     * Item screen with nine entries: each shows a title, an animated icon, a best time and two
     * orbit drawings, and entries flagged 1 can be confirmed to enter state 11.
     */
    private static void drawItemMenu() throws Exception {
        // Reset the selection on a fresh full redraw.
        if (GameScreen.redrawAll && !GameScreen.dirty) {
            GameScreen.cursorPos[0] = 0;
        }
        // keyMap holds 4 entries per item: entry 2 becomes charBuf[1] on confirmation and entry 0
        // is the title text id.
        if (handleCursorInput(0, 9, false, true)) {
            if (GameScreen.cellStates[GameScreen.cursorPos[0]] == 1) {
                GameScreen.charBuf[1] = (byte)Tables.keyMap[GameScreen.cursorPos[0] * 4 + 2];
                enterState(11, 23);
                return;
            }
        }
        else if (Engine.isKeyPressed(19)) {
            stopMusic();
            goBack();
            return;
        }
        if (GameScreen.blinkTick == 1L || GameScreen.dirty) {
            stopMusic();
            playSound(13);
        }
        // The clip follows the redraw extent: full screen, the band from y 18 to 75, or the 57x29
        // box around the icon on plain frames.
        if (GameScreen.redrawAll) {
            GameScreen.clipX = 0;
            GameScreen.clipY = 0;
            GameScreen.clipW = 128;
            GameScreen.clipH = 116;
        }
        else if (GameScreen.dirtyRegions[0]) {
            GameScreen.clipX = 0;
            GameScreen.clipY = 18;
            GameScreen.clipW = 128;
            GameScreen.clipH = 57;
        }
        else {
            GameScreen.clipX = 35;
            GameScreen.clipY = 29;
            GameScreen.clipW = 57;
            GameScreen.clipH = 29;
        }
        Engine.graphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipW, GameScreen.clipH);
        Engine.graphics.setColor(0);
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            fillClippedRect(0, 0, 128, 116);
        }
        drawFooter(19);
        if (GameScreen.redrawAll) {
            drawHeader();
            drawMenuRow(24);
        }
        // On plain frames the clip moves briefly to the corner starting at (98,107) to refresh
        // just the frame icon there, then returns to the saved rectangle.
        if (!GameScreen.redrawAll && !GameScreen.dirtyRegions[0]) {
            Engine.graphics.setClip(98, 107, 128, 116);
            if (GameScreen.cellStates[GameScreen.cursorPos[0]] == 0) {
                fillClippedRect(98, 107, 128, 116);
            }
            else {
                drawFrameIcons(2);
            }
            Engine.graphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipW, GameScreen.clipH);
        }
        else if (GameScreen.cellStates[GameScreen.cursorPos[0]] == 0) {
            drawFrameIcons(1);
        }
        else {
            drawFrameIcons(3);
        }
        // Stays at the first value unless a redrawn frame finds the entry's flag is 0.
        int orbitColor = 16777215;
        Engine.graphics.setClip(0, 0, 128, 116);
        GameScreen.buttonSprites[0].selectItem(0);
        final int titleId = Tables.keyMap[GameScreen.cursorPos[0] * 4 + 0];
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            drawSprite(titleId, 0, 64, 21, 17);
        }
        final int itemWidth = GameScreen.sprites[11].getItemWidth(0);
        if (Engine.frameCounter % 4 == 0) {
            GameScreen.arrowFrame = (GameScreen.arrowFrame + 1) % itemWidth;
        }
        final int textWidth = appendToPanel(Engine.getText(titleId), 0);
        final int leftX = 64 - textWidth / 2 - 10;
        final int rightX = 64 + textWidth / 2 + 10;
        GameScreen.sprites[11].draw(Engine.graphics, 0, GameScreen.arrowFrame, leftX, 21, 0);
        GameScreen.sprites[11].draw(Engine.graphics, 0, GameScreen.arrowFrame, rightX, 21, 1);
        if (GameScreen.redrawAll) {
            Engine.setColor(0);
            fillClippedRect(0, 115, 128, 31);
        }
        GameScreen.buttonSprites[0].selectItem(1);
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            // Each entry has its own icon, button, label sprite and bestTimes slot; for example
            // entry 3 uses icon 1, button 5, sprite 122 and bestTimes[3].
            switch (GameScreen.cursorPos[0]) {
                case 0: {
                    GameScreen.iconIndex = 3;
                    drawButton(0, 0, 75);
                    drawSprite(119, 0, 126, 66, 24);
                    drawText(formatTime(GameScreen.bestTimes[0]), 0, 126, 58, 24);
                    break;
                }
                case 1: {
                    GameScreen.iconIndex = 5;
                    drawButton(3, 0, 75);
                    drawSprite(120, 0, 126, 66, 24);
                    drawText(formatTime(GameScreen.bestTimes[1]), 0, 126, 58, 24);
                    break;
                }
                case 2: {
                    GameScreen.iconIndex = 8;
                    drawButton(2, 0, 75);
                    drawSprite(125, 0, 126, 66, 24);
                    drawText(formatTime(GameScreen.bestTimes[2]), 0, 126, 58, 24);
                    break;
                }
                case 3: {
                    GameScreen.iconIndex = 1;
                    drawButton(5, 0, 75);
                    drawSprite(122, 0, 126, 66, 24);
                    drawText(formatTime(GameScreen.bestTimes[3]), 0, 126, 58, 24);
                    break;
                }
                case 4: {
                    GameScreen.iconIndex = 0;
                    drawButton(1, 0, 75);
                    drawSprite(127, 0, 126, 66, 24);
                    drawText(formatTime(GameScreen.bestTimes[4]), 0, 126, 58, 24);
                    break;
                }
                case 5: {
                    GameScreen.iconIndex = 4;
                    drawButton(4, 0, 75);
                    drawSprite(123, 0, 126, 66, 24);
                    drawText(formatTime(GameScreen.bestTimes[5]), 0, 126, 58, 24);
                    break;
                }
                case 6: {
                    GameScreen.iconIndex = 2;
                    drawButton(7, 0, 75);
                    drawSprite(126, 0, 126, 66, 24);
                    drawText(formatTime(GameScreen.bestTimes[6]), 0, 126, 58, 24);
                    break;
                }
                case 7: {
                    GameScreen.iconIndex = 7;
                    drawButton(8, 0, 75);
                    drawSprite(124, 0, 126, 66, 24);
                    drawText(formatTime(GameScreen.bestTimes[7]), 0, 126, 58, 24);
                    break;
                }
                case 8: {
                    GameScreen.iconIndex = 6;
                    drawButton(6, 0, 75);
                    drawSprite(121, 0, 126, 66, 24);
                    drawText(formatTime(GameScreen.bestTimes[8]), 0, 126, 58, 24);
                    break;
                }
            }
        }
        // The icon is centred on x 64 by subtracting half its offset, and is drawn every frame
        // inside the small clip.
        GameScreen.sprites[16].drawAligned(Engine.graphics, GameScreen.iconIndex, 64 - GameScreen.sprites[16].getOffset(GameScreen.iconIndex) / 2, 30);
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            GameScreen.buttonSprites[0].selectItem(0);
            drawSprite(99, 0, 2, 58, 20);
            drawSprite(100, 0, 2, 66, 20);
        }
        if ((GameScreen.redrawAll || GameScreen.dirtyRegions[0]) && GameScreen.cellStates[GameScreen.cursorPos[0]] == 0) {
            orbitColor = 9803157;
            GameScreen.buttonSprites[0].selectItem(1);
            drawSprite(35, 0, 64, 86, 17);
        }
        // The first orbit always uses the fixed colour at y 45; the second, two pixels higher,
        // uses orbitColor.
        drawOrbit(64, 45, 16777215, true);
        drawOrbit(64, 43, orbitColor, false);
        if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
            GameScreen.redrawAll = (GameScreen.dirtyRegions[0] = false);
        }
        Engine.flushScreen();
    }

    /**
     * Two-choice prompt; returns true when cancelled or when the cursor input reports a choice.
     */
    private static boolean updateOptionMenu(final int cursorId, final int titleId, final int secondOption, final int firstOption, final boolean clearFirst) {
        // The first frame resets the cursor to the first option and clears redrawAll at once, so
        // later frames repaint only the prompt panel.
        if (GameScreen.redrawAll) {
            GameScreen.cursorPos[cursorId] = 0;
            GameScreen.redrawAll = false;
            setPointer(64, 52);
            if (clearFirst) {
                drawSectionBars(512);
            }
        }

        if (GameScreen.currentSound == 11) {
            stopMusic();
        }

        // The panel from y 22 to 95 is cleared and fully redrawn every frame, so there is no dirty
        // tracking here.
        Engine.setColor(0);
        fillClippedRect(0, 22, 128, 73);
        GameScreen.buttonSprites[0].selectItem(0);
        drawSprite(Engine.getText(titleId), 0, 64, 29, 17);

        drawCursor(GameScreen.cursorX, GameScreen.cursorY2 - 9);

        // The highlighted option uses text item 1: the first option at y 58, the second at y 78.
        if (GameScreen.cursorPos[cursorId] == 0) {
            GameScreen.buttonSprites[0].selectItem(1);
        }
        else {
            GameScreen.buttonSprites[0].selectItem(0);
        }
        drawSprite(firstOption, 0, 64, 58, 17);

        if (GameScreen.cursorPos[cursorId] == 1) {
            GameScreen.buttonSprites[0].selectItem(1);
        }
        else {
            GameScreen.buttonSprites[0].selectItem(0);
        }
        drawSprite(secondOption, 0, 64, 78, 17);

        drawFrameIcons(3);
        // The pointer y is 52 + index * 19 + 10, so 62 for the first option and 81 for the second.
        storePointer(64, 52 + GameScreen.cursorPos[cursorId] * 19 + 10);
        // Cancelling also returns true but leaves the cursor at 0, the same index as the first
        // option.
        if (Engine.isKeyReleased(19)) {
            GameScreen.cursorPos[cursorId] = 0;
            return true;
        }
        return handleCursorInput(cursorId, 2, true, true);
    }

    private static void showIntroOverlay() {
        // The buffer is created once and then emptied on each call instead of being reallocated.
        if (GameScreen.labelBuffer == null) {
            GameScreen.labelBuffer = new StringBuffer();
        }
        else {
            GameScreen.labelBuffer.delete(0, GameScreen.labelBuffer.length());
        }
        GameScreen.labelBuffer.append(Integer.toString(GameScreen.autoSaveTimer));
        // Timer values 1, 2 and 3 get their own suffix text and every other value gets text 63; a
        // timer of 2 shows "2" followed by text 61.
        switch (GameScreen.autoSaveTimer) {
            case 1: {
                GameScreen.labelBuffer.append(Engine.getText(60));
                break;
            }
            case 2: {
                GameScreen.labelBuffer.append(Engine.getText(61));
                break;
            }
            case 3: {
                GameScreen.labelBuffer.append(Engine.getText(62));
                break;
            }
            default: {
                GameScreen.labelBuffer.append(Engine.getText(63));
                break;
            }
        }
        drawHeaderText(GameScreen.labelBuffer.toString());
        // The prompt sprite blinks only while the player's status is 0.
        if (GameScreen.player.status == 0 && GameScreen.blinkTick % 20L < 10L) {
            GameScreen.buttonSprites[0].selectItem(0);
            drawSprite(70, 0, 64, 106, 17);
        }
    }

    /**
     * Only sets hasSaveFile; nothing is redrawn here.
     */
    private static void requestRefresh() {
        GameScreen.hasSaveFile = true;
    }

    // Measures the total width of the given strings, 5 pixels apart.
    private static void measureStringRow(final int[] array, final int n) {
        GameScreen.rowWidth = 0;
        for (int i = 0; i < array.length; ++i) {
            final String text = Engine.getText(array[i]);
            // Each string is loaded into buttonSprites[n], and TextMetrics.width is read right
            // after the load that precedes it.
            GameScreen.buttonSprites[n].loadText(text, 0, text.length());
            GameScreen.rowWidth += TextMetrics.width + 5;
        }
        // The gap after the last string is removed: widths 30 and 40 give 35 + 45 - 5 = 75.
        GameScreen.rowWidth -= 5;
    }

    private static void drawCenteredRow(final int[] array, final int n, final int n2) {
        measureStringRow(array, n);
        GameScreen.rowStep = 0;
        // A row up to 94 pixels wide is centred; at exactly 94 it starts at x 17, the same start a
        // scrolling row uses.
        GameScreen.rowX = (128 - GameScreen.rowWidth) / 2;
        if (GameScreen.rowWidth > 94) {
            // Wider rows scroll: the overflow plus 34 is spread over the gaps, and each cursor
            // step moves the row left by rowStep. Width 150 with 4 strings gives step 18, so
            // cursor 2 puts rowX at 17 - 36 = -19.
            GameScreen.rowStep = (GameScreen.rowWidth - 128 + 34) / (array.length - 1);
            GameScreen.rowX = 17 - GameScreen.cursorPos[n2] * GameScreen.rowStep;
        }
    }

    private static void drawScrollList(final int[] array, final int n, final int n2, final int n3) {
        // Exactly five rows starting at lastRow are drawn, so the array needs at least lastRow + 5
        // entries.
        for (int i = GameScreen.lastRow; i < 5 + GameScreen.lastRow; ++i) {
            GameScreen.buttonSprites[0].selectItem(0);
            // A row whose text id is 97 uses item 1 and also gets the blinking marker at x 2.
            if (array[i] == 97) {
                GameScreen.buttonSprites[0].selectItem(1);
                if (GameScreen.cursorVisible && i >= GameScreen.lastRow && GameScreen.blinkTick % 20L < 10L) {
                    GameScreen.sprites[11].drawAt(Engine.graphics, 19, 2, n2 + n3 * (i - GameScreen.lastRow), 0);
                }
            }
            drawSprite(array[i], 0, 118, n2 + n3 * (i - GameScreen.lastRow), 24);
            GameScreen.buttonSprites[0].selectItem(0);
        }
    }

    private static void drawIconList(final int[] array, final int n, final int n2, final int n3) {
        final int length = array.length;
        // Once the selection reaches index 8 or more, the list starts at n - 7 so the selected
        // entry lands on row 7; n = 10 starts at entry 3.
        final int n4 = (n >= 8) ? (n - 8 + 1) : 0;
        for (int i = 0; i < length - n4; ++i) {
            // Only the entry whose index equals n is drawn with item 1.
            GameScreen.buttonSprites[0].selectItem((n == n4 + i) ? 1 : 0);
            drawSprite(array[n4 + i], 0, 64, n2 + n3 * i, 17);
            GameScreen.buttonSprites[0].selectItem(0);
        }
    }

    private static void drawCursor(final int n, final int n2) {
        drawMirroredOverlay(n, n2, false);
    }

    // Draws the overlay image and its mirror on either side of (n, n2).
    private static void drawMirroredOverlay(final int n, final int n2, final boolean b) {
        // The arguments follow the lcdui drawRegion order, and 2 and 16 match the VCENTER and TOP
        // anchors.
        final int n3 = b ? 2 : 16;
        final int width = GameScreen.overlayImage.getWidth();
        final int height = GameScreen.overlayImage.getHeight();
        // The plain copy is anchored by its right edge (8) and the copy with transform 2 by its
        // left edge (4), so the two halves meet at x n.
        drawImageRegion(GameScreen.overlayImage, 0, 0, width, height, 0, n, n2, n3 | 8);
        drawImageRegion(GameScreen.overlayImage, 0, 0, width, height, 2, n, n2, n3 | 4);
    }

    private static void drawBackground(final int n, final int n2, final int n3) {
        // Nothing is drawn in state 54, and the clip is left unchanged there.
        if (GameScreen.screenState != 54) {
            if (GameScreen.redrawAll || GameScreen.dirtyRegions[0]) {
                // The band starts at n - n2 + 11 with height n3 + n2 - 11; n 40, n2 20 and n3 30
                // give y 31 and height 39.
                Engine.graphics.setClip(0, n - n2 + 11, 128, n3 + n2 - 11);
                Engine.graphics.drawImage(GameScreen.menuImage, 0, 0, 0);
            }
            else if (GameScreen.cursorPos[0] == 3) {
                Engine.graphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipW, GameScreen.clipH);
                Engine.graphics.drawImage(GameScreen.menuImage, 0, 0, 0);
            }
            Engine.graphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipW, GameScreen.clipH);
        }
    }

    private static void drawBorder(final int n) {
        Engine.graphics.setColor(0);
        // The top bar is n pixels tall; the bottom bar starts at 116 - n and is 10 pixels taller.
        fillClippedRect(0, 0, 138, n);
        fillClippedRect(0, 116 - n, 128, n + 10);
    }

    // Draws the arrow image and its mirror on either side of (n, n2).
    private static void drawArrows(final int n, final int n2) {
        final int width = GameScreen.arrowImage.getWidth();
        final int height = GameScreen.arrowImage.getHeight();
        // Anchors 24 and 20 match RIGHT|TOP and LEFT|TOP, so the plain arrow ends at x n and the
        // one with transform 2 starts there.
        drawImageRegion(GameScreen.arrowImage, 0, 0, width, height, 0, n, n2, 24);
        drawImageRegion(GameScreen.arrowImage, 0, 0, width, height, 2, n, n2, 20);
    }

}
