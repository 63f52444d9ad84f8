/**
 * Runs a set of menu screens on a 208-pixel-square canvas: a picker over 14 entries, a detail view
 * over 6 entries, a two-choice option menu, and a three-page level screen. Each screen method is
 * meant to be called once per frame. It resets its cursor when labelsDirty is set, reads input,
 * possibly changes state and returns, and otherwise redraws the whole screen over a black fill.
 * Entries are unlocked by single bits in option_values[0] and option_values[1]; confirmed choices
 * are written into save_progress and option_values before the state changes. A gliding cursor
 * (cursorX/Y chasing mCursorX/Y) and the counters animFrame/animFrame2, which advance on every
 * fourth frameTick, supply the animation, all through shared static fields.
 */
public final class GameMenu extends GameCanvas {
  /**
   * Entry 94 (0x5e) is the one drawMenuItems draws in the highlight style and further right.
   */
  public static final int[] mainMenuIds = {0, 1, 2, 94, 3, 4, 5, 6};
  public static int[] subMenuIds;
  public static boolean isHack;
  public static int[][] levelDigits;
  public static boolean menuOpen;
  public static boolean menuClosing;
  public static int screenState;
  public static boolean labelsDirty;
  public static boolean clipEnabled;
  /**
   * drawLevelDetail compares this with 1 to restart its music on the first frame of the screen.
   */
  public static long elapsedFrames;
  public static int animFrame;
  public static int animFrame2;
  public static int frameDelta;
  public static String dialogText;
  /**
   * Selected index per menu slot; the screens here use slot 0, and runOptionMenu uses the slot
   * passed as item.
   */
  public static int[] menuCursor;
  public static byte[] save_progress;
  public static int layoutWidth;
  public static int layoutGap;
  public static int layoutStart;
  public static int layoutTop;
  public static int layoutBottom;
  public static int difficulty;
  public static int[][] tableData;
  /**
   * cursorX/cursorY are the drawn cursor position; mCursorX/mCursorY are the target that
   * stepCursor moves them toward.
   */
  public static int cursorX;
  public static int cursorY;
  public static int mCursorX;
  public static int mCursorY;
  public static boolean metric;
  public static boolean doFusion;
  /**
   * Mixed table: [0] and [1] are unlock bitmasks, [5] a progress index with -1 meaning none, [6]
   * the chosen style, [7] the chosen entry, [8 + n] per-entry values and [22 + n] per-entry times
   * in milliseconds.
   */
  public static int[] option_values;
  public static int[] levelOrder;
  public static int option_character;
  public static int currentStyle;
  public static int pendingKey;
  public static TextLabel[] effectSprites;
  public static int[] boundsArray;
  public static int menuMode;
  public static TextLabel[] uiSprites;
  public static int menuIndex;
  public static int menuCount;
  public static int menuTop;
  public static int menuLeft;
  public static int menuWidth;
  public static int menuHeight;
  public static int menuTimer;
  public static int[] levelScores;
  public static int rankingScroll;
  /**
   * runOptionMenu releases the player when this is 11 or 4.
   */
  public static int lastState;

  /**
   * Switches label slot 1 to style 2 before drawing, so the title keeps that style whatever the
   * previous draw left set.
   */
  private static void drawTitle(int label) {
    uiSprites[1].setItem(2);
    drawTextId(label, 1, 7, 11, 20);
  }

  private static void drawTabs(int mask) {
    drawIndicator(mask, true);
  }

  /**
   * Bit 2 draws item 0 of effect sprite 4, cycling through 4 frames that advance every fourth tick
   * when animated; bit 1 draws item 2. For example, mask 3 draws both, and mask 1 draws only item
   * 2.
   */
  private static void drawIndicator(int mask, boolean animated) {
    if ((mask & 2) == 2) {
      if (animated) {
        if ((frameTick % 4) == 0) {
          animFrame = (animFrame + 1) % 4;
        }
        effectSprites[4].draw(graphics, 0, animFrame, 0, 0, 0);
      } else {
        effectSprites[4].drawAligned(graphics, 0, 0, 0);
      }
    }
    if ((mask & 1) == 1) {
      effectSprites[4].drawAligned(graphics, 2, 0, 0);
    }
  }

  private static void drawBorder(int mask) {
    if ((mask & 0x80) != 0) {
      graphics.setColor(16777215);
      fillArea(0, 91, 208, 140);
    }
  }

  /**
   * Sets the target and the current position together, so the cursor jumps there without gliding.
   */
  private static void snapCursor(int px, int py) {
    mCursorX = px;
    cursorX = mCursorX;
    mCursorY = py;
    cursorY = mCursorY;
  }

  /**
   * Moves only the target; stepCursor then glides the drawn cursor toward it on later frames.
   */
  private static void setTarget(int px, int py) {
    mCursorX = px;
    mCursorY = py;
  }

  /**
   * For each axis that differs, interpolates with a weight of frameDelta * 10 and then moves one
   * more pixel toward the target if it still differs. Returns true when either axis differed at
   * the start of the call.
   */
  private static boolean stepCursor() {
    boolean moving = false;
    if (cursorX != mCursorX) {
      cursorX = lerp(cursorX, mCursorX, frameDelta * 10);
      if (cursorX > mCursorX) {
        cursorX--;
      } else if (cursorX < mCursorX) {
        cursorX++;
      }
      moving = true;
    }
    if (cursorY != mCursorY) {
      cursorY = lerp(cursorY, mCursorY, frameDelta * 10);
      if (cursorY > mCursorY) {
        cursorY--;
      } else if (cursorY < mCursorY) {
        cursorY++;
      }
      moving = true;
    }
    return moving;
  }

  /**
   * A mask of 0 toggles doFusion and releases the player when it turns off; a mask of 1 toggles
   * metric. Any other mask ignores both keys and returns false.
   */
  private static boolean handleToggleKey(int availMask) throws Exception {
    boolean clicked = false;
    if (availMask == 0) {
      if (keyHeld(5) || keyHeld(18)) {
        doFusion = !doFusion;
        if (!doFusion) {
          releasePlayer();
        }
        clicked = true;
      }
    } else if (availMask == 1) {
      if (keyHeld(5) || keyHeld(18)) {
        metric = !metric;
        clicked = true;
      }
    }
    return clicked;
  }

  private static void fillBlackPanel() {
    graphics.setColor(0);
    fillArea(0, 0, 208, 208);
  }

  private static void fillBlackArea() {
    graphics.setColor(0);
    fillArea(0, 0, 208, 208);
  }

  /**
   * drawPixels fills boundsArray with a box (x0, y0, x1, y1) whose width and height are taken
   * below.
   */
  private static void drawProgressBar(int current, int total) {
    TextLabel spr = effectSprites[2];
    uiSprites[0].setItem(1);
    drawTextString(dialogText, 0, 104, 188, 17);
    uiSprites[0].setItem(0);

    spr.drawPixels(boundsArray, 3, 0, 0, 0);
    int boundsWidth = boundsArray[2] - boundsArray[0];
    int boundsHeight = boundsArray[3] - boundsArray[1];
    // clear previous segment
    graphics.setColor(0);
    fillArea(boundsArray[0], boundsArray[1], boundsWidth, boundsHeight);
    // draw current segment
    if (current > 0) {
      // Scales the full width by current/total; for example, current 3, total 10 and width 100
      // give 30. Only reached when current > 0, and total must then be nonzero.
      boundsWidth = current * boundsWidth / total;
      fillRect(boundsArray[0] + 42, boundsArray[1] + 198, boundsWidth,
              boundsHeight);
      spr.drawRegion(graphics, 3, 42, 198, 0);
      fillRect(0, 0, 208, 208);
    }
  }

  private static void drawLevelSelect() {
    // labelsDirty is set when entering the screen, so the cursor starts on entry 0 only on the
    // first frame.
    if (labelsDirty) {
      menuCursor[0] = 0;
      labelsDirty = false;
    }
    if (handleMenuInput(0, 14, false, true)) {
      // Confirm only takes effect when bit menuCursor[0] of the unlock mask is set; for example,
      // mask 0b101 unlocks entries 0 and 2.
      if ((option_values[0] & (1 << menuCursor[0])) != 0) {
        playTrack(3);
        save_progress[0] = (byte) menuCursor[0];
        // When isHack is set, the pick is saved to save_progress but option_values[7] and
        // option_character keep their values.
        if (!isHack) {
          option_values[7] = menuCursor[0];
          option_character = menuCursor[0];
        }
        followTransition(0, true);

      }
    }
    graphics.setColor(0);
    fillArea(0, 0, 208, 208);
    drawOverlay();
    drawBackground();
    drawTitle(89);
    if ((option_values[0] & (1 << menuCursor[0])) == 0) {
      drawTabs(1);
    } else {
      drawTabs(3);
    }
    TextLabel spr1 = effectSprites[0];
    int frameOffset = 0;
    // Locked entries use the second of two frames per entry in sprite 5; for example, cursor 4
    // while locked draws frame 9.
    if ((option_values[0] & (1 << menuCursor[0])) == 0) {
      frameOffset = 1;
      effectSprites[6].setItem(1);
    } else {
      effectSprites[6].setItem(0);
    }
    TextRenderer.hasAlphaData = true;
    effectSprites[5].drawAligned(graphics, (menuCursor[0] << 1) + frameOffset,
              77, 25);
    TextRenderer.hasAlphaData = false;

    effectSprites[6].drawAligned(graphics, menuCursor[0],
              86, 38);
    drawFooter(105);
    if ((option_values[0] & (1 << menuCursor[0])) != 0) {
      uiSprites[1].setItem(1);
    } else {
      uiSprites[1].setItem(0);
    }
    drawTextId(menuCursor[0] + 6 + 1, 1, 104, 109, 17);
    int frameCount = effectSprites[0].measureChar(0);

    if ((frameTick % 4) == 0) {
      animFrame2 = (animFrame2 + 1) % frameCount;
    }
    uiSprites[1].setItem(1);
    int linelength = measureTextWidth(getString(menuCursor[0] + 6 + 1),
                           1);
    // The animated markers sit 21 pixels outside the text centred on x 104; for example, a width
    // of 60 puts them at 53 and 155.
    int x1 = 104 - (linelength / 2) - 21;
    int x2 = 104 + (linelength / 2) + 21;
    spr1.draw(graphics, 0, animFrame2, x1, 110, 0);
    spr1.draw(graphics, 0, animFrame2, x2, 110, 1);

    if ((option_values[0] & (1 << menuCursor[0])) == 0) {
      uiSprites[1].setItem(2);
      drawTextId(32, 1, 104, 89, 17);
    }

    uiSprites[1].setItem(1);
    drawTextId(21, 1, 30, 130, 20);
    drawTextId(22, 1, 30, 152, 20);
    drawTextId(23, 1, 30, 174, 20);
    uiSprites[1].setItem(0);
    // each bar width is rounded down to a multiple of 6 pixels
    int barWidth0;
    // Each of the three bars takes its stat from levelDigits[cursor][k], scaled by option 71, then
    // by option 6, then converted to pixels.
    int stat0 = scaleBy(getOption(71), levelDigits[menuCursor[0]][0]);
    barWidth0 = toPixels(applyRatio(stat0, getOption(6)));
    barWidth0 /= 6;
    barWidth0 *= 6;
    fillRect(0, 0, 208, 208);

    // Frame 1 is drawn under the filled bar and frame 0 over it, so the bar fills between the two
    // layers.
    spr1.drawAligned(graphics, 1, 50, 140);
    fillRect(50, 140, barWidth0, 11);
    spr1.drawAligned(graphics, 0, 50, 140);

    int barWidth1;
    int stat1 = scaleBy(getOption(71), levelDigits[menuCursor[0]][1]);
    barWidth1 = toPixels(applyRatio(stat1, getOption(6)));
    barWidth1 /= 6;
    barWidth1 *= 6;
    fillRect(0, 0, 208, 208);

    spr1.drawAligned(graphics, 1, 50, 162);
    fillRect(50, 162, barWidth1, 11);
    spr1.drawAligned(graphics, 0, 50, 162);

    int barWidth2;
    int stat2 = scaleBy(getOption(71), levelDigits[menuCursor[0]][2]);
    barWidth2 = toPixels(applyRatio(stat2, getOption(6)));
    barWidth2 /= 6;
    barWidth2 *= 6;
    fillRect(0, 0, 208, 208);

    spr1.drawAligned(graphics, 1, 50, 184);
    fillRect(50, 184, barWidth2, 11);
    spr1.drawAligned(graphics, 0, 50, 184);

    fillRect(0, 0, 208, 208);

    // The back key is checked after the whole frame has been drawn, so the pop takes effect on the
    // next frame.
    if (keyTapped(19)) {
      popState();
    }
  }

  /**
   * Splits milliseconds into minutes, seconds and hundredths; for example, 125430 gives 2, 5 and
   * 43 (the 430 left over divided by 10).
   */
  private static void drawTime(int millis, int X, int Y, int align) {
    int hundredths = millis % 1000;
    hundredths /= 10;
    int seconds = (millis / 1000) % 60;
    int minutes = (millis / 1000) / 60;
    int width, nextWidth, X1;
    // With bit 8 of align set, calls drawValue with null graphics and moves X left by the returned
    // widths plus the ":" and "." widths, so the time ends at the given X.
    if ((align & 8) != 0) {
      width = drawValue(null, 0, minutes, X, Y, 532);
      X1 = width + measureTextWidth(":", 0) + measureTextWidth(".", 0);
      nextWidth = drawValue(null, 0, seconds, X, Y, 532);
      X1 += nextWidth;
      nextWidth = drawValue(null, 0, hundredths, X, Y, 532);
      X -= X1 + nextWidth;
    }
    width = drawValue(graphics, 0, minutes, X, Y, 532);
    X1 = X + width;
    drawTextString(":", 0, X1, Y, 20);
    X1 += measureTextWidth(":", 0);
    width = drawValue(graphics, 0, seconds, X1, Y, 532);
    X1 += width;
    drawTextString(".", 0, X1, Y, 20);
    X1 += measureTextWidth(".", 0);
    drawValue(graphics, 0, hundredths, X1, Y, 532);
  }

  private static void drawLevelDetail() throws Exception {
    if (labelsDirty) {
      menuCursor[0] = 0;

      labelsDirty = false;
    }
    // Confirm and back both return before drawing, so no frame is drawn over the state change.
    if (handleMenuInput(0, 6, false, true)) {
      if ((option_values[1] & (1 << menuCursor[0])) != 0) {
        playTrack(3);
        // LevelTable.entries holds four values per entry; offset 2 is saved here and offset 0 is
        // the title string ID. For example, cursor 3 saves entries[14] and titles with
        // entries[12].
        save_progress[1] = (byte) LevelTable.entries[(menuCursor[0] << 2) + (1 << 1)];
        setScreenStateWithValue(11, 23);
        return;
      }
    } else if (keyTapped(19)) {
      // menu out
      releasePlayer();
      popState();
      return;
    }
    // update music
    if (elapsedFrames == 1 || clipEnabled) {
      releasePlayer();
      playTrack(13);
    }

    graphics.setColor(0);
    fillArea(0, 0, 208, 208);

    drawOverlay();
    drawBackground();
    drawTitle(0x18);
    if ((option_values[1] & (1 << menuCursor[0])) == 0) {
      drawTabs(1);
    } else {
      drawTabs(3);
    }
    int ringColor = 0x00ffffff;
    effectSprites[2].drawRegion(graphics, 1, 0, 0, 0);

    uiSprites[1].setItem(1);
    int titleId = LevelTable.entries[(menuCursor[0] << 2) + (0 << 1)];
    drawTextId(titleId, 1, 104, 33, 17);
    int frameCount = effectSprites[0].measureChar(0);

    if ((frameTick % 4) == 0) {
      animFrame2 = (animFrame2 + 1) % frameCount;
    }
    int linelength = measureTextWidth(getString(titleId), 1);
    int x1 = 104 - (linelength / 2) - 21;
    int x2 = 104 + (linelength / 2) + 21;
    effectSprites[0].draw(graphics, 0, animFrame2, x1, 33, 0);
    effectSprites[0].draw(graphics, 0, animFrame2, x2, 33, 1);

    resetDraw(0);
    fillArea(0, 226, 208, 62);

    effectSprites[8].drawAligned(graphics, menuCursor[0], 69, 65);
    if ((option_values[1] & (1 << menuCursor[0])) == 0) {
      // Locked entries grey the innermost ring through ringColor, which drawRingWithTable receives below.
      ringColor = 0x959595;
      effectSprites[7].setItem(1);
    } else {
      effectSprites[7].setItem(0);
    }

    drawCounter(menuCursor[0]);

    uiSprites[0].setItem(0);
    drawTextId(0x61, 0, 5, 120, 20);
    drawTextId(0x60, 0, 5, 130, 20);

    uiSprites[0].setItem(1);

    drawValue(graphics, 0, levelScores[menuCursor[0]],
              203, 120, 24);

    // Times are stored per entry from option_values[22] onward.
    drawTime(option_values[menuCursor[0] + 22], 203, 130, 24);
    drawRingWithTable(105, 88, 0x303030, false);
    drawRingWithTable(104, 82, 0x00ffffff, true);
    drawRingWithTable(104, 80, ringColor, false);
    if ((option_values[1] & (1 << menuCursor[0])) == 0) {
      uiSprites[1].setItem(2);
      drawTextId(0x20, 1, 104, 79, 17);
    }
  }

  private static boolean runOptionMenu(int item, int title, int op1, int op2, boolean draw_slash) {
    if (labelsDirty) {
      menuCursor[item] = 0;

      labelsDirty = false;
      // On the first frame the cursor jumps to y 99, or 130 when screenState is 15, and then
      // glides to its row.
      int startY = 99;
      if (screenState == 15) {
        startY = 130;
      }
      snapCursor(104, startY);
      if (draw_slash) {
        drawBorder(512);
      }
    }
    if (lastState == 11 || lastState == 4) {
      releasePlayer();
    }
    resetDraw(0);
    fillArea(0, 0, 208, 208);
    uiSprites[1].setItem(1);
    drawTextLine(getString(title), 1, 104, 61, 17);

    // Drawn before the two options, so the highlight sits behind the text.
    effectSprites[2].drawRegion(graphics, 2, cursorX, cursorY, 0);

    if (menuCursor[item] == 0) {
      uiSprites[1].setItem(2);
    } else {
      uiSprites[1].setItem(0);
    }
    drawTextId(op2, 1, 104, 130, 17);

    if (menuCursor[item] == 1) {
      uiSprites[1].setItem(2);
    } else {
      uiSprites[1].setItem(0);
    }
    drawTextId(op1, 1, 104, 150, 17);

    drawTabs(2);
    // Row n is at y 130 + 20n, matching the op2 row at 130 and the op1 row at 150.
    setTarget(104, 130 + menuCursor[item] * 20);
    stepCursor();

    // Key 18 on row 0 confirms at once without going through handleMenuInput; on row 1 it falls
    // through to the normal input handling.
    if (keyHeld(18)) {
      if (menuCursor[item] == 0) {
        menuCursor[item] = 0;
        return true;
      }
    }

    return handleMenuInput(item, 2, true, true);
  }

  private static void showHelpScreen() {
    metric = true;
  }

  /**
   * Measures the total pixel width of the given string IDs, with a gap of 5 pixels between entries.
   *
   * @param ids  string resource IDs whose widths should be measured
   * @param slot index of the label slot to use
   */
  private static void layoutLines(int[] ids, int slot) {
    layoutWidth = 0;
    for (int i = 0; i < ids.length; i++) {
      String ln = getString(ids[i]);
      // setText leaves the measured width in TextRenderer.textWidth, which the next line reads.
      uiSprites[slot].setText(ln, 0, ln.length());
      layoutWidth += (TextRenderer.textWidth + 5);
    }
    // Removes the gap after the last entry; an empty ids array leaves layoutWidth at -5.
    layoutWidth -= 5;
  }

  /**
   * Lays out a line of menu labels centered on the screen width. If the total width exceeds the
   * available space, the line is scrolled to keep the selected entry visible.
   *
   * @param ids      string resource IDs for the menu entries.
   * @param slot     label slot used to measure text widths.
   * @param menuItem menu slot whose {@link #menuCursor} entry is used for scrolling.
   */
  private static void layoutCentered(int[] ids, int slot, int menuItem) {
    layoutLines(ids, slot);
    layoutGap = 0;
    layoutStart = (208 - layoutWidth) / 2;
    // 174 is the screen width minus a 17-pixel margin on each side. When the line is wider, the
    // overflow is spread across the ids.length - 1 gaps and the line scrolls by one gap per cursor
    // step. For example, width 300 with 4 ids gives a gap of (300 - 174) / 3 = 42 and a start of
    // 17 - cursor * 42.
    if (layoutWidth > 174) {
      layoutGap = (layoutWidth - 208 + 34) / (ids.length - 1);
      layoutStart = 17 - menuCursor[menuItem] * layoutGap;
    }
  }

  /**
   * Draws the entries of a right-aligned vertical menu list; the entry with ID 94 is highlighted and
   * placed further right.
   */
  private static void drawMenuItems(int[] ids, int slot, int startY, int spacing) {
    int length = ids.length;
    for (int i = 0; i < length; i++) {
      uiSprites[1].setItem(0);
      // The highlighted entry is drawn at x 207 and the others at 198, all right-aligned.
      if (ids[i] == 0x5e) {
        uiSprites[1].setItem(2);
      }
      if (ids[i] == 0x5e) {
        drawTextId(ids[i], 1, 207, startY + spacing * i, 0x18);
      } else {
        drawTextId(ids[i], 1, 198, startY + spacing * i,
                   0x18);
      }
      uiSprites[1].setItem(1);
    }
  }

  /**
   * Draws a selectable list, highlighting the entry that matches the current cursor and scrolling
   * once the cursor passes the eighth entry.
   */
  private static void drawSelectableList(int[] ids, int selected, int startY, int spacing) {
    int length = ids.length;
    int offset = 0;
    // Scrolling keeps the selection on the eighth visible row; for example, selected 10 gives
    // offset 3, so drawing starts at ids[3].
    if (selected >= 8) {
      offset = selected - 8 + 1;
    }
    for (int i = 0; i < length - offset; i++) {
      uiSprites[1].setItem(selected == offset + i ? 2 : 1);
      drawTextId(ids[offset + i], 1, 104, startY + spacing * i, 17);
      uiSprites[1].setItem(0);
    }
  }

  private static void drawFooter(int y) {
    effectSprites[2].drawRegion(graphics, 0, 0, y, 0);
  }

  private static void runLevelScreen() {
    if (labelsDirty) {
      menuCursor[0] = 0;

      labelsDirty = false;
    }

    // A third entry becomes selectable only when option_values[6] is above 0.
    if (handleMenuInput(0, option_values[6] <= 0 ? 2 : 3, false, true)) {
      // Confirming first stores the page's currentStyle as the chosen style, then mirrors it into
      // save_progress[1].
      option_values[6] = currentStyle;
      save_progress[1] = (byte) option_values[6];
      switch (menuCursor[0]) {
        case 0: {
          difficulty = 3;
          setScreenStateWithValue(11, 23);
          break;
        }
        case 1: {
          // Entry 1 starts progress at 13 when none is recorded yet, then uses difficulty 0; entry
          // 0 uses difficulty 3.
          if (option_values[5] == -1) {
            option_values[5] = 13;
          }
          difficulty = 0;
          setScreenStateWithValue(11, 23);
          break;
        }
      }
    } else if (keyTapped(19)) {
      // menu out
      popState();
      // Leaving restores option_values[7] from option_character, the value drawLevelSelect last
      // stored when isHack was off.
      option_values[7] = option_character;
      return;
    }

    // The cursor selects the page shown: 0 is the style summary, 1 is the stats page and 2 is the
    // ranking table.
    switch (menuCursor[0]) {
      case 0: {
        currentStyle = option_values[6];
        // -1 means no style is stored, so page 0 falls back to style 0.
        if (currentStyle == -1) {
          currentStyle = 0;
        }
        int y = 0;
        graphics.setColor(0);
        fillArea(0, 0, 208, 208);
        drawOverlay();
        drawBackground();
        drawTitle(0x1);
        drawTabs(3);
        uiSprites[1].setItem(1);
        drawTextId(0x3a, 1, 104, 31, 17);
        int frameCount = effectSprites[0].measureChar(0);

        if ((frameTick % 4) == 0) {
          animFrame2 = (animFrame2 + 1) % frameCount;
        }
        int l = measureTextWidth(getString(0x3a), 1);
        int x1 = 104 - (l >> 1) - 21;
        int x2 = 104 + (l >> 1) + 21;
        effectSprites[0].draw(graphics, 0, animFrame2, x1, 32, 0);
        effectSprites[0].draw(graphics, 0, animFrame2, x2, 32, 1);
        uiSprites[0].setItem(0);
        drawTextId(0x63, 0, 104, 145, 17);
        uiSprites[0].setItem(1);
        // Shows the progress as one-based out of 14; for example, 5 displays as 6/14.
        if (option_values[5] != -1) {
          drawTextString((option_values[5] + 1) + "/14 ", 0, 104, 155, 17);
        } else {
          drawTextString("--/-- ", 0, 104, 155, 17);
        }
        uiSprites[0].setItem(0);
        drawTextId(0x61, 0, 5, 175, 20);
        drawTextId(0x60, 0, 5, 165, 20);

        uiSprites[0].setItem(1);

        effectSprites[8].drawAligned(graphics, currentStyle, 69, 72);
        drawValue(graphics, 0, levelScores[currentStyle],
                  203, 175, 24);

        drawTime(option_values[22 + currentStyle], 203, 165, 24);
        int ringColor = 0x00ffffff;
        drawRing(105, 108, 0x303030, false);
        drawRing(104, 102, 0x00ffffff, true);
        drawRing(104, 100, ringColor, false);
        // Style titles come from offset 0 of the four-value LevelTable record.
        int titleId = LevelTable.entries[(currentStyle << 2) + (0 << 1)];
        drawTextId(titleId, 1, 104, 61,
                   17);
        if (keyHeld(19)) {
          popState();
          return;
        }
        break;
      }
      case 1: {
        int ringColor = 0x00ffffff;
        graphics.setColor(0);
        fillArea(0, 0, 208, 208);
        drawOverlay();
        drawBackground();
        drawTitle(0x1);
        int titleId = LevelTable.entries[(currentStyle << 2) + (0 << 1)];
        drawTextId(titleId, 1, 5, 132, 20);
        drawTabs(3);
        uiSprites[0].setItem(1);
        effectSprites[8].drawAligned(graphics, currentStyle, 16, 72);
        drawCounter(currentStyle);

        drawTime(option_values[22 + currentStyle], 203, 75, 24);
        // Same one-based progress display as page 0, but right-aligned at x 203.
        if (option_values[5] != -1) {
          drawTextString((option_values[5] + 1) + "/14 ", 0, 203, 95, 24);
        } else {
          drawTextString("--/-- ", 0, 203, 95, 24);
        }

        drawValue(graphics, 0, levelScores[currentStyle],
                  203, 115, 24);
        uiSprites[0].setItem(0);
        drawTextId(0x19, 0, 203, 65, 24);
        drawTextId(0x63, 0, 203, 85, 24);
        drawTextId(0x61, 0, 203, 105, 24);

        drawRing(55, 93, 0x303030, false);
        drawRing(54, 87, 0x00ffffff, true);
        drawRing(54, 85, ringColor, false);
        uiSprites[1].setItem(0);
        uiSprites[1].setItem(1);
        drawTextId(0x3b, 1, 104, 31, 17);
        int frameCount = effectSprites[0].measureChar(0);

        if ((frameTick % 4) == 0) {
          animFrame2 = (animFrame2 + 1) % frameCount;
        }
        int l = measureTextWidth(getString(0x3b), 1);
        int x1 = 104 - (l >> 1) - 21;
        int x2 = 104 + (l >> 1) + 21;
        effectSprites[0].draw(graphics, 0, animFrame2, x1, 31, 0);
        effectSprites[0].draw(graphics, 0, animFrame2, x2, 31, 1);
        if (keyHeld(19)) {
          popState();
        }
        break;
      }
      case 2: {
        graphics.setColor(0);
        fillArea(0, 0, 208, 208);
        drawOverlay();
        drawBackground();
        drawTitle(0x1);
        drawTabs(1);
        uiSprites[1].setItem(1);
        drawTextId(0x39, 1, 104, 31, 17);
        int frameCount = effectSprites[0].measureChar(0);

        if ((frameTick % 4) == 0) {
          animFrame2 = (animFrame2 + 1) % frameCount;
        }
        int l = measureTextWidth(getString(0x39), 1);
        int x1 = 104 - (l >> 1) - 21;
        int x2 = 104 + (l >> 1) + 21;
        effectSprites[0].draw(graphics, 0, animFrame2, x1, 31, 0);
        effectSprites[0].draw(graphics, 0, animFrame2, x2, 31, 1);
        uiSprites[0].setItem(1);
        drawTextId(0x64, 0, 15, 60, 20);
        drawTextId(0x65, 0, 92, 60, 20);
        drawTextId(0x66, 0, 142, 60, 20);
        int rowY = 73;
        uiSprites[0].setItem(0);
        // six visible rows of the 14 entries, scrolled by rankingScroll
        for (int row = 0; row < 6; row++) {
          // The index wraps at 14; for example, rankingScroll 12 shows indices 12, 13, 0, 1, 2, 3.
          int index = (row + rankingScroll) % 14;
          // The row whose entry matches the chosen one in option_values[7] is drawn in style 1.
          if (levelOrder[index] == option_values[7]) {
            uiSprites[0].setItem(1);
          }
          drawTextId(0x07 + levelOrder[index], 0, 15, rowY, 20);
          drawValue(graphics, 0, index + 1, 115, rowY, 20);
          uiSprites[0].setItem(0);
          // The value column reads option_values[8 + entry], keyed by the entry ID rather than by
          // its rank position.
          drawValue(graphics, 0, option_values[8 + levelOrder[index]], 145, rowY, 20);
          rowY += 15;
        }
        effectSprites[0].draw(graphics, 2, animFrame2, 0, 0, 0);
        if (keyHeld(1)) {
          rankingScroll--;
        } else if (keyHeld(2)) {
          rankingScroll++;
        }
        // Adding 14 before the modulo keeps the counter within 0 to 13 after a decrement from 0:
        // (-1 + 14) % 14 = 13.
        rankingScroll = (rankingScroll + 14) % 14;

        if (keyHeld(19)) {
          popState();
          return;
        }
        break;
      }
    }

  }

}
