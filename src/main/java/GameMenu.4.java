/*
 * Runs the game's menus and in-race screens, with all state kept in static fields that the methods
 * share. Menu navigation reads menuTable: openMenu resets the cursors, handleMenuInput moves the
 * cursor and reports a confirm, and selectMenuOption and closeMenu push and pop menus on
 * selectionStack. In a race, updateGauge computes gaugeValue, and drawHud then draws the lap,
 * rank, timers, minimap and gauge. drawTrackPath fills minimapMarkers, which drawHud draws and
 * then clears. startMove sets the screen-shake fields that updateMove applies each frame.
 * updateCredits and the two ring painters draw the credits screen and the rotating menu ring.
 */
import javax.microedition.lcdui.Image;

public final class GameMenu extends GameCanvas {
    public static final int[] dataTable;
    // Per menu: [0] game state, [3 + option] next menu or -1 to go back
    public static final int[][] menuTable;
    public static int gameState;
    public static int pendingState;
    public static boolean firstFrame;
    public static boolean stateChanged;
    public static Image backgroundImage;
    /**
     * Cursor position for each menu level; openMenu resets the first 10 entries, so the array
     * needs at least 10 slots.
     */
    public static int[] cursor;
    public static int cursorDelta;
    public static boolean menuActive;
    /**
     * Set per level whenever an up or down press was handled, even when the cursor was already at
     * an end and did not move.
     */
    public static boolean[] cursorChanged;
    /**
     * Stack of menus to return to; the entry at menuDepth - 1 is the menu closeMenu goes back to.
     */
    public static int[] selectionStack;
    public static int menuDepth;
    public static int currentMenu;
    public static byte[] raceSettings;
    public static int selectedTrack;
    public static int selectedCar;
    public static int selectedMode;
    public static int selectedDifficulty;
    public static int raceMode;
    public static int savedCursor;
    /**
     * Rows of {type, x, y} for the minimap; the list ends at the first row whose type is 0. Type 1
     * is drawn as a double line, 2 and 3 as sprite modules. Enough rows must stay free for one
     * frame's markers plus the terminator.
     */
    public static int[][] minimapMarkers;
    public static int branchCount;
    /**
     * Each row holds the segment where a branch starts as [0] and the branch's own first segment
     * as [1].
     */
    public static int[][] trackBranches;
    public static int creditsScrollY;
    public static int creditsX;
    public static boolean forceTimerRedraw;
    public static int countdown;
    /**
     * Indexed by menu entry; each shape has three rows of 36 values: angle offset, radius and
     * height of every point.
     */
    public static int[][][] ringShapes;
    public static int ringAngle;
    public static int ringSpeed;
    public static boolean vibrationEnabled;
    public static boolean settingsChanged;
    public static int[] savedValues;
    public static int pendingOption;
    public static int displayedRing;
    /**
     * Bit set telling drawHud which parts to redraw; drawHud sets all bits on firstFrame and
     * clears every bit when it ends.
     */
    public static int hudDirtyFlags;
    /**
     * Fixed-point gauge level, kept by updateGauge between 8192000 and 77824000, plus up to 3 of
     * jitter.
     */
    public static int gaugeValue;
    public static int gaugeTarget;
    public static Sprite[] sprites;
    public static int spriteCount;
    public static Sprite[] fonts;
    public static Sprite hudSprite;
    public static int hudFrame;
    public static boolean paused;
    public static boolean turboMode;
    public static String creditsText;
    public static int trackLength;
    public static int[][] trackData;
    public static int backgroundColor;
    public static int segmentCount;
    public static int[] segmentAngles;
    public static int headerColor;
    public static Car playerCar;
    public static Car[] cars;
    public static Car[] rivalCars;
    public static int lapTotal;
    public static int bonusCount;
    public static boolean bonusActive;
    public static int jitterCounter;
    public static int[] lapTimes;
    public static int viewTop;
    /**
     * Total length of the current shake, used to scale the amplitude as the shake runs down.
     */
    public static int shakeDuration;
    /**
     * Time left in the current shake; 0 or less means no shake is running.
     */
    public static int shakeTimeLeft;
    public static int shakeAmplitudeX;
    public static int shakeAmplitudeY;
    /**
     * Sign of the shake offset, flipped each frame so the screen moves back and forth.
     */
    public static int shakeSign;
    /**
     * Priority of the running shake, also used as a multiplier of its amplitude.
     */
    public static int shakePriority;
    /**
     * Counts frames modulo 1000; the timer and minimap redraw on frames where bits 0 and 2 of the
     * count are clear.
     */
    public static int hudFrameCounter;
    /**
     * Values drawn last; drawHud compares against them so only the fields that changed are
     * repainted.
     */
    public static int lastRaceTime;
    public static int lastBestTime;
    public static int lastGear;
    public static int creditsLineCount;
    public static int creditsLineHeight;
    public static short[] creditsLineBreaks;
    public static boolean finalLapSoundPending;

    private static void createCars() {
        // The car table holds 8 entries per car, so its length divided by 8 gives the number of
        // cars.
        cars = new Car[GameData.carTable.length / 8];
        for (int index = 0; index < cars.length; index++) {
            // The Car object is created before loadCar runs for the same index.
            cars[index] = new Car();
            Car.loadCar(index);
        }
    }

    // Starts a screen shake; a running shake is only replaced by one of equal or higher priority.
    public static void startMove(int duration, int amplitudeX, int amplitudeY, int priority) {
        // When vibration is off, no shake state changes at all and no vibrate call is made.
        if (!vibrationEnabled) {
            return;
        }
        // A new shake replaces the current one only when none is running or the new priority is at
        // least as high. Otherwise the call just vibrates again for the running shake's duration.
        if (shakeTimeLeft <= 0 || shakePriority <= priority) {
            shakeDuration = duration;
            shakeAmplitudeX = amplitudeX;
            shakeAmplitudeY = amplitudeY;
            shakePriority = priority;
            // Each shake starts with a positive offset.
            shakeSign = 1;
            shakeTimeLeft = duration;
        }
        if (vibrationEnabled) {
            GameCanvas.vibrate(shakeDuration);
        }
    }

    private static void stopMove() {
        if (!vibrationEnabled) {
            return;
        }
        // Setting the remaining time to 0 makes updateMove skip the shake from now on.
        shakeTimeLeft = 0;
        setMoveOffset(0, 0);
    }

    private static void updateMove(int elapsed) throws Exception {
        if (!vibrationEnabled) {
            return;
        }
        // While paused the remaining time is not reduced, so the shake resumes where it stopped.
        if (paused) {
            return;
        }
        if (shakeTimeLeft > 0) {
            // factor is remaining × priority / duration, so the offset falls off linearly to zero.
            // For example, with duration 300, priority 2 and 150 left, factor is the fixed-point
            // form of 1, and each axis moves by its full amplitude.
            int factor = GameCanvas.toFixed(shakeTimeLeft * shakePriority) / shakeDuration;
            setMoveOffset(GameCanvas.fromFixed(shakeAmplitudeX * factor) * shakeSign, GameCanvas.fromFixed(shakeAmplitudeY * factor) * shakeSign);
            shakeSign = -shakeSign;
            shakeTimeLeft -= elapsed;
            // Once time runs out the offset goes back to 0, so the screen is not left displaced.
            if (shakeTimeLeft <= 0) {
                setMoveOffset(0, 0);
                return;
            }
        }
    }

    private static void drawHud() {
        hudFrameCounter++;
        hudFrameCounter %= 1000;
        // The HUD is drawn without the shake offset, so it stays still while the view shakes.
        setMoveOffset(0, 0);
        // Bits 0x20 and 8 are set on every frame, so the gauge block below always runs.
        hudDirtyFlags |= 0x20;
        hudDirtyFlags |= 8;
        if (firstFrame) {
            GameCanvas.graphics.setColor(headerColor);
            fillRect(0, 0, 208, 56);
            GameCanvas.graphics.setColor(backgroundColor);
            // On the first frame the header band and the view area below viewTop are filled, and
            // every dirty bit is set so that every HUD part is drawn.
            fillRect(0, viewTop, 208, 208 - viewTop);
            hudDirtyFlags |= 0xffffffff;
        }
        int raceTime;
        // Before lap 2 the shown time is the sum of the first two lapTimes entries; later it is
        // the entry for the current lap.
        if (playerCar.lap < 2) {
            raceTime = lapTimes[0] + lapTimes[1];
        } else {
            raceTime = lapTimes[playerCar.lap];
        }
        // Any bit in 0x1e00 repaints the static timer panel with its labels and separators.
        if ((hudDirtyFlags & 0x1e00) != 0) {
            hudSprite.paintFrame(GameCanvas.graphics, 0, 0, 0);
            GameCanvas.graphics.setColor(4210752);
            GameCanvas.graphics.fillRect(0, 188, 208, 20);
            fonts[0].activate(0);
            drawHudSprite(27, 0, 13, 190, 20);
            drawHudSprite(25, 0, 13, 198, 20);
            drawString(":", 0, 74, 191, 20);
            drawString(".", 0, 89, 191, 20);
            drawString(":", 0, 74, 199, 20);
            drawString(".", 0, 89, 199, 20);
            drawHudSprite(80, 0, 182, 191, 0);
            // These values can never match a real time or gear, so every timer field and the gear
            // are redrawn after the panel is repainted.
            lastRaceTime = -800010;
            lastBestTime = -800010;
            lastGear = -1;
            sprites[4].paintFrame(GameCanvas.graphics, 4, 0, 0);
        }
        int displayedLap;
        // Lap 0 is shown as 1, and a lap past lapTotal is shown as lapTotal, so the display never
        // reads 0 or more than the total.
        if ((displayedLap = playerCar.lap) == 0) {
            displayedLap = 1;
        } else if (playerCar.lap > lapTotal) {
            displayedLap = lapTotal;
        }
        if ((hudDirtyFlags & 1) != 0) {
            hudSprite.paintFrame(GameCanvas.graphics, 3, 0, 0);
            fonts[1].activate(1);
            drawNumber(GameCanvas.graphics, 1, displayedLap, 31, 32, 0);
        }
        if ((hudDirtyFlags & 2) != 0) {
            hudSprite.paintFrame(GameCanvas.graphics, 2, 0, 0);
            // In raceMode 3 the rank is always shown as 1; otherwise the 0-based rank gets 1
            // added.
            int rank = raceMode == 3 ? 1 : playerCar.rank + 1;
            fonts[1].activate(1);
            drawNumber(GameCanvas.graphics, 1, rank, 12, 8, 0);
        }
        // Race time and best time: only the changed minute/second/hundredth fields are redrawn
        if ((hudFrameCounter & 5) == 0 || (hudDirtyFlags & 0x800) != 0 || forceTimerRedraw) {
            GameCanvas.graphics.setColor(4210752);
            int minutes;
            // Times are in thousandths of a second. For example, 83456 splits into 1 minute, 23
            // seconds and 45 hundredths. Each field's box is cleared and redrawn only when its
            // value differs from the last one drawn.
            if ((minutes = raceTime / 1000 / 60) != lastRaceTime / 1000 / 60) {
                GameCanvas.graphics.fillRect(62, 191, 12, 8);
                drawNumber(GameCanvas.graphics, 0, minutes, 62, 191, 512);
            }
            int seconds;
            if ((seconds = raceTime / 1000 % 60) != lastRaceTime / 1000 % 60) {
                GameCanvas.graphics.fillRect(77, 191, 12, 8);
                drawNumber(GameCanvas.graphics, 0, seconds, 77, 191, 512);
            }
            int hundredths;
            // Hundredths change on nearly every frame, and forceTimerRedraw also redraws them even
            // when unchanged.
            if ((hundredths = raceTime % 1000 / 10) != lastRaceTime % 1000 / 10 || forceTimerRedraw) {
                GameCanvas.graphics.fillRect(92, 191, 12, 8);
                drawNumber(GameCanvas.graphics, 0, hundredths, 92, 191, 512);
            }
            lastRaceTime = raceTime;
            int bestTime;
            int bestMinutes;
            // The best time comes from savedValues at 22 plus raceSettings[1], so each value of
            // that setting has its own saved record.
            if ((bestMinutes = (bestTime = savedValues[22 + raceSettings[1]]) / 1000 / 60) != lastBestTime / 1000 / 60) {
                GameCanvas.graphics.fillRect(62, 199, 12, 8);
                drawNumber(GameCanvas.graphics, 0, bestMinutes, 62, 199, 512);
            }
            int bestSeconds;
            if ((bestSeconds = bestTime / 1000 % 60) != lastBestTime / 1000 % 60) {
                GameCanvas.graphics.fillRect(77, 199, 12, 8);
                drawNumber(GameCanvas.graphics, 0, bestSeconds, 77, 199, 512);
            }
            int bestHundredths;
            if ((bestHundredths = bestTime % 1000 / 10) != lastBestTime % 1000 / 10 || forceTimerRedraw) {
                GameCanvas.graphics.fillRect(92, 199, 12, 8);
                drawNumber(GameCanvas.graphics, 0, bestHundredths, 92, 199, 512);
            }
            lastBestTime = bestTime;
        }
        // Minimap: track path in both directions, then markers collected while drawing it
        if ((hudFrameCounter & 5) == 0 || (hudDirtyFlags & 0x400) != 0) {
            hudSprite.paintFrame(GameCanvas.graphics, 1, 0, 0);
            // The clip box keeps the path lines inside the 29×29 minimap even though drawTrackPath
            // stops only after a line ends outside its bounds.
            setClip(109, 16, 29, 29);
            // The path is drawn forward from the player's segment and backward from the segment
            // before it, with start angles 512 and 1536, both from the center at (123, 30).
            drawTrackPath(123, 30, 512, playerCar.segment, 109, 16, 152, 45, true, true);
            drawTrackPath(123, 30, 1536, playerCar.segment - 1, 109, 16, 152, 45, true, false);
            int markerCount;
            // Finds the end of the marker list that drawTrackPath filled, then adds a type 3
            // marker at the minimap center.
            for (markerCount = 0; minimapMarkers[markerCount][0] != 0; markerCount++) {}
            minimapMarkers[markerCount][0] = 3;
            minimapMarkers[markerCount][1] = 123;
            minimapMarkers[markerCount][2] = 30;
            markerCount++;
            for (int index = 0; index < markerCount; index++) {
                switch (minimapMarkers[index][0]) {
                    case 1:
                        {
                            int markerX = minimapMarkers[index][1];
                            int markerY = minimapMarkers[index][2];
                            GameCanvas.graphics.setColor(1579184);
                            drawLine(markerX - 2, markerY, markerX + 2, markerY);
                            drawLine(markerX - 2, markerY + 1, markerX + 2, markerY + 1);
                            break;
                        }
                    case 2:
                        {
                            int markerX = minimapMarkers[index][1];
                            int markerY = minimapMarkers[index][2];
                            sprites[17].paintModule(GameCanvas.graphics, 7, markerX - 2, markerY - 2);
                            break;
                        }
                    case 3:
                        {
                            int markerX = minimapMarkers[index][1];
                            int markerY = minimapMarkers[index][2];
                            sprites[17].paintModule(GameCanvas.graphics, 6, markerX - 2, markerY - 2);
                            break;
                        }
                    default:
                        break;
                }
                // Each row is zeroed after drawing, which leaves an empty, 0-terminated list for
                // the next frame.
                minimapMarkers[index][0] = 0;
                minimapMarkers[index][1] = 0;
                minimapMarkers[index][2] = 0;
            }
            drawMinimapOverlay();
        }
        // Gauge bar, gear and speed
        if ((hudDirtyFlags & 0x20) != 0) {
            GameCanvas.graphics.setColor(8421504);
            GameCanvas.graphics.fillRect(134, 194, 30, 8);
            // Maps gaugeValue from the range 8192000 to 77824000 onto 0 to 30 pixels. For example,
            // 40960000 is about 47% of that range, giving a bar about 14 pixels wide.
            int barWidth = GameCanvas.fromFixed(GameCanvas.fxDiv(gaugeValue - 8192000, 77824000 - 8192000) * 30);
            GameCanvas.graphics.setColor(16711680);
            GameCanvas.graphics.fillRect(134, 194, barWidth, 8);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawRect(134, 194, 30, 8);
            // Tick marks every 3 pixels, alternately long and short.
            for (int mark = 1; mark < 10; mark++) {
                GameCanvas.graphics.drawLine(134 + 3 * mark, 198 + mark % 2 * 2, 134 + 3 * mark, 202);
            }
            GameCanvas.graphics.setColor(4210752);
            if (lastGear != Car.gear - 1) {
                GameCanvas.graphics.fillRect(166, 194, 14, 10);
                fonts[1].activate(1);
                drawNumber(GameCanvas.graphics, 1, Car.gear, 166, 194, 0);
            }
            GameCanvas.graphics.fillRect(182, 199, 20, 8);
            int displaySpeed = toDisplaySpeed(playerCar.speed);
            // Negative speeds are shown as 0.
            drawNumber(GameCanvas.graphics, 0, displaySpeed > 0 ? displaySpeed : 0, 182, 199, 772);
            lastGear = Car.gear - 1;
        }
        hudDirtyFlags &= ~0x20;
        setClip(0, 0, 208, 208);
        // When the shown lap reaches 3, sound 8 plays once; the flag stays false until something
        // else sets it again.
        if (displayedLap == 3 && finalLapSoundPending) {
            playSound(8);
            finalLapSoundPending = false;
        }
        hudDirtyFlags = 0;
    }

    // Draws the track outline on the minimap segment by segment until it leaves the given box,
    // recording start line and rival positions into the marker list.
    private static void drawTrackPath(int startX, int startY, int startAngle, int startSegment, int minX, int minY, int maxX, int maxY, boolean followBranches, boolean forward) {
        int x = startX;
        int y = startY;
        int angle = startAngle;
        int step = 0;
        int markerIndex = 0;
        int pendingMarkers = 0;
        int inBounds = 1;
        // New markers are appended after the ones already recorded, so nested calls for branches
        // add to the same list.
        for (; minimapMarkers[markerIndex][0] != 0; markerIndex++) {}
        GameCanvas.graphics.setColor(15329769);
        while (inBounds != 0) {
            int rivalFound = 0;
            int offset = 0;
            // Each line covers two segments: offsets 0 and 1 going forward, or 0 and -1 going
            // backward, with both segment angles added to the heading.
            while (GameCanvas.abs(offset) < 2) {
                int segment;
                // Java's % keeps the sign of a negative dividend, so segmentCount is added back.
                // For example, -1 with 40 segments becomes 39.
                if ((segment = (startSegment + step + offset) % segmentCount) < 0) {
                    segment += segmentCount;
                }
                // Segment 0 adds a type 1 marker; its position is filled in when the line is
                // drawn.
                if (segment == 0) {
                    minimapMarkers[markerIndex + pendingMarkers][0] = 1;
                    pendingMarkers++;
                }
                for (int rival = 0; rival < rivalCars.length; rival++) {
                    // At most one rival marker is added per two-segment step, and only for rivals
                    // whose state is 1.
                    if (rivalCars[rival].segment == segment && rivalCars[rival].state == 1 && rivalFound == 0) {
                        rivalFound = 1;
                        minimapMarkers[markerIndex + pendingMarkers][0] = 2;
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
                // Branches are followed only from the top-level call, since the recursive calls
                // pass false, so branches of branches are not drawn. Each branch is drawn both
                // ways from the current point; even and odd branches bend to opposite sides.
                for (int branch = 0; branch < branchCount; branch++) {
                    if (trackBranches[branch][0] == segment && followBranches) {
                        int angleOffset = forward ? -512 : 512;
                        if (branch % 2 == 0) {
                            drawTrackPath(x, y, angle + angleOffset, trackBranches[branch][1], minX, minY, maxX, maxY, false, true);
                            drawTrackPath(x, y, angle - angleOffset, trackBranches[branch][1] - 1, minX, minY, maxX, maxY, false, false);
                        } else {
                            drawTrackPath(x, y, angle - angleOffset, trackBranches[branch][1], minX, minY, maxX, maxY, false, true);
                            drawTrackPath(x, y, angle + angleOffset, trackBranches[branch][1] - 1, minX, minY, maxX, maxY, false, false);
                        }
                    }
                }
            }
            int nextX = x + GameCanvas.fromFixed(4 * GameCanvas.sin(angle));
            int nextY = y - GameCanvas.fromFixed(4 * GameCanvas.cos(angle));
            // Three parallel lines plus one shifted right give the path a thickness of about 3
            // pixels.
            drawLine(x, y - 1, nextX, nextY - 1);
            drawLine(x, y, nextX, nextY);
            drawLine(x, y + 1, nextX, nextY + 1);
            drawLine(x + 1, y, nextX + 1, nextY);
            // Markers collected in this step take the end point of the line as their position.
            for (; pendingMarkers > 0; pendingMarkers--) {
                minimapMarkers[markerIndex][1] = nextX;
                minimapMarkers[markerIndex][2] = nextY;
                markerIndex++;
            }
            // Skips the markers that branch calls appended, so later markers go after them.
            for (; minimapMarkers[markerIndex][0] != 0; markerIndex++) {}
            // The line that first leaves the box is still drawn; the loop stops after it.
            if (nextX < minX || nextX > maxX || nextY < minY || nextY > maxY) {
                inBounds = 0;
            }
            x = nextX;
            y = nextY;
            if (forward) {
                step += 2;
                continue;
            }
            step -= 2;
        }
    }

    private static void updateGauge() {
        gaugeValue = 8192000;
        // The fill shows where the speed lies between the lowest and highest speed of the current
        // gear. For example, gear bounds 100 and 200 at speed 150 give 50 × 655360 = 32768000, so
        // gaugeValue becomes 40960000.
        int lowerSpeed = playerCar.gearSpeeds[Car.gear - 1];
        int upperSpeed = playerCar.gearSpeeds[Car.gear];
        int fill = (playerCar.speed - lowerSpeed) * ((73728000 - 8192000) / (upperSpeed - lowerSpeed));
        // In turbo mode the fill is taken against the top gear's speed over the full range
        // instead.
        if (turboMode) {
            int topSpeed = playerCar.gearSpeeds[Car.topGear];
            fill = playerCar.speed * ((77824000 - 8192000) / topSpeed);
            if (Car.turboTimer > 0) {
                // While turboTimer runs, the fill is scaled by (20 + t) / 30, from 21/30 at t = 1
                // up to full at t = 10. The timer then resets to 0.
                fill = fill * (20 + Car.turboTimer) / 30;
                if (++Car.turboTimer > 10) {
                    Car.turboTimer = 0;
                }
            }
        }
        // The fill is clamped so that gaugeValue stays between 8192000 and 77824000.
        if (fill > 77824000 - 8192000) {
            fill = 77824000 - 8192000;
        } else if (fill < 0) {
            fill = 0;
        }
        gaugeValue += fill;
        if (!turboMode) {
            // Outside turbo mode the low two bits of jitterCounter add 0 to 3, so the needle
            // wobbles slightly.
            gaugeValue += jitterCounter & 3;
        }
    }

    private static void updateCredits() {
        if (firstFrame) {
            // Scrolling starts with the text's top at y 150.
            creditsScrollY = 150;
            firstFrame = false;
        }
        // Key 19 leaves for state 14; clearing creditsText makes the text be built again on the
        // next visit.
        if (GameCanvas.isKeyReleased(19)) {
            setGameState(14);
            creditsText = null;
        }
        setClip(0, 0, 208, 208);
        GameCanvas.graphics.setColor(0);
        fillRect(0, 0, 208, 208);
        drawTitleBackground();
        drawMenuLayer(5);
        drawTitleOverlay();
        // The text is built once and cached: the MIDlet-Version property replaces the 5-character
        // placeholder in string 131, and string 132 follows after a blank line.
        if (creditsText == null) {
            String version;
            if ((version = GloftMORA.instance.getAppProperty("MIDlet-Version")) == null) {
                version = "NULL";
            }
            String text;
            int placeholderIndex;
            if ((placeholderIndex = (text = GameCanvas.getString(131)).indexOf("x.x.x")) < 0) {
                placeholderIndex = text.indexOf("X.X.X");
            }
            // The placeholder is replaced wherever it is found, the first character included.
            if (placeholderIndex >= 0) {
                text = new StringBuffer().append(text.substring(0, placeholderIndex)).append(version)
                        .append(text.substring(placeholderIndex + 5, text.length())).toString();
            }
            creditsText = new StringBuffer().append(text).append("\n\n").append(GameCanvas.getString(132)).toString();
            creditsLineCount = TextUtils.splitLines(creditsText, 0, creditsText.length(), '\n', creditsLineBreaks);
            creditsLineHeight = fonts[0].textRenderer.lineHeight + fonts[0].textRenderer.lineGap;
        }
        setClip(0, 30, 208, 160);
        fonts[0].activate(0);
        // Only the lines inside the visible window are drawn
        int firstLine;
        if ((firstLine = (30 - creditsScrollY) / creditsLineHeight) < 0) {
            firstLine = 0;
        }
        int lastLine = firstLine + 160 / creditsLineHeight + 1;
        fonts[0].textRenderer.drawText(GameCanvas.graphics, creditsText, creditsX, creditsScrollY + firstLine * creditsLineHeight, firstLine, lastLine, creditsLineBreaks, creditsLineCount, 20);
        setClip(0, 0, 208, 208);
        refreshScreen(1);
        setClip(0, 0, 208, 208);
        refreshScreen(1);
        // The text scrolls up 2 pixels per frame. Key 2 adds 10 more, and key 1 moves it back 10
        // as long as the top is above y 190.
        creditsScrollY -= 2;
        if (GameCanvas.isKeyDown(2)) {
            creditsScrollY -= 10;
        }
        if (GameCanvas.isKeyDown(1) && creditsScrollY < 190) {
            creditsScrollY += 10;
        }
        // At -2850 the credits have scrolled out, and the screen returns to state 14 just as with
        // the skip key.
        if (creditsScrollY <= -2850) {
            setGameState(14);
            creditsText = null;
        }
    }

    private static void resetRaceSettings() {
        raceSettings[1] = 0;
        raceSettings[0] = 0;
        raceSettings[2] = 0;
        // Also clears the bonus counters, so a new race starts without a carried-over bonus.
        settingsChanged = false;
        bonusCount = 0;
        bonusActive = false;
    }

    private static void openMenu(int menu) {
        for (int level = 0; level < 10; level++) {
            cursor[level] = 0;
            cursorChanged[level] = false;
        }
        menuDepth = 0;
        currentMenu = menu;
        menuActive = true;
        // Clearing keys stops the press that opened the menu from also acting on it.
        GameCanvas.clearKeys();
    }

    private static void selectMenuOption(int option, boolean withTransition) {
        int nextMenu;
        // Columns from index 3 onward map options to menus; -1 means back, which is handled by
        // closeMenu.
        if ((nextMenu = menuTable[currentMenu][option + 3]) == -1) {
            closeMenu();
            return;
        }
        int nextState = menuTable[nextMenu][0];
        // With a transition the new state goes through setGameState and menuDepth grows, so
        // closeMenu can return to this menu.
        if (withTransition) {
            selectionStack[menuDepth] = currentMenu;
            setGameState(nextState);
            currentMenu = nextMenu;
            menuDepth++;
            return;
        }
        // Without a transition menuDepth stays the same, so the pushed entry is overwritten by the
        // next push and closeMenu does not return to it.
        selectionStack[menuDepth] = currentMenu;
        setGameStateNoFade(nextState);
        currentMenu = nextMenu;
    }

    private static void closeMenu() {
        // pendingOption is stored every time, even at the root, where nothing else happens.
        savedValues[7] = pendingOption;
        if (menuDepth > 0) {
            menuDepth--;
            currentMenu = selectionStack[menuDepth];
            // Only the top-level cursor is restored, from savedCursor.
            cursor[0] = savedCursor;
            menuActive = true;
            setGameState(menuTable[currentMenu][0]);
            GameCanvas.clearKeys();
        }
    }

    // Moves the cursor of the given menu level; returns true when the selection was confirmed.
    private static boolean handleMenuInput(int level, int itemCount, boolean vertical, boolean wrap) {
        cursorDelta = 0;
        // Confirm (key 5 or 18) works only while menuActive and returns before any movement is
        // handled. Sound 3 is left out in the listed states, in state 27 when the cursor is on 2
        // or 3, and on entry 2 in every state except 14.
        if (menuActive && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18))) {
            if (gameState != 49 && gameState != 45 && gameState != 12 && gameState != 65 && gameState != 46 && gameState != 16
                    && (cursor[0] != 2 && cursor[0] != 3 || gameState != 27) && (cursor[0] != 2 || gameState == 14)) {
                playSound(3);
            }
            return true;
        }
        // Key 1 (key 3 for horizontal menus) moves back. At 0 it wraps to the last item only when
        // wrap is set; otherwise it stays at 0.
        if (GameCanvas.isKeyPressed(vertical ? 1 : 3)) {
            if (gameState != 49 || !isSoundPlaying(13)) {
                playSound(4);
            }
            cursorDelta = -1;
            if (cursor[level] == 0) {
                if (wrap) {
                    cursor[level] = itemCount - 1;
                }
            } else {
                cursor[level] = cursor[level] - 1;
            }
            cursorChanged[level] = true;
        }
        // Key 2 (key 4 for horizontal menus) moves forward. If both keys are pressed in one frame,
        // both moves apply and cursorDelta ends at 1.
        if (GameCanvas.isKeyPressed(vertical ? 2 : 4)) {
            cursorDelta = 1;
            if (gameState != 12 && (gameState != 49 || !isSoundPlaying(13))) {
                playSound(4);
            }
            if (cursor[level] == itemCount - 1) {
                if (wrap) {
                    cursor[level] = 0;
                }
            } else {
                cursor[level] = cursor[level] + 1;
            }
            cursorChanged[level] = true;
        }
        return false;
    }

    private static void drawBackgroundImage() {
        drawImage(backgroundImage, 0, 0, 0);
    }

    private static void drawTitleBackground() {
        sprites[3].paintFrameTransformed(GameCanvas.graphics, 0, 0, 0, 0);
    }

    private static void drawTitleOverlay() {
        sprites[1].paintFrame(GameCanvas.graphics, 0, 0, 0);
    }

    private static void drawMenuIcon(int frame) {
        sprites[7].paintFrame(GameCanvas.graphics, frame, 0, 0);
    }

    // Draws the rotating ring of the selected menu entry in perspective, optionally shaded by depth.
    private static void drawRing(int centerX, int centerY, int color, boolean shaded) {
        int prevX = 0;
        int prevY = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        // The shape comes from the top-level cursor, so each menu entry has its own ring.
        int[][] shape = ringShapes[cursor[0]];
        if (shaded) {
            red = (color & 0xff0000) >> 16;
            green = (color & 0xff00) >> 8;
            blue = color & 0xff;
        }
        // 37 points are visited; point 36 maps back to index 0, which closes the loop. No line is
        // drawn for point 0, which only sets the start.
        for (int point = 0; point <= 36; point++) {
            int pointIndex = point % 36;
            // Adding tick >> 4 to each point's angle turns the whole ring slowly over time.
            int angle = (GameCanvas.tick >> 4) + shape[0][pointIndex];
            // Radius and height are scaled to two thirds.
            int radius = shape[1][pointIndex] * 2 / 3;
            int height = shape[2][pointIndex] * 2 / 3;
            int worldX = GameCanvas.fxMul(radius, GameCanvas.cos(angle));
            int worldY = height;
            int worldZ = GameCanvas.fxMul(radius, GameCanvas.sin(angle));
            int tiltedY;
            // The point is tilted by the fixed angle 381 before projection.
            int rotatedY = GameCanvas.fxAdd(GameCanvas.fxMul(tiltedY = GameCanvas.fxSub(GameCanvas.fxMul(worldY, GameCanvas.sin(381)), GameCanvas.fxMul(worldZ, GameCanvas.cos(381))), GameCanvas.cos(381)), GameCanvas.fxMul(worldZ, GameCanvas.sin(381)));
            // The perspective divisor grows with worldZ, so points with larger z come out closer
            // to the center.
            int depth = GameCanvas.fxAdd(1359872, worldZ);
            if (worldZ == 0) {
                worldZ = 2048;
            }
            int screenX = GameCanvas.fxDiv(GameCanvas.fxMul(worldX, 868352), depth);
            int screenY = GameCanvas.fxDiv(GameCanvas.fxMul(rotatedY, 868352), depth);
            int pointX = centerX + GameCanvas.fromFixed(screenX);
            int pointY = centerY - GameCanvas.fromFixed(screenY);
            if (point > 0) {
                if (shaded) {
                    // With shading on, each color channel is scaled by a brightness between 2048
                    // and 4096 that depends on worldZ.
                    int brightness = interpolate(2048, 4096, GameCanvas.fxDiv(worldZ, 868352));
                    GameCanvas.setColorRgb(GameCanvas.fromFixed(red * brightness), GameCanvas.fromFixed(green * brightness), GameCanvas.fromFixed(blue * brightness));
                } else {
                    GameCanvas.setDrawColor(color);
                }
                // The same four offset lines used for the minimap path give the ring a thick
                // outline.
                drawLine(prevX, prevY - 1, pointX, pointY - 1);
                drawLine(prevX, prevY, pointX, pointY);
                drawLine(prevX, prevY + 1, pointX, pointY + 1);
                drawLine(prevX + 1, prevY, pointX + 1, pointY);
            }
            prevX = pointX;
            prevY = pointY;
        }
    }

    private static void drawIndexedRing(int centerX, int centerY, int color, boolean shaded) {
        int prevX = 0;
        int prevY = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        // Same as drawRing, except the shape index comes from displayedRing instead of the menu
        // cursor.
        int[][] shape = ringShapes[displayedRing];
        if (shaded) {
            red = (color & 0xff0000) >> 16;
            green = (color & 0xff00) >> 8;
            blue = color & 0xff;
        }
        for (int point = 0; point <= 36; point++) {
            int pointIndex = point % 36;
            int angle = (GameCanvas.tick >> 4) + shape[0][pointIndex];
            int radius = shape[1][pointIndex] * 2 / 3;
            int height = shape[2][pointIndex] * 2 / 3;
            int worldX = GameCanvas.fxMul(radius, GameCanvas.cos(angle));
            int worldY = height;
            int worldZ = GameCanvas.fxMul(radius, GameCanvas.sin(angle));
            int tiltedY;
            int rotatedY = GameCanvas.fxAdd(GameCanvas.fxMul(tiltedY = GameCanvas.fxSub(GameCanvas.fxMul(worldY, GameCanvas.sin(381)), GameCanvas.fxMul(worldZ, GameCanvas.cos(381))), GameCanvas.cos(381)), GameCanvas.fxMul(worldZ, GameCanvas.sin(381)));
            int depth = GameCanvas.fxAdd(1359872, worldZ);
            if (worldZ == 0) {
                worldZ = 2048;
            }
            int screenX = GameCanvas.fxDiv(GameCanvas.fxMul(worldX, 868352), depth);
            int screenY = GameCanvas.fxDiv(GameCanvas.fxMul(rotatedY, 868352), depth);
            int pointX = centerX + GameCanvas.fromFixed(screenX);
            int pointY = centerY - GameCanvas.fromFixed(screenY);
            if (point > 0) {
                if (shaded) {
                    int brightness = interpolate(2048, 4096, GameCanvas.fxDiv(worldZ, 868352));
                    GameCanvas.setColorRgb(GameCanvas.fromFixed(red * brightness), GameCanvas.fromFixed(green * brightness), GameCanvas.fromFixed(blue * brightness));
                } else {
                    GameCanvas.setDrawColor(color);
                }
                drawLine(prevX, prevY - 1, pointX, pointY - 1);
                drawLine(prevX, prevY, pointX, pointY);
                drawLine(prevX, prevY + 1, pointX, pointY + 1);
                drawLine(prevX + 1, prevY, pointX + 1, pointY);
            }
            prevX = pointX;
            prevY = pointY;
        }
    }
}
