/*
 * Runs the game one frame at a time: runFrame works out this frame's time step, may divert the
 * race screens to the in-race menu, then switches on currentState to draw and update the active
 * screen. The screens run from loading and the title, through the menus and track selection, to
 * the countdown, race, respawn and results. Screens talk only through shared static fields.
 * menuCursor holds list choices, stateTimer and labelsDirty mark a screen's first frames,
 * previousState and savedSelection say where to return, and clockValues and saveData hold progress
 * that saveProgress writes. Each frame ends by advancing the counters and then updating keys and
 * sound.
 */
import javax.microedition.lcdui.Image;

public final class GameMenu extends GameCanvas {
	/**
	 * Used as text ids in state 17: the cursor cycles through all four, and the chosen one is
	 * drawn as the label between the two animated arrows.
	 */
	public static final int[] carSpeedOffsets = {112, 0, 1, 2};
	public static final int[] mainMenuIdsShort = {0, 1, 2, 3, 4, 5, 6};
	public static final int[] menuIdsA = {80, 81, 82};
	/**
	 * Text ids of the main menu rows in state 14; this set adds id 94 as the fourth row and is
	 * used when IgpMenu.enabled.
	 */
	public static final int[] mainMenuIds = {0, 1, 2, 94, 3, 4, 5, 6};
	public static final int[] difficultyIds;
	public static final int[] extraIds;
	public static final int[] penaltyIds;
	public static final int[] choiceItems;
	public static final int[] bonusIds;
	/**
	 * Built in state 4 and read in state 6: the index is a key number and the value is the page
	 * code passed to IgpMenu.update, where 0 means no input.
	 */
	public static int[] igpKeyMap;
	/**
	 * Key sequence that state 14 matches one press at a time; cheatIndex counts how many entries
	 * have matched so far.
	 */
	public static final int[] cheatCode;
	public static boolean hasPendingExit;
	public static boolean animating;
	public static boolean pendingSave;
	/**
	 * Screen that runFrame dispatches on; -1 closes the application on the next frame.
	 */
	public static int currentState;
	public static int gameState;
	/**
	 * Race screen saved when the in-race menu opens; state 26 resumes it.
	 */
	public static int previousState;
	/**
	 * Step counter used by multi-frame states such as 0, 1, 8, 11, 24 and 25 to spread work over
	 * several frames.
	 */
	public static byte stateTimer;
	/**
	 * Screens test and clear this to run their one-time setup; the race raises it when slow motion
	 * ends or the race is over, and clears it at the end of every race frame.
	 */
	public static boolean labelsDirty;
	/**
	 * When set, the frame step is fixed at 341, many screens reset their cursor as if just
	 * entered, and the race screens jump straight to the in-race menu.
	 */
	public static boolean clipEnabled;
	public static boolean inputWasPending;
	/**
	 * Incremented at the end of every frame; screens compare it with 1 to fire a sound once, and
	 * the race zeroes it on every frame that starts before the finish.
	 */
	public static long elapsedFrames;
	public static final int[][] gridLayouts;
	public static int arrowFrame;
	/**
	 * Time step of the current frame, either 341 or computeFrameDelta of the frame duration; the
	 * countdown and race advance timers and cars by it, and slow motion divides it by three.
	 */
	public static int frameStep;
	public static int splashTicks;
	public static long frameTimeMs;
	public static Image backImage;
	public static Image backImage2;
	public static int slideOffset;
	public static String introText;
	/**
	 * Cursor for each menu level: index 0 for the main lists, 1 and 2 for the two-choice dialogs
	 * run by runOptionMenu.
	 */
	public static int[] menuCursor;
	public static boolean audioReady;
	public static boolean[] menuChanged;
	public static int gameModeOption;
	public static int raceLength;
	public static byte[] saveData;
	public static int scoreTotal;
	public static int trackIndex;
	public static int opponentCount;
	public static int lapIndex;
	public static int gameMode;
	public static int savedSelection;
	public static int elapsedTicks;
	/**
	 * Total race time, summed from frame milliseconds while the race is unfinished.
	 */
	public static int bestTime;
	public static int[][] animSequences;
	public static int raceTime;
	public static int menuOffset;
	public static boolean bonusLocked;
	/**
	 * Race-finished flag of state 54; the shortcut to the in-race menu is offered only while it is
	 * false.
	 */
	public static boolean raceFinished;
	public static int cellSize;
	public static int cellCount;
	public static int hudOffset;
	public static int[] carSpriteIds;
	public static boolean vibrationEnabled;
	public static boolean soundEnabled;
	public static final int[] defaultSettings;
	/**
	 * Progress values: 0 and 1 are unlock bitmasks, 5 is the time-trial rating or -1, 6 is the
	 * race counter, 7 is copied into saveData[0], 8 plus a team id sums rowLimit for that team,
	 * and 22 plus saveData[1] is a reference time.
	 */
	public static int[] clockValues;
	public static int[] levelOrder;
	public static int hudX;
	public static int hudY;
	public static int dirtyFlags;
	public static int cameraDistance;
	public static int hudPhase;
	public static SpriteSheet[] effectSprites;
	public static int respawnTimer;
	public static SpriteSheet[] uiSprites;
	public static int slowMotionTimer;
	public static boolean blockInput;
	public static int activeIdx;
	public static int pendingPhase;
	public static int roadWidth;
	public static int roadShift;
	public static boolean hasSkippedBest;
	public static boolean disableInput;
	public static int skyOffset;
	public static int horizonY;
	public static int startZoom;
	public static int curveOffset;
	public static int skidTimer;
	public static int countdownOffset;
	public static int cameraSegment;
	public static int cameraSegFrac;
	public static int cameraTrackPos;
	public static int curveAmount;
	public static int curveTarget;
	public static int headingBase;
	public static int pitchAngle;
	public static int savedHeading;
	public static int rollAngle;
	public static int steerInput;
	public static int speedLimit;
	public static int collisionTimer;
	public static int shakeTimer;
	public static int segmentCount;
	public static int[] angleTable;
	public static int[] historyBuffer;
	public static int[][] spriteLayouts;
	public static int[] screenY;
	public static int accelerometerX;
	public static int headingDelta;
	public static int cameraY;
	public static int centerAngle;
	public static int headingScale;
	public static int driftAccum;
	public static int alignedTarget;
	public static int initialFlag;
	public static Car player;
	/**
	 * Cars in running order; a car's index here is used as its finishing place.
	 */
	public static Car[] ballArray;
	public static int phaseTimer;
	public static int phaseIndex;
	public static int dropY;
	public static int maxLevel;
	public static int cheatIndex;
	public static boolean carSelected;
	public static int frameCounter;
	/**
	 * Per-lap times indexed by player.lap, summed from frame milliseconds in state 54; the
	 * time-trial rating reads entries 0 to 3.
	 */
	public static int[] lapTimes;
	public static int branchChoice;
	public static int flashTimer;
	public static int baseHeading;
	public static int unlockedItemId;
	public static int bonusTimer;
	public static int languageIndex;
	public static boolean networkReady;
	public static int minZoom;
	public static int startOffsetFrac;

	public final void runFrame() throws Exception
	{
		beginFrame();

		// A fixed step of 341 when clipEnabled; otherwise the step is derived from the measured
		// frame duration.
		if (clipEnabled)
		{
			frameStep = 341;
		}
		else
		{
			frameStep = computeFrameDelta(GameCanvas.frameMillis);
		}

		// leave the race screens for the in-race menu
		if (currentState >= 54 && currentState <= 57 && !raceFinished && (clipEnabled || GameCanvas.isKeyPressed(18) && currentState != 56))
		{
			// Remember the race screen so state 26 can resume it, then clear the keys so the same
			// press is not read again by menu 27.
			previousState = currentState;
			setState(27);
			GameCanvas.resetKeys();
		}

		switch (currentState)
		{
			case -1:
				GameCanvas.exitApp();
				break;

			// Exit sequence over three frames: clear to black, save progress, then switch to -1,
			// which closes the application on the next frame.
			case 0:
				if (stateTimer == 0)
				{
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.fillRect(0, 0, 208, 208);
					stateTimer++;
				}
				else if (stateTimer == 1)
				{
					saveProgress();
					stateTimer++;
				}
				else
				{
					setState(-1);
				}
				break;

			// On its second frame this loads the common resources and sprite 25 from pack "/7",
			// caches that sprite's image, closes the pack and moves to state 2.
			case 1:
				fillRect(0, 0, 208, 208);
				if (stateTimer == 1)
				{
					loadCommonResources();
					GameCanvas.loadPack("/7");
					loadSprite(2, true);
					loadSprite(25, false);
					effectSprites[25].buildCache(0, 0, -1, -1);
					GameCanvas.closePack();
					setState(2);
					stateTimer = 3;
				}
				stateTimer++;
				break;

			case 2:
			{
				if (stateTimer == 0)
				{
					GameCanvas.graphics.setColor(16777215);
					fillRect(0, 0, 208, 208);
					splashTicks = 0;
					stateTimer++;
				}
				// loading steps start once the splash has been shown for 20 frames
				if (splashTicks < 20)
				{
					activeIdx = 0;
				}
				splashTicks++;
				GameCanvas.graphics.setColor(0);
				fillRect(0, 0, 208, 208);
				Car.drawClipped(effectSprites[25], 0, 104, 104, splashTicks, 20);
				// One loading step per frame once activeIdx starts to move: sprite and sound at 1,
				// packs at 2 and 3, tracks at 4, fonts at 5 and 6, and closing the pack at 9; the
				// other indices only pass time.
				switch (activeIdx)
				{
					case 1:
						effectSprites[25].glyphs.setPalette(3);
						loadSprite(0, false);
						effectSprites[0].buildCache(0, 0, -1, -1);
						effectSprites[0].freeData();
						// A failure in initSound is swallowed, so loading goes on without sound.
						try
						{
							initSound();
						}
						catch (Exception ignored)
						{
						}
						break;

					case 2:
						effectSprites[25].freeData();
						GameCanvas.loadPackEntries("/1", 0, 1);
						break;

					case 3:
						GameCanvas.loadPack("/4");
						break;

					case 4:
						prepareTracks();
						break;

					case 5:
						loadFont(3, 0);
						break;

					case 6:
						loadFont(4, 1);
						break;

					case 9:
						GameCanvas.closePack();
						break;

					default:
						break;
				}
				// activeIdx climbs to 14 and then stops. If it first reaches 1 on the frame after
				// splashTicks hits 20, index 14 arrives 13 frames later, and only then do
				// settings, texts and the intro text load before loader 10 leads to 12.
				if (activeIdx <= 13)
				{
					activeIdx++;
					break;
				}
				if (splashTicks > 20)
				{
					applySettings();
					GameCanvas.loadTexts("/TEXT", 2);
					introText = GameCanvas.getText(4);
					setStateWithNext(10, 12);
				}
				break;
			}

			case 4:
			{
				// Sounds stop and progress is saved before IgpMenu takes over the screen.
				stopAllSounds();
				GameCanvas.log("initializing IGPs");
				animating = false;
				saveProgress();
				// Maps key numbers to page codes for state 6; key 16 maps to 0, so pressing it
				// sends no page.
				igpKeyMap = new int[20];
				igpKeyMap[0] = 0;
				igpKeyMap[1] = 21;
				igpKeyMap[2] = 32;
				igpKeyMap[3] = 23;
				igpKeyMap[4] = 24;
				igpKeyMap[5] = 25;
				igpKeyMap[6] = 1;
				igpKeyMap[7] = 2;
				igpKeyMap[8] = 3;
				igpKeyMap[9] = 4;
				igpKeyMap[10] = 5;
				igpKeyMap[11] = 6;
				igpKeyMap[12] = 7;
				igpKeyMap[13] = 8;
				igpKeyMap[14] = 9;
				igpKeyMap[15] = 10;
				igpKeyMap[16] = 0;
				igpKeyMap[17] = 11;
				igpKeyMap[18] = 25;
				igpKeyMap[19] = 26;
				int language = 0;
				// Remaps languageIndex in pairs before passing it to IgpMenu.init: 1 and 2 swap,
				// as do 3 and 4, and 5 and 6, while 0 and any value above 6 give 0.
				switch (languageIndex)
				{
					case 0:
						language = 0;
						break;

					case 1:
						language = 2;
						break;

					case 2:
						language = 1;
						break;

					case 3:
						language = 4;
						break;

					case 4:
						language = 3;
						break;

					case 5:
						language = 6;
						break;

					case 6:
						language = 5;
						break;

					default:
						break;
				}
				IgpMenu.init("", language);
				followTransition(0, false);
				initMenu();
				// Only mode 0 enters state 6 here; in other modes the state stays as
				// followTransition set it.
				if (gameMode == 0)
				{
					setState(6);
				}
				break;
			}

			case 6:
			{
				int page = 0;
				// Polls every mapped key; when several are down the highest key number wins, and
				// each matched key is released so it fires only once.
				for (int key = 0; key != igpKeyMap.length; key++)
				{
					if (GameCanvas.isKeyDown(key))
					{
						page = igpKeyMap[key];
						GameCanvas.releaseKey(key);
					}
				}
				int column = 0;
				int row = 0;
				// Keys 18 and 19 override the table with pages 25 and 26.
				if (GameCanvas.isKeyDown(18))
				{
					page = 25;
					GameCanvas.releaseKey(5);
					GameCanvas.releaseKey(18);
				}
				else if (GameCanvas.isKeyDown(19))
				{
					page = 26;
					GameCanvas.releaseKey(19);
				}
				IgpMenu.paint(GameCanvas.graphics);
				boolean finished = IgpMenu.update(page);
				// When IgpMenu.update reports it is finished, the screen is cleared and loader 10
				// leads back to main menu 14; networkReady makes state 14 play sound 10 when it
				// arrives.
				if (finished)
				{
					GameCanvas.graphics.setColor(0);
					fillRect(0, 0, 208, 208);
					setStateWithNext(10, 14);
					networkReady = true;
				}
				break;
			}

			case 8:
				// Four-frame load: menu data on step 0, an idle step, texts on step 2, then loader
				// 9 with 16 queued; the bar shows stateTimer out of 4.
				if (stateTimer == 0)
				{
					loadMenuData();
					stateTimer++;
				}
				else if (stateTimer == 1)
				{
					stateTimer++;
				}
				else if (stateTimer == 2)
				{
					GameCanvas.loadTexts("/TEXT", 2);
					stateTimer++;
				}
				else if (stateTimer == 3)
				{
					setStateWithNext(9, 16);
				}
				drawLoadingBar(stateTimer, 4);
				break;

			case 10:
			{
				if (inputWasPending)
				{
					activeIdx = 0;
					pendingPhase = 0;
					labelsDirty = false;
				}

				GameCanvas.graphics.setClip(0, 0, 208, 208);
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 208, 208);
				if (effectSprites[25] != null)
				{
					effectSprites[25].drawFrame(GameCanvas.graphics, 11, 104, 104);
				}

				// Progress bar of activeIdx out of 29; once isSplashDone is true the splash sprite
				// is dropped and the queued state follows.
				drawLoadingBar(activeIdx, 29);

				if (isSplashDone())
				{
					effectSprites[25] = null;
					gotoNextState();
				}
				break;
			}

			case 11:
			{
				// gameState 24 makes the loader feed the race, any other value the menus; it runs
				// on two frames, with stateTimer at 0 and then 1.
				if (gameState == 24)
				{
					loadRaceData();
				}
				else
				{
					loadMenuData();
				}

				if (stateTimer == 1)
				{
					gotoNextState();
				}
				else
				{
					stateTimer++;
				}
				break;
			}

			case 12:
				if (clipEnabled)
				{
					menuCursor[0] = 0;
				}

				if (labelsDirty)
				{
					labelsDirty = false;
					menuCursor[0] = 0;
					snapCursor(104, 136);
					uiSprites[1].setItem(0);
				}

				// Cursor target y is 136 plus 22 per row, so row 1 sits at 158, while the labels
				// are drawn from y 139.
				setTarget(cellSize, 136 + menuCursor[0] * 22);
				updateCursor();

				menuChanged[0] = false;
				if (handleMenuInput(0, 2, true, true))
				{
					// The second row turns sound on; palette 5 is set on the title sprite that
					// state 13 shows.
					soundEnabled = menuCursor[0] == 1;
					setState(13);
					effectSprites[3].glyphs.setPalette(5);
				}

				GameCanvas.graphics.setColor(0);
				fillRect(0, 0, 208, 208);

				drawMenuBackground();
				drawMenuFrame();

				drawBanner(cellCount - 4);
				uiSprites[1].setItem(1);
				drawText(GameCanvas.getText(64), 1, 104, 100, 17);

				drawMenuList(bonusIds, menuCursor[0], 139, 22);

				drawSoftKeys(2);
				break;

			case 13:
			{
				drawTitleBackground();

				effectSprites[3].drawFrame(GameCanvas.graphics, 1, 0, 0);
				effectSprites[3].drawFrame(GameCanvas.graphics, 2, 0, 0);

				// The prompt blinks on a 20-frame cycle and is visible for the first 10 frames.
				if (elapsedFrames % 20L < 10L)
				{
					uiSprites[1].setItem(1);
					drawShadowText(GameCanvas.getText(67), 1, 104, 153, 33);
				}

				// Any key leaves the title for the main menu and puts the sprite palette back.
				if (GameCanvas.getLastKey() != -1)
				{
					setState(14);
					effectSprites[3].glyphs.setPalette(1);
				}
				if (elapsedFrames == 1L || clipEnabled)
				{
					playSound(10);
				}
				break;
			}

			case 14:
			{
				// networkReady, set on arrival from IgpMenu or state 23, makes sound 10 start
				// once.
				if (networkReady || clipEnabled)
				{
					networkReady = false;
					playSound(10);
				}

				Object selection = null;
				// the IGP entry (text 94) is only listed when promotions are available
				final int[] menuItems = IgpMenu.enabled ? mainMenuIds : mainMenuIdsShort;

				// A press that matches the next code entry advances cheatIndex; any other press
				// restarts the sequence at 0.
				if (GameCanvas.isKeyPressed(cheatCode[cheatIndex]))
				{
					GameCanvas.log("CHEAT: cheat state #" + cheatIndex);
					cheatIndex++;
				}
				else if (GameCanvas.getPressedKey() != -1)
				{
					cheatIndex = 0;
				}

				// The full sequence toggles carSelected, flashes two coloured bars in the corner
				// as feedback and skips the rest of the menu for this frame.
				if (cheatIndex == cheatCode.length)
				{
					cheatIndex = 0;
					carSelected = !carSelected;
					GameCanvas.setColor(0x8800);
					fillRect(2, 2, 16, 4);
					GameCanvas.setColor(0x00FFFF00);
					fillRect(2, 6, 16, 4);
					GameCanvas.log("CHEAT: cheat mode is " + (carSelected ? "activated" : "deactivated"));
					break;
				}

				if (labelsDirty || menuChanged[0])
				{
					// On entry the menu top depends on whether row 94 is listed, the cursor
					// resets, and the list starts 208 pixels off so it slides in.
					if (inputWasPending)
					{
						if (IgpMenu.enabled)
						{
							setMenuTop(0x1c);
						}
						else
						{
							setMenuTop(0);
						}

						menuCursor[0] = 0;
						slideOffset = 208;
						snapCursor(104, 28);
					}

					if (menuChanged[0])
					{
						slideOffset = 0;
					}
					// The slide loses a third each frame: 208, 138, 92, 61, 40, 26, 17, 11, 7, 4,
					// 2, 1, 0, so it settles in 12 frames; a cursor move flagged in menuChanged[0]
					// zeroes it at once.
					slideOffset = slideOffset * 2 / 3;

					if (slideOffset <= 0)
					{
						labelsDirty = false;
						menuChanged[0] = false;
					}
				}

				drawImage(backImage2, 0, 0, 0);

				// Clipped to a 22-pixel band at cellCount, so backImage shows only as the strip
				// behind the selected row.
				GameCanvas.graphics.setClip(0, cellCount, 208, 22);
				drawImage(backImage, 0, 0, 0);
				GameCanvas.graphics.setClip(0, 0, 208, 208);

				if (animating && IgpMenu.enabled)
				{
					Car.drawClipped(effectSprites[0], 1, 184 - textWidth(GameCanvas.getText(94), 1), 93, GameCanvas.currentTime & 511, 512);
				}
				effectSprites[2].drawFrameFlags(GameCanvas.graphics, 4, 0, cellCount, 0);

				// The selected row uses item 2 and is right-aligned at x 207 when it is entry 94;
				// other rows use item 1 at x 198. Rows are 19 pixels apart from y 36.
				uiSprites[1].setItem(menuItems[menuCursor[0]] == 94 ? 2 : 1);
				if (menuItems[menuCursor[0]] == 94)
				{
					drawTextId(menuItems[menuCursor[0]], 1, 207, 36 + 19 * menuCursor[0], 24);
				}
				else
				{
					drawTextId(menuItems[menuCursor[0]], 1, 198, 36 + 19 * menuCursor[0], 24);
				}

				setTarget(cellSize, 28 + menuCursor[0] * 19);
				updateCursor();

				if (handleMenuInput(0, menuItems.length, true, true))
				{
					followTransition(menuCursor[0], true);
				}
				break;
			}

			case 15:
				if (clipEnabled)
				{
					menuCursor[1] = 0;
					GameCanvas.graphics.setColor(0);
					fillRect(0, 0, 208, 208);
				}
				// When runOptionMenu returns true, the answer is read from menuCursor[1].
				if (runOptionMenu(1, 69, 66, 65, true))
				{
					followTransition(menuCursor[1], true);
				}
				break;

			case 16:
				updateOptionsScreen();
				break;

			case 17:
			{
				if (labelsDirty)
				{
					if (inputWasPending)
					{
						menuCursor[0] = 0;
					}
					labelsDirty = false;
					menuChanged[0] = false;
				}

				GameCanvas.graphics.setColor(0);
				fillRect(0, 0, 208, 208);
				drawMenuBackground();
				drawMenuFrame();
				drawTitle(4);
				// The cursor indexes carSpeedOffsets directly, so it must stay within 0 to 3; the
				// wrap code below keeps it there.
				int selectedItem = carSpeedOffsets[menuCursor[0]];

				uiSprites[1].setItem(1);
				drawSelectionFrame();

				drawSoftKeys(1);

				uiSprites[1].setItem(1);
				drawTextId(selectedItem, 1, 104, 40, 17);
				final int frameTotal = effectSprites[0].getFrameCount(0);

				// The arrow animation moves on every 4 ticks and wraps at the frame count of
				// animation 0.
				if (GameCanvas.tick % 4 == 0)
				{
					arrowFrame = (arrowFrame + 1) % frameTotal;
				}

				final int labelWidth = textWidth(GameCanvas.getText(selectedItem), 1);

				// Arrows sit 21 pixels beyond half the label width; a 60-pixel label puts them at
				// x 53 and 155.
				final int arrowLeftX = 104 - (labelWidth >> 1) - 21;
				final int arrowRightX = 104 + (labelWidth >> 1) + 21;

				// arrows on both sides of the label, the right one mirrored
				effectSprites[0].drawAnimFrame(GameCanvas.graphics, 0, arrowFrame, arrowLeftX, 41, 0);
				effectSprites[0].drawAnimFrame(GameCanvas.graphics, 0, arrowFrame, arrowRightX, 41, 1);

				// A negative keyStates entry moves the cursor, wrapping from 0 to 3 and from 3 to
				// 0.
				if (GameCanvas.keyStates[3] < 0)
				{
					menuCursor[0]--;
					if (menuCursor[0] < 0)
					{
						menuCursor[0] = 3;
					}
				}

				if (GameCanvas.keyStates[4] < 0)
				{
					menuCursor[0]++;
					if (menuCursor[0] == 4)
					{
						menuCursor[0] = 0;
					}
				}

				if (GameCanvas.isKeyPressed(19))
				{
					popState();
				}
				break;
			}

			case 18:
				updateHelpScreen();
				break;

			// Quick race setup: the race ends once player.lap exceeds maxLevel, here 3, and loader
			// state 24 follows.
			case 23:
				networkReady = true;
				disableInput = false;

				saveData[2] = 0;
				maxLevel = 3;

				loadRaceData();

				pendingPhase = 0;
				activeIdx = 0;

				setState(24);
				break;

			case 24:
				// The first four frames step pendingPhase from 0 to 3, calling loadRaceData on
				// each, then stateTimer moves to 1 for level initialisation.
				if (stateTimer == 0)
				{
					if (pendingPhase == 0)
					{
						pendingPhase++;
					}
					else if (pendingPhase == 1)
					{
						pendingPhase++;
					}
					else if (pendingPhase == 2)
					{
						pendingPhase++;
					}
					else if (pendingPhase == 3)
					{
						stateTimer++;
						pendingPhase = 0;
					}

					loadRaceData();
					break;
				}

				// level initialization
				if (labelsDirty)
				{
					pendingPhase = 0;
					activeIdx = 0;
					labelsDirty = false;
				}
				GameCanvas.graphics.setClip(0, 0, 208, 208);
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 208, 208);

				// Progress bar of activeIdx out of 32 until isLoadingDone lets startRace begin.
				drawLoadingBar(activeIdx, 32);

				if (isLoadingDone())
				{
					startRace();
				}
				break;

			case 25:
				// Menu data loads over two frames before loader 10 returns to main menu 14.
				loadMenuData();
				if (stateTimer == 1)
				{
					setStateWithNext(10, 14);
				}
				else
				{
					stateTimer++;
				}
				break;

			case 26:
			{
				// With clipEnabled the game goes back to menu 27 instead of resuming.
				if (clipEnabled)
				{
					setState(27);
					break;
				}
				// Resume the race screen saved by the shortcut at the top of runFrame.
				setState(previousState);
				break;
			}

			case 27:
			{
				if (clipEnabled)
				{
					GameCanvas.setColor(0);
					fillRect(0, 0, 208, 208);
				}

				// Sounds stop once, on the frame where elapsedFrames is 1.
				if (elapsedFrames == 1L)
				{
					stopAllSounds();
				}
				GameCanvas.setColor(0);
				fillRect(0, 0, 208, 208);

				uiSprites[1].setItem(0);
				// Centres the list with 18-pixel rows, (208 - 18 * length) / 2 + 11; seven entries
				// would start at y 52 and end at y 160.
				int listTop = (208 - 18 * difficultyIds.length >> 1) + 10 + 1;

				uiSprites[1].setItem(0);
				for (int j = 0; j < difficultyIds.length; j++)
				{
					uiSprites[1].setItem(0);
					if (j == menuCursor[0])
					{
						// The selected row gets highlight frame 2, five pixels above its text, and
						// item 1.
						effectSprites[2].drawFrameFlags(GameCanvas.graphics, 2, 104, listTop + 18 * j - 5, 0);
						uiSprites[1].setItem(1);
					}

					// rows 2 and 3 show an on/off suffix
					int aliasText = -1;
					if (j == 2)
					{
						aliasText = soundEnabled ? 14 : 10;
					}
					if (j == 3)
					{
						aliasText = vibrationEnabled ? 14 : 10;
					}

					if (aliasText == -1)
					{
						drawTextId(difficultyIds[j], 1, 104, listTop + 18 * j, 3);
					}
					else
					{
						drawText(GameCanvas.getText(difficultyIds[j]) + GameCanvas.getText(aliasText), 1, 104, listTop + 18 * j, 3);
					}
				}

				drawIndicator(3, true);

				if (handleMenuInput(0, difficultyIds.length, true, true))
				{
					// Rows 1, 5 and 6 go to confirmation 28, which still reads menuCursor[0] to
					// decide what to do; row 0 resumes, row 4 opens 30, and rows 2 and 3 toggle
					// settings in place.
					switch (menuCursor[0])
					{
						case 0:
							setState(26);
							break;

						case 1:
							setState(28);
							break;

						case 2:
							// The result of handleToggleKey becomes the change flag; the sound
							// plays only if sound ends up on.
							menuChanged[0] = handleToggleKey(0);
							if (soundEnabled)
							{
								playSound(3);
							}
							break;

						case 3:
							vibrationEnabled = !vibrationEnabled;
							if (vibrationEnabled)
							{
								GameCanvas.vibrate(1638);
							}
							break;

						case 4:
							setState(30);
							break;

						case 5:
							setState(28);
							break;

						case 6:
							setState(28);
							break;

						default:
							break;
					}
				}

				// Key 19 resumes the race and resets the cursor for the next time this menu opens.
				if (GameCanvas.isKeyPressed(19))
				{
					setState(26);
					menuCursor[0] = 0;
				}
				break;
			}

			case 28:
				if (clipEnabled)
				{
					menuCursor[1] = 0;
					GameCanvas.setColor(0);
					fillRect(0, 0, 208, 208);
				}
				GameCanvas.setColor(0);
				fillRect(0, 0, 208, 208);

				// When menuCursor[1] is 1, the finished and bonus flags are cleared and the
				// in-race menu row decides: row 5 returns to the main menu, row 6 runs exit state
				// 0, and row 1 restarts the race from grid position 0. Any other answer goes back
				// to 27.
				if (runOptionMenu(1, 15, 17, 16, true))
				{
					if (menuCursor[1] == 1)
					{
						bonusLocked = false;
						raceFinished = false;
						if (menuCursor[0] == 5)
						{
							GameCanvas.graphics.setColor(0);
							fillRect(0, 0, 208, 208);
							setStateWithNext(10, 14);
						}
						else if (menuCursor[0] == 6)
						{
							setState(0);
						}
						else if (menuCursor[0] == 1)
						{
							hudPhase = 0;
							player.gridPos = 0;
							startRace();
							menuCursor[0] = 0;
						}
						else if (menuCursor[0] == 2)
						{

						}
					}
					else
					{
						setState(27);
					}
				}
				break;

			case 29:
				if (clipEnabled)
				{
					menuCursor[1] = 0;
				}
				if (labelsDirty)
				{
					drawRoad();
				}

				// Answer 1 starts the race; otherwise state 25 reloads menu data and returns to
				// the main menu.
				if (runOptionMenu(1, 35, 17, 16, true))
				{
					if (menuCursor[1] == 1)
					{
						startRace();
					}
					else
					{
						setState(25);
					}
				}
				break;

			case 30:
				if (labelsDirty)
				{
					if (inputWasPending)
					{
						menuCursor[1] = 0;
					}
					menuChanged[1] = true;
					labelsDirty = false;
				}

				GameCanvas.setColor(0);
				fillRect(0, 0, 208, 208);

				drawIndicator(1, false);

				drawTextId(53, 0, 104, 104, 3);

				// Left or right flips menuCursor[1] between 0 and 1.
				if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[4] < 0)
				{
					menuCursor[1] = 1 - menuCursor[1];
					menuChanged[1] = true;
				}

				if (GameCanvas.isKeyPressed(19))
				{
					exitWarningScreen();
				}
				break;

			case 32:
				// Mode 0 setup with race length 7 and option 1, then the first transition of this
				// state.
				gameMode = 0;
				hasPendingExit = false;
				raceLength = 7;
				gameModeOption = 1;
				followTransition(0, false);
				break;

			case 33:
			case 39:
				if (labelsDirty)
				{
					if (labelsDirty)
					{
						if (inputWasPending)
						{
							menuCursor[0] = 0;
						}
						menuChanged[0] = true;
					}
					drawTitleBackground();

					drawHeader(81);

					uiSprites[1].setItem(0);

					audioReady = true;
					labelsDirty = false;
				}

				drawMessageList(penaltyIds, true);

				// Confirming records whether a row other than the first was chosen and follows
				// that row's transition.
				if (handleMenuInput(0, penaltyIds.length, false, true))
				{
					hasSkippedBest = menuCursor[0] != 0;
					followTransition(menuCursor[0], true);
				}

				if (GameCanvas.isKeyPressed(19))
				{
					popState();
				}
				break;

			case 36:
			{
				// Drawn only on entry or after a change; text rows are spaced by Renderer.textY
				// plus 8, and footer rows by textY plus 2.
				if (labelsDirty || menuChanged[0])
				{
					GameCanvas.graphics.setColor(0);
					fillRect(0, 0, 208, 208);

					drawHeader(1);

					uiSprites[0].setItem(0);
					drawTextId(90, 1, 104, 10, 17);
					drawLogo(104, 36);

					int rowY = 0 + (Renderer.textY + 8);
					drawTextId(73, 1, 6, rowY, 20);
					drawTextId(91, 1, 6, rowY + (Renderer.textY + 8), 20);
					drawTextId(70, 1, 104, 190, 17);
					int footerY = 190 + (Renderer.textY + 2);
					uiSprites[0].setItem(0);
					drawTextId(71, 1, 75, footerY, 24);
					uiSprites[0].setItem(0);
					drawTextId(72, 1, 75, footerY + (Renderer.textY + 2), 24);
					// The car picture comes from carSpriteIds indexed by saveData[0], which state
					// 64 fills from clockValues[7].
					effectSprites[carSpriteIds[saveData[0]]].drawFrameFlags(GameCanvas.graphics, 1, 175, 155, 0);
					audioReady = true;
					menuChanged[0] = false;
					labelsDirty = false;
				}
				if (GameCanvas.getLastKey() != -1)
				{
					setState(14);
				}
				break;
			}

			case 37:
				if (labelsDirty)
				{
					if (labelsDirty && inputWasPending)
					{
						// On entry the cursor shows the current setting, row 0 when sound is
						// on and row 1 otherwise; confirming sets soundEnabled from row 0.
						menuCursor[0] = soundEnabled ? 0 : 1;
					}
					drawTitleBackground();

					uiSprites[1].setItem(2);
					drawTextId(74, 1, 104, 17, 17);

					labelsDirty = false;
				}

				drawMessageList(choiceItems, true);

				if (handleMenuInput(0, choiceItems.length, false, true))
				{
					soundEnabled = menuCursor[0] == 0;
					popState();
				}

				if (GameCanvas.isKeyPressed(19))
				{
					popState();
				}
				break;

			case 40:
				if (clipEnabled)
				{
					menuCursor[2] = 0;
				}
				if (runOptionMenu(2, 69, 66, 65, true))
				{
					// Answer 1 resets progress, applies settings from it and then saves it; either
					// answer returns to state 16.
					if (menuCursor[2] == 1)
					{
						resetProgress();
						applySettings();
						saveProgress();
					}

					setState(16);
				}
				break;

			case 45:
			case 65:
				// A race is prepared directly in mode 1, or in mode 0 while clockValues[6] is
				// still negative; otherwise track selection 60 follows.
				if ((clockValues[6] < 0 && gameMode == 0) || gameMode == 1)
				{
					prepareRace();
					break;
				}
				setState(60);
				break;

			case 46:
				savedSelection = 1;
				// gameMode is set to 2 only after prepareRace, so prepareRace still sees the
				// previous mode.
				prepareRace();
				gameMode = 2;
				break;

			case 49:
				updateRanking();
				break;

			case 54: // race
			{
				Car.drawEnabled = 1;
				if (stateTimer == 0)
				{
					stateTimer++;
				}

				// Tested before the finish check below, so on the finish frame elapsedFrames is
				// still zeroed and the end-of-frame increment makes it 1 on the next frame; that
				// frame fires the result sound below exactly once.
				if (!raceFinished)
				{
					elapsedFrames = 0L;
				}

				// the race ends once the player has completed the last lap
				raceFinished = (raceFinished || player.lap > maxLevel) && hudPhase == 0;

				if (raceFinished)
				{
					// Every finished frame adds the player's segments covered, (lap - 1) *
					// segmentCount + segment, to flashTimer.
					flashTimer += (player.lap - 1) * segmentCount + player.segment;
				}

				// Slow motion counts down by the full step, but while it lasts the cars get a
				// third of it, so 341 becomes 113, and input is blocked; when it runs out
				// labelsDirty is raised.
				if (slowMotionTimer > 0)
				{
					slowMotionTimer -= frameStep;
					if (slowMotionTimer > 0 && !raceFinished)
					{
						frameStep /= 3;
						blockInput = true;
					}
					else
					{
						slowMotionTimer = 0;
						labelsDirty = true;
						blockInput = false;
					}
				}

				if (!raceFinished)
				{
					// Lap and total times grow only while the race is unfinished.
					lapTimes[player.lap] += GameCanvas.frameMillis;
					elapsedTicks += GameCanvas.frameMillis;
				}
				else
				{
					labelsDirty = true;
				}
				// Cars move first, then race rules, opponent logic and drawing run, all with this
				// frame's step.
				updateCars(frameStep);

				updateRace();
				updateOpponents();
				drawRoad();

				if (branchChoice == 1)
				{
					drawWeather();
				}

				drawHud();

				// cheat: jump to the first or the last grid position
				if (carSelected)
				{
					if (GameCanvas.isKeyHeld(9))
					{
						// Key 9 ends the race with the player swapped into slot 0, and the
						// displaced car takes the player's old index as its gridPos. Key 7 does
						// the same with slot 8 and gridPos 7.
						raceFinished = true;

						for (int j = 0; j < ballArray.length; j++)
						{
							if (ballArray[j] == player)
							{
								final Car car = ballArray[0];

								ballArray[0] = ballArray[j];
								ballArray[j] = car;

								car.gridPos = j;
							}
						}

						player.gridPos = 0;
					}

					if (GameCanvas.isKeyHeld(7))
					{
						raceFinished = true;

						for (int j = 0; j < ballArray.length; j++)
						{
							if (ballArray[j] == player)
							{
								final Car car = ballArray[8];

								ballArray[8] = ballArray[j];
								ballArray[j] = car;

								car.gridPos = j;
							}
						}

						player.gridPos = 7;
					}
				}

				if (raceFinished)
				{
					if (gameMode == 3)
					{
						// rating from 0 to 13 against the reference time
						int total = lapTimes[1] + lapTimes[0];
						int best = Math.min(total, lapTimes[2]);
						int fastest = Math.min(best, lapTimes[3]);
						// The rating is the excess over the reference time in fourteenths of it,
						// clamped to 0..13; a reference of 60000 and a best of 66000 give 6000 *
						// 14 / 60000 = 1.
						int stars = (fastest - clockValues[22 + saveData[1]]) * 14 / clockValues[22 + saveData[1]];

						if (stars < 0)
						{
							stars = 0;
						}
						if (stars > 13)
						{
							stars = 13;
						}
						clockValues[5] = stars;
						saveProgress();
					}
					GameCanvas.graphics.setColor(0);
					// Clears the banner band at y 74, as tall as frame 0 of sprite 2, before
					// drawing it.
					fillRect(0, 74, 208, effectSprites[2].glyphs.getFrameHeight(0));
					drawBanner(74);

					uiSprites[1].setItem(1);
					if (gameMode == 3)
					{
						// Shows the rating plus one, followed by text 57 plus the rating for
						// ratings 0 to 2 and text 60 for higher ones; rating 1 shows "2" and text
						// 58.
						if (clockValues[5] < 3)
						{
							drawText("" + (clockValues[5] + 1) + " " + GameCanvas.getText(57 + clockValues[5]), 1, 104, 82, 17);
						}
						else
						{
							drawText("" + (clockValues[5] + 1) + " " + GameCanvas.getText(60), 1, 104, 82, 17);
						}
					}
					else
					{
						drawTextId(21, 1, 104, 82, 17);
						if (elapsedFrames == 1L)
						{
							// Win sound 11 needs first place in mode 1 but any of the top three
							// places in mode 0; otherwise sound 12 plays.
							if (gameMode == 1)
							{
								playSound(player.gridPos == 0 ? 11 : 12);
							}

							if (gameMode == 0)
							{
								playSound(player.gridPos < 3 ? 11 : 12);
							}
						}
					}

					// Continuing is offered only once the player's car has stopped; the prompt
					// shows in the second half of each two-second cycle.
					if (player.speed == 0)
					{
						if (GameCanvas.currentTime % 2000 > 1000)
						{
							uiSprites[1].setItem(1);
							drawShadowText(GameCanvas.getText(67), 1, 104, 153, 17);
						}

						if (GameCanvas.getPressedKey() != -1)
						{
							// The time trial restarts as mode 0; text 26 and a value are drawn
							// straight into the cached pixels of sprite 17 while
							// Renderer.directMode is on. gameMode is already 0 here, so the mode
							// test in the drawValue call yields 14.
							if (gameMode == 3)
							{
								gameMode = 0;
								Renderer.directMode = true;

								final short[] data = effectSprites[17].glyphs.frameCache[0][0];
								final int width = effectSprites[17].getFrameWidth(0);

								Renderer.canvasPixels = data;
								Renderer.canvasWidth = width;

								uiSprites[1].setItem(1);
								uiSprites[1].drawString(GameCanvas.graphics, GameCanvas.getText(26), 36, 8, 20);
								drawValue(GameCanvas.graphics, 0, (gameMode == 2 ? 1 : 14), 18, 24, 0);

								Renderer.directMode = false;
								startRace();
							}
							else if (gameMode == 2)
							{
								setStateWithNext(10, 14);
							}
							else
							{
								if (gameMode == 0)
								{
									// Advances the race counter, clears the rating, adds rowLimit
									// of each car's running-order index to its team's total,
									// re-sorts the standings, and sets bonusLocked only when
									// levelOrder[0] is the player's team.
									clockValues[6]++;
									clockValues[5] = -1;

									for (int i = 0; i < ballArray.length; i++)
									{
										clockValues[ballArray[i].teamId + 8] += rowLimit(i);
									}

									sortStandings();

									bonusLocked = levelOrder[0] == player.teamId;
								}

								unlockedItemId = -1;

								if (gameMode == 0)
								{
									// A top-three place in mode 0 sets bit (counter - 1) of
									// clockValues[1] once and reports item counter + 28; counter 3
									// sets bit value 4 and reports 31. Otherwise a first place
									// sets bit carId + 1 of clockValues[0] and reports item teamId
									// + 37.
									if (player.gridPos < 3 && (clockValues[1] & (1 << (clockValues[6] - 1))) == 0)
									{
										clockValues[1] |= 1 << (clockValues[6] - 1);
										unlockedItemId = clockValues[6] + 28;
									}
								}
								else if (player.gridPos == 0 && (clockValues[0] & (1 << (player.carId + 1))) == 0)
								{
									clockValues[0] |= 1 << (player.carId + 1);
									unlockedItemId = player.teamId + 36 + 1;
								}

								setState(600);
							}

							// Progress is saved whichever branch the key press took.
							saveProgress();
						}
					}
				}
				else if (hudPhase != 0)
				{
					// While hudPhase is nonzero the race cannot finish; its text shows until
					// frameTimeMs, tested before it is decremented, is already negative, so a
					// start value of 2 shows the banner for four frames.
					GameCanvas.graphics.setColor(0);
					fillRect(0, 74, 208, effectSprites[2].glyphs.getFrameHeight(0));
					drawBanner(74);
					drawTextId(hudPhase, 1, 104, 82, 17);

					if (frameTimeMs-- < 0L)
					{
						hudPhase = 0;
					}
				}

				// Cleared on every race frame, so the raises above last only until the end of this
				// frame.
				labelsDirty = false;
				break;
			}

			case 56: // start countdown
			{
				// Phase 0 counts no time; from phase 1 on, phaseTimer sums the frame steps.
				if (phaseIndex >= 1)
				{
					phaseTimer += frameStep;
				}

				Car.tickEffect(frameStep);

				int lightFrame = -1;

				switch (phaseIndex)
				{
					case 0:
						// Phase 0 runs once: the camera is set far out, the car is stopped, the
						// view starts behind the player, and the road is drawn once.
						cameraDistance = 8192000;
						phaseTimer = 0;
						player.speed = 0;
						player.boostAmount = 0;
						Car.drawEnabled = 1;
						phaseIndex++;
						cameraSegment = player.segment;
						// The camera starts startOffsetFrac behind the player; a negative fraction
						// borrows a 1024-unit segment, so segment 0, fraction 100 and offset 300
						// give fraction 824 in segment segmentCount - 1.
						cameraSegFrac = player.segFrac - startOffsetFrac;
						if (cameraSegFrac < 0)
						{
							cameraSegFrac += 1024;
							cameraSegment--;
							if (cameraSegment < 0)
							{
								cameraSegment += segmentCount;
							}
						}
						startZoom = 1012;
						countdownOffset = 0;
						cameraTrackPos = player.trackPos;
						savedHeading = baseHeading;
						Car.steering = 0;

						drawRoad();
						break;

					case 1:
					{
						// Zoom falls by 5 per frame from 1012 and is clamped at minZoom, which
						// ends phase 1 after about (1012 - minZoom) / 5 frames.
						startZoom -= 5;

						// Heading interpolates the segment angle by segFrac out of 1024, so
						// halfway through a segment it adds half of angleTable[segment].
						int heading = headingBase + (angleTable[player.segment] * player.segFrac >> 10) - (curveOffset << 1);

						int previousHeadingDelta = headingDelta;

						headingDelta = GameCanvas.fixedToInt(heading) % 360 * headingScale;

						int weightedSum = 0;
						int weightTotal = 0;
						final int cosine = GameCanvas.cosFixed(centerAngle);

						// weighted average over the last five segments, the oldest weighing most
						for (int step = 0; step < 5; step++)
						{
							// historyBuffer at cameraSegment + 1 gets weight 5 and at
							// cameraSegment + 5 weight 1, both wrapping at segmentCount; the sum
							// is divided by the total weight of 15.
							weightedSum += GameCanvas.fixedMul(GameCanvas.intToFixed(historyBuffer[(cameraSegment + 5 - step) % segmentCount]), cosine) * (step + 1);
							weightTotal += step + 1;
						}

						int averageAngle = GameCanvas.toAngle(weightedSum / weightTotal);

						cameraY = screenY[5] - centerAngle - averageAngle + accelerometerX;
						// Accumulates half of the change in headingDelta since the last frame.
						driftAccum += headingDelta - previousHeadingDelta >> 1;
						alignedTarget = cameraY + initialFlag;

						if (startZoom < minZoom)
						{
							startZoom = minZoom;
						}
						player.throttle = 0;
						if (startZoom <= minZoom)
						{
							phaseTimer = 0;
							phaseIndex++;
							Car.drawEnabled = 1;
						}
						break;
					}

					case 2:
						lightFrame = 0;
						// The light sprite drops 9 pixels per frame and locks at y 75; from 0 that
						// takes nine frames, the last clamped from 81.
						dropY += 9;
						if (dropY > 75)
						{
							dropY = 75;
						}
						if (dropY >= 75)
						{
							dropY = 75;
							phaseTimer = 0;
							phaseIndex++;
						}
						break;

					case 3:
						drawTextId(55, 1, 104, 104, 17);
						lightFrame = 1;
						// Each light phase lasts until phaseTimer exceeds 3276; phase 7 also pins
						// the zoom, phase 8 opens the throttle, and phase 9 starts the race.
						if (phaseTimer > 3276)
						{
							phaseTimer = 0;
							phaseIndex++;
						}
						break;

					case 4:
						drawTextId(55, 1, 104, 104, 17);
						lightFrame = 2;
						if (phaseTimer > 3276)
						{
							phaseTimer = 0;
							phaseIndex++;
						}
						break;

					case 5:
						drawTextId(55, 1, 104, 104, 17);
						lightFrame = 3;
						if (phaseTimer > 3276)
						{
							phaseTimer = 0;
							phaseIndex++;
						}
						break;

					case 6:
						drawTextId(55, 1, 104, 104, 17);
						lightFrame = 4;
						if (phaseTimer > 3276)
						{
							phaseTimer = 0;
							phaseIndex++;
						}
						break;

					case 7:
						drawTextId(55, 1, 104, 104, 17);
						startZoom = minZoom;
						lightFrame = 5;
						if (phaseTimer > 3276)
						{
							phaseTimer = 0;
							phaseIndex++;
						}
						break;

					case 8:
						player.throttle = 1;
						lightFrame = 6;
						if (phaseTimer > 3276)
						{
							phaseTimer = 0;
							phaseIndex++;
						}
						break;

					case 9:
						lightFrame = -1;
						setState(54);
						dirtyFlags |= 0x80;
						break;

					default:
						break;
				}

				// phaseTimer equals the step only on the first frame after a reset, so sound 6
				// plays once in each of phases 3 to 6 and sound 7 once at phase 7.
				if (phaseIndex >= 3 && phaseIndex <= 6 && phaseTimer == frameStep)
				{
					playSound(6);
				}

				if (phaseIndex == 7 && phaseTimer == frameStep)
				{
					playSound(7);
				}

				GameCanvas.graphics.setColor(0);
				fillRect(0, 0, 208, 208);
				drawRoad();
				if (branchChoice == 1)
				{
					drawWeather();
				}

				// lightFrame stays -1 in phases 0, 1 and 9, so no light is drawn then.
				if (lightFrame != -1)
				{
					effectSprites[24].drawFrameFlags(GameCanvas.graphics, lightFrame, 104, dropY, 0);
				}

				// skip the countdown
				if (GameCanvas.keyStates[5] > 0)
				{
					// A positive keyStates[5] sets the zoom to its final value and starts the race
					// at once, with the camera already moving toward its race distance.
					startZoom = minZoom;
					player.updateTimers(frameStep);
					cameraDistance = lerp(cameraDistance, 77824000, frameStep * 3);
					setState(54);
					GameCanvas.resetKeys();
				}
				else
				{
					cameraDistance = lerp(cameraDistance, 8192000, frameStep * 3);
				}

				// Sets bit 0x40 while the countdown runs with the camera at or beyond 73728000,
				// and bit 0x80 otherwise.
				if (phaseIndex < 8 && cameraDistance >= 73728000)
				{
					dirtyFlags |= 0x40;
				}
				else
				{
					dirtyFlags |= 0x80;
				}
				break;
			}

			case 57: // respawn
			{
				GameCanvas.graphics.setColor(0);
				fillRect(0, 0, 208, 208);
				// Waits out respawnTimer in frame steps over a black screen.
				respawnTimer -= frameStep;
				if (respawnTimer < 0)
				{
					// Places the player again at its current spot with a last argument of 0, then
					// moves it forward one whole segment (1024) at a time until isPositionBlocked
					// is false.
					player.place(player.lap, player.segment, player.segFrac, player.trackPos, 0);
					while (isPositionBlocked())
					{
						player.advance(1024);
					}
					// Clears shake, skid and collision state and puts the camera's lateral
					// position on the car, so nothing from the crash carries over.
					Car.shakeX = 0;
					Car.shakeY = 0;

					skidTimer = 0;
					cameraTrackPos = player.trackPos;
					player.collided = false;
					player.spun = false;
					player.recoverTimer = 0;

					Car.stopEffect();
					gotoNextState();
				}
				break;
			}

			case 58:
			{
				GameCanvas.setColor(0);
				fillRect(0, 0, 208, 208);
				GameCanvas.graphics.setColor(267386880);
				GameCanvas.drawSystemString("To be implemented", 104, 104, 3);

				drawSoftKeys(1);

				if (GameCanvas.isKeyPressed(19))
				{
					popState();
				}
				break;
			}

			case 59:
				// Mode 1 setup with hasPendingExit set, then the first transition of this state.
				gameMode = 1;
				hasPendingExit = true;
				followTransition(0, false);
				break;

			case 60:
				updateTrackSelect();
				break;

			case 61:
				if (runOptionMenu(1, 75, 76, 77, true))
				{
					if (menuCursor[1] == 1)
					{
						// Answer 1 clears the records; both answers go on to the queued state.
						clearRecords();
					}
					gotoNextState();
				}
				break;

			case 62:
				if (runOptionMenu(1, 75, 76, 77, true))
				{
					if (menuCursor[1] == 1)
					{
						// Answer 1 copies defaultSettings[5..21] over clockValues[5..21], which
						// covers the rating, the race counter and the team totals, then saves and
						// opens 64; any other answer returns to the main menu.
						System.arraycopy(defaultSettings, 5, clockValues, 5, 17);
						saveProgress();
						setState(64);
						break;
					}
					setState(14);
				}
				break;

			case 64:
			{
				if (labelsDirty)
				{
					menuCursor[0] = savedSelection;
					labelsDirty = false;
				}
				// A counter of 6 leads to confirmation 62, and a negative counter shows the
				// three-row menu; any other value goes to track selection with saveData[0] taken
				// from clockValues[7] and bonusTimer cleared.
				if (clockValues[6] == 6)
				{
					setState(62);
					break;
				}
				if (clockValues[6] < 0)
				{
					GameCanvas.graphics.setColor(0);
					fillRect(0, 0, 208, 208);
					drawMenuBackground();
					drawMenuFrame();
					drawTitle(98);
					drawBanner(cellCount);
					int rowY = 74;
					for (int row = 0; row < menuIdsA.length; row++)
					{
						// Rows are 30 pixels apart from y 74, with the cursor target 8 pixels
						// above each label; the selected row uses item 2.
						uiSprites[1].setItem(menuCursor[0] == row ? 2 : 1);
						drawTextId(menuIdsA[row], 1, 104, rowY, 17);
						rowY += 30;
						uiSprites[1].setItem(1);
					}
					drawSoftKeys(3);
					setTarget(cellSize, 66 + menuCursor[0] * 30);
					updateCursor();
					// savedSelection follows the cursor every frame, so the labelsDirty branch
					// restores it when the screen is entered again.
					savedSelection = menuCursor[0];
					if (handleMenuInput(0, menuIdsA.length, true, true))
					{
						followTransition(menuCursor[0], true);
					}
					if (GameCanvas.isKeyPressed(19))
					{
						popState();
					}
					break;
				}
				setState(60);
				saveData[0] = (byte) clockValues[7];
				bonusTimer = 0;
				break;
			}

			case 66:
			{
				if (labelsDirty)
				{
					menuCursor[0] = savedSelection;
					labelsDirty = false;
				}
				GameCanvas.graphics.setColor(0);
				fillRect(0, 0, 208, 208);
				drawMenuBackground();
				drawMenuFrame();
				drawTitle(98);
				drawBanner(cellCount);
				int rowY = 74;
				for (int row = 0; row < menuIdsA.length; row++)
				{
					// This screen highlights the selected row with item 1 instead of item 0.
					uiSprites[1].setItem(menuCursor[0] == row ? 1 : 0);
					drawTextId(menuIdsA[row], 1, 104, rowY, 17);
					rowY += 30;
					uiSprites[1].setItem(1);
				}
				drawSoftKeys(3);
				setTarget(cellSize, 66 + menuCursor[0] * 30);
				updateCursor();
				savedSelection = menuCursor[0];
				if (handleMenuInput(0, menuIdsA.length, true, true))
				{
					followTransition(menuCursor[0], true);
					// After a choice, the row is remembered and the cursor reset to 0 for the next
					// list that reads menuCursor[0].
					savedSelection = menuCursor[0];
					menuCursor[0] = 0;
				}
				if (GameCanvas.isKeyPressed(19))
				{
					popState();
				}
				break;
			}

			case 67:
			{
				if (labelsDirty)
				{
					menuCursor[0] = savedSelection;
					labelsDirty = false;
				}
				GameCanvas.graphics.setColor(0);
				fillRect(0, 0, 208, 208);
				drawMenuBackground();
				drawMenuFrame();
				drawTitle(98);
				drawBanner(cellCount);
				int rowY = 74;
				for (int row = 0; row < menuIdsA.length; row++)
				{
					uiSprites[1].setItem(menuCursor[0] == row ? 2 : 1);
					drawTextId(menuIdsA[row], 1, 104, rowY, 17);
					rowY += 30;
					uiSprites[1].setItem(1);
				}
				drawSoftKeys(3);
				setTarget(cellSize, 66 + menuCursor[0] * 30);
				updateCursor();
				savedSelection = menuCursor[0];
				if (handleMenuInput(0, menuIdsA.length, true, true))
				{
					followTransition(menuCursor[0], true);
				}
				if (GameCanvas.isKeyPressed(19))
				{
					popState();
				}
				break;
			}

			case 600:
				showRaceResults();
				break;

			case 601:
				showStandings();
				break;

			case 602:
				showUnlock();
				break;

			default:
				break;
		}

		// The counters advance after the state logic, so tests against elapsedFrames inside a
		// state see the value from the previous frame.
		frameCounter++;
		elapsedFrames += 1L;

		GameCanvas.updateKeys();
		GameCanvas.updateSound();
		endFrame();
	}

}
