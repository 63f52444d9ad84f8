/*
 * Projects and draws a road made of segments, seen from a camera that follows the player, and
 * steps the race each frame. updateFrame moves and reorders the cars, then places the camera: its
 * segment, its distance into that segment, its heading and its sideways position. It also eases
 * the slope reference and moves the colour-table cursor. computeProjection walks five segments out
 * from the camera and fills the per-step arrays with world coordinates, screen coordinates and
 * scales, plus an end slot at index 5. drawRoad reads those arrays, so a projection pass must come
 * before drawing for the picture to match this frame.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    public static boolean paused = false;
    public static final int[] keyCodes2 = {
      3, 7, 5, 89, 4, 8, 9 };
    public static final int[][] trackTable;
    public static Image backgroundImage;
    public static final int[] indices;
    public static boolean firstFrame;
    public static boolean stateFlag;
    public static int killCount;
    public static int difficulty2;
    public static boolean firstRun;
    public static int accelerate;
    public static boolean carLocked;
    public static int bgOffset;
    public static int depthScale;
    public static int cameraHeight;
    public static int frameTimer;
    public static int cameraX;
    /**
     * Heading angle at the camera, set in updateFrame. computeProjection starts from it and adds
     * curveDeltas once per segment it walks.
     */
    public static int ammo;
    /**
     * Reference slope subtracted from every enemyY value before projection. updateFrame eases it
     * toward the camera segment's value.
     */
    public static int cameraLateral;
    /**
     * Segment holding the camera. It is normally the player's segment, but it is one behind when
     * the camera trails back across a segment boundary.
     */
    public static int currentSegment;
    /**
     * Camera distance into currentSegment, in the same units as player.progress. updateFrame keeps
     * it non-negative, and computeProjection uses its negation as the world Z origin.
     */
    public static int gravity;
    /**
     * Camera sideways position; computeProjection uses its negation as the world X origin.
     */
    public static int levelSpriteA;
    public static int bias;
    public static int heightOffset;
    public static int bonus;
    public static int cameraOffset;
    public static Image[][] fontImages;
    public static int colorFrom;
    public static int colorTo;
    public static int carEngine;
    public static int carWeight;
    public static short[] frameWidths;
    public static int segmentCount;
    public static int[] curveDeltas;
    public static int[] enemyY;
    public static int[][] angleTable;
    /**
     * Index of the angleTable entry in effect at the camera. Both the projection pass and drawRoad
     * start their table walk here.
     */
    public static int cachedSegment;
    /**
     * Per-segment stripe offset increment, taken from getDelta for the current table entry and the
     * one after it. accumX holds its running sum since that entry began.
     */
    public static int objectCount;
    public static int accumX;
    /**
     * Per-segment blend increment, taken from getRatio. accumY holds its running sum, which
     * drawRoad unscales into the weight for blending between two table colours.
     */
    public static int bulletCount;
    public static int accumY;
    public static int[] propTypes;
    public static int[][] propValues;
    public static byte[] paletteBytes;
    public static int[] roadColors;
    public static int[] roadColorIndex;
    public static byte[] itemData;
    public static int[] levelValues;
    public static byte[] packedA;
    /**
     * Per-step arrays: index 0..4 describe the start of each projected segment, and index 5
     * describes the far end of the last one, so each array needs at least six slots.
     */
    public static int[] stepSegment;
    public static int[] stepWorldX;
    public static int[] stepWorldZ;
    public static int[] stepWorldY;
    public static int[] stepDirX;
    public static int[] stepDirZ;
    public static int[] stepDirY;
    public static int[] stepScale;
    public static int[] stepClipTop;
    public static int[] stepClipX;
    public static int[] stepClipWidth;
    public static short[] cooldownValues;
    public static short[] backCount;
    /**
     * Topmost scanline drawn so far this pass. Farther strips start above it so they do not paint
     * over nearer road.
     */
    public static int lastDrawn;
    public static int[] stepRawScale;
    public static int[] stepTableIndex;
    public static int[] stepFarTableIndex;
    public static int[] stepScreenX;
    public static int[] stepScreenY;
    public static int[] stepScreenWidth;
    public static int baseY;
    public static int cloudTimer;
    public static int camY;
    public static int burnTimer;
    public static int chillTimer;
    public static int angleScale;
    public static int menuFrame;
    public static int carOffset;
    public static int keyOffset;
    public static Racer player;
    public static Racer[] cars;
    public static int barTop;
    public static int horizonTop;
    public static int cameraBias;
    public static int viewLeft;
    public static int cameraTarget;

    // Projects the next five road segments into screen space.
    private static void computeProjection() throws Exception {
        // nextX, nextZ and nextY keep the last step's end point after the loop, so slot 5 can be
        // projected from it.
        int nextX = 0;
        int nextZ = 0;
        int nextY = 0;
        int segment = currentSegment;
        int tableIndex = cachedSegment;
        int angle = ammo;
        int slope = enemyY[segment] - cameraLateral;
        int worldX = -levelSpriteA;
        int worldZ = -gravity;
        int baseHeight = -cameraHeight;
        // Lifts or lowers the camera by the slope times the player's progress into its segment.
        // When the camera sits in the previous segment, that segment's full length (1024 << 10
        // before unscaling) is added as well.
        int slopeCompensation = Engine.unscale(player.progress * Engine.sin(slope));
        if (player.segment != currentSegment) {
            slopeCompensation += Engine.unscale(Engine.sin(enemyY[currentSegment] - cameraLateral) << 10);
        }
        int worldY = baseHeight - (slopeCompensation + heightOffset);
        // Full road width; the left edge sits carWeight to the left of the centre line.
        int roadWidth = carWeight << 1;
        int stepZ = 0;
        int step;
        for (step = 0; step < 5; step++) {
            // The cooldownValues and backCount slots for each step are cleared on every pass.
            cooldownValues[step] = 0;
            backCount[step] = 0;
            int stepX = -Engine.sin(angle);
            levelValues[step] = angle;
            stepZ = Engine.cos(slope);
            int stepY = Engine.sin(slope);
            stepSegment[step] = segment;
            stepTableIndex[step] = tableIndex;
            stepWorldX[step] = worldX;
            stepWorldZ[step] = worldZ;
            stepWorldY[step] = worldY;
            stepDirX[step] = stepX;
            stepDirZ[step] = stepZ;
            stepDirY[step] = stepY;
            // Start and end points are taken at the road's left edge, which is why carWeight is
            // subtracted.
            int prevX = worldX - carWeight;
            int prevZ = worldZ;
            int prevY = worldY;
            worldX += fixedScale(stepX, 12, 10);
            worldZ += fixedScale(stepZ, 12, 10);
            worldY += fixedScale(stepY, 12, 10);
            nextX = worldX - carWeight;
            nextZ = worldZ;
            nextY = worldY;
            stepScreenWidth[step] = 0;
            stepScale[step] = 0;
            // Screen coordinates are produced only when the step reaches past the near plane at Z
            // 200.
            if (nextZ >= 200) {
                // clip the segment start against the near plane
                if (prevZ < 200) {
                    // Linear clip of the start point onto the near plane. For example, with prevZ
                    // 100 and nextZ 300 the fraction is 100/200, so the start moves halfway toward
                    // the end.
                    prevX = (nextX - prevX) * (200 - prevZ) / (nextZ - prevZ) + prevX;
                    prevY = (nextY - prevY) * (200 - prevZ) / (nextZ - prevZ) + prevY;
                    prevZ = 200;
                }
                int perspective = Engine.scaleOf(depthScale) / prevZ;
                int screenY = cameraOffset - Engine.unscale(prevY * perspective);
                // 64 centres X on the 128-pixel-wide view.
                int screenX = 64 + Engine.unscale(prevX * perspective);
                int screenWidth = Engine.unscale(roadWidth * perspective);
                // Rounds Y up to an even row, because drawRoad draws in two-row bands; 37 becomes
                // 38, and 38 stays 38.
                int evenY = screenY + 1 & ~1;
                // Widths under 20 are widened to 20 and moved left by half the growth so they stay
                // centred. For example, width 14 shifts X by (14-20)>>1 = -3.
                if (screenWidth < 20) {
                    screenX += screenWidth - 20 >> 1;
                    screenWidth = 20;
                }
                stepScreenX[step] = screenX;
                stepScreenY[step] = evenY;
                stepScreenWidth[step] = screenWidth;
            }
            if (nextZ >= 20) {
                int depth;
                // Depth is the Z of this step's start, because worldZ has already been advanced.
                // Zero becomes 1 so the division below cannot fail.
                if ((depth = worldZ - fixedScale(stepZ, 12, 10)) == 0) {
                    depth = 1;
                }
                // The raw scale uses the unclamped depth. The stored perspective clamps depth to
                // at least 20, which caps how large near objects grow.
                stepRawScale[step] = Math.abs(Engine.scaleOf(depthScale) / depth);
                if (depth < 20) {
                    depth = 20;
                }
                int perspective = Engine.scaleOf(depthScale) / depth;
                stepScale[step] = perspective;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            int currentIndex = tableIndex;
            int nextIndex = (tableIndex + 1) % angleTable.length;
            // The far table index moves on only if the next entry starts within five segments of
            // the last visible segment, stepSegment[0] + 4.
            if (inRange(angleTable[nextIndex][0], (stepSegment[0] + 5 - 1) % segmentCount)) {
                stepFarTableIndex[step] = nextIndex;
            } else {
                stepFarTableIndex[step] = currentIndex;
            }
            tableIndex = (currentIndex + 1) % angleTable.length;
            // The table cursor follows the walked segment and advances only when the next entry
            // starts within range of it.
            if (!inRange(angleTable[tableIndex][0], segment)) {
                tableIndex = currentIndex;
            }
            angle += curveDeltas[segment];
            slope = enemyY[segment] - cameraLateral;
        }
        // After the loop step is 5, so this fills the end slot from the last step's end point.
        // There is no near-plane clip here, and it is skipped unless the point is at least 20 deep
        // and the road still heads away.
        stepScreenWidth[step] = 0;
        stepScale[step] = 0;
        if (nextZ >= 20 && stepZ > 0) {
            int perspective = Engine.scaleOf(depthScale) / nextZ;
            int screenY = cameraOffset - Engine.unscale(nextY * perspective);
            int screenX = 64 + Engine.unscale(nextX * perspective);
            int screenWidth = Engine.unscale(roadWidth * perspective);
            int evenY = screenY + 1 & ~1;
            stepWorldX[step] = worldX;
            stepWorldZ[step] = worldZ;
            stepWorldY[step] = worldY;
            if (screenWidth < 20) {
                screenX += screenWidth - 20 >> 1;
                screenWidth = 20;
            }
            stepScreenX[step] = screenX;
            stepScreenY[step] = evenY;
            stepScreenWidth[step] = screenWidth;
            stepScale[step] = perspective;
        }
    }

    /**
     * True when end lies less than five segments at or after start, counting wrap-around. For
     * example, with segmentCount 100, start 98 and end 1 give 100 - 98 + 1 = 3, which is true.
     */
    private static boolean inRange(int start, int end) {
        if (start <= end && end - start < 5 || segmentCount - start + end < 5) {
            return true;
        }
        return false;
    }

    /**
     * Draws the five projected strips from near to far. Each strip is drawn bottom-up in two-row
     * bands and stops where nearer road already reaches, so hills hide the road behind them. It
     * also draws any side edges and a centre stripe, and applies fog by depth.
     */
    private static void drawRoad() {
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        int edgeStarted = 0;
        int hasLeftEdge = 0;
        int hasRightEdge = 0;
        int segment = currentSegment;
        // lastDrawn starts at barTop, so nothing is drawn at or below it.
        lastDrawn = barTop;
        int clipTop = barTop;
        int clipX = 0 - viewLeft;
        // Stripe state starts from the values updateFrame cached for the camera's table entry and
        // is then advanced per step, mirroring updateFrame.
        int delta = objectCount;
        int deltaSum = accumX;
        int ratio = bulletCount;
        int ratioSum = accumY;
        int tableIndex = cachedSegment;
        // Pins the far end of the last strip to row 52, replacing whatever the projection stored
        // in slot 5.
        stepScreenY[5] = 52;
        Engine.graphics.setClip(0, 0, 128, 102);
        for (int step = 0; step < 5; step++) {
            int nextIndex = (tableIndex + 1) % angleTable.length;
            if (inRange(angleTable[nextIndex][0], stepSegment[step])) {
                tableIndex = nextIndex;
                int afterNext = (nextIndex + 1) % angleTable.length;
                delta = getDelta(tableIndex, afterNext);
                deltaSum = 0;
                ratio = getRatio(tableIndex, afterNext);
                ratioSum = 0;
            } else if (step != 0) {
                deltaSum += delta;
                ratioSum += ratio;
            }
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // A strip is drawn only when both its ends were projected.
            if (stepScreenWidth[step] != 0 && stepScreenWidth[step + 1] != 0) {
                stepClipTop[step] = clipTop;
                stepClipX[step] = clipX;
                stepClipWidth[step] = 128;
                int x0 = stepScreenX[step];
                int y0 = stepScreenY[step];
                int w0 = stepScreenWidth[step];
                int x1 = stepScreenX[step + 1];
                int y1 = stepScreenY[step + 1];
                int w1 = stepScreenWidth[step + 1];
                if (y0 >= 30 && y1 <= barTop) {
                    int depthZ;
                    int fog;
                    if ((depthZ = stepWorldZ[step]) > carEngine) {
                        // Fog is 0 up to depth carEngine and rises linearly to 256 at depth 5120.
                        // For example, with carEngine 1024 and depth 3072, (2048 << 8) / 4096 =
                        // 128.
                        fog = (depthZ - carEngine << 8) / (5120 - carEngine);
                    } else {
                        fog = 0;
                    }
                    int clipRight = clipX + 128;
                    // A strip whose near end is higher on screen than its far end faces away, so
                    // only the clip top is tightened.
                    if (y0 < y1) {
                        if (y0 < clipTop) {
                            clipTop = y0 + 1;
                        }
                        stepClipTop[step] = clipTop;
                    } else if (y0 >= y1) {
                        int y = y0;
                        // Drawing starts two rows above the last drawn band when this strip would
                        // overlap it, or else below barTop.
                        if (y0 >= lastDrawn) {
                            y = lastDrawn - 2;
                        } else if (y >= barTop) {
                            y = barTop - 2;
                        }
                        if (y1 < 30) {
                            y1 = 30;
                        }
                        if (y >= y1 && stepClipWidth[step] > 0) {
                            // Road colour alternates on segment parity, using slot 0 or 1 of a
                            // four-entry group chosen by roadColorIndex.
                            int baseColor = (segment & 1) == 0 ? roadColors[roadColorIndex[segment] * 4 + 0] : roadColors[roadColorIndex[segment] * 4 + 1];
                            int roadColor = blendColor(colorFrom, baseColor, fog);
                            // Top two bits equal to 01 mark a segment with a side feature, and the
                            // low four bits select its type.
                            if ((itemData[segment] & 0xc0) == 64) {
                                int propType = itemData[segment] & 0xf;
                                int propColor;
                                // Colours whose RGB equals 0xFF00FF skip fogging.
                                if (((propColor = propValues[propType][segment & 1]) & 0xffffff) != 16711935) {
                                    propColor = blendColor(colorTo, propColor, fog);
                                }
                                int propOffset = propTypes[propType];
                                int nextScale = stepScale[step + 1];
                                // A run of edges starts here: bit 1 of paletteBytes enables the
                                // left edge and bit 2 the right. Each edge is offset from the road
                                // by propTypes scaled by this step's perspective.
                                if (edgeStarted == 0) {
                                    hasLeftEdge = 0;
                                    hasRightEdge = 0;
                                    byte edgeFlags = paletteBytes[propType];
                                    int edgeOffset = Engine.unscale(propOffset * stepScale[step]);
                                    if ((edgeFlags & 1) != 0) {
                                        leftEdgeX = x0 - edgeOffset;
                                        hasLeftEdge = 1;
                                    }
                                    if ((edgeFlags & 2) != 0) {
                                        rightEdgeX = x0 + w0 + edgeOffset;
                                        hasRightEdge = 1;
                                    }
                                    edgeStarted = 1;
                                }
                                int edgeOffset = Engine.unscale(propOffset * nextScale);
                                int leftLimit = 0;
                                // Each edge is carried from its previous X to the new X at the
                                // strip's far end, so the edge stays continuous across steps.
                                if (hasLeftEdge != 0) {
                                    int previousX = leftEdgeX;
                                    int newX;
                                    leftEdgeX = newX = x1 - edgeOffset - 1;
                                    drawRightEdge(previousX, newX, x0 + 4, x1 + 4, y0, y1, clipX, roadColor, propColor);
                                    leftDrawn = true;
                                    // The right-hand edge call receives the larger of the left
                                    // ends as a limit.
                                    leftLimit = Math.max(x0, x1);
                                }
                                if (hasRightEdge != 0) {
                                    int previousX = rightEdgeX;
                                    int newX;
                                    rightEdgeX = newX = x1 + w1 + edgeOffset;
                                    drawLeftEdge(previousX, newX, x0 + w0 - 4, x1 + w1 - 4, y0, y1, leftLimit, clipRight, roadColor, propColor);
                                    rightDrawn = true;
                                }
                            }
                            drawClipEnds(leftDrawn, rightDrawn, x0, x1, w0, w1, y0, y1, clipX, clipRight, roadColor);
                            // 16.16 X and width steps per row. Because y0 >= y1 the divisor is at
                            // most -1 and never zero. Subtracting the step while moving up walks
                            // toward x1. For example, x0 40, x1 50, y0 90 and y1 80 give a step of
                            // about -0.91, so X rises by about 0.91 per row.
                            int xStep = (x1 - x0 << 16) / (y1 - y0 - 1);
                            int wStep = (w1 - w0 << 16) / (y1 - y0 - 1);
                            // Starting X and width are set for the first row drawn, which may be
                            // above y0 after the overlap clamp.
                            int xFixed = (x0 << 16) + (y - y0) * xStep;
                            int wFixed = (w0 << 16) + (y - y0) * wStep;
                            int xStep2 = xStep << 1;
                            int wStep2 = wStep << 1;
                            // Values of 2 or more in packedA take their image set from the segment
                            // six behind, wrapping at the track start.
                            Image[] images = fontImages[packedA[segment] >= 2 ? packedA[(segment - 6 + segmentCount) % segmentCount] : packedA[segment]];
                            int shadeMax;
                            // Stripe width starts at half a unit and shrinks by a fifth of that
                            // per drawn row. The stripe therefore fades out near the bottom of
                            // each strip, and it starts smaller when the strip's first row is
                            // above y0.
                            int shadeStep = (shadeMax = Engine.scaleOf(1) >> 1) / 5;
                            int shade = shadeMax - Math.abs(y - y0) * shadeStep;
                            // Stripe colour blends between the current and next table entries'
                            // colours by how far the stripe has progressed through the current
                            // entry.
                            int stripeColor = blendColor(GameData.colors[angleTable[(tableIndex + 1) % angleTable.length][2]], GameData.colors[angleTable[tableIndex][2]], Engine.unscale(ratioSum));
                            int fogged = blendColor(colorTo, stripeColor, fog);
                            Engine.graphics.setColor(fogged);
                            // draw the road two scanlines at a time, bottom to top
                            while (y >= y1) {
                                int roadWidth;
                                // Each image frame covers 8 pixels of road width starting at 20.
                                // Widths 20 to 27 use frame 0 and width 36 uses frame 2. Rows too
                                // wide for the set are skipped while interpolation still advances.
                                int frameIndex = (roadWidth = wFixed >> 16) - 20 >> 3;
                                if (frameIndex >= images.length) {
                                    y -= 2;
                                    xFixed -= xStep2;
                                    wFixed -= wStep2;
                                    continue;
                                }
                                int width;
                                // Centres the image over the road span.
                                int drawX = (xFixed >> 16) - ((width = images[frameIndex].getWidth()) - roadWidth >> 1);
                                int srcX = 0;
                                int overflowLeft;
                                // Left overflow trims the width and moves the source X, so the
                                // image stays aligned with the road.
                                if ((overflowLeft = drawX - stepClipX[step]) < 0) {
                                    width += overflowLeft;
                                    srcX = 0 - overflowLeft;
                                    drawX = stepClipX[step];
                                }
                                int overflowRight;
                                if ((overflowRight = stepClipX[step] + stepClipWidth[step] - (drawX + width)) < 0) {
                                    width += overflowRight;
                                }
                                if (width > 0) {
                                    // Draws a two-row band without transform, anchored top-left
                                    // (TOP | LEFT = 20).
                                    Engine.graphics.drawRegion(images[frameIndex], srcX, 0, width, 2, 0, drawX, y, 20);
                                    int lineOffset = angleTable[tableIndex][1];
                                    short frameWidth;
                                    int lineWidth;
                                    if ((lineWidth = Engine.unscale((frameWidth = frameWidths[frameIndex]) * shade)) > 0) {
                                        // The stripe is placed from the unclipped image left edge,
                                        // offset by the table's lane value, shifted by the
                                        // accumulated stripe offset and centred within the frame.
                                        int lineX = drawX - srcX + frameWidth * lineOffset;
                                        int curveShift = deltaSum * frameWidth >> 10;
                                        // When difficulty2 is 2 no stripe is drawn, but the shade
                                        // still shrinks.
                                        if (difficulty2 != 2) {
                                            fillClippedRect(lineX + curveShift + (frameWidth - lineWidth >> 1), y, lineWidth, 2);
                                        }
                                        shade -= shadeStep;
                                    }
                                }
                                y -= 2;
                                xFixed -= xStep2;
                                wFixed -= wStep2;
                            }
                            // The loop exits two rows above the last band it drew, so y + 2 is
                            // that band's top row.
                            lastDrawn = y + 2;
                        }
                    }
                }
                if (++segment >= segmentCount) {
                    segment = 0;
                }
                // Bit 0x20 on the next segment ends the edge run, so the next feature segment
                // starts its edges fresh.
                if ((itemData[segment] & 0x20) != 0) {
                    edgeStarted = 0;
                }
            } else if (++segment >= segmentCount) {
                segment = 0;
            }
        }
        // Slot 5 gets a full-width clip so any reader of the end slot sees the whole view.
        stepClipX[5] = clipX;
        stepClipWidth[5] = 128;
        resetClip();
    }

    /**
     * Advances every car by delta, then places the camera and updates the shared state that the
     * projection and drawing read.
     */
    private static void updateFrame(int delta) throws Exception {
        for (int i = 0; i < cars.length; i++) {
            cars[i].simulate(delta, i);
            cars[i].steer(delta);
        }
        // While the player has not finished, every active car with non-zero status also runs
        // prepare and move.
        player.prepare();
        if (!player.finished) {
            for (int i = 0; i < cars.length; i++) {
                if (cars[i].active && cars[i].status != 0) {
                    cars[i].prepare();
                    cars[i].move();
                }
            }
        }
        if (!firstRun) {
            // swap neighbouring cars when the one behind has overtaken
            for (int j = cars.length - 1; j > 0; j--) {
                Racer ahead = cars[j - 1];
                if (cars[j].active && ahead.active
                        && cars[j].gapTo(ahead) > 0
                        && cars[j].place > ahead.place) {
                    cars[j].place = j - 1;
                    cars[j - 1].place = j;
                    Racer swapped = cars[j];
                    cars[j] = cars[j - 1];
                    cars[j - 1] = swapped;
                }
            }
        }
        cameraOffset = horizonTop;
        int previousSegment = currentSegment;
        currentSegment = player.segment;
        // The camera sits cameraTarget + cameraBias behind the player, or exactly on the player
        // while carLocked is set and the race is not finished.
        gravity = player.progress
                - (carLocked && !player.finished ? 0
                        : cameraTarget + cameraBias);
        // A negative distance puts the camera in the previous segment, one full length of 1024
        // back. For example, progress 200 minus 500 gives 724 in the segment before, wrapping
        // below 0.
        if (gravity < 0) {
            gravity += 1024;
            currentSegment--;
            if (currentSegment < 0) {
                currentSegment += segmentCount;
            }
            // Heading at the camera comes from the player segment's curve scaled by progress, plus
            // frameTimer. The sideways position then removes the drift along that heading between
            // camera and player, and adds bias.
            ammo = (-(curveDeltas[player.segment] * player.progress) >> 10)
                    + frameTimer;
            levelSpriteA = player.offset;
            levelSpriteA -= Engine.unscale(Engine.sin(ammo) << 10);
            levelSpriteA -= Engine.unscale(Engine.sin(ammo
                    + curveDeltas[player.segment])
                    * player.progress);
            levelSpriteA += bias;
        } else {
            ammo = (curveDeltas[player.segment]
                    * (1024 - player.progress) >> 10)
                    + frameTimer;
            levelSpriteA = player.offset
                    - Engine.unscale(Engine.sin(ammo) * player.progress);
            levelSpriteA += bias;
        }
        // Eases the slope reference by delta * 3 per frame, so the horizon follows hills smoothly.
        cameraLateral = interpolate(cameraLateral,
                enemyY[currentSegment], delta * 3);

        // Same table-cursor rule that drawRoad applies per step. The sums grow only when the
        // camera has entered a different segment.
        int nextIndex = (cachedSegment + 1) % angleTable.length;
        if (inRange(angleTable[nextIndex][0], currentSegment)) {
            cachedSegment = nextIndex;
            int afterNext = (cachedSegment + 1) % angleTable.length;
            objectCount = getDelta(cachedSegment, afterNext);
            accumX = 0;
            bulletCount = getRatio(cachedSegment, afterNext);
            accumY = 0;
        } else if (currentSegment != previousSegment) {
            accumX += objectCount;
            accumY += bulletCount;
        }

        int trackAngle = bonus + (curveDeltas[player.segment] * player.progress >> 10) - (frameTimer << 1);
        int previousCloud = cloudTimer;
        // chillTimer must be non-zero for the modulo. menuFrame moves by half of each change in
        // cloudTimer.
        cloudTimer = Engine.scale(trackAngle) % chillTimer * angleScale;
        int weighted = 0;
        int weights = 0;
        int scaledHeight = Engine.scaleOf(burnTimer);
        // Weighted mean of the slope over the five segments ahead. The nearest segment (+1) has
        // weight 5 and the farthest (+5) has weight 1, out of a total of 15.
        for (int i = 0; i < 5; i++) {
            weighted += Engine.scale(Engine.sin(enemyY[(currentSegment + 5 - i)
                    % segmentCount]), scaledHeight)
                    * (i + 1);
            weights += i + 1;
        }

        int pitch = Engine.unscale(weighted / weights);
        // Built from whatever slot 5 of stepScreenY holds at this point, which drawRoad sets to
        // 52.
        camY = stepScreenY[5] - burnTimer - pitch + baseY;
        menuFrame += cloudTimer - previousCloud >> 1;
        carOffset = camY + keyOffset;
        stepSweep(delta);
    }
}
