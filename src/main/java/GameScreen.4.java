/*
 * Holds the race screen's shared static state and draws the in-race HUD: the player's car and
 * shadow, race and lap times, lap counter, minimap, rank, speed digits, a speed gauge bar and the
 * gear. drawHud redraws most readouts only when the value differs from its cached shown* field or
 * when fullRedraw is set, so resetting a cached field (as shownRank = -1 does) forces that readout
 * to be drawn again. startShake begins a screen shake, updateShake advances it by elapsed time and
 * stopShake cancels it, all through setViewOffset and all skipped while vibrationOn is false.
 * drawTrackLine fills mapMarkers, and drawHud then draws and clears those slots. updateSpeedGauge
 * computes speedGauge, which drawHud turns into a bar width, and the remaining helpers set default
 * flags and par times and format times.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
	public static final int[] stageIds = {0, 1, 2, 97, 3, 4, 5, 6};
	public static final int[] courseIds = {3, 7, 5, 89, 4, 8, 9};
	public static final int[] baseColor = {77, 132, 81};
	public static final int[] tableX;
	public static final int[] tableY;
	public static Image hudImage;
	public static int[] unlockFlags;
	public static int[] optionFlags;
	private static int gaugeLevel;
	public static final int[] itemIds;
	public static int gameState;
	public static boolean fullRedraw;
	public static int tickCount;
	public static int frameTime;
	public static long messageTimeout;
	public static int selectedOption;
	public static Image overlayImage;
	public static byte[] saveData;
	public static int viewX;
	public static int viewY;
	public static int gameMode;
	public static int viewZ;
	public static int[] bounds;
	/**
	 * Each row is {type, x, y}; a type of 0 ends the used slots, 1 marks segment 0, 2 marks a
	 * kind-1 racer and 3 marks the player at the minimap centre.
	 */
	public static int[][] mapMarkers;
	public static int playerRank;
	public static int branchCount;
	public static int[][] branches;
	public static int courseId;
	public static boolean raceOver;
	public static boolean vibrationOn;
	/**
	 * Par times in milliseconds, indexed by Racer.courseIndex when drawHud computes timeRank in
	 * mode 3.
	 */
	public static int[] parTimes;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;
	public static int menuIndex;
	public static int menuCount;
	public static int menuTop;
	/**
	 * Bit 0x20 lets the speed digits be redrawn; drawHud sets it near the start and clears it
	 * after the gear digit.
	 */
	public static int dirtyFlags;
	public static int speedGauge;
	public static int messageId;
	public static SpriteSheet[] hudSprites;
	public static SpriteSheet carSprite;
	public static int steerStep;
	public static int carFrame;
	public static int[] shadowPixels;
	public static int shadowWidth;
	public static int shadowHeight;
	public static SpriteSheet[] backgrounds;
	public static SpriteSheet digitSprite;
	public static boolean paused;
	public static boolean boostMode;
	public static boolean showCar;
	public static int lapCounter;
	public static int groundColor;
	public static int segmentCount;
	public static int[] segmentAngles;
	public static int skyColor;
	public static Racer player;
	public static Racer[] racers;
	public static int timeRank;
	public static int raceTime;
	public static int lapTotal;
	public static int frameCounter;
	public static int[] lapTimes;
	public static int horizonY;
	public static int shakeDuration;
	public static int shakeTime;
	public static int shakeAmpX;
	public static int shakeAmpY;
	/**
	 * Flips between 1 and -1 on each updateShake call, so the view offset alternates sides.
	 */
	public static int shakeSign;
	public static int shakeStrength;
	public static boolean lapDirty;
	public static int minimapTimer;
	public static int shownRank;
	public static int shownTime;
	public static int shownLapMinutes;
	public static int shownLapSeconds;
	public static int shownLapCentis;
	public static int shownGear;
	public static int shownSpeedOnes;
	public static int shownSpeedTens;
	public static int shownSpeedHundreds;
	public static boolean finalLapPending;

	/** Starts a screen shake; a running one is only replaced by one at least as strong. */
	public static void startShake(int duration, int ampX, int ampY, int strength) {
		if (!vibrationOn) {
			return;
		}
		// A request replaces the current shake when none is running or when it is at least as
		// strong as the running one; otherwise the running shake continues unchanged.
		if (shakeTime <= 0 || shakeStrength <= strength) {
			shakeDuration = duration;
			shakeAmpX = ampX;
			shakeAmpY = ampY;
			shakeStrength = strength;
			shakeSign = 1;
			shakeTime = duration;
		}
		// When the request was rejected, the vibration still lasts for the running shake's
		// duration, because shakeDuration was not replaced.
		if (vibrationOn) {
			Engine.vibrate(shakeDuration);
		}
	}

	/**
	 * Ends the shake at once and puts the view back at offset zero; like the other shake methods,
	 * it does nothing while vibrationOn is false.
	 */
	private static void stopShake() {
		if (!vibrationOn) {
			return;
		}
		shakeTime = 0;
		setViewOffset(0, 0);
	}

	/**
	 * Moves the view by an amplitude that shrinks linearly with the remaining shake time, then
	 * counts down by elapsed milliseconds.
	 */
	private static void updateShake(int elapsed) throws Exception {
		if (!vibrationOn) {
			return;
		}
		// While paused the shake is frozen: the timer does not advance and the current offset
		// stays.
		if (paused) {
			return;
		}
		if (shakeTime > 0) {
			// amount is the fraction of time left times strength, in fixed point; e.g. duration
			// 400, time left 200 and strength 2 give toFixed(400)/400, a fixed 1.0, so the offset
			// equals shakeAmpX and shakeAmpY.
			int amount = Engine.toFixed(shakeTime * shakeStrength) / shakeDuration;
			setViewOffset(Engine.fromFixed(shakeAmpX * amount) * shakeSign, Engine.fromFixed(shakeAmpY * amount) * shakeSign);
			// alternate direction every tick
			shakeSign = -shakeSign;
			shakeTime -= elapsed;
			// Clearing the offset when time runs out keeps the view from staying displaced by the
			// last step.
			if (shakeTime <= 0) {
				setViewOffset(0, 0);
				return;
			}
		}
	}

	private static void drawHud() throws Exception {
		if (gameState == 27) {
			return;
		}
		// A full redraw resets the minimap timer so the minimap draws this frame, and shownRank =
		// -1 forces the rank digits to be drawn again.
		if (fullRedraw) {
			minimapTimer = 0;
			shownRank = -1;
		} else {
			// The timer cycles through 0 to 10, so outside full redraws the minimap is redrawn on
			// every eleventh call.
			if (minimapTimer < 10) {
				minimapTimer++;
			} else {
				minimapTimer = 0;
			}
			if (raceOver) {
				minimapTimer = 0;
			}
		}
		if (fullRedraw) {
			Engine.graphics.setColor(0);
			Engine.graphics.fillRect(0, 102, 128, 14);
		}
		// After the race, once the player has stopped, nothing more is drawn except in mode 3.
		if (raceOver && player.speed <= 0 && gameMode != 3) {
			return;
		}
		// The HUD is drawn with a zero view offset, so a running shake does not move it.
		setViewOffset(0, 0);
		if (showCar && !player.crashed && gameState != 56) {
			player.update(frameTime);
			// The frame index is the size of steer/steerStep and flip mirrors it for positive
			// steering; e.g. steer -7 with steerStep 3 gives -2, so index 2 and flip 0.
			int carIndex = Racer.steer / steerStep < 0 ? -(Racer.steer / steerStep) : Racer.steer / steerStep;
			int flip = Racer.steer > 0 ? 1 : 0;
			int now;
			int wobbleX = (now = (int) System.currentTimeMillis()) % 2;
			int wobbleY = now % 2 % 2;
			int wobbleNextX = now % 3 % 2;
			int wobbleNextY = now % 4 % 2;
			int offsetX = 0;
			int offsetY = 0;
			int speedPercent;
			// Above 5% of maxSpeed the animation frame cycles through 0, 1 and 2; at or below it
			// the clock-based jitter is zeroed, so a nearly stopped car sits still.
			if ((speedPercent = player.speed * 100 / player.maxSpeed) > 5) {
				carFrame = (carFrame + 1) % 3;
			} else {
				wobbleNextY = 0;
				wobbleNextX = 0;
				wobbleY = 0;
				wobbleX = 0;
			}
			// While drifting, both car sprite halves are shifted further by Racer.bumpX and
			// Racer.bumpY.
			if (player.drift != 0 && speedPercent > 5) {
				carSprite.drawAnimFrame(Engine.graphics, carIndex, carFrame, 64 + wobbleY + Racer.bumpX, 251 + wobbleY + Racer.bumpY, flip);
				carSprite.drawAnimFrame(Engine.graphics, carIndex + 1, carFrame, 64 + wobbleNextX + Racer.bumpX, 251 + wobbleNextY + Racer.bumpY, flip);
			} else {
				carSprite.drawAnimFrame(Engine.graphics, carIndex, carFrame, 64 + wobbleX, 251 + wobbleY, flip);
				carSprite.drawAnimFrame(Engine.graphics, carIndex + 1, carFrame, 64 + wobbleNextX, 251 + wobbleNextY, flip);
			}
			// The shadow is centred on (64, 116); prepareShadow runs first because drawRgb then
			// reads shadowPixels.
			int shadowX = 64 - (shadowWidth >> 1);
			int shadowY = 116 - (shadowHeight >> 1);
			prepareShadow(Racer.steer);
			drawRgb(shadowPixels, 0, shadowWidth, shadowX + wobbleY, shadowY + wobbleX, shadowWidth, shadowHeight, true);
		}
		// On a full redraw the sky and ground are refilled and every dirtyFlags bit is set.
		int redrawMask = 63;
		dirtyFlags |= 0x20;
		dirtyFlags |= 8;
		if (fullRedraw) {
			redrawMask = 127;
			Engine.graphics.setColor(skyColor);
			fillBox(0, 0, 128, 30);
			Engine.graphics.setColor(groundColor);
			fillBox(0, horizonY, 128, 116 - horizonY);
			dirtyFlags |= 0xffffffff;
		}
		if (fullRedraw) {
			drawImage(hudImage, 0, 0, 0);
		}
		backgrounds[0].render(0);
		if (fullRedraw && gameMode != 2 && gameMode != 3) {
			drawIcon(26, 0, 1, 11, 20);
		}
		if (fullRedraw) {
			drawIcon(25, 0, 1, 109, 20);
		}
		if (fullRedraw) {
			drawIcon(24, 0, 1, 103, 20);
		}
		// saveData[1] values 0 to 8 map to icons 29 to 37; any other value leaves carIcon at -1.
		if (fullRedraw) {
			int carIcon = -1;
			switch (saveData[1]) {
				case 0:
					carIcon = 29;
					break;
				case 1:
					carIcon = 30;
					break;
				case 2:
					carIcon = 31;
					break;
				case 3:
					carIcon = 32;
					break;
				case 4:
					carIcon = 33;
					break;
				case 5:
					carIcon = 34;
					break;
				case 6:
					carIcon = 35;
					break;
				case 7:
					carIcon = 36;
					break;
				case 8:
					carIcon = 37;
					break;
				default:
					break;
			}
			drawIcon(carIcon, 0, 15, 3, 20);
		}
		if (messageId != 0) {
			drawMessage(messageId);
		}
		// The current message is still drawn this frame and cleared only once messageTimeout has
		// passed.
		if (messageTimeout - System.currentTimeMillis() < 0L) {
			messageId = 0;
		}
		// The rank is whole seconds over par, clamped to 0..13, plus one; e.g. 75000 ms against a
		// par of 70000 gives 5 and timeRank 6, and any time under par gives 1.
		if (gameMode == 3) {
			int parTime = parTimes[Racer.courseIndex(saveData[1])];
			int rating;
			if ((rating = (raceTime - parTime) / 1000) < 0) {
				rating = 0;
			} else if (rating > 13) {
				rating = 13;
			}
			timeRank = rating + 1;
		}
		// While the player is on lap 3 and messageTimeout is under 10, icon 64 is drawn and
		// messageTimeout goes up by one on each call.
		if (player.lap == 3 && messageTimeout < 10L) {
			drawIcon(64, 0, 64, 58, 17);
			messageTimeout += 1L;
		}
		// a race time of 5940000 ms is shown as zero
		int minutes;
		if (raceTime == 5940000) {
			minutes = 0;
		} else {
			// E.g. raceTime 83450 gives 1 minute, 23 seconds and 45 hundredths.
			minutes = raceTime / 1000 / 60;
		}
		if (shownTime != raceTime || fullRedraw) {
			Engine.graphics.setColor(0);
			Engine.graphics.fillRect(31, 111, 9, 5);
			// The clip is reset to the 128x116 play area before the race time digits are drawn.
			Engine.graphics.setClip(0, 0, 128, 116);
			drawTwoDigits(digitSprite, 27, minutes, 31, 111, 0);
		}
		if (shownTime != raceTime || fullRedraw) {
			digitSprite.drawFrameAnchored(Engine.graphics, 37, 40, 111, 0);
		}
		int seconds;
		if (raceTime == 5940000) {
			seconds = 0;
		} else {
			seconds = raceTime / 1000 % 60;
		}
		if (shownTime != raceTime || fullRedraw) {
			Engine.graphics.setColor(0);
			Engine.graphics.fillRect(43, 111, 9, 5);
			drawTwoDigits(digitSprite, 27, seconds, 43, 111, 0);
		}
		if (shownTime != raceTime || fullRedraw) {
			digitSprite.drawFrameAnchored(Engine.graphics, 38, 52, 111, 0);
		}
		int centis;
		if (raceTime == 5940000) {
			centis = 0;
		} else {
			centis = raceTime % 1000 / 10;
		}
		if (shownTime != raceTime || fullRedraw) {
			Engine.graphics.setColor(0);
			Engine.graphics.fillRect(55, 111, 9, 5);
			drawTwoDigits(digitSprite, 27, centis, 55, 111, 0);
			// shownTime is updated only after the hundredths, so all three race time checks in one
			// call compare against the same old value.
			shownTime = raceTime;
		}
		int lapMinutes;
		// Lap 0 shows a zero lap time; otherwise lapTimes[player.lap] is read, so lapTimes must be
		// longer than the highest lap reached.
		if (player.lap == 0) {
			lapMinutes = 0;
		} else {
			lapMinutes = lapTimes[player.lap] / 1000 / 60;
		}
		if (shownLapMinutes != lapMinutes || fullRedraw) {
			Engine.graphics.setColor(0);
			Engine.graphics.fillRect(31, 104, 9, 5);
			drawTwoDigits(digitSprite, 27, lapMinutes, 31, 104, 0);
			shownLapMinutes = lapMinutes;
		}
		if (fullRedraw) {
			digitSprite.drawFrameAnchored(Engine.graphics, 37, 40, 104, 0);
		}
		int lapSeconds;
		if (player.lap == 0) {
			lapSeconds = 0;
		} else {
			lapSeconds = lapTimes[player.lap] / 1000 % 60;
		}
		if (shownLapSeconds != lapSeconds || fullRedraw) {
			Engine.graphics.setColor(0);
			Engine.graphics.fillRect(43, 104, 9, 5);
			drawTwoDigits(digitSprite, 27, lapSeconds, 43, 104, 0);
			shownLapSeconds = lapSeconds;
		}
		if (fullRedraw) {
			digitSprite.drawFrameAnchored(Engine.graphics, 38, 52, 104, 0);
		}
		int lapCentis;
		if (player.lap == 0) {
			lapCentis = 0;
		} else {
			lapCentis = lapTimes[player.lap] % 1000 / 10;
		}
		if (shownLapCentis != lapCentis || fullRedraw) {
			Engine.graphics.setColor(0);
			Engine.graphics.fillRect(55, 104, 9, 5);
			drawTwoDigits(digitSprite, 27, lapCentis, 55, 104, 0);
			shownLapCentis = lapCentis;
		}
		int shownLap;
		// The shown lap is kept within 1..lapTotal, even before the first lap or after the last.
		if ((shownLap = player.lap) == 0) {
			shownLap = 1;
		} else if (player.lap > lapTotal) {
			shownLap = lapTotal;
		}
		if (fullRedraw) {
			drawIcon(28, 0, 4, 19, 20);
		}
		// lapDirty is cleared here, so the lap digit is redrawn only when something else sets it
		// again or on a full redraw.
		if (lapDirty || fullRedraw) {
			Engine.graphics.setColor(12566205);
			Engine.graphics.fillRect(40, 20, 7, 6);
			lapDirty = false;
			drawDigit(digitSprite, 7, shownLap, 40, 20);
		}
		if (fullRedraw) {
			drawDigit(digitSprite, 27, lapTotal, 57, 21);
		}
		// minimap: track outline, racer markers and the player's position
		if ((minimapTimer == 0 || fullRedraw) && !raceOver) {
			setClipArea(84, 0, 29, 29);
			Engine.graphics.drawImage(hudImage, 0, 0, 0);
			// Both passes start at the minimap centre (98, 14), forward from the player's segment
			// and backward from the one before it, and are clipped to 84..127 by 0..29.
			drawTrackLine(98, 14, 512, player.segment, 84, 0, 127, 29, true, true);
			drawTrackLine(98, 14, 1536, player.segment - 1, 84, 0, 127, 29, true, false);
			int markerCount;
			// The player marker goes into the first free slot after the markers from
			// drawTrackLine; this needs a type-0 slot to remain.
			for (markerCount = 0; mapMarkers[markerCount][0] != 0; markerCount++) {}
			mapMarkers[markerCount][0] = 3;
			mapMarkers[markerCount][1] = 98;
			mapMarkers[markerCount][2] = 14;
			markerCount++;
			for (int marker = 0; marker < markerCount; marker++) {
				switch (mapMarkers[marker][0]) {
					case 1:
						{
							int markerX = mapMarkers[marker][1];
							int markerY = mapMarkers[marker][2];
							Engine.graphics.setColor(1579184);
							drawLine(markerX - 2, markerY, markerX + 2, markerY);
							drawLine(markerX - 2, markerY + 1, markerX + 2, markerY + 1);
							break;
						}
					case 2:
						{
							int markerX = mapMarkers[marker][1];
							int markerY = mapMarkers[marker][2];
							Engine.graphics.setColor(16759296);
							Engine.fillArc(markerX - 2, markerY - 2, 4, 4, 0, 360);
							Engine.graphics.setColor(0);
							Engine.drawArc(markerX - 2, markerY - 2, 3, 3, 0, 360);
							break;
						}
					case 3:
						{
							int markerX = mapMarkers[marker][1];
							int markerY = mapMarkers[marker][2];
							Engine.graphics.setColor(39679);
							Engine.fillArc(markerX - 2, markerY - 2, 4, 4, 0, 360);
							Engine.graphics.setColor(0);
							Engine.drawArc(markerX - 2, markerY - 2, 3, 3, 0, 360);
							break;
						}
					default:
						break;
				}
				// Each drawn slot is cleared, so the next minimap pass starts with an empty marker
				// list.
				mapMarkers[marker][0] = 0;
				mapMarkers[marker][1] = 0;
				mapMarkers[marker][2] = 0;
			}
			restoreClip();
		}
		// For the kind-0 racer, the zero-based rank plus one is stored in playerRank and also in
		// lapCentis, which is reused here as the rank. Its digits are redrawn only when the rank
		// changes and not in modes 2 and 3, with one digit at x 27 and two digits from x 22.
		for (int index = 0; index < racers.length; index++) {
			if (racers[index].kind == 0) {
				playerRank = lapCentis = racers[index].rank + 1;
			}
			if (gameMode != 2 && gameMode != 3 && racers[index].kind == 0 && lapCentis != shownRank) {
				shownRank = lapCentis;
				Engine.graphics.setColor(13619150);
				Engine.graphics.fillRect(22, 13, 16, 6);
				if (gameMode != 2 && gameMode != 3) {
					if (lapCentis < 10) {
						drawDigit(digitSprite, 7, lapCentis, 27, 13);
					} else {
						drawTwoDigits(digitSprite, 7, lapCentis, 22, 13, 0);
					}
				}
			}
		}
		if (fullRedraw && gameMode != 2 && gameMode != 3) {
			drawTwoDigits(digitSprite, 27, 14, 41, 13, 0);
		}
		// The speed is split into digits that are each redrawn only when changed; e.g. 137 gives
		// ones 7, tens 3 and hundreds 1, and only the last three digits of larger values are
		// shown.
		if ((dirtyFlags & 0x20) != 0 && (redrawMask & 0x60) != 0) {
			int speedValue;
			int ones = (speedValue = displaySpeed(player.speed)) % 10;
			if (shownSpeedOnes != ones || fullRedraw) {
				Engine.graphics.setColor(0);
				Engine.graphics.fillRect(110, 104, 5, 6);
				drawDigit(digitSprite, 27, ones, 110, 104);
				shownSpeedOnes = ones;
			}
			int rest;
			int tens = (rest = speedValue / 10) % 10;
			if (shownSpeedTens != tens || fullRedraw) {
				Engine.graphics.setColor(0);
				Engine.graphics.fillRect(105, 104, 5, 6);
				drawDigit(digitSprite, 27, tens, 105, 104);
				shownSpeedTens = tens;
			}
			int hundreds = rest / 10 % 10;
			if (shownSpeedHundreds != hundreds || fullRedraw) {
				Engine.graphics.setColor(0);
				Engine.graphics.fillRect(100, 104, 5, 6);
				drawDigit(digitSprite, 27, hundreds, 100, 104);
				shownSpeedHundreds = hundreds;
			}
		}
		// speedGauge as a fraction of 77824000 is scaled by the width in bounds, which still holds
		// the frame last measured by drawDigit; the red bar is four times that width, capped at
		// the 20-pixel box.
		int gaugeWidth = Engine.fromFixed(Engine.divFixed(speedGauge, 77824000) * (Engine.abs(bounds[0]) + Engine.abs(bounds[2])));
		Engine.graphics.setColor(0);
		Engine.graphics.fillRect(63, 106, 20, 6);
		Engine.graphics.setColor(16711680);
		Engine.graphics.fillRect(63, 106, gaugeWidth * 4 > 20 ? 20 : gaugeWidth * 4, 6);
		Engine.graphics.setColor(8947848);
		Engine.graphics.drawRect(63, 106, 20, 6);
		// the level follows the gauge one step per frame, kept within 1..11
		if (gaugeWidth < gaugeLevel) {
			gaugeLevel--;
			if (gaugeLevel < 1) {
				gaugeLevel = 1;
			}
		} else if (gaugeWidth > gaugeLevel) {
			gaugeLevel++;
			if (gaugeLevel > 11) {
				gaugeLevel = 11;
			}
		}
		if (fullRedraw) {
			digitSprite.drawFrameAnchored(Engine.graphics, 6, 100, 111, 0);
		}
		// The gear digit uses frames from 49, so gear 1 shows frame 49.
		if (shownGear != Racer.gear || fullRedraw) {
			Engine.graphics.setColor(0);
			Engine.graphics.fillRect(88, 106, 10, 12);
			drawDigit(digitSprite, 49, Racer.gear - 1, 88, 106);
			shownGear = Racer.gear;
		}
		dirtyFlags &= ~0x20;
		if (player.speed > 0 || !raceOver) {
			hudSprites[9].drawFrame(Engine.graphics, 0, 12, 0);
		}
		// Sound 8 plays once when the shown lap reaches 3, and clearing finalLapPending stops it
		// from repeating.
		if (shownLap == 3 && finalLapPending) {
			playSound(8);
			finalLapPending = false;
		}
	}

	/**
	 * Draws the track on the minimap from a start point, segment by segment, until it
	 * leaves the given rectangle; branches are drawn recursively and marker slots filled.
	 */
	private static void drawTrackLine(int startX, int startY, int startAngle, int startSegment, int left, int top, int right, int bottom, boolean followBranches, boolean forward) {
		int x = startX;
		int y = startY;
		int angle = startAngle;
		int step = 0;
		int markerBase = 0;
		int pendingMarkers = 0;
		int inside = 1;
		// Markers are appended after any slots that are already used, so recursive calls and the
		// caller do not overwrite each other.
		for (; mapMarkers[markerBase][0] != 0; markerBase++) {}
		Engine.graphics.setColor(15329769);
		// Each pass walks two segments (offsets 0 and 1 forward, 0 and -1 backward), adds or
		// subtracts their angles and then draws one step.
		while (inside != 0) {
			int racerMarked = 0;
			int offset = 0;
			while (Engine.abs(offset) < 2) {
				int segment;
				// Wraps the index into 0..segmentCount-1, including negative results from backward
				// walks; e.g. -3 with 20 segments becomes 17.
				if ((segment = (startSegment + step + offset) % segmentCount) < 0) {
					segment += segmentCount;
				}
				// Markers are queued with only a type here; their coordinates are filled in after
				// the step's line is drawn. At most one kind-1 racer is marked per pass.
				if (segment == 0) {
					mapMarkers[markerBase + pendingMarkers][0] = 1;
					pendingMarkers++;
				}
				for (int index = 0; index < racers.length; index++) {
					if (racers[index].segment == segment && racers[index].kind == 1 && racerMarked == 0 && racers[index].visible) {
						racerMarked = 1;
						mapMarkers[markerBase + pendingMarkers][0] = 2;
						pendingMarkers++;
					}
				}
				if (forward) {
					angle += segmentAngles[segment];
					offset++;
				} else {
					angle -= segmentAngles[segment];
					offset--;
				}
				// A branch row is {segment, target}; at a branch the target is drawn forward and
				// the segment before it backward, turned by 512 to sides that alternate with the
				// branch index. The calls pass followBranches false, so they recurse only one
				// level.
				for (int branch = 0; branch < branchCount; branch++) {
					if (branches[branch][0] == segment && followBranches) {
						int turn = forward ? -512 : 512;
						if (branch % 2 == 0) {
							drawTrackLine(x, y, angle + turn, branches[branch][1], left, top, right, bottom, false, true);
							drawTrackLine(x, y, angle - turn, branches[branch][1] - 1, left, top, right, bottom, false, false);
						} else {
							drawTrackLine(x, y, angle - turn, branches[branch][1], left, top, right, bottom, false, true);
							drawTrackLine(x, y, angle + turn, branches[branch][1] - 1, left, top, right, bottom, false, false);
						}
					}
				}
			}
			// A step is 4 units along the angle, using sin for x and subtracting cos from y; the
			// four offset lines thicken the track.
			int nextX = x + Engine.fromFixed(4 * Engine.sin(angle));
			int nextY = y - Engine.fromFixed(4 * Engine.cos(angle));
			drawLine(x, y - 1, nextX, nextY - 1);
			drawLine(x, y, nextX, nextY);
			drawLine(x, y + 1, nextX, nextY + 1);
			drawLine(x + 1, y, nextX + 1, nextY);
			for (; pendingMarkers > 0; pendingMarkers--) {
				mapMarkers[markerBase][1] = nextX;
				mapMarkers[markerBase][2] = nextY;
				markerBase++;
			}
			// Skips the markers that branch calls appended, so later markers go after them.
			for (; mapMarkers[markerBase][0] != 0; markerBase++) {}
			// The walk stops after the first step whose end leaves the rectangle, and that step is
			// still drawn.
			if (nextX < left || nextX > right || nextY < top || nextY > bottom) {
				inside = 0;
			}
			x = nextX;
			y = nextY;
			// step moves by 2 to match the two segments consumed in each pass.
			if (forward) {
				step += 2;
				continue;
			}
			step -= 2;
		}
	}

	/**
	 * Sets speedGauge to 8192000 plus the speed's place in a range. Normally the range is the span
	 * between the current gear's two gearSpeeds; in boost mode it is 0 to the top gear's speed.
	 * E.g. low 100, high 200 and speed 150 give 50 * 655360 = 32768000, so speedGauge is 40960000.
	 * highSpeed must differ from lowSpeed.
	 */
	private static void updateSpeedGauge() {
		speedGauge = 8192000;
		int lowSpeed = player.gearSpeeds[Racer.gear - 1];
		int highSpeed = player.gearSpeeds[Racer.gear];
		int gauge = (player.speed - lowSpeed) * ((73728000 - 8192000) / (highSpeed - lowSpeed));
		if (boostMode) {
			int topSpeed = player.gearSpeeds[Racer.topGear];
			gauge = player.speed * ((77824000 - 8192000) / topSpeed);
			// While boostTimer runs, the gauge is scaled by (20 + timer)/30, and the timer is
			// advanced and reset after it passes 10.
			if (Racer.boostTimer > 0) {
				gauge = gauge * (20 + Racer.boostTimer) / 30;
				if (++Racer.boostTimer > 10) {
					Racer.boostTimer = 0;
				}
			}
		}
		// The addition stays within 0..69632000, so speedGauge stays between 8192000 and 77824000
		// before the non-boost jitter of 0 to 3.
		if (gauge > 77824000 - 8192000) {
			gauge = 77824000 - 8192000;
		} else if (gauge < 0) {
			gauge = 0;
		}
		speedGauge += gauge;
		if (!boostMode) {
			speedGauge += frameCounter & 3;
		}
	}

	/** Draws a value below 100 as two digits and returns the width used. */
	private static int drawTwoDigits(SpriteSheet sheet, int firstFrame, int value, int x, int y, int spacing) {
		// Values above 99 draw nothing and report a width of 0.
		if (value > 99) {
			return 0;
		}
		// The second digit is placed after the first digit's measured width plus spacing, and the
		// returned total includes both spacings.
		int width = drawDigit(sheet, firstFrame, value / 10, x, y);
		return width + drawDigit(sheet, firstFrame, value % 10, x + (width + spacing), y) + 2 * spacing;
	}

	/** Draws the last digit of a value and returns its width. */
	private static int drawDigit(SpriteSheet sheet, int firstFrame, int value, int x, int y) {
		// Only the last digit is drawn; the frame's extents are then written into bounds, and the
		// sum of their sizes gives the width used.
		int frame = firstFrame + value % 10;
		sheet.drawFrame(Engine.graphics, frame, x, y);
		sheet.getFrameBounds(bounds, frame, 0, 0, 0);
		return Engine.abs(bounds[0]) + Engine.abs(bounds[2]);
	}

	/**
	 * Sets the even unlockFlags entries 0 to 12 to 1 and the odd entries to 0, turns on
	 * optionFlags 0 to 2, turns off 3 to 8 and selects option 0; the arrays need at least 14 and 9
	 * entries.
	 */
	private static void resetFlags() {
		unlockFlags[1] = 0;
		unlockFlags[0] = 1;
		unlockFlags[3] = 0;
		unlockFlags[2] = 1;
		unlockFlags[4] = 1;
		unlockFlags[5] = 0;
		unlockFlags[6] = 1;
		unlockFlags[7] = 0;
		unlockFlags[9] = 0;
		unlockFlags[8] = 1;
		unlockFlags[10] = 1;
		unlockFlags[11] = 0;
		unlockFlags[13] = 0;
		unlockFlags[12] = 1;
		optionFlags[0] = 1;
		optionFlags[1] = 1;
		optionFlags[2] = 1;
		optionFlags[3] = 0;
		optionFlags[4] = 0;
		optionFlags[5] = 0;
		optionFlags[6] = 0;
		optionFlags[7] = 0;
		optionFlags[8] = 0;
		selectedOption = 0;
	}

	/**
	 * Nine par times in milliseconds; e.g. parTimes[1] = 58320 is 58.32 seconds.
	 */
	private static void initParTimes() {
		parTimes[4] = 65060;
		parTimes[1] = 58320;
		parTimes[0] = 70000;
		parTimes[7] = 72000;
		parTimes[6] = 62000;
		parTimes[5] = 67140;
		parTimes[8] = 71080;
		parTimes[3] = 67250;
		parTimes[2] = 60260;
	}

	/** Formats milliseconds as mm:ss.cc. */
	private static String formatTime(int millis) {
		StringBuffer buffer = new StringBuffer();
		int minutes;
		// Each field is padded to two digits; e.g. 83450 gives "01:23.45", and 100 or more minutes
		// gives three minute digits.
		if ((minutes = millis / 1000 / 60) < 10) {
			buffer.append("0");
		}
		buffer.append(Integer.toString(minutes));
		buffer.append(":");
		int seconds;
		if ((seconds = millis / 1000 % 60) < 10) {
			buffer.append("0");
		}
		buffer.append(Integer.toString(seconds));
		buffer.append(".");
		int centis;
		if ((centis = millis % 1000 / 10) < 10) {
			buffer.append("0");
		}
		buffer.append(Integer.toString(centis));
		return buffer.toString();
	}
}
