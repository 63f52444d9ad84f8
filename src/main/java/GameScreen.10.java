/*
 * Draws a perspective race view into a 128×116 screen and resets the shared static state for a new
 * race. drawRaceView first projects the track. It then fills the bands above and below the
 * horizon, tiles mapImage sideways and draws the road. Next it bins each active car into
 * per-segment rows through registerSprite, calls drawScene, and may add twelve radiating lines.
 * The clip helpers share one bounds rectangle set by setClipBounds, plus the
 * cameraOffset/clipOriginY origin kept by moveCamera. drawClippedLine clips against those bounds
 * using outcode and collects its end points in clipPoints.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

    public static final int[] frameOrder = {0, 1, 2, 97, 3, 4, 5, 6};
    public static final int[] keyCodes2 = {3, 7, 5, 89, 4, 8, 9};
    public static int[] frameIds;
    public static int[] colorTable;

    public static int screenState;
    public static boolean dirty;
    public static boolean firstFrame;
    public static boolean directionFlip;
    public static Image cursorImage;
    public static int mode;
    public static int depth;
    public static int cursorIndex;
    public static boolean firstRun;
    public static int bonusCount;
    public static int dirtyFlags;
    public static int delay;
    public static boolean canRotate;
    public static int posZ;
    public static int horizonY;
    public static int depthScale;
    public static int cameraHeight;
    public static int frameTimer;
    public static int killCount;
    public static int ammo;
    public static int cameraLateral;
    public static int currentSegment;
    public static int gravity;
    public static int levelSpriteA;
    public static int heightOffset;
    public static int bonus;
    public static int multiplier;
    public static int cloudTimer;
    public static int colorFrom;
    public static int carWeight;
    public static int carTireGrip;
    public static int carSteerRate;
    public static int backgroundColor;
    public static int segmentCount;
    public static int laneCount;
    /**
     * Segment whose neighbour values fill objectCount and bulletCount; resetLevel starts it at 0.
     */
    public static int cachedSegment;
    public static int objectCount;
    public static int accumX;
    public static int bulletCount;
    public static int accumY;
    public static short[] glowX;
    public static short[] glowY;
    public static boolean[] tileVisited;
    public static int[] stepSegment;
    public static int[] stepClipX;
    public static int[] stepClipWidth;
    public static short[] cooldownValues;
    /**
     * One row per segment slot 0..4 ahead of stepSegment[0], filled by registerSprite.
     * cooldownValues holds each row's fill count.
     */
    public static Racer[][] buttonGrid;
    public static short[] backCount;
    /**
     * Per-slot list of racers whose kind is 0, with fill counts in backCount.
     */
    public static Racer[][] backSprites;
    public static int[] stepScreenY;
    public static int bgOffset;
    public static int camY;
    public static int burnTimer;
    public static Image mapImage;
    public static int cursorFrame;
    public static int menuFrame;
    public static int blinkTimer2;
    public static int tailOffset;
    public static int backColor;
    public static Racer player;
    public static Racer[] cars;
    public static int phaseTimer;
    public static int doorTimer;
    public static int dropY;
    public static int cameraAngle;
    /**
     * Rows of five ints, filled by resetLevel: segment, lateral offset, 0 or 512, then two further
     * values.
     */
    public static int[][] effects;
    public static int[][] cloudPositions;
    public static int radiusBias;
    public static int pulse;
    public static int[] lapPassCount;
    public static int barTop;
    public static int horizonTop;
    public static int cameraOffset;
    public static int clipOriginY;
    /**
     * Holds up to two clipped end points as x,y pairs, so it needs at least four entries.
     */
    public static int[] clipPoints;
    public static int clipPointCount;
    public static int deltaX;
    public static int deltaY;
    public static int clipTop;
    public static int clipLeft;
    public static int clipBottom;
    public static int clipRight;
    public static int crossX;
    public static int crossY;
    public static int minSpeed;

    private static void drawRaceView() throws Exception {
        // The projection must run first, because the step arrays read below come from it. Nothing
        // in the sky block is drawn unless step 5 has a visible width.
        computeProjection();

        if (stepClipWidth[5] > 0) {
            if (clipOriginY > 0) {
                graphics.setColor(backColor);
                // Fills the rows above y=30 that the vertical camera shift exposes.
                fillClippedRect(0 - cameraOffset, 30 - clipOriginY, 128, clipOriginY);
            }

            clipRect(stepClipX[5], 30, stepClipWidth[5], 72);

            int topEdge;
            int bottomEdge;
            // Both band edges are capped at the screen row of step 5. For example, with limit 60
            // and tailOffset+blinkTimer2=70, topEdge becomes 60 and the top fill is skipped.
            int limit = stepScreenY[5];
            if ((topEdge = tailOffset + blinkTimer2) > limit) {
                topEdge = limit;
            }
            if ((bottomEdge = camY + burnTimer) > limit) {
                bottomEdge = limit;
            }

            if (screenState == 56 || Racer.raceMode == 5 || screenState == 27) {
                // In these states the clip is widened to the whole screen so the top 30 rows can
                // be cleared.
                graphics.setClip(0, 0, 128, 116);
                graphics.setColor(backColor);
                graphics.fillRect(0, 0, 128, 30);
            }

            if (topEdge < limit) {
                graphics.setColor(backColor);
                fillClippedRect(0 - cameraOffset, 30, 128, limit - topEdge);
            }

            // Places two copies of mapImage spaced cursorFrame apart, choosing the pair by where
            // bgOffset falls. For example, with bgOffset=10 and cursorFrame=40: 10+120 is not
            // below 128, but 10+80 is, so copies go at x=50 and x=90.
            if (bgOffset + cursorFrame * 3 < 128) {
                graphics.drawImage(mapImage, bgOffset + cursorFrame * 2, 30, 0);
                graphics.drawImage(mapImage, bgOffset + cursorFrame * 3, 30, 0);
            } else {
                if (bgOffset + cursorFrame * 2 < 128) {
                    graphics.drawImage(mapImage, bgOffset + cursorFrame, 30, 0);
                    graphics.drawImage(mapImage, bgOffset + cursorFrame * 2, 30, 0);
                } else if (bgOffset > 0) {
                    graphics.drawImage(mapImage, bgOffset, 30, 0);
                    graphics.drawImage(mapImage, bgOffset - cursorFrame, 30, 0);
                } else {
                    graphics.drawImage(mapImage, bgOffset, 30, 0);
                    graphics.drawImage(mapImage, bgOffset + cursorFrame, 30, 0);
                }
            }

            if (bottomEdge < limit) {
                graphics.setColor(colorFrom);
                // The +1 makes the fill include the limit row itself.
                fillClippedRect(0 - cameraOffset, bottomEdge, 128, limit - bottomEdge + 1);
            }
        }

        drawRoad();

        // Rows must be filled before drawScene reads them. Inactive cars return early inside
        // registerSprite.
        for (int i = 0; i < cars.length; ++i) {
            registerSprite(cars[i]);
        }

        // Argument order is top, left, bottom, right, so the bounds become x 1..126 and y 31..100.
        setClipBounds(31, 1, 100, 126);
        drawScene();

        // The lines start at radius 20 from (64,68), with the x end shifted by radiusBias. Entries
        // 0–3 reach a third of the length, 4–8 half, and 9–11 the full length. For example,
        // cloudPositions[i][1]=40 gives length (60+40)/10=10.
        if (player.distance >= convertUnits(240)) {
            clipRect(1, 31, 126, 70);

            for (int i = 0; i < 12; ++i) {
                int dirX = getCellX(cloudPositions[i][0]) << 4;
                int dirY = getCellY(cloudPositions[i][0]) << 4;
                int length = (60 + cloudPositions[i][1]) / 10;

                if (i < 4) {
                    graphics.setColor(backgroundColor);

                    drawClippedLine(64 + scale(dirX * 20), 68 + scale(dirY * 20), 64 + radiusBias + scale(dirX * length) / 3, 68 + scale(dirY * length) / 3);
                } else if (i < 9) {
                    graphics.setColor(carSteerRate);

                    drawClippedLine(64 + scale(dirX * 20), 68 + scale(dirY * 20), 64 + radiusBias + scale(dirX * length) / 2, 68 + scale(dirY * length) / 2);
                } else {
                    graphics.setColor(carTireGrip);

                    drawClippedLine(64 + scale(dirX * 20), 68 + scale(dirY * 20), 64 + radiusBias + scale(dirX * length), 68 + scale(dirY * length));
                }
            }

            resetClip();
        }

        // Restores bounds covering the full 128×116 screen.
        setClipBounds(0, 0, 116, 128);
    }

    private static void registerSprite(Racer racer) {
        if (!racer.active) {
            return;
        }

        int slot;
        // Slot counts segments ahead of stepSegment[0], wrapping past the lap end. With
        // segmentCount 50, stepSegment[0]=48 and racer.segment=1, slot = -47+50 = 3.
        if ((slot = racer.segment - stepSegment[0]) < 0) {
            slot += segmentCount;
        }

        // Slots 0–3 are always eligible. Slot 4 is eligible only when the racer's position is
        // below gravity, the sub-segment fraction. checkSegment must also agree.
        if ((slot < 4 || slot == 4 && racer.position < gravity) && racer.checkSegment(slot)) {
            short count = cooldownValues[slot];
            Racer[] row = buttonGrid[slot];
            int insertAt = 0;

            // keep the row sorted by descending position
            if (count < row.length) {
                // The >= places a new racer after any equal positions, so ties keep their arrival
                // order. A full row drops the racer from buttonGrid.
                while (insertAt < count && row[insertAt].position >= racer.position) {
                    ++insertAt;
                }

                for (int i = count; i > insertAt; --i) {
                    row[i] = row[i - 1];
                }

                row[insertAt] = racer;
                ++cooldownValues[slot];
            }

            if (racer.kind == 0) {
                // This append is not skipped when the buttonGrid row is full.
                backSprites[slot][backCount[slot]] = racer;
                ++backCount[slot];
            }
        }
    }

    private static void resetLevel() {
        barTop = 116;
        // Clears counters, lap pass counts and the racer state before cars are reordered.
        Racer.counterA = 0;
        Racer.counterB = 0;
        killCount = 0;

        for (int i = 0; i < 10; ++i) {
            lapPassCount[i] = 0;
        }

        depth = 0;
        horizonY = 0;
        depthScale = 80;
        firstRun = false;

        Racer.clearState();

        for (int i = 0; i < cars.length; ++i) {
            for (int j = i + 1; j < cars.length; ++j) {
                // Swaps whenever a later car compares greater, so the array ends in descending
                // compareOrder. Each car's index then matches its array slot.
                if (cars[j].compareOrder(cars[i]) > 0) {
                    Racer swap = cars[i];
                    cars[i] = cars[j];
                    cars[j] = swap;
                }
            }

            cars[i].index = i;

            // In modes 0 and 1 every car is activated; in other modes existing active flags are
            // kept.
            if (mode == 0 || mode == 1) {
                cars[i].active = true;
            }
        }

        player.lap = 0;
        player.distance = 0;
        player.speed = 0;
        player.active = true;
        Racer.placeBase = 1;
        Racer.placeStep = 1;
        Racer.placeOffset = 0;
        Racer.placeCount = 0;
        cameraLateral = 0;
        bonus = 0;
        multiplier = 0;
        phaseTimer = 0;
        doorTimer = 0;
        dropY = -35;
        cameraHeight = minSpeed;
        ammo = 0;
        levelSpriteA = player.startPos;
        cloudTimer = horizonTop;
        // cameraAngle is split into a whole segment and a 0..1023 fraction with floor rounding. It
        // must be read here, before it is overwritten with -1024 below. For example, -100 gives
        // gravity 924 and segment -1, which wraps to segmentCount-1.
        gravity = cameraAngle % 1024;
        currentSegment = cameraAngle / 1024;
        if (gravity < 0) {
            gravity += 1024;
            currentSegment--;
        }
        if (currentSegment < 0) {
            currentSegment += segmentCount;
        }

        int heading;
        // For an odd number of cars, 2048 is added to the angle before wrapping.
        if ((cars.length & 1) == 0) {
            heading = wrapAngle(toAngle(cars.length >> 1), 1024);
        } else {
            heading = wrapAngle(toAngle(cars.length >> 1) + 2048, 1024);
        }

        setHeading(heading, -32768);
        cameraAngle = -1024;
        menuFrame = 0;
        bgOffset = 0;
        effects = new int[14][5];
        int index = 0;
        int segment = segmentCount - 1;

        // Builds seven pairs of entries, each pair sharing a segment, starting at the last segment
        // and stepping back. Even entries take a negative lateral offset and 0; odd entries take a
        // positive one and 512. For example, carWeight 400 gives -100-125=-225 and 100-125=-25.
        while (index < 14) {
            effects[index][0] = segment;
            effects[index][3] = 250;
            effects[index][4] = 100;
            effects[index][4] = 15;

            if ((index & 1) == 0) {
                effects[index][1] = -(carWeight >> 2) - (effects[index][3] >> 1);
                effects[index][2] = 0;
            } else {
                effects[index][1] = (carWeight >> 2) - (effects[index][3] >> 1);
                effects[index][2] = 512;
            }

            if ((index & 1) == 1) {
                --segment;
            }

            ++index;
        }

        randomizeCloudPositions();
        Racer.initAll();
        delay = 0;
        canRotate = false;
        dirtyFlags = 0;
        stopSweep();
        pulse = 0;
        heightOffset = 0;
        Racer.counter = 0;

        // Clears one entry per segment-lane cell, so the glow and visited arrays need at least
        // segmentCount*laneCount entries.
        for (int i = segmentCount * laneCount - 1; i >= 0; --i) {
            glowX[i] = 0;
            glowY[i] = 0;
            tileVisited[i] = false;
        }

        cachedSegment = 0;
        // Values for the stretch from segment 0 to segment 1. The modulo makes a one-segment track
        // wrap back to 0.
        objectCount = getDelta(cachedSegment, (cachedSegment + 1) % segmentCount);
        accumX = 0;
        bulletCount = getRatio(cachedSegment, (cachedSegment + 1) % segmentCount);
        accumY = 0;
        buildSlopeTable();
    }

    private static void moveCamera(int newCamX, int newCamY) {
        // Shifts the drawing origin by the change only, then records the new camera position.
        // Callers always subtract the current offset from world coordinates.
        shiftOrigin(newCamX - cameraOffset, newCamY - clipOriginY);
        cameraOffset = newCamX;
        clipOriginY = newCamY;
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 128, 116);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // Replaces the clip, converting world coordinates to screen coordinates with the camera
        // offset. clipRect below intersects with the current clip instead.
        graphics.setClip(x - cameraOffset, y - clipOriginY, w, h);
    }

    private static void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x - cameraOffset, y - clipOriginY, w, h);
    }

    private static void drawPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
    }

    private static void drawImageRegion(Image image, int srcX, int srcY, int srcW, int srcH, int transform, int dstX, int dstY, int anchor) {
        // With transform 0 the whole image is drawn and the source rectangle is not used.
        if (transform != 0) {
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, dstX, dstY, anchor);
        } else {
            graphics.drawImage(image, dstX, dstY, anchor);
        }
    }

    private static void drawClippedLine(int x1, int y1, int x2, int y2) {
        deltaX = x2 - x1;
        deltaY = y2 - y1;

        // A zero-length line is drawn as one pixel. This skips the outcode test, leaving clipping
        // to the graphics clip.
        if ((deltaX | deltaY) == 0) {
            graphics.fillRect(x1, y1, 1, 1);
            return;
        }

        int code1 = outcode(x1, y1);
        int code2 = outcode(x2, y2);
        int combined;
        // Both ends are inside, so the line is drawn unclipped.
        if ((combined = code1 | code2) == 32) {
            graphics.drawLine(x1, y1, x2, y2);
            return;
        }

        // both ends lie beyond the same edge: nothing visible
        if ((combined & -15) == 0 || (combined & -897) == 0 || (combined & -147) == 0 || (combined & -585) == 0) {
            return;
        }

        clipPointCount = 0;

        // Inside end points are kept as they are. Edge crossings then fill the remaining slots up
        // to two.
        if (code1 == 32) {
            addClipPoint(x1, y1);
        }

        if (code2 == 32) {
            addClipPoint(x2, y2);
        }

        if (deltaY != 0) {
            boolean steep = ((deltaY < 0) ? (-deltaY) : deltaY) > ((deltaX < 0) ? (-deltaX) : deltaX);

            if (deltaX == 0) {
                crossX = x1;
                crossY = clipTop;
            } else {
                // Integer division truncates toward zero, so a crossing can be off by one pixel.
                crossX = x1 + deltaX * (clipTop - y1) / deltaY;
                crossY = clipTop;
            }

            // The crossing counts only if it lies between the ends. Steep lines check that the two
            // y offsets from the edge differ in sign; shallow lines check x. For example, a line
            // from (64,10) to (64,50) against top 31 gives offsets 21 and -19, so (64,31) is added
            // after (64,50).
            if ((steep && (y1 == clipTop || y2 == clipTop || (clipTop - y1 ^ clipTop - y2) < 0) || !steep && (crossX == x1 || crossX == x2 || (crossX - x1 ^ x2 - crossX) > 0)) && crossX >= clipLeft && crossX <= clipRight) {
                addClipPoint(crossX, crossY);
            }

            if (clipPointCount < 2) {
                if (deltaX == 0) {
                    crossX = x1;
                    crossY = clipBottom;
                } else {
                    crossX = x1 + deltaX * (clipBottom - y1) / deltaY;
                    crossY = clipBottom;
                }

                if ((steep && (y1 == clipBottom || y2 == clipBottom || (clipBottom - y1 ^ clipBottom - y2) < 0) || !steep && (crossX == x1 || crossX == x2 || (crossX - x1 ^ x2 - crossX) > 0)) && crossX >= clipLeft && crossX <= clipRight) {
                    addClipPoint(crossX, crossY);
                }
            }
        }

        if (deltaX != 0 && clipPointCount < 2) {
            boolean wide = ((deltaX < 0) ? (-deltaX) : deltaX) > ((deltaY < 0) ? (-deltaY) : deltaY);

            if (deltaY == 0) {
                crossX = clipLeft;
                crossY = y1;
            } else {
                crossX = clipLeft;
                crossY = y1 + deltaY * (clipLeft - x1) / deltaX;
            }

            // Same test on the left edge, with the roles of x and y swapped. Corner hits already
            // found are rejected as duplicates by addClipPoint.
            if ((wide && (x1 == clipLeft || x2 == clipLeft || (clipLeft - x1 ^ clipLeft - x2) < 0) || !wide && (crossY == y1 || crossY == y2 || (crossY - y1 ^ y2 - crossY) > 0)) && crossY >= clipTop && crossY <= clipBottom) {
                addClipPoint(crossX, crossY);
            }

            if (clipPointCount == 1) {
                if (deltaY == 0) {
                    crossX = clipRight;
                    crossY = y1;
                } else {
                    crossX = clipRight;
                    crossY = y1 + deltaY * (clipRight - x1) / deltaX;
                }

                if ((wide && (x1 == clipRight || x2 == clipRight || (clipRight - x1 ^ clipRight - x2) < 0) || !wide && (crossY == y1 || crossY == y2 || (crossY - y1 ^ y2 - crossY) > 0)) && crossY >= clipTop && crossY <= clipBottom) {
                    addClipPoint(crossX, crossY);
                }
            }
        }

        // With fewer than two points the line misses the clip area and nothing is drawn.
        if (clipPointCount == 2) {
            graphics.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
        }
    }

    private static void drawImageAt(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    private static void fillClippedRect(int x, int y, int w, int h) {
        // Rejects rectangles wholly outside the bounds, then trims each side. For example, x=-5,
        // w=128 with left 0 becomes x=0, w=123. The right and bottom trims stop at the bound, so
        // those edges are exclusive here.
        if (x < clipRight && x + w >= clipLeft && y < clipBottom && y + h >= clipTop) {
            if (x < clipLeft) {
                int shift;
                w -= (shift = clipLeft - x);
                x += shift;
            }

            if (x + w >= clipRight) {
                w -= x + w - clipRight;
            }

            if (y < clipTop) {
                int shift;
                h -= (shift = clipTop - y);
                y += shift;
            }

            if (y + h >= clipBottom) {
                h -= y + h - clipBottom;
            }

            if (w > 0 && h > 0) {
                graphics.fillRect(x, y, w, h);
            }
        }
    }

    // region code of a point relative to the clip bounds; 32 means inside
    private static int outcode(int x, int y) {
        // The codes form a 3×3 grid: 2 4 8 above, 16 32 64 level, and 128 256 512 below. Points on
        // a bound count as inside.
        if (x < clipLeft) {
            if (y < clipTop) {
                return 2;
            } else return y <= clipBottom ? 16 : 128;
        } else if (x > clipRight) {
            if (y < clipTop) {
                return 8;
            } else return y <= clipBottom ? 64 : 512;
        } else if (y < clipTop) {
            return 4;
        } else return y <= clipBottom ? 32 : 256;
    }

    private static void addClipPoint(int x, int y) {
        // Skips a point already stored, such as a corner that crosses two edges at once.
        for (int i = 0; i < clipPointCount; ++i) {
            if (clipPoints[i << 1] == x && clipPoints[(i << 1) + 1] == y) {
                return;
            }
        }

        clipPoints[clipPointCount << 1] = x;
        clipPoints[(clipPointCount << 1) + 1] = y;
        ++clipPointCount;
    }

    private static void setClipBounds(int top, int left, int bottom, int right) {
        clipTop = top;
        clipLeft = left;
        clipBottom = bottom;
        clipRight = right;
    }

}
