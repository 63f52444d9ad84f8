/*
 * Runs the game's front-end menus: a scrolling about screen, movement through a table of menu
 * nodes with a history stack, cursor and confirm handling, and the drawing helpers those screens
 * use (title art, header and footer strips, a status screen with a portrait, orbit curves and a
 * progress bar). All state sits in public static fields shared with Engine and the other screens.
 * navigate reads levelTable, pushes the current node onto nodeHistory and switches screen, and
 * goBack pops it. Images are loaded only when first needed, from resource packs opened with
 * openResource and closed with closeResource. Drawing clips to a 128 by 116 area.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Engine {

	public static final int[] frameOrder = { 
	  0, 1, 2, 
	  97, 3, 4, 5, 6
	};

	public static final int[] buttonIds = { 
	  60, 61, 62
	};

	public static final int[] keyCodes2 = {
	  3, 7, 5, 89, 4, 8, 9
	};

	public static int[] levelTable2;

	/**
	 * Each row is one menu node: element 0 is the screen id handed to setScreen, and element
	 * command + 3 holds the next node index, or -1 to step back.
	 */
	public static int[][] levelTable;
	
	public static Image backgroundImage;
	public static int[] optionCountsA;
	
	public static int[] cellStates;
	public static int screenState;
	public static int currentScreen;
	public static int historyDepth;
	public static byte loadState;
	
	public static boolean redrawAll;
	public static boolean dirty;
	public static int iconFrame;
	
	public static Image titleImage;
	public static Image buttonImage;
	public static Image menuImage;
	public static Image arrowImage;
	public static Image overlayImage;
	public static Image buttonImage2;
	public static Image heroImage;
	public static Image arrowImage2;
	public static Image buttonImage3;
	public static Image cursorImage;
	
	public static String currentTitle;
	/**
	 * One selection index per cursor id; enterMenu resets slots 0 to 9 together with dirtyRegions,
	 * so both arrays need at least 10 entries.
	 */
	public static int[] cursorPos;
	public static int cursorStep;
	
	public static boolean animating;
	public static boolean[] dirtyRegions;
	/**
	 * Stack of previously visited nodes; nodeHistorySize is both its depth and the next free slot.
	 */
	public static int[] nodeHistory;
	public static int nodeHistorySize;
	public static int currentNode;
	
	public static byte[] charBuf;
	public static int cursorRow;
	public static int pathIndex;
	public static int difficulty;
	public static int aboutScroll;
	public static int lineSpacing;
	
	public static int cursorX;
	public static int cursorY2;
	
	public static int[][][] curveTables;
	
	public static boolean hasSaveFile;
	public static boolean soundEnabled;
	public static int targetMenu;
	public static int currentRank;
	public static int lastPressed;
	public static int spareValue;
	public static int hudY;
	
	public static int charIndex;
	public static int dirtyFlags;
	public static int rowIndex;
	public static int columnIndex;
	
	public static TextRow[] sprites;
	public static int[] boundsBox;
	public static int blinkTimer;
	public static int cameraX;
	public static TextRow[] buttonSprites;
	public static String aboutText;
	public static int cheatIndex;
	public static boolean cheatMode;
	
	public static int[] columnHeights;
	public static int lineCount;
	public static int lineHeight;
	/**
	 * Filled by TextMetrics.wrap with the break positions of aboutText; lineCount says how many
	 * entries are valid.
	 */
	public static short[] lineBreakTable;
	
	public static boolean isLoaded;
	public static int anchorId;
	public static boolean isTutorialShown;

	/**
	 * Called once per frame. On a full redraw with dirty unset the scroll restarts at 106. The
	 * text is built once and cached in aboutText. Each frame it moves up 2 pixels, or 12 while key
	 * 2 is held; key 1 pushes it back down by 8 net, but only while aboutScroll is below 93. At
	 * -2600 it returns to screen 14.
	 */
	private static void runAboutScreen() {
		if (redrawAll) {
			if (!dirty) {
				aboutScroll = 106;
			}
			redrawAll = false;
		}

		// The tutorial flag is consumed here and leaves for screen 14 before anything is drawn.
		if (isTutorialShown) {
			isTutorialShown = false;
			setScreen(14);
			return;
		}

		setClipRect(0, 0, 128, 116);

		Engine.graphics.setColor(0);
		fillClippedRect(0, 0, 128, 116);

		drawHeader();

		drawMenuRow(5);
		drawFooter(0);

		if (aboutText == null) {
			String appVersion;
			String versionString;

			// Falls back to the literal "NULL" when the descriptor has no version property, so the
			// substitution below always has a string.
			if ((appVersion = ((MIDlet) GloftMORA.midlet)
					.getAppProperty("MIDlet-Version")) == null) {
				appVersion = "NULL";
			}
			
			versionString = readString(117);

			// put the MIDlet version in place of the version placeholder
			int versionIndex;
			// Both placeholder spellings are five characters long, hence the + 5. With version
			// 1.0.3, "Ver x.x.x" becomes "Ver 1.0.3".
			if (((versionIndex = versionString.indexOf("x.x.x")) >= 0)
					|| (versionIndex = versionString.indexOf("X.X.X")) >= 0) {
				versionString = versionString.substring(0, versionIndex)
						+ appVersion + versionString.substring(versionIndex + 5,
								versionString.length());
			}

			aboutText = versionString + "\n\n"
					+ readString(118);

			// Wrapping and line height are computed only when the text is rebuilt, not on every
			// frame.
			lineCount = TextMetrics.wrap(aboutText, 0, aboutText.length(), '\n', lineBreakTable);
			lineHeight = buttonSprites[0].renderer.ascent + buttonSprites[0].renderer.descent;
		}

		sprites[11].drawAt(Engine.graphics, 4, 0, 0, 0);

		setClipRect(0, 19, 128, 74);
		buttonSprites[0].selectItem(0);

		int startLine;
		int endLine;

		// Only lines that can fall inside the 74-pixel band starting at y 19 are drawn. With
		// lineHeight 10 and aboutScroll -40, startLine is (19 + 40) / 10 = 5 and endLine is 5 + 7
		// + 1 = 13. At the start value of 106, (19 - 106) / 10 is -8, which is clamped to 0.
		if (((startLine = (19 - aboutScroll) / lineHeight)) < 0) {
			startLine = 0;
		}

		endLine = startLine + 74 / lineHeight + 1;

		// The first drawn line is placed at aboutScroll + startLine * lineHeight, so skipping the
		// lines above does not move the lines that remain.
		buttonSprites[0].renderer.drawLines(Engine.graphics, aboutText, lineSpacing,
				aboutScroll + startLine * lineHeight, startLine, endLine,
				lineBreakTable, lineCount, 20);
		setClipRect(0, 0, 128, 116);

		drawFrameIcons(1);

		setClipRect(0, 0, 128, 116);
		drawFrameIcons(1);
		aboutScroll -= 2;
		if (Engine.isHeld(2)) {
			aboutScroll -= 10;
		}
		if (Engine.isHeld(1) && aboutScroll < 93) {
			aboutScroll += 10;
		}
		if (aboutScroll <= -2600) {
			setScreen(14);
			// Clearing the cache makes the next visit rebuild and rewrap the text.
			aboutText = null;
		}
	}
	
	/**
	 * Resets the three charBuf selections and the option flags to their defaults.
	 */
	private static void resetOptions() {
		charBuf[1] = 0;
		charBuf[0] = 0;
		charBuf[2] = 0;
		hasSaveFile = false;
		cheatIndex = 0;
		cheatMode = false;
	}
	
	/**
	 * Opens a menu at node menu with every cursor at 0, no dirty regions and an empty history. It
	 * then discards pending input before the new menu reads keys.
	 */
	private static void enterMenu(int menu) {
		int i = 0;
		while (i < 10) {
			cursorPos[i] = 0;
			dirtyRegions[i] = false;
			++i;
		}
		nodeHistorySize = 0;
		currentNode = menu;
		animating = true;
		Engine.resetInput();
	}
	
	/**
	 * Follows option command from the current node. With animate set it changes screen through
	 * setScreen and pushes the node, so goBack can return. Otherwise it uses setScreenRaw and
	 * writes the slot without raising nodeHistorySize, so the next push overwrites that entry.
	 */
	private static void navigate(int command, boolean animate) {
		int nextScreen = -1;
		int nextNode;
		if ((nextNode = levelTable[currentNode][command + 3]) == -1) {
			goBack();
			return;
		}
		nextScreen = levelTable[nextNode][0];
		if (animate) {
			nodeHistory[nodeHistorySize] = currentNode;
			setScreen(nextScreen);
			currentNode = nextNode;
			++nodeHistorySize;
		} else {
			nodeHistory[nodeHistorySize] = currentNode;
			setScreenRaw(nextScreen);
			currentNode = nextNode;	
		}

		// The first navigation loads actors 13 to 16 from pack "/6". Load errors are swallowed,
		// and isLoaded is set regardless, so the load is attempted only once.
		if (!isLoaded) {
			openResource("/6");
			
			try {
			  loadActor(13, false);
			  loadActor(14, false);
			  loadActor(15, false);
			  loadActor(16, false);
			} catch (Exception e) { }
			
			closeResource();
			isLoaded = true;
		}
	}

	/**
	 * Does nothing at depth 0. Otherwise it pops the node, restores its screen and puts cursor 0
	 * back on the stored difficulty.
	 */
	private static void goBack() {
		if (nodeHistorySize > 0) {
			--nodeHistorySize;
			currentNode = nodeHistory[nodeHistorySize];
			cursorPos[0] = difficulty;
			animating = true;
			setScreen(levelTable[currentNode][0]);
			Engine.resetInput();
		}
	}
	
	/**
	 * Returns true only when a confirm key (5 or 18) is pressed while animating is set. In every
	 * other case it handles movement and returns false, leaving cursorStep at -1, 0 or 1. multiRow
	 * chooses keys 1 and 2 instead of 3 and 4. At either end the cursor wraps only if wrap is set:
	 * with count 4, moving up from 0 gives 3 when wrap is set and stays at 0 otherwise.
	 */
	private static boolean handleCursorInput(int cursorId, int count, boolean multiRow, boolean wrap) {
		cursorStep = 0;

		if (!animating
				|| (!Engine.wasPressed(5) && !Engine
						.wasPressed(18))) {
			if (Engine.wasPressed(multiRow ? 1 : 3)) {
				playSound(2);
				cursorStep = -1;
				if (cursorPos[cursorId] == 0) {
					if (wrap) {
						cursorPos[cursorId] = count - 1;
					}
				} else {
					cursorPos[cursorId]--;
				}
				dirtyRegions[cursorId] = true;
			}
			if (Engine.wasPressed(multiRow ? 2 : 4)) {
				cursorStep = 1;
				if (screenState != 12) {
					playSound(2);
				}
				if (cursorPos[cursorId] == count - 1) {
					if (wrap) {
						cursorPos[cursorId] = 0;
					}
				} else {
					cursorPos[cursorId]++;
				}
				dirtyRegions[cursorId] = true;
			}
			return false;
		}
		
		// Picks whether to play the confirm sound from the current screen and entry. On screens
		// 49, 45 and 65 it plays when the entry's count is non-zero or the table is absent; on
		// screen 60 it plays for any entry but 0; elsewhere it plays for any entry but 3. Entry 2
		// sounds only on screen 14.
		if (cursorPos[0] != 2 && screenState != 16) {
			if (screenState == 49) {
				if ((cellStates != null) && (cellStates[cursorPos[0]] != 0)) {
					playSound(3);
				} else if (cellStates == null) {
					playSound(3);
				}
			} else if (screenState == 45 || screenState == 65) {
				if ((optionCountsA != null) && (optionCountsA[cursorPos[0]] != 0)) {
					playSound(3);
				} else if (optionCountsA == null) {
					playSound(3);
				}
			} else if (screenState == 60) {
				if (cursorPos[0] != 0) {
					playSound(3);
				}
			} else if (cursorPos[0] != 3) {
				playSound(3);
			}
		} else if (screenState == 14 && cursorPos[0] == 2) {
			playSound(3);
		}
		return true;
	}

	private static void drawTitleImage() {
		// Screen 13 shows menuImage, and every other screen shows titleImage.
		if (screenState == 13) {
			drawImageAt(menuImage, 0, 0, 0);
		} else {
			drawImageAt(titleImage, 0, 0, 0);
		}
	}

	private static void drawBackground() {
		int w = buttonImage.getWidth();
		int h = buttonImage.getHeight();
		drawImageRegion(buttonImage, 0, 0, w, h, 0, 0, 0, 20);
	}

	private static void drawHeader() {
		int w = buttonImage2.getWidth();
		int h = buttonImage2.getHeight();
		// Same strip drawing as drawBackground, but placed at x 128 with anchor 24, which is
		// Graphics TOP|RIGHT, so the strip hugs the right edge.
		drawImageRegion(buttonImage2, 0, 0, w, h, 0, 128, 1, 24);
	}

	private static void drawFooter(int y) {
		int w = arrowImage2.getWidth();
		int h = arrowImage2.getHeight();
		drawImageRegion(arrowImage2, 0, 0, w, h, 0, 0, y, 20);
	}

	/**
	 * Keeps one cursor image cached and reloads it from pack "/7" only when id changes. An id
	 * outside 0 to 8 updates anchorId but leaves the previous image. A failed load also leaves the
	 * previous image in place.
	 */
	private static void drawButton(int id, int x, int y) {
		if ((cursorImage == null) || (anchorId != id)) {
			anchorId = id;
			try {
				openResource("/7");
				switch (id) {
				case 0:
					cursorImage = loadImageResource(35);
					break;
				case 1:
					cursorImage = loadImageResource(34);
					break;
				case 2:
					cursorImage = loadImageResource(38);
					break;
				case 3:
					cursorImage = loadImageResource(36);
					break;
				case 4:
					cursorImage = loadImageResource(42);
					break;
				case 5:
					cursorImage = loadImageResource(40);
					break;
				case 6:
					cursorImage = loadImageResource(37);
					break;
				case 7:
					cursorImage = loadImageResource(41);
					break;
				case 8:
					cursorImage = loadImageResource(39);
					break;
				}
				closeResource();
			} catch (Exception e) {
			}
		}
		Engine.graphics.drawImage(cursorImage, x, y, 0);
	}

	private static void drawPrompt() {
		int w = buttonImage3.getWidth();
		int h = buttonImage3.getHeight();
		// Centred horizontally: a 40-pixel-wide image lands at x 44.
		drawImageRegion(buttonImage3, 0, 0, w, h, 0, 64 - w / 2, 102, 20);
	}
	
	/**
	 * Draws a closed 3-D loop for the curve set chosen by cursor 0. Each of 36 sample points adds
	 * its own angle offset to the rotating Engine.angle >> 4, and its radius and height are scaled
	 * to a third. The point is rotated into x and z, tilted by the fixed angle 381, then divided
	 * by a perspective factor derived from z and projected around (cx, cy). The loop runs 37 times
	 * so the last segment joins back to point 0.
	 */
	private static void drawOrbit(int cx, int cy, int color, boolean useColor) {
		int prevPixelX = 0;
		int prevPixelY = 0;
		int temp1 = 0;
		int temp2 = 0;
		int red = 0;
		int grn = 0;
		int blu = 0;
		int set[][] = curveTables[cursorPos[0]];
		if (useColor) {
			red = (color & 0x00FF0000) >> 16;
			grn = (color & 0x0000FF00) >> 8;
			blu = (color & 0x000000FF);
		}
		for (int i = 0; i <= 36; i++) {
			int idx = i % 36;
			int angle = (Engine.angle >> 4) + set[0][idx];
			int radius = (set[1][idx] * 2 / 3) / 2;
			int height = (set[2][idx] * 2 / 3) / 2;
			int sin = Engine.sinFixed(angle);
			int cos = Engine.cosFixed(angle);
			int x = Engine.mulFixed(radius, sin);
			int z = Engine.mulFixed(radius, cos);
			// tilt the orbit around the X axis
			int y = Engine.mulFixed(height, Engine.cosFixed(381));
			y = Engine.addFixed(y, Engine.mulFixed(z, Engine.sinFixed(381)));
			y = Engine.mulFixed(y, Engine.sinFixed(381)); 
			y = Engine.ratio(y, Engine.mulFixed(z, Engine.cosFixed(381)));
			temp1 = 0x14C000;
			temp2 = Engine.ratio(temp1, z);
			// A z of 0 is replaced only after the perspective step; the replaced value feeds the
			// shading division below.
			z = (z == 0 ? 0x800 : z);
			x = Engine.mulFixed(x, 0xE8000);
			x = Engine.divFixed(x, temp2);
			y = Engine.mulFixed(y, 0xE8000);
			y = Engine.divFixed(y, temp2);
			x = cx + Engine.toPixels(x);
			y = cy - Engine.toPixels(y);

			if (i > 0) {
				if (useColor) {
					// With useColor set, each channel is scaled by a factor between 0x800 and
					// 0x1000 taken from depth.
					int shade = interpolate(0x800, 0x1000, Engine.divFixed(z, 0xE8000));
					int r = Engine.toPixels(red * shade);
					int g = Engine.toPixels(grn * shade);
					int b = Engine.toPixels(blu * shade);
					Engine.setRgb(r, g, b);
				} else {
					setColor(color);
				} 
				// Four offset lines give each segment a thickness of about two pixels.
				drawClippedLine(prevPixelX, prevPixelY - 1, x, y - 1);
				drawClippedLine(prevPixelX, prevPixelY, x, y);
				drawClippedLine(prevPixelX, prevPixelY + 1, x, y + 1);
				drawClippedLine(prevPixelX + 1, prevPixelY, x + 1, y);
			}
			prevPixelX = x;
			prevPixelY = y;
		}
	}//end method drawOrbit

	/**
	 * Same loop as drawOrbit, but the curve set comes from charIndex and each value is halved
	 * before the 2/3 scaling. Integer rounding can therefore differ: a stored 9 gives 3 in
	 * drawOrbit and 2 here.
	 */
	private static void drawOrbitAlt(int cx, int cy, int color, boolean useColor) {
		int prevPixelX = 0;
		int prevPixelY = 0;
		int temp1 = 0;
		int temp2 = 0;
		int red = 0;
		int grn = 0;
		int blu = 0;
		int set[][] = curveTables[charIndex];
		if (useColor) {
			red = (color & 0x00FF0000) >> 16;
			grn = (color & 0x0000FF00) >> 8;
			blu = (color & 0x000000FF);
		}
		for (int i = 0; i <= 36; i++) {
			int idx = i % 36;
			int angle = (Engine.angle >> 4) + set[0][idx];
			int radius = ((set[1][idx]/2) * 2 / 3);
			int height = ((set[2][idx]/2) * 2 / 3);
			int sin = Engine.sinFixed(angle);
			int cos = Engine.cosFixed(angle);	
			int x = Engine.mulFixed(radius, sin);
			int z = Engine.mulFixed(radius, cos);
			// tilt the orbit around the X axis
			int y = Engine.mulFixed(height, Engine.cosFixed(381));
			y = Engine.addFixed(y, Engine.mulFixed(z, Engine.sinFixed(381)));
			y = Engine.mulFixed(y, Engine.sinFixed(381));
			y = Engine.ratio(y, Engine.mulFixed(z, Engine.cosFixed(381)));
			temp1 = 0x14C000;
			temp2 = Engine.ratio(temp1, z);
			z = (z == 0 ? 0x800 : z);
			x = Engine.mulFixed(x, 0xE8000);
			x = Engine.divFixed(x, temp2);
			y = Engine.mulFixed(y, 0xE8000);
			y = Engine.divFixed(y, temp2);
			x = cx + Engine.toPixels(x);
			y = cy - Engine.toPixels(y);
			if (i > 0) {
				if (useColor) {
					int shade = interpolate(0x800, 0x1000, Engine.divFixed(z, 0xE8000));
					int r = Engine.toPixels(red * shade);
					int g = Engine.toPixels(grn * shade);
					int b = Engine.toPixels(blu * shade);
					Engine.setRgb(r, g, b);
				} else {
					setColor(color);
				}
				drawClippedLine(prevPixelX, prevPixelY - 1, x, y - 1);
				drawClippedLine(prevPixelX, prevPixelY, x, y);
				drawClippedLine(prevPixelX, prevPixelY + 1, x, y + 1);
				drawClippedLine(prevPixelX + 1, prevPixelY, x + 1, y);
			}
			prevPixelX = x;
			prevPixelY = y;
		}
	}

	private static void refreshScreen() {
		// The full black clear happens only on a full redraw; the title art is drawn every call.
		if (redrawAll) {
			Engine.setColor(0);
			fillClippedRect(0, 0, 128, 116);
		}

		drawTitleImage();
	}
	
	private static void drawMenuRow(int i) {
		buttonSprites[0].selectItem(1);
		drawSprite(i, 0, 7, 8, 20);
	}
	
	private static void drawFrameIcons(int scrollBarSet) {
		drawIconSet(scrollBarSet, true);
	}
	
	/**
	 * Bit 2 draws the animated icon. With update set it advances one frame every 4 engine frames,
	 * cycling 0 to 3; without update it draws the plain animation. Bit 1 adds animation 2.
	 */
	private static void drawIconSet( int f, boolean update) {
		if ((f & 2) == 2) {
			if (update) {
				if ((Engine.frameCount % 4) == 0) {
					iconFrame = (iconFrame + 1) % 4;
				}
				sprites[9].drawFrameAt(Engine.graphics, 0, iconFrame, 0  , 0, 0);
			} else {
				sprites[9].drawAnimAt(Engine.graphics, 0, 0, 0);
			}
		}
		if ((f & 1)== 1) {
			sprites[9].drawAnimAt(Engine.graphics, 2, 0, 0);
		}
	}

	/**
	 * Each set bit blacks out one horizontal band, and bit 128 paints the area from y 75 white.
	 * Several bits can be combined in one call.
	 */
	private static void drawSectionBars(int conditionBits) {
		
		if ((conditionBits & 4) != 0) {
			fillBar(19, 4);
		}
		if ((conditionBits & 1) != 0) {
			fillBar(19, 11);
		}
		if ((conditionBits & 2) != 0) {
			fillBar(19, 13);
		}
		if ((conditionBits & 256) != 0) {
			fillBar(32, 7);
		}
		if ((conditionBits & 8) != 0) {
			fillBar(84, 5);
		}
		if ((conditionBits & 16) != 0) {
			fillBar(90, 3);
		}
		if ((conditionBits & 32) != 0) {
			fillBar(98, 2);
		}
		if ((conditionBits & 64) != 0) {
			fillBar(102, 1);
		}
		if ((conditionBits & 512) != 0) {
			fillBar(0, 9);
		}
		if ((conditionBits & 128) != 0) {
			Engine.graphics.setColor(0xFFFFFF);
			fillClippedRect(0, 75, 128, 140);
		}
		
	}

	/**
	 * Height is counted in 14-pixel rows: fillBar(19, 4) covers y 19 to 74.
	 */
	private static void fillBar(int y, int h) {
		Engine.graphics.setColor(0);
		Engine.graphics.fillRect(0, y, 128, 14 * h);
	}

	private static void setPointer(int x, int y) {
		cursorX = x;
		cursorY2 = y;
	}

	private static void storePointer(int x, int y) {
		cursorX = x;
		cursorY2 = y;
	}

	/**
	 * Returns true only when a confirm key was pressed for id 0 or 1. Id 0 toggles sound and stops
	 * the music when it is switched off; id 1 flips hasSaveFile.
	 */
	private static boolean toggleOption(int id) throws Exception {
		boolean toggled = false;
		if (id == 0) {
			if (Engine.wasPressed(5)
					|| Engine.wasPressed(18)) {
				soundEnabled = !soundEnabled;
				if (!soundEnabled) {
					stopMusic();
				}
				toggled = true;
			}
		} else if (id == 1) {
			if (Engine.wasPressed(5)
					|| Engine.wasPressed(18)) {
				hasSaveFile = !hasSaveFile;
				toggled = true;
			}
		}
		return toggled;
	}
	
	private static void clearScreen() {
		Engine.graphics.setColor(0);
		fillClippedRect(0, 0, 128, 116);
	}

	private static void clearAndDrawHeader() {
		Engine.graphics.setColor(0);
		fillClippedRect(0, 0, 128, 116);
		
		drawStatusScreen();
	}
	
	/**
	 * Draws the character status page. When loadState is 0 it resets the scene and opens pack
	 * "/7", and the image loads below read from that open pack. The portrait is picked by
	 * charBuf[1] and loaded only while heroImage is null; anchor 20 pins it left, and 24 at x 128
	 * pins it right.
	 */
	private static void drawStatusScreen() {
		Engine.graphics.setColor(0);
		fillClippedRect(0, 0, 128, 116);
		
		if (loadState == 0) {
			try {
				resetScene();
			} catch (Exception e) {
				e.printStackTrace();
			}
			openResource("/7");
		}
		
		if (arrowImage == null) {
			try {
				arrowImage = loadImageResource(13);
			} catch (Exception e) {
			}
		}
		
		drawSeparator(64, 24);
		drawSeparator(64, 80);	

		Engine.graphics.setColor(0);
		Engine.graphics.fillRect(0, 27, 128, 65);
		
		switch (charBuf[1]) {
		    case 0:
		      if (heroImage == null) {
				try {
					heroImage = loadImageResource(20);
				} catch (Exception e) { }
			  }
			  drawImageAt(heroImage, 0, 27, 20);
			  break;
			case 1:
			  if (heroImage == null) {
				try {
					heroImage = loadImageResource(27);
				} catch (Exception e) { }
			  }
			  drawImageAt(heroImage, 128, 27, 24);
			  break;
			case 2:
			  if (heroImage == null) {
				try {
					heroImage = loadImageResource(24);
				} catch (Exception e) { }
			  }
			  drawImageAt(heroImage, 128, 27, 24);
              break;
			case 3:
			  if (heroImage == null) {
				try {
					heroImage = loadImageResource(25);
				} catch (Exception e) { }
			  }
			  drawImageAt(heroImage, 128, 27, 24);
			  break;
			case 4:
			  if (heroImage == null) {
				try {
					heroImage = loadImageResource(23);
				} catch (Exception e) { }
			  }
			  drawImageAt(heroImage, 128, 27, 24);
			  break;
			case 5:
			  if (heroImage == null) {
				try {
					heroImage = loadImageResource(19);
				} catch (Exception e) { }
			  }
			  drawImageAt(heroImage, 0, 27, 0);
			  break;
			case 6:
			  if (heroImage == null) {
				try {
					heroImage = loadImageResource(21);
				} catch (Exception e) { }
			  }
			  drawImageAt(heroImage, 128, 27, 24);
			  break;
			case 7:
			  if (heroImage == null) {
				try {
					heroImage = loadImageResource(26);
				} catch (Exception e) { }
			  }
			  drawImageAt(heroImage, 0, 27, 20);
			  break;
			case 8:
			  if (heroImage == null) {
				try {
					heroImage = loadImageResource(22);
				} catch (Exception e) { }
			  }
			  drawImageAt(heroImage, 0, 27, 20);
			  break;
		}
		
		buttonSprites[0].selectItem(1);
		
		try {
          if (loadState == 0) {
            loadText("/TEXT", 2);
	      }
        } catch (Exception e) { }
  
	    drawSprite(4, 0, 23, 98, 20);
	    
        // Keeps cursor 0 in step with the character currently shown.
        cursorPos[0] = charBuf[1];
    }
	
	/**
	 * Draws a bar sized by frame 10 of sprites[11] and reveals the part progress / total of it
	 * through the clip. With a bar width of 80 and progress 3 of 4, 60 pixels show. total must be
	 * non-zero whenever progress is positive.
	 */
	private static void drawProgressBar(int x, int y, int progress, int total, boolean showTitle) {
		TextRow sprite = sprites[11];
		if (showTitle) {
		  buttonSprites[0].selectItem(1);
		  drawText(currentTitle, 0, x + 10, 100, 0);
		  buttonSprites[0].selectItem(0);
		  sprite.drawPixels(boundsBox, 10, 0, 0, 0);
		  int barWidth = boundsBox[2] - boundsBox[0];
		  int barHeight = boundsBox[3] - boundsBox[1];
		  // Subtraction binds tighter than the shift, so this is (128 - barWidth) / 2, which
		  // centres the bar on the screen.
		  int barX = 128 - barWidth >> 1;
		  Engine.graphics.setColor(0);
		  fillClippedRect(boundsBox[0], boundsBox[1], barWidth, barHeight);
		  if (progress > 0) {
            int filledWidth = (progress * barWidth) / total;
            setClipRect(boundsBox[0] + barX, boundsBox[1] + y, filledWidth, barHeight);
            sprite.drawAt(Engine.graphics, 10, barX, y, 0);
            setClipRect(0, 0, 128, 116);
          }
        } else {
		  // Without a title the bar is centred on x, using the width held in columnHeights, and
		  // drawn one pixel higher.
		  int barX = x - ((columnHeights[2] - columnHeights[0]) / 2);
		  y--;
		  sprite.drawPixels(boundsBox, 10, 0, 0, 0);
		  int barWidth = boundsBox[2] - boundsBox[0];
		  int barHeight = boundsBox[3] - boundsBox[1];
		  if (progress > 0) {
            int filledWidth = (progress * barWidth) / total;
            setClipRect(boundsBox[0] + barX, boundsBox[1] + y, filledWidth, barHeight);
            sprite.drawAt(Engine.graphics, 10, barX + 10, y, 0);
            setClipRect(0, 0, 128, 116);
          }
        }
    }
	
}
