/*
 * Holds the race scene's shared static state and draws the playfield from it, and resetGame puts
 * cars, camera, grid and track tables back to a starting line-up. drawPlayfield runs in a fixed
 * order: it builds slices, paints the backdrop band, draws the road, sorts cars into per-slot
 * lists with insertUnit, draws the track, and adds speed lines at high speed. Fills and lines are
 * clipped against the software rectangle clipTop/clipLeft/clipBottom/clipRight set by
 * setClipBounds before they reach Graphics. That rectangle is separate from the Graphics clip,
 * which setClipRect and intersectClip set after subtracting the camera offsets recorded by
 * panCamera.
 */
import javax.microedition.lcdui.Image;

public final class GameMenu extends GameCanvas
{

    public static boolean clipEnabled;
    public static int animFrame;

    public static int difficulty;
    public static int elapsedTicks;
    public static boolean bonusLocked;
    public static boolean dataLoaded;

    public static int cellCount;

    public static int fadeTimer;

    public static int dirtyFlags;

    public static TextLabel[] effectSprites;

    public static int[][] bandTable;

    public static int fadeStep;
    public static boolean blockInput;

    public static int exitCode;
    public static int launchCode;

    public static int horizonOffset;

    public static int centerX;
    public static int blockedTicks;

    public static int offsetX;
    public static int offsetY;
    public static int comboCount;
    /**
     * ringOffset and comboCount are split out of scrollPos in resetGame: the remainder and the
     * quotient by 1024.
     */
    public static int ringOffset;
    public static int lateralOffset;
    public static int heightOffset;
    public static int baseAngle;
    public static int slotGap;

    public static int groundY;
    public static int fogColor;
    public static int anchorSeq;
    public static int fullLineColor;
    public static int halfLineColor;
    public static int colorOuter;

    public static int ringSize;
    public static int blockCount;
    public static int curveIndex;

    public static int curveStepA;
    public static int curveAccumA;
    public static int curveStepB;
    public static int curveAccumB;

    public static short[] cellOffsetX;
    public static short[] cellOffsetY;
    public static boolean[] cellActivated;
    public static int[] segmentIds;
    public static int[] rangeE;
    public static int[] rangeF;

    public static short[] slotCarCounts;

    public static final int[] choiceIds;
    public static final int[] choiceItems;

    /**
     * Per-slot car lists kept ordered by descending segFrac, with each slot's count in slotCarCounts.
     */
    public static Car[][] slotCars;
    public static short[] leftSpriteCount;
    public static Car[][] enemyUnits;
    public static int[] screenY;
    public static int mainSpriteIndex;
    public static int mainSpriteFrame;
    public static int headingDelta;
    public static int cameraY;
    public static int centerAngle;
    public static int sceneWidth;
    public static int driftAccum;
    public static int alignedTarget;

    public static int initialFlag;
    public static int colorFg;
    public static Car player;
    public static Car[] ballArray;
    public static int phaseTimer;
    public static int phaseIndex;
    public static int dropY;
    public static int scrollPos;

    /**
     * Fourteen rows of five ints built in resetGame; column 0 is a ring segment shared by each
     * even/odd row pair.
     */
    public static int[][] routeTable;
    public static int[][] offsetTable;
    public static int bandWidth;
    public static int randomSeed;
    public static int[] pathHistory;

    public static int bannerY;

    public static int horizonBase;
    /**
     * Translation last applied through panCamera; the camera-relative helpers subtract these
     * values.
     */
    public static int cameraOffset;
    public static int cameraOffsetY;

    /**
     * Flat x,y pairs for up to two clip points of the current line, so it needs at least four
     * entries.
     */
    public static int[] clipPoints;
    public static int spanCount;

    /**
     * Deltas of the line currently being clipped, kept in fields rather than locals.
     */
    public static int dx1;
    public static int dy1;
    /**
     * computeClipCode treats all four bounds as inclusive, while fillClipped treats right and
     * bottom as exclusive.
     */
    public static int clipTop;
    public static int clipLeft;
    public static int clipBottom;
    public static int clipRight;
    public static int outX;
    public static int outY;
    public static int minHeight;

    /**
     * Fills a left roadside strip between rows top and bottom, where x1 is the edge x at the
     * bottom row and x2 at the top, clipped at minX. For example, top 100, bottom 120, x2 30, x1
     * -10 and minX 0 give edgeY 100 + 20*(-30)/(-40) + 1 = 116, then 115. That draws the triangle
     * (30,115),(30,100),(0,115) and a 30 by 5 rectangle below it.
     */
    private static void drawLeftBand(int x1, int x2, int end1, int end2, int bottom, int top, int minX, int color, int backColor)
    {
        int edgeY = bottom;
        int stepX;
        int cornerY;
        int bandX;
        if (x2 > x1)
        {
            if (x1 < minX)
            {
                // Interpolates the row where the slanted edge crosses minX, measured from the top
                // end.
                edgeY = top + (bottom - top) * (minX - x2) / (x1 - x2) + 1;
                x1 = minX;
            }
            // When no clipping happened, this leaves edgeY one row above bottom, so the rectangle
            // under the triangle is one row tall.
            edgeY--;
            stepX = x1;
            cornerY = edgeY;
            bandX = x2;
        }
        else
        {
            if (x2 < minX)
            {
                x2 = minX;
            }
            // The edge leans the other way here, so the triangle's vertical side is at x1 and
            // edgeY stays at bottom, which means no extra rectangle is filled.
            stepX = x2;
            cornerY = top;
            bandX = x1;
        }
        int maxEnd = Math.max(end1, end2);
        // Nothing is drawn unless some part of the strip lies right of minX.
        if (maxEnd > minX)
        {
            // a magenta background color means no background fill
            if ((backColor & 16777215) != 16711935)
            {
                GameCanvas.graphics.setColor(backColor);
                if (bandX > minX)
                {
                    // The background goes down first because the edge colour is painted over it
                    // afterwards.
                    fillClipped(minX, top, bandX - minX, bottom - top);
                }
            }
            GameCanvas.graphics.setColor(color);
            if (bandX > minX)
            {
                drawTriangle(bandX, edgeY, x2, top, x1, cornerY);
                if (edgeY != bottom)
                {
                    fillClipped(stepX, edgeY, bandX - stepX, bottom - edgeY);
                }
            }
            if (maxEnd > bandX)
            {
                // Solid fill from the edge out to the wider of the two ends.
                fillClipped(bandX, top, maxEnd - bandX, bottom - top);
            }
        }
    }

    /**
     * Mirror image of drawLeftBand for the right side: the edge is clipped at maxX, and the solid
     * part runs left from the edge to the narrower end.
     */
    private static void drawRightBand(int x1, int x2, int end1, int end2, int bottom, int top, int minX, int maxX, int color, int backColor)
    {
        int edgeY = bottom;
        int farX;
        int bandX;
        int cornerY;
        if (x2 < x1)
        {
            if (x1 > maxX)
            {
                edgeY = top + (bottom - top) * (maxX - x2) / (x1 - x2) + 1;
                x1 = maxX;
            }
            edgeY--;
            farX = x1;
            bandX = x2;
            cornerY = edgeY;
        }
        else
        {
            if (x2 > maxX)
            {
                x2 = maxX;
            }
            farX = x2;
            bandX = x1;
            cornerY = top;
        }
        int minEnd = Math.min(end1, end2);
        if (minEnd < maxX)
        {
            // a magenta background color means no background fill
            if ((backColor & 16777215) != 16711935)
            {
                GameCanvas.graphics.setColor(backColor);
                if (bandX < maxX)
                {
                    fillClipped(bandX, top, maxX - bandX, bottom - top);
                }
            }
            GameCanvas.graphics.setColor(color);
            if (bandX < maxX)
            {
                drawTriangle(bandX, edgeY, x2, top, x1, cornerY);
                if (edgeY != bottom)
                {
                    fillClipped(x2, edgeY, farX - bandX, bottom - edgeY);
                }
            }
            if (minEnd < bandX)
            {
                if (minEnd < minX)
                {
                    // Keeps the solid fill from starting left of minX.
                    minEnd = minX;
                }
                fillClipped(minEnd, top, bandX - minEnd, bottom - top);
            }
        }
    }

    /**
     * Paints full-height caps in the road colour at each side unless skipped. They overlap the
     * road edges by 8 pixels: with x1 40 and x2 50, the left cap runs from minX to 58.
     */
    private static void drawEndCaps(boolean skipLeft, boolean skipRight, int x1, int x2, int width1, int width2, int bottom, int top, int minX, int maxX, int color)
    {
        if (!skipLeft)
        {
            int capEnd = Math.max(x1, x2) + 8;
            int right = Math.min(capEnd, maxX);
            if (minX < right)
            {
                GameCanvas.graphics.setColor(color);
                fillClipped(minX, top, right - minX, bottom - top);
            }
        }
        if (!skipRight)
        {
            int capStart = Math.min(x1 + width1, x2 + width2) - 8;
            int left = Math.max(capStart, minX);
            if (maxX > left)
            {
                GameCanvas.graphics.setColor(color);
                fillClipped(left, top, maxX - left, bottom - top);
            }
        }
    }

    private static void drawPlayfield() throws Exception
    {
        // buildSlices runs before any drawing, and the index-5 entries of rangeF, rangeE and
        // screenY are read after it.
        buildSlices();
        if (rangeF[5] > 0)
        {
            if (cameraOffsetY > 0)
            {
                GameCanvas.graphics.setColor(colorFg);
                // Strip above row 56 when the camera is shifted down; the x of 0 - cameraOffset
                // uses the same compensation as setClipRect.
                fillClipped(0 - cameraOffset, 56 - cameraOffsetY, 208, cameraOffsetY);
            }
            // Narrows the Graphics clip to the backdrop band by intersection; nothing in this
            // block widens it again.
            intersectClip(rangeE[5], 56, rangeF[5], 132);
            int skyBottom = alignedTarget + initialFlag;
            int groundTop = cameraY + centerAngle;
            // Clamping both rows to screenY[5] makes the later fills empty instead of running past
            // that row.
            if (skyBottom > screenY[5])
            {
                skyBottom = screenY[5];
            }
            if (groundTop > screenY[5])
            {
                groundTop = screenY[5];
            }
            if (alignedTarget > 56)
            {
                GameCanvas.graphics.setColor(colorFg);
                fillClipped(0 - cameraOffset, 56, 208, Math.min(alignedTarget, screenY[5]) - 56);
            }
            if (skyBottom < screenY[5])
            {
                GameCanvas.graphics.setColor(colorFg);
                fillClipped(0 - cameraOffset, skyBottom, 208, screenY[5] - skyBottom);
            }
            effectSprites[mainSpriteIndex].drawRegion(GameCanvas.graphics, mainSpriteFrame, headingDelta, cameraY, 0);
            effectSprites[mainSpriteIndex].drawRegion(GameCanvas.graphics, mainSpriteFrame, headingDelta, cameraY, 0);
            // repeat the backdrop so the screen width stays covered
            if (headingDelta > 0)
            {
                // Example: headingDelta 40 and sceneWidth 176 put a second copy at -136, which
                // covers columns 0 to 40.
                effectSprites[mainSpriteIndex].drawRegion(GameCanvas.graphics, mainSpriteFrame, headingDelta - sceneWidth, cameraY, 0);
            }
            else
            if (headingDelta + sceneWidth < 208)
            {
                effectSprites[mainSpriteIndex].drawRegion(GameCanvas.graphics, mainSpriteFrame, headingDelta + sceneWidth, cameraY, 0);
            }
            if (groundTop < screenY[5])
            {
                GameCanvas.graphics.setColor(fogColor);
                // The +1 includes the screenY[5] row itself.
                fillClipped(0 - cameraOffset, groundTop, 208, (screenY[5] - groundTop) + 1);
            }
        }
        drawRoad();
        // Every ball is offered; insertUnit skips inactive ones and any outside the first five
        // slots.
        for (int i = 0; i < ballArray.length; i++)
        {
            insertUnit(ballArray[i]);
        }

        // Arguments are top, left, bottom, right, so the software clip covers rows 57 to 186 and
        // columns 1 to 206.
        setClipBounds(57, 1, 186, 206);
        drawTrack();
        if (player.speed >= toTenths(240))
        {
            intersectClip(1, 57, 206, 130);
            for (int line = 0; line < 12; line++)
            {
                // The cos and sin values are shifted left by 4 before scaling, and
                // fromFixed(dir*20) puts each line's inner end 20 units out from (104,114).
                int dirX = GameCanvas.cos(offsetTable[line][0]) << 4;
                int dirY = GameCanvas.sin(offsetTable[line][0]) << 4;
                // For example, offsetTable[line][1] = 40 gives a length of 10.
                int length = (60 + offsetTable[line][1]) / 10;
                // The first four lines reach a third of the length, the next five half, and the
                // last three the full length; every outer end is shifted right by bandWidth.
                if (line < 4)
                {
                    GameCanvas.graphics.setColor(colorOuter);
                    drawClippedLine(104 + GameCanvas.fromFixed(dirX * 20), 114 + GameCanvas.fromFixed(dirY * 20), 104 + bandWidth + GameCanvas.fromFixed(dirX * length) / 3, 114 + GameCanvas.fromFixed(dirY * length) / 3);
                }
                else
                if (line < 9)
                {
                    GameCanvas.graphics.setColor(halfLineColor);
                    drawClippedLine(104 + GameCanvas.fromFixed(dirX * 20), 114 + GameCanvas.fromFixed(dirY * 20), 104 + bandWidth + GameCanvas.fromFixed(dirX * length) / 2, 114 + GameCanvas.fromFixed(dirY * length) / 2);
                }
                else
                {
                    GameCanvas.graphics.setColor(fullLineColor);
                    drawClippedLine(104 + GameCanvas.fromFixed(dirX * 20), 114 + GameCanvas.fromFixed(dirY * 20), 104 + bandWidth + GameCanvas.fromFixed(dirX * length), 114 + GameCanvas.fromFixed(dirY * length));
                }
            }

            // resetClip restores the full Graphics clip, and the setClipBounds call below restores
            // the software clip to the whole 208x208 area.
            resetClip();
        }
        setClipBounds(0, 0, 208, 208);
    }

    /**
     * Files an active car into the list of the slot it occupies, if it lies within the first five
     * slots ahead of segmentIds[0] and projectSprite accepts it.
     */
    private static void insertUnit(Car car)
    {
        if (!car.active)
        {
            return;
        }
        // Counts segments ahead of segmentIds[0] around the ring. With ringSize 40, segment 2 and
        // segmentIds[0] 38, the result is -36 + 40 = 4. A single add only wraps differences above
        // -ringSize.
        int slot = car.segment - segmentIds[0];
        if (slot < 0)
        {
            slot += ringSize;
        }
        // Slot 4 is accepted only while the car's segFrac is below ringOffset; projectSprite runs
        // only after the slot test passes.
        if ((slot < 4 || (slot == 4 && car.segFrac < ringOffset)) && car.projectSprite(slot))
        {
            int count = slotCarCounts[slot];
            Car[] units = slotCars[slot];
            int pos = 0;
            // When the slot's list is full, the car is left out of slotCars without notice, but
            // the type check below still runs.
            if (count < units.length)
            {
                // keep the slot's list ordered by descending segFrac
                while (pos < count)
                {
                    if (units[pos].segFrac < car.segFrac)
                    {
                        break;
                    }
                    pos++;
                }
                // Shifts the tail up one place. For example, segFracs 900, 500, 200 and a new 600
                // give pos 1 and then 900, 600, 500, 200.
                for (int k = count; k > pos; k--)
                {
                    units[k] = units[k - 1];
                }

                units[pos] = car;
                slotCarCounts[slot]++;
            }
            if (car.type == 0)
            {
                // Type 0 cars are also appended, in arrival order, to enemyUnits[slot], with the
                // count kept in leftSpriteCount.
                enemyUnits[slot][leftSpriteCount[slot]] = car;
                leftSpriteCount[slot]++;
            }
        }
    }

    /**
     * Restores race state for a fresh start. Values derived from scrollPos and from curveIndex are
     * computed before those fields are overwritten, and buildTrackSegments runs last.
     */
    private static void resetGame()
    {
        bannerY = 188;
        Car.raceCounter = 0;
        Car.raceTimer = 0;
        blockedTicks = 0;
        for (int i = 0; i < 10; i++)
        {
            pathHistory[i] = 0;
        }

        elapsedTicks = 0;
        exitCode = 0;
        launchCode = 100;
        bonusLocked = false;
        dataLoaded = false;
        // Car.setupGrid runs before the cars are ordered and given grid positions.
        Car.setupGrid();
        for (int i = 0; i < ballArray.length; i++)
        {
            for (int j = i + 1; j < ballArray.length; j++)
            {
                // Exchange sort: after the inner loop, slot i holds a car to which no later car
                // has a positive distanceTo, and gridPos records that index.
                if (ballArray[j].distanceTo(ballArray[i]) > 0)
                {
                    Car swap = ballArray[i];
                    ballArray[i] = ballArray[j];
                    ballArray[j] = swap;
                }
            }

            ballArray[i].gridPos = i;
            // Only difficulties 0 and 1 force every car active here.
            if (difficulty == 0 || difficulty == 1)
            {
                ballArray[i].active = true;
            }
        }

        player.lateralPos = 0;
        player.speed = 0;
        player.throttle = 0;
        player.active = true;
        Car.gearIndex = 1;
        Car.maxGear = 1;
        Car.gearShiftFlag = 0;
        Car.damageTimer = 0;
        offsetY = 0;
        baseAngle = 0;
        slotGap = 0;
        phaseTimer = 0;
        phaseIndex = 0;
        dropY = -35;
        horizonOffset = minHeight;
        offsetX = 0;
        lateralOffset = player.trackPos;
        groundY = horizonBase;
        // Uses the previous scrollPos, which is overwritten with -1024 further down. For example,
        // 2500 gives ringOffset 452 and comboCount 2.
        ringOffset = scrollPos % 1024;
        comboCount = scrollPos / 1024;
        // Java's % keeps the sign of the dividend, so a negative remainder is moved up by 1024
        // and the quotient, which / rounds toward zero, down by one.
        if (ringOffset < 0)
        {
            ringOffset += 1024;
            comboCount--;
        }
        if (comboCount < 0)
        {
            comboCount += ringSize;
        }
        int gridSpacing;
        // Spacing comes from half the car count; an odd count adds 2048 in the same fixed-point
        // units before the division.
        if ((ballArray.length & 1) == 0)
        {
            gridSpacing = GameCanvas.divide(GameCanvas.toFixed(ballArray.length >> 1), 1024);
        }
        else
        {
            gridSpacing = GameCanvas.divide(GameCanvas.toFixed(ballArray.length >> 1) + 2048, 1024);
        }
        GameCanvas.setupGridSpacing(gridSpacing, -32768);
        scrollPos = -1024;
        driftAccum = 0;
        headingDelta = 0;
        routeTable = new int[14][5];
        int segment = ringSize - 1;
        for (int row = 0; row < 14; row++)
        {
            // Rows 0 and 1 use segment ringSize-1, rows 2 and 3 use ringSize-2, and so on down to
            // ringSize-7 for rows 12 and 13.
            routeTable[row][0] = segment;
            routeTable[row][3] = 250;
            routeTable[row][4] = 100;
            routeTable[row][4] = 15;
            // even rows go to the left side, odd rows to the right side
            if ((row & 1) == 0)
            {
                // Centres a 250-wide entry at minus a quarter of anchorSeq. For example, anchorSeq
                // 400 gives -225 for even rows and -25 for odd rows.
                routeTable[row][1] = -(anchorSeq >> 2) - (routeTable[row][3] >> 1);
                routeTable[row][2] = 0;
            }
            else
            {
                routeTable[row][1] = (anchorSeq >> 2) - (routeTable[row][3] >> 1);
                routeTable[row][2] = 512;
            }
            if ((row & 1) == 1)
            {
                segment--;
            }
        }

        randomizeOffsets();
        Car.stopEffect();
        fadeStep = 0;
        blockInput = false;
        dirtyFlags = 0;
        stopMove();
        randomSeed = 0;
        heightOffset = 0;
        Car.flashTimer = 0;
        // Clears ringSize*blockCount cells, so all three arrays must be at least that long.
        for (int cell = ringSize * blockCount - 1; cell >= 0; cell--)
        {
            cellOffsetX[cell] = 0;
            cellOffsetY[cell] = 0;
            cellActivated[cell] = false;
        }

        curveIndex = 0;
        // The % ringSize wraps the next index, so a one-segment ring pairs segment 0 with itself.
        curveStepA = scoreRatio(curveIndex, (curveIndex + 1) % ringSize);
        curveAccumA = 0;
        curveStepB = pointRatio(curveIndex, (curveIndex + 1) % ringSize);
        curveAccumB = 0;
        buildTrackSegments();
    }

    /**
     * Translates by the change from the stored offsets, so the total translation equals (x, y),
     * and keeps the offsets for the clip helpers.
     */
    private static void panCamera(int x, int y)
    {
        GameCanvas.translate(x - cameraOffset, y - cameraOffsetY);
        cameraOffset = x;
        cameraOffsetY = y;
    }

    private static void resetClip()
    {
        // No camera offset is subtracted here, unlike setClipRect and intersectClip.
        GameCanvas.graphics.setClip(0, 0, 208, 208);
    }

    private static void setClipRect(int x, int y, int width, int height)
    {
        GameCanvas.graphics.setClip(x - cameraOffset, y - cameraOffsetY, width, height);
    }

    private static void intersectClip(int x, int y, int width, int height)
    {
        // clipRect intersects with the current Graphics clip, so repeated calls can only shrink
        // it.
        GameCanvas.graphics.clipRect(x - cameraOffset, y - cameraOffsetY, width, height);
    }

    private static void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        GameCanvas.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Draws a line limited to the software clip rectangle. It classifies both ends with
     * computeClipCode, rejects lines whose ends share an outside row or column, and collects up to
     * two distinct crossing points. Endpoints inside the clip count first, then crossings with the
     * top, bottom, left and right edges in that order.
     */
    public static void drawClippedLine(int x1, int y1, int x2, int y2)
    {
        dx1 = x2 - x1;
        dy1 = y2 - y1;
        // A zero-length line becomes a single pixel.
        if ((dx1 | dy1) == 0)
        {
            GameCanvas.graphics.fillRect(x1, y1, 1, 1);
            return;
        }
        // The masks below are the bit sets of the top row (14), bottom row (896), left column
        // (146) and right column (584).
        int code1 = computeClipCode(x1, y1);
        int code2 = computeClipCode(x2, y2);
        int codes = code1 | code2;
        if (codes == 32)
        {
            GameCanvas.graphics.drawLine(x1, y1, x2, y2);
            return;
        }
        // both ends lie in the same row or column outside the clip area
        if ((codes & ~14) == 0 || (codes & ~896) == 0 || (codes & ~146) == 0 || (codes & ~584) == 0)
        {
            return;
        }
        // addClipPoint ignores repeats, so a crossing that falls on an inside endpoint is not
        // counted twice.
        spanCount = 0;
        if (code1 == 32)
        {
            addClipPoint(x1, y1);
        }
        if (code2 == 32)
        {
            addClipPoint(x2, y2);
        }
        if (dy1 != 0)
        {
            int absDy = dy1 < 0 ? -dy1 : dy1;
            int absDx = dx1 >= 0 ? dx1 : -dx1;
            // On steep lines the edge row is compared with the endpoint rows, because y is the
            // major axis there; on flat lines the computed x is compared instead.
            boolean steep = absDy > absDx;
            if (dx1 == 0)
            {
                outX = x1;
                outY = clipTop;
            }
            else
            {
                // Integer division truncates toward zero, so the crossing x can be off by one.
                outX = x1 + dx1 * (clipTop - y1) / dy1;
                outY = clipTop;
            }
            // An XOR below zero means the edge row lies strictly between the endpoint rows, and
            // one above zero means outX lies strictly between x1 and x2. The crossing must also
            // fall within the left and right bounds, inclusive.
            if (((steep && (y1 == clipTop || y2 == clipTop || ((clipTop - y1) ^ (clipTop - y2)) < 0)) || (!steep && (outX == x1 || outX == x2 || ((outX - x1) ^ (x2 - outX)) > 0))) && outX >= clipLeft && outX <= clipRight)
            {
                addClipPoint(outX, outY);
            }
            // The bottom edge is tried only while fewer than two points have been found.
            if (spanCount < 2)
            {
                if (dx1 == 0)
                {
                    outX = x1;
                    outY = clipBottom;
                }
                else
                {
                    outX = x1 + dx1 * (clipBottom - y1) / dy1;
                    outY = clipBottom;
                }
                if (((steep && (y1 == clipBottom || y2 == clipBottom || ((clipBottom - y1) ^ (clipBottom - y2)) < 0)) || (!steep && (outX == x1 || outX == x2 || ((outX - x1) ^ (x2 - outX)) > 0))) && outX >= clipLeft && outX <= clipRight)
                {
                    addClipPoint(outX, outY);
                }
            }
        }
        if (dx1 != 0 && spanCount < 2)
        {
            int absDx = dx1 < 0 ? -dx1 : dx1;
            int absDy = dy1 >= 0 ? dy1 : -dy1;
            boolean flat = absDx > absDy;
            if (dy1 == 0)
            {
                outX = clipLeft;
                outY = y1;
            }
            else
            {
                outX = clipLeft;
                outY = y1 + dy1 * (clipLeft - x1) / dx1;
            }
            if (((flat && (x1 == clipLeft || x2 == clipLeft || ((clipLeft - x1) ^ (clipLeft - x2)) < 0)) || (!flat && (outY == y1 || outY == y2 || ((outY - y1) ^ (y2 - outY)) > 0))) && outY >= clipTop && outY <= clipBottom)
            {
                addClipPoint(outX, outY);
            }
            // The right edge is tried only when exactly one point has been found so far.
            if (spanCount == 1)
            {
                if (dy1 == 0)
                {
                    outX = clipRight;
                    outY = y1;
                }
                else
                {
                    outX = clipRight;
                    outY = y1 + dy1 * (clipRight - x1) / dx1;
                }
                if (((flat && (x1 == clipRight || x2 == clipRight || ((clipRight - x1) ^ (clipRight - x2)) < 0)) || (!flat && (outY == y1 || outY == y2 || ((outY - y1) ^ (y2 - outY)) > 0))) && outY >= clipTop && outY <= clipBottom)
                {
                    addClipPoint(outX, outY);
                }
            }
        }
        if (spanCount == 2)
        {
            // Exactly two distinct points are drawn as one line; any other count draws nothing.
            GameCanvas.graphics.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
            return;
        }
        else
        {
            return;
        }
    }

    private static void drawImageAt(Image image, int x, int y, int anchor)
    {
        GameCanvas.graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Trims a rectangle to the software clip, with right and bottom exclusive. For example, x -5
     * and width 20 against clipLeft 1 becomes x 1 and width 14.
     */
    private static void fillClipped(int x, int y, int width, int height)
    {
        // Anything entirely outside is skipped before any trimming.
        if (x >= clipRight || x + width < clipLeft || y >= clipBottom || y + height < clipTop)
        {
            return;
        }
        if (x < clipLeft)
        {
            int cut = clipLeft - x;
            x += cut;
            width -= cut;
        }
        if (x + width >= clipRight)
        {
            width -= (x + width) - clipRight;
        }
        if (y < clipTop)
        {
            int cut = clipTop - y;
            y += cut;
            height -= cut;
        }
        if (y + height >= clipBottom)
        {
            height -= (y + height) - clipBottom;
        }
        if (width > 0 && height > 0)
        {
            GameCanvas.graphics.fillRect(x, y, width, height);
        }
    }

    // one bit per cell of the 3x3 grid around the clip area; 32 is the inside
    private static int computeClipCode(int x, int y)
    {
        // Only strict comparisons move a point out of the middle cell, so points exactly on an
        // edge count as inside.
        if (x < clipLeft)
        {
            if (y < clipTop)
            {
                return 2;
            }
            return y > clipBottom ? 128 : 16;
        }
        if (x > clipRight)
        {
            if (y < clipTop)
            {
                return 8;
            }
            return y > clipBottom ? 512 : 64;
        }
        else
        {
            if (y < clipTop)
            {
                return 4;
            }
            return y > clipBottom ? 256 : 32;
        }
    }

    /**
     * Appends a point unless it is already stored; there is no bounds check, so callers keep
     * spanCount at two or fewer.
     */
    private static void addClipPoint(int x, int y)
    {
        for (int k = 0; k < spanCount; k++)
        {
            if (clipPoints[k << 1] == x && clipPoints[(k << 1) + 1] == y)
            {
                return;
            }
        }

        clipPoints[spanCount << 1] = x;
        clipPoints[(spanCount << 1) + 1] = y;
        spanCount++;
    }

    private static void setClipBounds(int top, int left, int bottom, int right)
    {
        // Argument order is top, left, bottom, right, not x, y, width, height.
        clipTop = top;
        clipLeft = left;
        clipBottom = bottom;
        clipRight = right;
    }
}
