/*
 * Runs a per-frame state machine over numbered screens. Each call to update begins a frame and
 * derives a time step, may divert an active race to the pause menu, runs the branch for
 * currentScreen, then ends and paces the frame. Screens hand control to each other mainly through
 * setScreen and setScreenAndParam. Most branches keep their progress in shared static fields such
 * as subStep, loadStep, cursorPos, redrawAll and dirtyRegions, so work can resume across frames.
 * Loading is spread one step per frame behind progress bars, with resources read through opened
 * and closed Engine packages and saved progress going through loadRms, initRms and saveRms.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
	/**
	 * Screen 0 moves on to screen -1, which exits, only once this is false; until then it keeps
	 * running its final sub-step each frame.
	 */
	public static boolean paused = false;

	/**
	 * String ids of the four labels screen 17 cycles through; cursorPos[0] indexes it there, so
	 * the wrap bounds 0 and 3 in that screen must match its length.
	 */
	public static final int[] menuIcons = {115, 0, 1, 2};
	/**
	 * Item list of the screen 14 menu when IgpPanel.useAltLayout is off; its length bounds the
	 * cursor and the five-row scroll window.
	 */
	public static final int[] defaultOrder = {0, 1, 2, 3, 4, 5, 6};
	public static final int[] menuItems3 = {83, 84, 85};
	/**
	 * Screen 14 list used when IgpPanel.useAltLayout is on; it has one more entry, which gives the
	 * scroll window one more step.
	 */
	public static final int[] frameOrder = {0, 1, 2, 97, 3, 4, 5, 6};
	public static final int[] buttonIds = {60, 61, 62};
	/**
	 * String ids of the seven pause rows on screen 27. The chosen row stays in cursorPos[0], and
	 * screen 28 reads it to decide what a confirmed choice does, so reordering these rows changes
	 * those outcomes.
	 */
	public static final int[] pauseMenuItems = {3, 7, 5, 89, 4, 8, 9};
	public static final int[] menuLabelIds = {77, 132, 81};
	public static final int[] autoSpeedItems;
	public static final int[] difficultyItems;
	public static final int[] colorTable;
	/**
	 * Table from key index to panel option id, filled on screen 4 and read on screen 6 by key
	 * index. Its length sets how many key indices screen 6 polls.
	 */
	public static int[] colorTable2;
	/**
	 * Key sequence for the screen 14 toggle; cheatStep is the index of the next key expected.
	 */
	public static final int[] cheatKeys;
	public static Image panelImage;
	public static int[] optionCountsA;
	/**
	 * Flags set to 1 for entries 0 to 8 by cheat mode, and set at selectedIndex by the results
	 * screen when a car is awarded.
	 */
	public static int[] cellStates;
	public static int[][] trackInfo;
	public static final int[] layoutTable;
	public static boolean initFlag;
	public static int currentScreen;
	public static int introMode;
	public static int previousScreen;
	/**
	 * Screen the race resumes after the pause menu; it is stored just before switching to screen
	 * 27 and read by screen 26.
	 */
	public static int returnScreen;
	/**
	 * Per-screen step counter that multi-frame screens advance one step per frame.
	 */
	public static byte subStep;
	/**
	 * Requests a full repaint; screens clear it once everything has been drawn.
	 */
	public static boolean redrawAll;
	/**
	 * When set, the frame step is fixed, race screens divert to the pause menu and several screens
	 * redo their first-time setup.
	 */
	public static boolean dirty;
	public static boolean firstFrame;
	/**
	 * Frame counter raised at the end of each update. The race loop holds it at 0 until the race
	 * ends, and result prompts blink from its value modulo 20.
	 */
	public static long blinkTick;
	public static int animFrame3;
	public static int frameStep;
	public static int fadeCounter;
	/**
	 * -1 means no car was chosen; Racer.pickCar or Racer.nextCar set it on the results screens,
	 * and it selects which cellStates entry is set to 1.
	 */
	public int selectedIndex = -1;
	public static Image titleImage;
	public static Image buttonImage;
	public static Image menuImage;
	public static Image arrowImage;
	public static Image overlayImage;
	public static boolean carSelected;
	public static int rowHeight;
	public static Image buttonImage2;
	public static Image heroImage;
	public static Image arrowImage2;
	public static Image buttonImage3;
	public static String currentTitle;
	/**
	 * Cursor slots shared by the menus: slot 0 for lists, slot 1 for the updateOptionMenu(1, ...)
	 * dialogs and slot 2 for the screen 40 dialog.
	 */
	public static int[] cursorPos;
	public static boolean menuShown;
	/**
	 * Slot 0 asks for a partial repaint of a list area; slot 1 is set by screen 30.
	 */
	public static boolean[] dirtyRegions;
	public static int[] valueTable;
	public static int startMode;
	public static int roundCount;
	/**
	 * Slot 0 holds a track index used to pick from trackSprites; slot 2 is zeroed when screen 23
	 * sets up a race.
	 */
	public static byte[] charBuf;
	public static int statusValue;
	public static int timerValue;
	public static int unlockValue;
	public static int viewValue;
	public static int waitValue;
	public static int gameMode;
	public static int lastSavedValue2;
	public static int totalTime;
	public static int counterValue;
	public static boolean raceOver;
	public static int cursorX;
	public static int cursorY2;
	public static int heightValue;
	public static int[] trackSprites;
	public static boolean vibrationEnabled;
	public static boolean soundEnabled;
	public static int[] bestTimes;
	public static int[] bestScores;
	public static int[] lapTimes;
	public static int[] levelTimes;
	public static String[] carNames;
	public static int[] carPrices;
	public static int[] carSpeeds;
	public static int[] carRanks;
	public static boolean[] levelCleared;
	public static int lastKey;
	public static int bonusCount;
	public static int brightness;
	public static int maxDelta;
	public static boolean firstLaunch;
	/**
	 * Read by the mode 1 results to decide once whether to call Racer.pickCar; set by screen 59
	 * and cleared after the pick.
	 */
	public static boolean pendingCarPick;
	public static int bestTime;
	public static int nextValue;
	public static int offsetValue;
	public static boolean allTracksDone;
	public static int currentRank;
	public static int queueValue;
	public static int rangeValue;
	public static int stepValue;
	public static int charIndex;
	public static int dirtyFlags;
	public static int introSpeed;
	public static int columnIndex;
	/**
	 * Actor sprites indexed by actor id; the screens here draw slots 1, 10, 11 and 12.
	 */
	public static Sprite[] sprites;
	public static int respawnTimer;
	public static int zoomValue;
	public static int animValue;
	public static int blendValue;
	public static Sprite[] buttonSprites;
	public static int lapPassCount;
	public static boolean canRotate;
	public static int loadStep;
	public static int loadIndex;
	public static boolean autoSpeed;
	public static boolean carLocked;
	public static int hudValue;
	public static int cameraHeight;
	public static int frameTimer;
	public static int killCount;
	public static int ammo;
	public static int markerValue;
	public static int introSegment;
	public static int introAngle;
	public static int levelSpriteA;
	public static int rateValue;
	public static int pathBase;
	public static int turnValue;
	public static int cloudTimer;
	public static int velocityValue;
	public static int segmentCount;
	public static int[] curveDeltas;
	public static int[] heightTable;
	public static int[] heightOffsets;
	public static int baseY;
	public static int rotation;
	public static int camY;
	public static int burnTimer;
	public static int angleScale;
	public static int bgOffset;
	public static int blinkTimer2;
	public static int carOffset;
	public static Racer player;
	/**
	 * Race order. The finish keys of cheat mode swap the player to index 0 or the last index and
	 * copy the swapped slot into the other car's rank.
	 */
	public static Racer[] cars;
	public static int stageProgress;
	public static int introTimer;
	public static int introPhase;
	public static int introY;
	public static int maxLaps;
	public static int cheatStep;
	public static boolean cheatMode;
	public static int pulse;
	/**
	 * Time per lap, summed from Engine.frameDelta and indexed by player.lap. Laps up to maxLaps
	 * are written, so the array needs at least maxLaps + 1 entries.
	 */
	public static int[] lapPassCounts;
	public static int fogFactor;
	public static int distanceTotal;
	public static int horizonTop;
	/**
	 * Index of the first visible row of screen 14's five-row window.
	 */
	public static int scrollOffset;
	/**
	 * Clip rectangle screen 14 chooses each frame before it draws.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	public static boolean resultShown;
	public static String currentProfileName;
	public static int lastSavedValue;
	public static boolean resumeRequested;
	public static int lockCount;
	public static boolean isLoaded;
	public static boolean assetsLoaded;
	public static int resultType;
	/**
	 * Sound data by slot. The race loop loads the results sounds only while slot 9 is still null.
	 */
	public static byte[][] soundSlots;
	public static int languageIndex;
	public static boolean showClassMenu;
	public static boolean playMenuMusic;
	public static int minCameraHeight;
	public static int cameraTarget;

	/**
	 * Runs one frame. The early returns on screens 54 and 63 skip the closing bookkeeping, so
	 * pulse, blinkTick and the frame pacing do not advance on those frames.
	 */
	public final void update() throws Exception {

		beginFrame();

		int offsetX = 0;
		int offsetY = 0;

		// A dirty frame uses the fixed step 341 in place of the measured delta, so motion code
		// gets a bounded value after an interruption.
		if (dirty) {
			frameStep = 341;
		} else {
			frameStep = ticksToSeconds(Engine.frameDelta);
		}
		// Race screens 54 to 57 divert to the pause menu when the race is not over and the frame
		// is dirty, or key 18 is down. Because of the && inside the parentheses, key 18 alone does
		// not pause during the intro, screen 56, but a dirty frame still does.
		if (currentScreen >= 54 && currentScreen <= 57 && !raceOver && (dirty || Engine.isKeyDown(18) && currentScreen != 56)) {
			returnScreen = currentScreen; //back here when leaving the pause menu
			setScreen(27); //pause menu
			Engine.resetKeys();
		}

		switch (currentScreen) {
		case -1:
			Engine.exitGame();
			break;
		case 0: {
			// Exit sequence over three frames: blank the area, save, then leave through screen -1
			// once paused is false.
			if (subStep == 0) {
				Engine.graphics.setColor(0);
				Engine.graphics.fillRect(0, 0, 128, 116);
				subStep++;
			} else if (subStep == 1) {
				saveRms();
				subStep++;
			} else {
				if (!paused) {
					setScreen(-1);
				}
			}
			break;
		}
		case 1: {
			fillClippedRect(0, 0, 128, 116);
			// One-shot loader: on sub-step 1 it resets the level, loads actors 9, 11 and 12 from
			// package /6, releases memory and hands over to screen 2.
			if (subStep == 1) {
				restartLevel();
				Engine.openPackage("/6");
				loadActor(9, true);
				loadActor(12, false);
				sprites[12].setRegion(0, 0, -1, -1);
				sprites[12].clear();
				loadActor(11, false);
				sprites[11].setRegion(0, 0, -1, -1);

				Engine.closePackage();

				Engine.releaseMemory();
				setScreen(2);
				subStep = 3;
			}
			subStep++;
			break;
		}
		case 2: {
			// First frame: white fill and a fade counter of 0, from which the banner fades in over
			// 20 frames.
			if (subStep == 0) {
				Engine.graphics.setColor(0xFFFFFF);
				fillClippedRect(0, 0, 128, 116);
				fadeCounter = 0;
				subStep++;
			}
			// Holding loadStep at 0 while fadeCounter is below 20 lets the banner fade before any
			// load step runs. After that, loadStep rises by one each frame and the switch below
			// does at most one piece of work per frame.
			if (fadeCounter < 20) {
				loadStep = 0;
			}
			fadeCounter++;
			Engine.graphics.setColor(0);
			fillClippedRect(0, 0, 128, 116);

			Racer.drawBanner(sprites[12], 0, 64, 58, fadeCounter, 20); //fade in banner

			// one loading step per frame
			switch (loadStep) {
			case 1: {
				try {
					// If the stored record cannot be read, defaults are built and written back so
					// a valid record exists for later loads.
					loadRms();
				} catch (Exception ex) {
					initRms();
					saveRms();
				}
				break;
			}
			case 2: {
				Engine.showTextAt("/1", 0, 1);
				break;
			}
			case 3: {
				Engine.openPackage("/4");
				break;
			}
			case 4: {
				loadFonts();
				break;
			}
			case 5: {
				Engine.closePackage();
				break;
			}
			case 6: {
				Engine.openPackage("/7");
				arrowImage = loadImageResource(13);
				loadImageResource(14);
				arrowImage2 = loadImageResource(30);
				buttonImage2 = loadImageResource(18);
				break;
			}
			case 7: {
				overlayImage = loadImageResource(15);
				break;
			}
			default:
				break;
			}

			// Steps 8 to 13 do no work and only pad the sequence. At 14, with the fade past 20,
			// the text, title and cursor actor are set up and screen 10 is entered with parameter
			// 12.
			if (loadStep <= 13) {
				loadStep++;
			} else {
				if (fadeCounter > 20) {
					prepareHeader();
					Engine.showText("/TEXT", 2);
					currentTitle = Engine.getString(4);
					Engine.openPackage("/4");
					initCursorActor();
					Engine.closePackage();
					setScreenAndParam(10, 12);
					sprites[11].setCursor(0, 0);
				}
			}
			break;
		}
		case 4: {
			resetScene();
			resetView();
			Engine.printLine("initializing IGPs");
			initFlag = false;
			saveRms();

			// Fills the key-index table that screen 6 polls: entry k is the option id sent when
			// key index k is pressed.
			colorTable2 = new int[20];
			colorTable2[0] = 0;
			colorTable2[1] = 21;
			colorTable2[2] = 32;
			colorTable2[3] = 23;
			colorTable2[4] = 24;
			colorTable2[5] = 25;

			colorTable2[6] = 1;
			colorTable2[7] = 2;
			colorTable2[8] = 3;
			colorTable2[9] = 4;
			colorTable2[10] = 5;
			colorTable2[11] = 6;
			colorTable2[12] = 7;
			colorTable2[13] = 8;
			colorTable2[14] = 9;
			colorTable2[15] = 10;

			colorTable2[16] = 0;
			colorTable2[17] = 11;
			colorTable2[18] = 25;
			colorTable2[19] = 26;
			int panelIndex = 0;

			// Maps languageIndex to the panel index. 0 stays 0, the pairs 1 and 2, 3 and 4, 5 and
			// 6 swap places, and any other value falls back to 0.
			switch (languageIndex) {
			case 0: {
				panelIndex = 0;
				break;
			}
			case 1: {
				panelIndex = 2;
				break;
			}
			case 2: {
				panelIndex = 1;
				break;
			}
			case 3: {
				panelIndex = 4;
				break;
			}
			case 4: {
				panelIndex = 3;
				break;
			}
			case 5: {
				panelIndex = 6;
				break;
			}
			case 6: {
				panelIndex = 5;
				break;
			}
			default:
				break;
			}

			IgpPanel.setPanelText("", panelIndex);
			navigate(0, false);

			// Only gameMode 0 moves on to screen 6 from here.
			if (gameMode == 0)
				setScreen(6);

			break;
		}
		case 6: {
			int option = 0;
			// Polls every key index in the table. If several are pressed, the highest index wins
			// because later hits overwrite option. Each hit is cleared so the next frame does not
			// see it again.
			for (int key = 0; key != colorTable2.length; key++) {
				if (Engine.wasPressed(key)) {
					option = colorTable2[key];
					Engine.clearPressed(key);
				}
			}
			// Keys 18 and 19 override the table with options 25 and 26.
			if (Engine.wasPressed(18)) {
				option = 25;
				Engine.clearPressed(5);
				Engine.clearPressed(18);
			} else if (Engine.wasPressed(19)) {
				option = 26;
				Engine.clearPressed(19);
			}
			IgpPanel.paintHost(Engine.graphics);

			// Once the panel accepts the option, the area is blanked, the menu panel opens and
			// screen 10 is entered with parameter 14, with menu music requested for screen 14.
			if (IgpPanel.isOptionReady(option)) {
				Engine.graphics.setColor(0);
				fillClippedRect(0, 0, 128, 116);
				openMenuPanel();
				setScreenAndParam(10, 14);
				playMenuMusic = true;
			}
			break;
		}
		case 8: {
			// Four sub-steps, one per frame (clear, release memory, load text, then move to screen
			// 9); the bar shows subStep out of 4.
			if (subStep == 0) {
				clearScreen();
				subStep++;
			} else if (subStep == 1) {
				Engine.releaseMemory();
				subStep++;
			} else if (subStep == 2) {
				Engine.showText("/TEXT", 2);
				subStep++;
			} else if (subStep == 3) {
				setScreenAndParam(9, 16);
			}

			drawProgressBar(10, 110, subStep, 4, false);
			break;
		}
		case 10: {
			// On entry the load counters restart, and redrawAll is cleared so the black fill only
			// repeats on dirty frames.
			if (firstFrame) {
				loadStep = 0;
				loadIndex = 0;
				redrawAll = false;
			}
			if (redrawAll || dirty) {
				Engine.graphics.setColor(0);
				Engine.graphics.fillRect(0, 0, 128, 116);
				if (introMode == 2) Racer.drawBanner(sprites[12], 0, 64, 58, 19, 20);
			}

			drawProgressBar(10, 110, loadStep, 29, true);

			// advanceState reports when loading has finished. The banner sprite in slot 12 is
			// dropped first, so it is not kept after the handover.
			if (advanceState()) {
				sprites[12] = null;
				reapplyScreen();
			}
			break;
		}
		case 11: {
			// Coming from screen 24 the header is kept. On sub-step 1 the view is reset and the
			// current screen reapplied; before that, subStep only advances.
			if (previousScreen == 24)
				clearAndDrawHeader();
			else
				clearScreen();
			if (subStep == 1) {
				resetView();
				reapplyScreen();
			} else
				subStep++;
			break;
		}
		case 12: {
			// Two-row choice: confirming row 1 enables sound and row 0 disables it, then the title
			// screen 13 follows.
			if (dirty) {
				cursorPos[0] = 0;
			}
			if (redrawAll) {
				redrawAll = false;
				cursorPos[0] = 0;
				setCursorOrigin(64, 57);
				buttonSprites[0].selectItem(0);
			}

			if (isLoaded) {
				// Builds the nine curve tables once, when isLoaded is set, then clears the flag so
				// later frames skip the work.
				for (int row = 0; row < 9; row++) loadCurveTable(row);
				isLoaded = false;
			}

			// Rows are 15 pixels apart starting at y 57, so row 1 sits at 72.
			moveCursor(cursorX, 57 + cursorPos[0] * 15);
			dirtyRegions[0] = false;

			if (handleCursorInput(0, 2, true, true)) {
				soundEnabled = cursorPos[0] == 1;
				setScreen(13);
			}

			Engine.graphics.setColor(0x000000);
			fillClippedRect(0, 0, 128, 116);

			drawHeader();

			drawFooter(0);

			sprites[11].drawAt(Engine.graphics, 4, 0, 0, 0);
			drawSelector(cursorX, cursorY2 - 4);

			buttonSprites[0].selectItem(1);

			drawText(Engine.getString(67), 0, 64, 33, 17);

			drawIconList(colorTable, cursorPos[0], 58, 15);
			drawFrameIcons(2);

			// Menu images load once, guarded by assetsLoaded; an already loaded titleImage is kept
			// rather than read again.
			if (!assetsLoaded) { //load general image resources
				Engine.openPackage("/7");
				menuImage = loadImageResource(16);
				if (titleImage == null)
					titleImage = loadImageResource(29);
				buttonImage = loadImageResource(17);
				buttonImage3 = loadImageResource(31);
				assetsLoaded = true;
			}
			break;
		}
		case 13: {
			if (redrawAll) {
				redrawAll = false;
			}

			// Any of these fourteen keys leaves the title: screen 14 is set and all 14 track
			// records are read from package /2 within this single frame.
			if (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5) || Engine.isKeyDown(7) || Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2)) {

				setScreen(14);

				Engine.openPackage("/2");
				loadIndex = 0;

				// trackSprites and trackInfo are sized 14 to match the record loop below.
				trackSprites = new int[14];

				trackInfo = new int[14][3];

				while (loadIndex < 14) {
					loadTrackRecord(loadIndex);
					loadStep--;
					loadIndex++;
				}

				Engine.closePackage();
			}

			Engine.graphics.setColor(0x000000);
			fillClippedRect(0, 0, 128, 116);
			prepareRows();
			drawTitleScreen();

			// The label row blinks with Engine.timeMs: it is drawn in the second half of each 2000
			// ms cycle, for example at 1500 ms but not at 500 ms.
			if (Engine.timeMs % 2000 > 1000)
				drawLabelRow(64, 94);

			// The menu tune starts when blinkTick equals 1 or on a dirty frame.
			if (blinkTick == 1L || dirty)
				playSound(10);

			drawPrompt();
			break;
		}
		case 14: {

			// Plays the menu tune once after screens that request it, or again on a dirty frame.
			if (playMenuMusic || dirty) {
				playMenuMusic = false;
				playSound(10);
			}

			int[] menuItems;
			if (IgpPanel.useAltLayout) menuItems = frameOrder;
			else menuItems = defaultOrder;

			//cheat code: a fixed key sequence toggles cheat mode
			if (Engine.isKeyDown(cheatKeys[cheatStep])) {
				Engine.printLine("CHEAT: cheat state #" + cheatStep);
				cheatStep++;

			} else if (Engine.lastPressedKey() != -1) {
				cheatStep = 0;
			}

			// After the last key, the step resets, cheatMode flips and three coloured blocks with
			// a status line are drawn. The break skips the rest of the menu for this frame, so
			// nothing paints over the message in this frame.
			if (cheatStep == cheatKeys.length) {
				cheatStep = 0;

				cheatMode = !cheatMode;

				//cheat feedback
				Engine.setDrawColor(0x8800);
				fillClippedRect(2, 2, 6, 8);
				Engine.setDrawColor(0xFFFFFF);
				fillClippedRect(8, 2, 6, 8);
				Engine.setDrawColor(0xFF0000);
				fillClippedRect(14, 2, 6, 8);

				if (cheatMode) {
					Engine.drawRawText("cheat mode on", 22, 2, 0);
				} else {
					Engine.drawRawText("cheat mode off", 22, 2, 0);
				}

				Engine.printLine("CHEAT: cheat mode is " + (cheatMode ? "activated" : "deactivated"));
				break;
			}
			if (cheatMode) {
				// While cheat mode is on, holding key 9 sets all nine cellStates entries, and
				// holding key 7 sets optionCountsA entries 0 to 13, to 1.
				if (Engine.isHeld(9)) {
					cellStates[4] = 1;
					cellStates[1] = 1;
					cellStates[5] = 1;
					cellStates[8] = 1;
					cellStates[3] = 1;
					cellStates[2] = 1;
					cellStates[0] = 1;
					cellStates[7] = 1;
					cellStates[6] = 1;
				}

				if (Engine.isHeld(7)) {
					optionCountsA[1] = 1;
					optionCountsA[0] = 1;
					optionCountsA[3] = 1;
					optionCountsA[2] = 1;
					optionCountsA[4] = 1;
					optionCountsA[5] = 1;
					optionCountsA[6] = 1;
					optionCountsA[7] = 1;
					optionCountsA[9] = 1;
					optionCountsA[8] = 1;
					optionCountsA[10] = 1;
					optionCountsA[11] = 1;
					optionCountsA[13] = 1;
					optionCountsA[12] = 1;
				}
			}

			// A full or partial repaint is pending here; on other frames only a small clip box is
			// refreshed.
			if (redrawAll || dirtyRegions[0]) {
				// First frame: enter the menu for the active layout, put the cursor on row 0 at
				// the top of the window and load text bank 0.
				if (firstFrame) {
					if (IgpPanel.useAltLayout)
						enterMenu(28);
					else enterMenu(0);
					cursorPos[0] = 0;
					rowHeight = 128;
					setCursorOrigin(64, 28);
					Engine.showText("/TEXT", 0);
					scrollOffset = 0;
				}
				// A full repaint clips to the whole 128 by 116 area; a partial one clips to the
				// list band from y 24, 86 pixels high.
				if (redrawAll) {
					clipX = 0;
					clipY = 0;
					clipW = 128;
					clipH = 116;
				} else if (dirtyRegions[0]) {
					clipX = 0;
					clipY = 24;
					clipW = 128;
					clipH = 86;
				}
				buttonSprites[0].selectItem(0);

			} else {
				// Otherwise only a 20 by 8 box at x 2 is refreshed, and it moves with the scroll:
				// clipY is 76 at scroll 0 and 62 at scroll 1.
				clipX = 2;
				clipY = 76 - 14 * scrollOffset;
				clipW = 20;
				clipH = 8;
			}
			// This clip stays in force for every draw until it is reset to the full area after
			// input handling.
			Engine.graphics.setClip(clipX, clipY, clipW, clipH);

			moveCursor(cursorX, 28 + cursorPos[0] * 14);

			refreshScreen();
			// Selector y relative to the visible window: cursor 6 at scroll 2 gives 28 + 4 * 14 =
			// 84.
			cursorY2 = 28 + (cursorPos[0] - scrollOffset) * 14;
			drawBackground(cursorY2, 9, 14);

			drawScrollList(menuItems, cursorPos[0], 34, 14);

			if (redrawAll)
				drawHeader();

			if (redrawAll)
				drawMenuRow(116);

			if (redrawAll || dirtyRegions[0]) {
				drawSelector(cursorX, cursorY2);
			}

			if (redrawAll)
				drawFrameIcons(2);

			// A full repaint starts rowHeight at 128 and shrinks it to two thirds each frame (128,
			// 85, 56, 37, 24, 16, 10, 6, 4, 2, 1, 0). After eleven frames it reaches 0 and the
			// repaint flags clear. A partial repaint zeroes rowHeight first, so it finishes in one
			// frame.
			if (redrawAll || dirtyRegions[0]) {
				if (dirtyRegions[0]) rowHeight = 0;
				rowHeight = rowHeight * 2 / 3;
				if (rowHeight <= 0) {
					redrawAll = false;
					dirtyRegions[0] = false;
				}
			}

			if (handleCursorInput(0, menuItems.length, true, false)) {
				// Row 1 copies the profile name onto the player before navigating, when a player
				// exists.
				if (cursorPos[0] == 1 && player != null) {
					player.name = currentProfileName;
				}
				navigate(cursorPos[0], true);
			}

			Engine.graphics.setClip(0, 0, 128, 116);

			// scroll the visible window of five rows
			if (Engine.isKeyDown(1)) {
				if (scrollOffset > 0 && (cursorPos[0] - scrollOffset) == -1) {
					scrollOffset--;
				}
			} else if (Engine.isKeyDown(2) && scrollOffset < menuItems.length - 5 && (cursorPos[0] - scrollOffset) >= 5) {
				scrollOffset++;
			}

			// The arrow animation steps once every fourth frame and wraps at the frame count of
			// item 0 of sprite 11.
			int frameCount = sprites[11].getItemWidth(0);
			if (Engine.frame % 4 == 0) {
				animFrame3 = (animFrame3 + 1) % frameCount;
			}

			// The up arrow shows whenever the window is not at the top, and the down arrow
			// whenever it is not at its last position, length minus 5.
			if (scrollOffset != 0) { //scroll up arrow
				sprites[11].draw(Engine.graphics, 0, animFrame3, 60, 24, 4);
			}
			if (scrollOffset != menuItems.length - 5) { //scroll down arrow
				sprites[11].draw(Engine.graphics, 0, animFrame3, 60, 108, 5);
			}
			break;
		}
		case 15: {
			// Yes/no dialog in cursor slot 1; a made choice is passed to navigate as the answer
			// index.
			if (dirty || redrawAll) {
				cursorPos[1] = 0;
				Engine.graphics.setColor(0);
				fillClippedRect(0, 0, 128, 116);
			}
			drawFrameIcons(3);

			if (updateOptionMenu(1, 72, 69, 68, true)) navigate(cursorPos[1], true);

			break;
		}
		case 16: {
			drawOptionsMenu();
			break;
		}
		case 17: {
			// Cursor 0 is reset only on the first frame, so returning here keeps the last label.
			if (redrawAll) {
				if (firstFrame)
					cursorPos[0] = 0;
				redrawAll = false;
				dirtyRegions[0] = false;
			}
			Engine.graphics.setColor(0);
			fillClippedRect(0, 0, 128, 116);
			drawHeader();
			drawFooter(19);
			drawMenuRow(4);
			int label = menuIcons[cursorPos[0]];
			buttonSprites[0].selectItem(0);
			drawMenuTitle();

			drawFrameIcons(1);
			buttonSprites[0].selectItem(0);
			drawTextId(label, 0, 64, 23, 17);

			int frameCount = sprites[11].getItemWidth(0);
			if (Engine.frame % 4 == 0) {
				animFrame3 = (animFrame3 + 1) % frameCount;
			}
			int labelWidth = getTextWidth(Engine.getString(label), 0);
			// Arrows sit 10 pixels outside the centred label: a 40 pixel wide label gives x 34 and
			// 94.
			int leftArrowX = 64 - (labelWidth >> 1) - 10; //arrow positions around the label
			int rightArrowX = 64 + (labelWidth >> 1) + 10;
			sprites[11].draw(Engine.graphics, 0, animFrame3, leftArrowX, 23, 0);
			sprites[11].draw(Engine.graphics, 0, animFrame3, rightArrowX, 23, 1);
			// Left steps back and wraps from 0 to 3, and right steps forward and wraps from 4 to
			// 0, matching the four menuIcons entries.
			if (Engine.axes[3] < 0) {
				cursorPos[0]--;
				if (cursorPos[0] < 0) {
					cursorPos[0] = 3;
				}
			}
			if (Engine.axes[4] < 0) {
				cursorPos[0]++;
				if (cursorPos[0] == 4) {
					cursorPos[0] = 0;
				}
			}
			if (Engine.isKeyDown(19)) goBack();

			break;
		}
		case 18: {
			openMissionMenu();
			break;
		}
		case 23: {
			// Race setup: three laps, menu music requested on return, and load counters zeroed
			// before screen 24 loads.
			playMenuMusic = true;
			carLocked = false;
			charBuf[2] = 0;
			maxLaps = 3;
			clearAndDrawHeader();
			loadIndex = 0;
			loadStep = 0;
			setScreen(24);
			break;
		}
		case 24: {
			if (dirty) Engine.releaseMemory();
			if (subStep == 0) {

				// If titleImage is still loaded, the first sub-steps are skipped. Otherwise
				// loadIndex walks 0 to 3, one step per frame, opening package /7 at 0, and at 3
				// subStep moves on to the load phase.
				if (loadIndex == 0 && titleImage != null) {
					loadIndex = 3;
				}
				if (loadIndex == 0) {
					Engine.openPackage("/7");
					loadIndex++;
				} else if (loadIndex == 1) {
					loadIndex++;
				} else if (loadIndex == 2) {
					loadIndex++;
				} else if (loadIndex == 3) {
					subStep++;
					loadIndex = 0;
				}
				loadStep = 0;

				resetView();
				clearAndDrawHeader();

			} else {
				// On the first load-phase frame the three menu images are dropped and memory
				// released before anything else loads.
				if (redrawAll) {
					titleImage = null;
					buttonImage = null;
					menuImage = null;

					Engine.releaseMemory();
					clearAndDrawHeader();
					redrawAll = false;
				}
				drawProgressBar(10, 110, loadStep, 32, false);

				// runLoadStep reports completion after its steps, shown on a bar out of 32. The
				// package opened in the first phase is closed here, before the selection menu
				// opens.
				if (runLoadStep()) {
					heroImage = null;

					Engine.closePackage();
					openSelectMenu();
				}
			}

			break;
		}
		case 25: {
			// Opens the menu panel on the first frame, then on the next releases everything and
			// enters screen 10 with parameter 14.
			if (subStep == 0) {
				openMenuPanel();
			}

			clearScreen();
			if (subStep == 1) {
				releaseAll();
				setScreenAndParam(10, 14);
				Engine.releaseMemory();
			} else {
				subStep++;
			}

			break;
		}
		case 26: {
			// Resumes the screen saved when the pause began; a dirty frame sends play back to the
			// pause menu instead.
			if (dirty) {
				setScreen(27);
			} else {
				setScreen(returnScreen);
			}
			break;
		}
		case 27: {
			//pause menu
			if (dirty) {
				// A dirty frame redraws the race scene behind the menu before the rows are drawn.
				drawScene();
				updateRows(512);
			}
			if (blinkTick == 1L) {
				resetScene();
			}
			if (redrawAll) {
				buttonSprites[0].selectItem(0);
				cursorPos[0] = 0;
				drawScene();
				Engine.showText("/TEXT", 1);
				updateRows(512);
			}

			Engine.setDrawColor(0);
			if (redrawAll || dirtyRegions[0]) {
				fillClippedRect(0, 0, 128, 116);
			}

			buttonSprites[0].selectItem(0);
			// Centres the seven 14-pixel rows in the 116-pixel height: 116 - 98 = 18, shifted
			// right gives 9, and the extra 5 gives 14, so rows sit at y 14, 28, ... up to 98.
			int sy = (116 - 14 * pauseMenuItems.length >> 1) - 1 + 1;
			sy += 5;

			buttonSprites[0].selectItem(0);

			if (dirtyRegions[0] || redrawAll) {
				for (int row = 0; row < pauseMenuItems.length; row++) {
					buttonSprites[0].selectItem(0);
					// The selected row gets the cursor image and the highlighted text style, which
					// is reset at the start of the next row.
					if (row == cursorPos[0]) {
						drawCursorImage(64, sy + 14 * row - 2, true);
						buttonSprites[0].selectItem(1);
					}

					// on/off suffix for the toggle rows
					int stateLabel = -1;
					if (row == 2)
						stateLabel = soundEnabled ? 14 : 10;
					if (row == 3)
						stateLabel = vibrationEnabled ? 14 : 10;

					if (stateLabel == -1)
						drawTextId(pauseMenuItems[row], 0, 64, sy + 14 * row, 3);
					else drawText(Engine.getString(pauseMenuItems[row]) + Engine.getString(stateLabel), 0, 64, sy + 14 * row, 3);
				}
			}

			if (redrawAll || dirtyRegions[0]) {
				drawIconSet(3, true);
			}
			if (redrawAll || dirtyRegions[0]) {
				redrawAll = false;
				dirtyRegions[0] = false;
			}
			// Rows 1, 5 and 6 all open the confirmation screen 28, which tells them apart through
			// cursorPos[0]. Rows 2 and 3 toggle in place and mark the list for repaint, so the
			// suffix updates.
			if (handleCursorInput(0, pauseMenuItems.length, true, true)) {
				switch (cursorPos[0]) {
					case 0: {
						setScreen(26);
						break;
					}
					case 1: {
						setScreen(28);
						break;
					}
					case 2: {
						// toggleOption's result decides whether the list repaints; the sample
						// sound confirms the new setting only when sound ends up on.
						dirtyRegions[0] = toggleOption(0);
						if (soundEnabled)
							playSound(3);
						break;
					}
					case 3: {
						dirtyRegions[0] = true;
						vibrationEnabled = !vibrationEnabled;
						if (vibrationEnabled)
							Engine.playEffect(409);
						break;
					}
					case 4: {
						setScreen(30);
						break;
					}
					case 5: {
						setScreen(28);
						break;
					}
					case 6: {
						setScreen(28);
						break;
					}
					default:
						break;
				}
			}
			// Key 19 resumes like row 0 and also puts the cursor back on row 0 for the next pause.
			if (Engine.isKeyDown(19)) {
				setScreen(26);
				cursorPos[0] = 0;
				break;
			}
			Engine.releaseMemory();
			break;
		}
		case 28: {
			// Confirmation in cursor slot 1. The action taken comes from the pause row still in
			// cursorPos[0].
			if (dirty) {
				cursorPos[1] = 0;
				Engine.setDrawColor(0);
				fillClippedRect(0, 0, 128, 116);
			}

			Engine.setDrawColor(0);
			fillClippedRect(0, 0, 128, 116);
			// Answer 1 carries out the action and clears raceOver; any other answer returns to the
			// pause menu.
			if (updateOptionMenu(1, 15, 17, 16, true)) {
				if (cursorPos[1] == 1) {
					raceOver = false;
					if (gameMode == 3) stageProgress = 0;
					// Row 5 frees everything and returns through screen 10 with parameter 14, row
					// 6 goes to the exit screen 0, and row 1 clears the column and rank and
					// reopens race selection.
					if (cursorPos[0] == 5) {
						Engine.releaseMemory();

						Engine.graphics.setColor(0);
						fillClippedRect(0, 0, 128, 116);

						releaseAll();
						openMenuPanel();
						setScreenAndParam(10, 14);

					} else if (cursorPos[0] == 6) {
						setScreen(0);
					} else if (cursorPos[0] == 1) {
						columnIndex = 0;
						player.rank = 0;

						openSelectMenu();
						cursorPos[0] = 0;
					} else if (cursorPos[0] == 2) {
					}

				} else setScreen(27);
			}
			break;
		}
		case 29: {
			if (dirty) cursorPos[1] = 0;
			if (redrawAll) drawScene();

			// Answer 1 reopens the selection menu; the other answer leaves through screen 25.
			if (updateOptionMenu(1, 38, 17, 16, true)) {
				if (cursorPos[1] == 1) {
					openSelectMenu();
				} else {
					setScreen(25);
				}
			}
			break;
		}
		case 30: {
			// On entry the answer starts at 0 and slot 1 of dirtyRegions is flagged.
			if (redrawAll) {
				if (firstFrame) cursorPos[1] = 0;

				dirtyRegions[1] = true;
				redrawAll = false;
			}
			Engine.setDrawColor(0);
			fillClippedRect(0, 0, 128, 116);

			drawTextId(56, 0, 64, 64, 3);
			drawFrameIcons(1);

			if (Engine.axes[3] < 0 || Engine.axes[4] < 0) { // left or right
				// Subtracting from 1 flips the answer between 0 and 1, so either direction toggles
				// it.
				cursorPos[1] = 1 - cursorPos[1];
				dirtyRegions[1] = true;
			}

			if (Engine.isKeyDown(19)) returnToPreviousScreen();

			break;
		}
		case 32: {
			// Sets up a new game in mode 0; firstLaunch later makes the mode 0 results pick the
			// next car once.
			gameMode = 0;
			roundCount = 7;
			startMode = 1;
			firstLaunch = true;
			navigate(0, false);

			break;
		}
		case 33:
		case 39: {
			// The cursor resets on the first frame only. The rows are prepared once per redraw,
			// and the label list then scrolls every frame.
			if (redrawAll) {
				if (redrawAll) {
					if (firstFrame) cursorPos[0] = 0;
					dirtyRegions[0] = true;
				}

				prepareRows();
				updateRows(81);
				buttonSprites[0].selectItem(0);
				menuShown = true;
				redrawAll = false;
			}
			drawScrollingLabels(autoSpeedItems, true);

			if (handleCursorInput(0, autoSpeedItems.length, false, true)) {
				// Any row other than 0 turns autoSpeed on.
				autoSpeed = (cursorPos[0] != 0);
				navigate(cursorPos[0], true);
			}
			if (Engine.isKeyDown(19)) goBack();

			break;
		}
		case 36: {
			// Static page: drawn only on a full or partial repaint, then the flags clear so later
			// frames just wait for a selection.
			if (redrawAll || dirtyRegions[0]) {

				Engine.graphics.setColor(0);
				fillClippedRect(0, 0, 128, 116);

				updateRows(1);
				buttonSprites[0].selectItem(0);
				drawTextId(93, 0, 64, 10, 17);

				drawLabelRow(64, 34);

				// Text rows are spaced one line height plus 8 pixels apart.
				int rowY = 0 + (TextMetrics.lineHeight + 8);
				drawTextId(76, 0, 6, rowY, 20);

				drawTextId(94, 0, 6, rowY + (TextMetrics.lineHeight + 8), 20);

				drawTextId(73, 0, 64, 174, 17);
				int bottomY = 174 + (TextMetrics.lineHeight + 2);
				buttonSprites[0].selectItem(0);

				drawTextId(74, 0, 46, bottomY, 24);

				buttonSprites[0].selectItem(0);

				drawTextId(75, 0, 46, bottomY + (TextMetrics.lineHeight + 2), 24);

				// charBuf[0] picks the track whose sprite index is looked up in trackSprites.
				sprites[trackSprites[charBuf[0]]].drawAt(Engine.graphics, 1, 108, 86, 0);

				menuShown = true;
				dirtyRegions[0] = false;
				redrawAll = false;
			}

			if (Engine.getSelection() != -1) {
				setScreen(14);
			}
			break;
		}
		case 37: {
			if (redrawAll) {
				if (redrawAll && firstFrame) {
					// On the first frame the cursor starts on row 0 when sound is on, else row 1,
					// matching the rule below.
					cursorPos[0] = soundEnabled ? 0 : 1;
				}

				prepareRows();
				buttonSprites[0].selectItem(1);
				drawTextId(77, 0, 64, 7, 17);

				redrawAll = false;
			}
			drawScrollingLabels(difficultyItems, true);

			if (handleCursorInput(0, difficultyItems.length, false, true)) {
				// Row 0 turns sound on; any other row turns it off.
				soundEnabled = (cursorPos[0] == 0);
				goBack();
			}
			if (Engine.isKeyDown(19)) goBack();
			break;
		}
		case 40: {
			// Confirming answer 1 resets the options, rebuilds the header and saves; either answer
			// then returns to screen 16.
			if (dirty) {
				cursorPos[2] = 0;
			}

			if (updateOptionMenu(2, 72, 69, 68, true)) {
				if (cursorPos[2] == 1) {
					resetOptions();
					prepareHeader();
					saveRms();
				}
				setScreen(16);
			}
			break;
		}
		case 45:
		case 65: {
			// Evaluated as (showClassMenu && gameMode == 0) || gameMode == 1, so mode 1 always
			// starts class selection.
			if (showClassMenu && gameMode == 0 || gameMode == 1) {
				startClassSelect();
			} else {
				setScreen(60);
			}
			break;
		}

		case 46: {
			// lastSavedValue2 is the row that screens 64, 66 and 67 restore into cursorPos[0] on
			// redraw.
			lastSavedValue2 = 1;
			startClassSelect();
			gameMode = 2;
			break;
		}
		case 49: {
			handleAbout();
			break;
		}
		case 54: {
			//race loop
			Racer.raceFlag = 1;
			// blinkTick stays 0 until the race ends, so the frame the race ends is the only one
			// with raceOver set and blinkTick 0. The distance is therefore added exactly once.
			if (!raceOver)
				blinkTick = 0L;
			raceOver = raceOver || (player.lap > maxLaps);
			if (raceOver && blinkTick == 0L) {
				// Segments covered: lap 4, 50 segments per lap, segment 3 gives 3 * 50 + 3 = 153.
				distanceTotal += (player.lap - 1) * segmentCount + player.segment;
			}
			// After a lap pass, time runs at a third of normal speed (a step of 300 becomes 100)
			// until lapPassCount is used up or the race ends; then a full redraw is requested.
			if (lapPassCount > 0) {
				lapPassCount -= frameStep;
				if (lapPassCount > 0 && !raceOver) {
					frameStep /= 3;
					canRotate = true;
				} else {
					lapPassCount = 0;
					redrawAll = true;
					canRotate = false;
				}
			}
			if (!raceOver) {
				// Lap and total times only grow while racing.
				lapPassCounts[player.lap] += Engine.frameDelta;
				totalTime += Engine.frameDelta;
			} else {
				redrawAll = true;
			}

			// The race state advances before the scene is drawn, so the frame shows the updated
			// positions.
			updateRace(frameStep);
			updateSpeed();
			updateClouds();
			drawScene();

			if (fogFactor == 1) updateParticles();
			if (Racer.stage != 5) {
				drawHud();
			} else {
				drawCinematic(20);
				drawFrameIcons(2);
			}
			if (cheatMode) {
				// Holding key 9 ends the race with the player first: the player swaps with
				// cars[0], and the displaced car takes the player's old index as its rank. Key 7
				// does the same with the last slot.
				if (Engine.isHeld(9)) { //finish first
					raceOver = true;
					for (int slot = 0; slot < cars.length; slot++) {
						if (cars[slot] == player) {
							Racer swapped = cars[0];
							cars[0] = cars[slot];
							cars[slot] = swapped;
							swapped.rank = slot;
						}
					}
					player.rank = 0;
				}

				if (Engine.isHeld(7)) { //finish last
					raceOver = true;
					for (int slot = 0; slot < cars.length; slot++) {
						if (cars[slot] == player) {
							Racer swapped = cars[cars.length - 1];
							cars[cars.length - 1] = cars[slot];
							cars[slot] = swapped;
							swapped.rank = slot;
						}
					}
					player.rank = cars.length - 1;
				}
			}

			if (raceOver) {

				// Race data is released and results prepared on the first finished frame, while
				// sound slot 9 is still empty; slots 11, 12, 9 and 3 are loaded from package /5.
				if (gameMode != 3 && soundSlots[9] == null) {
					releaseRaceData();
					prepareResults();

					Engine.openPackage("/5");
					loadSoundSlot(11);
					loadSoundSlot(12);
					loadSoundSlot(9);
					loadSoundSlot(3);
					Engine.closePackage();
				}

				// Blacks out the top 30 rows and the bottom strip from y 102, leaving the race
				// view between them for the results text.
				Engine.graphics.setColor(0);
				fillClippedRect(0, 0, 128, 30);
				fillClippedRect(0, 102, 128, 14);

				// The finish sound depends on mode: mode 1 plays sound 11 only for rank 0, mode 0
				// for ranks 0 to 2, and sound 12 otherwise; mode 2 plays neither.
				if (gameMode != 3 && !resultShown && columnIndex == 0) {
					drawResultHeader(21);
					if ((player.finished > 0 || dirty) && gameMode != 2) {
						if (gameMode == 1) {
							playSound(player.rank == 0 ? 11 : 12);
						}
						if (gameMode == 0) {
							playSound(player.rank < 3 ? 11 : 12);
						}
					}
				}

				// Waits for any of the fourteen keys before showing the results table.
				if (player.finished == 0 && gameMode != 3 && !resultShown) {
					if (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5) || Engine.isKeyDown(7) || Engine.isKeyDown(4)
							|| Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2)) {
						resultShown = true;

						// In mode 2 the key leads straight back to the menu, with load counters
						// reset and resources freed.
						if (gameMode == 2 && player.finished == 0) {
							//quit race session
							loadStep = 0;
							loadIndex = 0;
							columnIndex = 0;
							resetScene();
							releaseAll();
							Engine.releaseMemory();

							Engine.graphics.setColor(0);
							fillClippedRect(0, 0, 128, 116);
							openMenuPanel();
							setScreenAndParam(10, 14);
						}
						// Returning here skips the end-of-frame bookkeeping for this frame.
						return;
					}
					// Prompt blinks: shown for 10 frames, hidden for the next 10.
					if (blinkTick % 20L < 10L) {
						buttonSprites[0].selectItem(0);
						drawTextId(70, 0, 64, 106, 17);
					}
				}

				if (gameMode == 1 && player.finished == 0 && resultShown) {
					playSound(9);

					columnIndex = 0;
					Racer.clearRaceState();

					int rowY = 20;
					Engine.graphics.setColor(0);
					fillClippedRect(0, 0, 128, 30);

					loadIndex = 0;

					drawImageRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, 6, 20);
					drawImageRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, arrowImage.getWidth(), 6, 20);

					buttonSprites[0].selectItem(1);
					drawTextId(68, 0, 64, 10, 17);
					drawTextId(66, 0, 10, 24, 20);
					drawTextId(67, 0, 95, 24, 20);
					rowY += 12;
					buttonSprites[0].selectItem(0);

					// Draws the first eight entries; the player's row switches to highlighted text
					// and back.
					for (int slot = 0; slot < 8; slot++) {
						if (carNames[slot].equals(player.name)) {
							buttonSprites[0].selectItem(1);
						}
						drawText(carNames[slot], 0, 5, rowY, 20);
						drawNumber(carRanks[slot], 0, 90, rowY, 20);
						rowY += 8;

						if (carNames[slot].equals(player.name)) {
							buttonSprites[0].selectItem(0);
						}
					}

					// In mode 1 the player earns a car only at rank 1 while a pick is pending; any
					// other rank clears carSelected and records the rank.
					for (int slot = 0; slot < carNames.length; slot++) {
						if (carNames[slot].equals(player.name) && carRanks[slot] == 1 && pendingCarPick) {
							carSelected = true;
						} else if (carNames[slot].equals(player.name) && carRanks[slot] != 1 && pendingCarPick) {
							carSelected = false;
							pendingCarPick = true;
							currentRank = carRanks[slot];
						}
					}

					if (blinkTick % 20L < 10L) {
						buttonSprites[0].selectItem(0);
						drawTextId(70, 0, 64, 106, 17);
					} else {
						Engine.graphics.setColor(0);
						fillClippedRect(0, 102, 128, 14);
					}

					// The car is picked once; clearing pendingCarPick stops a new pick on later
					// frames.
					if (carSelected && pendingCarPick) {
						selectedIndex = Racer.pickCar();
						pendingCarPick = false;
					}

					// On a key press the outcome sets resultType: 0 when a car was picked and
					// awarded, 2 when selected but none was available, 3 when not selected. The
					// last branch only runs when no car index exists; it returns to the menu.
					if (selectedIndex != -1 && carSelected && (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5) || Engine.isKeyDown(7)
							|| Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2))) {
						Engine.graphics.setColor(0);
						fillClippedRect(0, 0, 128, 116);
						releaseAll();
						Engine.openPackage("/7");
						loadImageResource(32);
						arrowImage2 = loadImageResource(30);
						Engine.closePackage();
						Engine.closePackage();
						Engine.resetKeys();
						resetScene();
						resultType = 0;
						setScreen(63);
					} else if (!carSelected && selectedIndex != -1 && (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5)
							|| Engine.isKeyDown(7) || Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2))) {
						releaseAll();
						Engine.resetKeys();
						resultType = 3;
						resetScene();
						Engine.graphics.setColor(0);
						fillClippedRect(0, 0, 128, 116);
						openMenuPanel();
						setScreenAndParam(10, 14);
					} else if (selectedIndex == -1 && carSelected && (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5)
							|| Engine.isKeyDown(7) || Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2))) {
						releaseAll();
						Engine.graphics.setColor(0);
						Engine.openPackage("/7");
						fillClippedRect(0, 0, 128, 116);
						loadImageResource(32);
						arrowImage2 = loadImageResource(30);
						Engine.closePackage();
						Engine.resetKeys();
						resultType = 2;
						resetScene();
						setScreen(63);
					} else if (!carSelected && selectedIndex == -1 && (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5)
							|| Engine.isKeyDown(7) || Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2))) {
						releaseAll();
						Engine.resetKeys();
						resultType = 3;
						resetScene();
						Engine.graphics.setColor(0);
						fillClippedRect(0, 0, 128, 116);
						openMenuPanel();
						setScreenAndParam(10, 14);
					} else if (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5) || Engine.isKeyDown(7) || Engine.isKeyDown(4)
							|| Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2)) {
						resetScene();
						releaseAll();
						Engine.releaseMemory();
						Engine.graphics.setColor(0);
						fillClippedRect(0, 0, 128, 116);
						openMenuPanel();
						setScreenAndParam(10, 14);
						break;
					}
				} else if (gameMode == 0 && player.finished == 0 && resultShown) {

					playSound(9);

					stageProgress = 0;

					// allTracksDone is worked out before the current track at charIndex is marked,
					// so it reflects the tracks cleared before this race.
					allTracksDone = true;
					for (int slot = 0; slot < levelCleared.length; slot++) {
						if (!levelCleared[slot]) {
							allTracksDone = false;
						}
					}
					columnIndex = 0;
					levelCleared[charIndex] = true;

					// On the first race of a new game the next car is chosen once and firstLaunch
					// cleared.
					if (firstLaunch) {
						Racer.clearRaceState();
						Racer.prepare();
						selectedIndex = Racer.nextCar();
						firstLaunch = false;
					}

					int rowY = 20;
					Engine.graphics.setColor(0);
					fillClippedRect(0, 0, 128, 30);

					loadIndex = 0;

					drawImageRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, 6, 20);
					drawImageRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, arrowImage.getWidth(), 6, 20);

					buttonSprites[0].selectItem(1);
					drawTextId(68, 0, 64, 10, 17);
					drawTextId(67, 0, 5, 24, 20);
					drawTextId(66, 0, 46, 24, 20);
					drawTextId(69, 0, 100, 24, 20);
					rowY += 12;
					buttonSprites[0].selectItem(0);

					for (int slot = 0; slot < 8; slot++) {
						if (carNames[slot].equals(player.name)) {
							buttonSprites[0].selectItem(1);
						}
						drawNumber(carRanks[slot], 0, 25, rowY, 24);

						drawText(carNames[slot], 0, 30, rowY, 20);

						buttonSprites[0].selectItem(1);
						drawText(Integer.toString(carPrices[slot]), 0, 127, rowY, 24);
						buttonSprites[0].selectItem(0);

						rowY += 8;

						if (carNames[slot].equals(player.name)) {
							buttonSprites[0].selectItem(0);
						}
					}

					// Ranks 1 to 3 earn the car and ranks 4 and up do not; rank 0 leaves
					// carSelected unchanged.
					for (int slot = 0; slot < carNames.length; slot++) {
						if (carNames[slot].equals(player.name) && carRanks[slot] >= 1 && carRanks[slot] <= 3) {
							carSelected = true;
							currentRank = carRanks[slot];
						} else if (carNames[slot].equals(player.name) && carRanks[slot] >= 4) {
							carSelected = false;
							currentRank = carRanks[slot];
						}
					}

					if (blinkTick % 20L < 10L) {
						buttonSprites[0].selectItem(0);
						drawTextId(70, 0, 64, 106, 17);
					}

					// With tracks still left, a key press awards the car by setting its cellStates
					// entry and shows results type 0, or type 1 when no car index was chosen.
					if (selectedIndex != -1 && !allTracksDone && carSelected && (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5)
							|| Engine.isKeyDown(7) || Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2))) {
						releaseAll();

						cellStates[selectedIndex] = 1;

						Engine.graphics.setColor(0);
						fillClippedRect(0, 0, 128, 116);
						Engine.openPackage("/7");
						loadImageResource(32);
						loadImageResource(33);
						arrowImage2 = loadImageResource(30);
						Engine.closePackage();
						drawFooter(19);
						Engine.closePackage();
						Engine.resetKeys();
						resultType = 0;
						resetScene();
						setScreen(63);

					} else if (selectedIndex == -1 && carSelected && !allTracksDone && (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18)
							|| Engine.isKeyDown(5) || Engine.isKeyDown(7) || Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1)
							|| Engine.isKeyDown(2))) {
						releaseAll();
						Engine.graphics.setColor(0);
						Engine.openPackage("/7");
						fillClippedRect(0, 0, 128, 116);

						loadImageResource(32);
						loadImageResource(33);
						arrowImage2 = loadImageResource(30);

						drawFooter(19);
						Engine.closePackage();
						Engine.resetKeys();
						resultType = 1;
						resetScene();
						setScreen(63);
					}

					// Once every track is cleared, a key press awards any chosen car and starts
					// the next stage, showing results type 2 if Racer.hasNextStage and type 3 if
					// not. Both reset the track index and show the class menu next.
					if (allTracksDone) {
						if (Racer.hasNextStage() && (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5) || Engine.isKeyDown(7)
								|| Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2))) {

							if (selectedIndex != -1 && carSelected) {
								cellStates[selectedIndex] = 1;
							}
							resetScene();
							Engine.graphics.setColor(0);
							fillClippedRect(0, 0, 128, 116);
							Racer.startNext();

							releaseAll();
							Engine.openPackage("/7");
							loadImageResource(43);
							arrowImage2 = loadImageResource(30);
							Engine.closePackage();

							charIndex = 0;
							showClassMenu = true;

							Engine.closePackage();
							Engine.resetKeys();
							resultType = 2;
							resetScene();
							setScreen(63);

						} else if (!Racer.hasNextStage() && (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5)
								|| Engine.isKeyDown(7) || Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2))) {
							if (selectedIndex != -1 && carSelected) {
								cellStates[selectedIndex] = 1;
							}

							Racer.startNext();
							releaseAll();
							Engine.graphics.setColor(0);
							Engine.openPackage("/7");
							fillClippedRect(0, 0, 128, 116);

							loadImageResource(44);
							arrowImage2 = loadImageResource(30);
							charIndex = 0;
							showClassMenu = true;

							Engine.closePackage();
							Engine.resetKeys();
							resultType = 3;
							resetScene();
							setScreen(63);
						}
					} else if (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5) || Engine.isKeyDown(7) || Engine.isKeyDown(4)
							|| Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2)) {
						resetScene();
						releaseAll();
						Engine.releaseMemory();
						Engine.graphics.setColor(0);
						fillClippedRect(0, 0, 128, 116);

						openMenuPanel();
						setScreenAndParam(10, 32);
						break;
					}
				} else if (gameMode == 3 && player.finished == 0) {

					columnIndex = 0;
					// Results for mode 3; a key press asks to resume with lockCount one below
					// stageProgress and switches to mode 0 before reopening selection.
					drawTimeTrialResult();
					if (player.finished == 0 && (Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5) || Engine.isKeyDown(7)
							|| Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2))) {

						resumeRequested = true;
						lockCount = stageProgress - 1;
						gameMode = 0;
						openSelectMenu();
						break;
					}
				}
			}
			// Drops any full-redraw request made this frame once the results are drawn.
			redrawAll = false;

			break;
		}
		case 56: {
			//race intro and countdown
			if (introPhase >= 1) introTimer += frameStep;
			Racer.advance(frameStep);

			int frameIndex = -1;
			switch (introPhase) {
			case 0: {
				Racer.animStep = 201;
				sprites[1].drawAt(Engine.graphics, 10, 0, 0, 0);
				introSpeed = 8192000;
				introTimer = 0;
				player.finished = 0;
				player.speedScale = 0;
				Racer.raceFlag = 1;

				introPhase++;

				// Starts the camera behind the car. Angles run 0 to 1023 within a segment, so a
				// negative difference borrows a segment: angle 100 with target 300 gives 824 on
				// the previous segment, wrapping from 0 to the last segment.
				introSegment = player.segment;
				introAngle = player.angle - cameraTarget;
				if (introAngle < 0) {
					introAngle += 1024;
					introSegment--;
					if (introSegment < 0) introSegment += segmentCount;
				}
				cameraHeight = 841;
				ammo = 0;
				levelSpriteA = player.heading;
				cloudTimer = horizonTop;
				Racer.spinState = 0;
				drawScene();
				break;
			}
			case 1: {
				// The camera drops 5 units per frame from 841 until it reaches minCameraHeight,
				// then the countdown phases begin.
				cameraHeight -= 5;
				int pathOffset = pathBase + (curveDeltas[player.segment] * player.angle >> 10) - (frameTimer << 1);
				int oldRotation = rotation;
				rotation = Engine.sinDeg(pathOffset) % 360 * angleScale;

				// weighted average of the upcoming segment heights
				int weighted = 0;
				int weights = 0;
				int factor = Engine.getIndexOf(burnTimer);
				for (int step = 0; step < 5; step++) {
					weighted += Engine.mulFixed(Engine.toFixed(heightTable[(introSegment + 5 - step) % segmentCount]), factor) * (step + 1);
					weights += step + 1;
				}
				int pitch = Engine.fromFixed(weighted / weights);

				camY = heightOffsets[5] - burnTimer - pitch + baseY;
				// Shift binds weaker than subtraction, so the background moves by half the change
				// in rotation.
				bgOffset += rotation - oldRotation >> 1;

				blinkTimer2 = camY + carOffset;
				if (cameraHeight < minCameraHeight) cameraHeight = minCameraHeight;
				player.tilt = 0;

				if (cameraHeight <= minCameraHeight) {
					introTimer = 0;
					introPhase++;
					Racer.raceFlag = 1;
				}
				break;
			}
			case 2: {
				// Slides the countdown sprite down to y 30 in steps of 20 and holds it until the
				// timer passes 4096.
				frameIndex = 0;
				introY += 20;
				if (introY > 30) introY = 30;
				if (introTimer > 4096) {
					introTimer = 0;
					introPhase++;
				}
				break;
			}
			// Odd phases 3 to 9 show a frame and text until the timer passes 3276; each following
			// even phase lasts one frame. Phase 9 jumps by 2, to 11.
			case 3: {
				drawTextId(58, 0, 64, 58, 17);
				frameIndex = 1;
				if (introTimer > 3276) {
					introTimer = 0;
					introPhase++;
				}
				break;
			}
			case 4: {
				frameIndex = 1;
				introPhase++;
				break;
			}
			case 5: {
				drawTextId(58, 0, 64, 58, 17);
				frameIndex = 2;
				if (introTimer > 3276) {
					introTimer = 0;
					introPhase++;
				}
				break;
			}
			case 6: {
				frameIndex = 2;
				introPhase++;
				break;
			}
			case 7: {
				drawTextId(58, 0, 64, 58, 17);
				frameIndex = 3;
				if (introTimer > 3276) {
					introTimer = 0;
					introPhase++;
				}
				break;
			}
			case 8: {
				frameIndex = 3;
				introPhase++;
				break;
			}
			case 9: {
				drawTextId(58, 0, 64, 58, 17);
				frameIndex = 4;
				if (introTimer > 3276) {
					introTimer = 0;
					introPhase += 2;
				}
				break;
			}
			case 10: {
				drawTextId(58, 0, 64, 58, 17);
				cameraHeight = minCameraHeight;
				frameIndex = 6;
				if (introTimer > 3276) {
					introTimer = 0;
					introPhase++;
				}
				break;
			}
			case 11: {
				frameIndex = 6;
				introPhase++;
				break;
			}
			case 12: {
				player.tilt = 1;
				frameIndex = 5;
				if (introTimer > 3276) {
					introTimer = 0;
					introPhase++;
				}
				break;
			}
			case 13: {
				frameIndex = 5;
				introPhase++;
				break;
			}
			case 14: {
				frameIndex = -1;
				setScreen(54);
				dirtyFlags |= 0x80;
				break;
			}
			default:
				break;
			}
			// The timer equals exactly one frameStep only on the first frame after a reset. That
			// frame plays sound 4 entering phases 3, 5, 7 and 9, and sound 5 entering phase 12.
			if (introPhase >= 3 && introPhase <= 9 && introTimer == frameStep && introPhase % 2 == 1) playSound(4);
			if (introPhase == 12 && introTimer == frameStep)
				playSound(5);
			Engine.graphics.setColor(0);
			fillClippedRect(0, 0, 128, 116);

			drawScene();
			if (fogFactor == 1) updateParticles();

			if (frameIndex != -1)
				sprites[10].drawAt(Engine.graphics, frameIndex, 64, introY, 0);

			// A positive axis 5 skips the intro: the camera snaps down, the player is moved on and
			// the race screen 54 starts.
			if (Engine.axes[5] > 0) {
				//skip the intro
				cameraHeight = minCameraHeight;
				player.skipIntro(frameStep);
				introSpeed = interpolate(introSpeed, 77824000, frameStep * 3);
				setScreen(54);
				Engine.resetKeys();
			} else {
				introSpeed = interpolate(introSpeed, 8192000, frameStep * 3);
			}

			// Early phases with introSpeed at or above 73728000 set flag 0x40; all other frames
			// set 0x80.
			if (introPhase < 8 && introSpeed >= 73728000) {
				dirtyFlags |= 0x40;
				break;
			}
			dirtyFlags |= 0x80;
			break;
		}
		case 57: {
			Engine.graphics.setColor(0);
			fillClippedRect(0, 0, 128, 116);
			// After the respawn timer runs out, the player is placed again at the same lap,
			// segment, angle and heading. It is turned by 1024 until hasSolidTile is false, the
			// race locks and state are cleared, and the current screen is reapplied.
			respawnTimer -= frameStep;
			if (respawnTimer < 0) {
				player.place(player.lap, player.segment, player.angle, player.heading, 0);
				while (hasSolidTile()) {
					player.turn(1024);
				}

				Racer.lockA = 0;
				Racer.lockB = 0;
				killCount = 0;

				levelSpriteA = player.heading;

				player.inWorld = false;
				player.inRace = false;
				player.lateral = 0;

				Racer.resetPositions();

				reapplyScreen();
			}
			break;
		}
		case 58: {
			Engine.setDrawColor(0);
			fillClippedRect(0, 0, 128, 116);

			Engine.graphics.setColor(0x0FF00000);
			Engine.drawRawText("To be implemented", 64, 58, 3);
			drawFrameIcons(1);

			if (Engine.isKeyDown(19)) {
				goBack();
			}
			break;
		}
		case 59: {
			pendingCarPick = true;
			gameMode = 1;
			navigate(0, false);
			break;
		}
		case 60: {
			if (bestTime != -1) {
				// The cast keeps only the low 8 bits of bestTime; -1 means no stored track.
				charBuf[0] = (byte) bestTime;
			}

			startRace();
			break;
		}
		case 61: {
			if (redrawAll || dirty) cursorPos[1] = 0;
			Engine.graphics.setColor(0);
			fillClippedRect(0, 0, 128, 116);
			drawFrameIcons(3);

			redrawAll = false;

			if (updateOptionMenu(1, 78, 79, 80, true)) {

				if (cursorPos[1] == 1) {
					//reset all progress
					for (int slot = 0; slot < 9; slot++) {
						bestScores[slot] = 0;
						bestTimes[slot] = 0;
						if (levelCleared != null)
							levelCleared[slot] = false;
					}

					bonusCount = 0;
					brightness = 0;
					maxDelta = 0;
					lastKey = 0;

					if (carRanks != null) {
						for (int slot = 0; slot < carRanks.length; slot++)
							carRanks[slot] = slot;
					}
					if (carSpeeds != null) {
						for (int slot = 0; slot < carSpeeds.length; slot++)
							carSpeeds[slot] = 0;
					}

					if (lapTimes != null) {
						for (int slot = 0; slot < lapTimes.length; slot++)
							lapTimes[slot] = 0;
					}

					initFlags();
					initLapTimes();

					showClassMenu = true;
					bestTime = -1;
					charIndex = 0;

					Engine.releaseMemory();

					// initRms rebuilds the defaults but would overwrite initFlag, so its value is
					// kept and put back before saving.
					boolean savedFlag = initFlag;
					initRms();
					initFlag = savedFlag;

					saveRms();
				}
				reapplyScreen();
			}

			break;
		}
		case 62: {
			if (updateOptionMenu(1, 78, 79, 80, true)) {
				if (cursorPos[1] == 1) {
					// Resets fourteen entries of each car array, so carRanks, carSpeeds and
					// lapTimes need at least fourteen entries.
					for (int slot = 0; slot < 14; slot++) {
						carRanks[slot] = slot;
						carSpeeds[slot] = 0;
						lapTimes[slot] = 0;
					}

					bestTime = -1;
					charIndex = 0;
					levelTimes = Engine.copyTimes(lapTimes);
					Engine.releaseMemory();
				}
				// Either answer re-enters the menu for the active layout, saves and returns to
				// screen 14.
				if (IgpPanel.useAltLayout)
					enterMenu(28);
				else enterMenu(0);

				saveRms();
				setScreen(14);
			}
			break;
		}
		case 63: {
			// Skips the whole frame, including the end-of-frame bookkeeping, on dirty frames.
			if (dirty) return;
			// The prompt is shown in the second half of each 2000 ms cycle, and its strip below y
			// 76 is cleared in the first half.
			if (Engine.timeMs % 2000 > 1000) {
				buttonSprites[0].selectItem(0);
				drawTextId(70, 0, 64, 106, 17);
			} else {
				Engine.graphics.setColor(0);
				fillClippedRect(0, 76, 128, 40);
			}

			drawStatusScreen();
			if (dirty) return;

			switch (gameMode) {
			case 0: {
				if (dirty || Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5) || Engine.isKeyDown(7)
						|| Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2)) {

					finishResults();
					Engine.releaseMemory();

					Engine.graphics.setColor(0);
					fillClippedRect(0, 0, 128, 116);
					openMenuPanel();
					// Mode 0 goes back through screen 10 with parameter 32 while tracks remain,
					// and with 18 once all are cleared.
					if (!allTracksDone)
						setScreenAndParam(10, 32);
					else setScreenAndParam(10, 18);
				}
				break;
			}
			case 1: {
				if (dirty || Engine.isKeyDown(17) || Engine.isKeyDown(6) || Engine.isKeyDown(16) || Engine.isKeyDown(19) || Engine.isKeyDown(18) || Engine.isKeyDown(5) || Engine.isKeyDown(7)
						|| Engine.isKeyDown(4) || Engine.isKeyDown(9) || Engine.isKeyDown(13) || Engine.isKeyDown(3) || Engine.isKeyDown(15) || Engine.isKeyDown(1) || Engine.isKeyDown(2)) {

					finishResults();
					releaseAll();
					Engine.releaseMemory();

					Engine.graphics.setColor(0);
					fillClippedRect(0, 0, 128, 116);
					openMenuPanel();
					setScreenAndParam(10, 14);
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 64: {
			if (redrawAll) {
				cursorPos[0] = lastSavedValue2;

				redrawAll = false;
			}
			// With the class menu enabled, three rows 17 pixels apart are drawn from y 33, with
			// the selector 5 pixels above each row. Otherwise the saved row is restored and the
			// race starts on screen 60.
			if (showClassMenu) {

				Engine.graphics.setColor(0);
				fillClippedRect(0, 0, 128, 116);
				drawHeader();

				drawFooter(19);
				drawMenuRow(101);

				drawSelector(cursorX, cursorY2);
				int y = 33;
				for (int item = 0; item < menuItems3.length; item++) {
					buttonSprites[0].selectItem((cursorPos[0] == item) ? 1 : 0);
					drawTextId(menuItems3[item], 0, 64, y, 17);

					y += 17;
					buttonSprites[0].selectItem(0);
				}

				drawFrameIcons(3);

				moveCursor(cursorX, 28 + cursorPos[0] * 17);

				// Both saved values track the row, so a later return to this menu can restore it.
				lastSavedValue2 = cursorPos[0];
				lastSavedValue = cursorPos[0];

				if (handleCursorInput(0, menuItems3.length, true, true)) {
					navigate(cursorPos[0], true);
				}

				if (Engine.isKeyDown(19)) goBack();

			} else {
				lastSavedValue2 = lastSavedValue;
				setScreen(60);
			}

			break;
		}
		case 66: {

			if (redrawAll) {
				cursorPos[0] = lastSavedValue2;

				redrawAll = false;
			}

			Engine.graphics.setColor(0);
			fillClippedRect(0, 0, 128, 116);
			drawHeader();

			drawFooter(19);

			drawMenuRow(101);

			drawSelector(cursorX, cursorY2);

			int y = 33;
			for (int item = 0; item < menuItems3.length; item++) {
				buttonSprites[0].selectItem((cursorPos[0] == item) ? 1 : 0);
				drawTextId(menuItems3[item], 0, 64, y, 17);

				y += 17;
				buttonSprites[0].selectItem(0);
			}

			drawFrameIcons(3);

			moveCursor(cursorX, 28 + cursorPos[0] * 17);

			// The row is saved before navigating; after a choice the cursor goes back to 0 while
			// lastSavedValue2 keeps the chosen row.
			lastSavedValue2 = cursorPos[0];
			if (handleCursorInput(0, menuItems3.length, true, true)) {
				navigate(cursorPos[0], true);
				lastSavedValue2 = cursorPos[0];

				cursorPos[0] = 0;
			}
			if (Engine.isKeyDown(19)) goBack();
			Engine.releaseMemory();

			break;
		}
		case 67: {
			if (redrawAll) {
				cursorPos[0] = lastSavedValue2;

				redrawAll = false;
			}

			Engine.graphics.setColor(0);
			fillClippedRect(0, 0, 128, 116);
			drawHeader();

			drawFooter(19);

			drawMenuRow(101);

			drawSelector(cursorX, cursorY2);
			int y = 33;
			for (int item = 0; item < menuItems3.length; item++) {
				buttonSprites[0].selectItem((cursorPos[0] == item) ? 1 : 0);
				drawTextId(menuItems3[item], 0, 64, y, 17);

				y += 17;
				buttonSprites[0].selectItem(0);
			}

			drawFrameIcons(3);

			moveCursor(cursorX, 28 + cursorPos[0] * 17);

			lastSavedValue2 = cursorPos[0];
			if (handleCursorInput(0, menuItems3.length, true, true))
				navigate(cursorPos[0], true);

			if (Engine.isKeyDown(19)) goBack();
			break;
		}
		default:
			break;
		}
		// Frame bookkeeping: advance the counters, finish drawing, wait out the frame time, then
		// refresh the input flags for the next frame.
		pulse++;

		blinkTick += 1L;

		Engine.endFrame();
		Engine.waitFrame();
		updateInputFlags();
	}

}
