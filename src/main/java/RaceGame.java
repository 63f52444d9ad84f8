/*
 * Renders a pseudo-3D race track and moves its camera over a ring of road segments that starts at
 * segment cameraSegment. updateCamera advances every racer, reorders them for overtakes, and sets the
 * camera's segment, distance into it, heading and height. buildSlices then projects the boundaries
 * of the five segments ahead into six-slot screen arrays. drawRoad reads those arrays and paints
 * ground, roadside caps, road strips and lane marks one segment at a time. The three methods share
 * state only through public static fields, so the camera update must run before the projection,
 * and the projection before the drawing, or the arrays describe stale positions.
 */
import javax.microedition.lcdui.Image;

public final class RaceGame extends GameBase {

    public static int[] choiceIds;
    public static int currentState;
    public static int animFrame;
    public static int currentState2;
    public static int difficulty2;
    public static boolean dataLoaded;
    public static int dirtyFlags;
    public static int[][] bandTable;
    public static boolean disableInput;
    public static int focalLength;
    public static int horizonOffset;
    public static int centerX;
    public static int offsetX;
    public static int offsetY;
    /**
     * Index of the segment the camera is in; it is the first of the five segments that are
     * projected and drawn.
     */
    public static int cameraSegment;
    /**
     * Camera's distance into segment cameraSegment. updateCamera keeps it non-negative by borrowing
     * 1024 from the previous segment.
     */
    public static int cameraSegmentPos;
    public static int lateralOffset;
    public static int bias;
    public static int heightOffset;
    public static int baseAngle;
    public static int groundY;
    public static Image[][] imageStrips;
    public static int[][] stripImageWidths;
    public static int fogColor;
    public static int roadFogColor;
    public static int fogStart;
    public static int roadHalfWidth;
    public static short[] stripWidths;
    /**
     * Number of segments in the ring; every segment index wraps to 0 when it reaches this value.
     */
    public static int ringSize;
    /**
     * Per-segment heading change; buildSlices adds it into offX so each segment turns relative to
     * the one before.
     */
    public static int[] segmentTurns;
    /**
     * Per-segment slope angle. The sine of (angle - offsetY) gives a segment's rise and the cosine
     * its depth advance.
     */
    public static int[] slopeAngles;
    /**
     * Rows are read as [segment index, lane-mark position, Theme.colors index]. curveIndex walks
     * them in order and wraps at the array length.
     */
    public static int[][] controlPoints;
    public static int curveIndex;
    public static int curveStepA;
    public static int curveAccumA;
    public static int curveStepB;
    public static int curveAccumB;
    public static int[] capWidths;
    public static int[][] capColors;
    public static byte[] capSides;
    public static int[] groundColors;
    public static int[] groundStyles;
    /**
     * Per-segment flags: top bits 01 mark a cap segment whose style is the low nibble, and bit
     * 0x20 ends the current cap run.
     */
    public static byte[] segmentFlags;
    public static int[] segmentHeading;
    public static byte[] stripSets;
    /**
     * Slot i of segmentIds, segmentX, segmentZ, segmentY, segmentDirX, segmentDirZ and segmentDirY
     * holds the segment index, camera-space x,
     * depth, height, negated heading sine, and slope cosine and sine of the i-th projected segment
     * start.
     */
    public static int[] segmentIds;
    public static int[] segmentX;
    public static int[] segmentZ;
    public static int[] segmentY;
    public static int[] segmentDirX;
    public static int[] segmentDirZ;
    public static int[] segmentDirY;
    /**
     * Projection scale per slot, or 0 when the slot was not projected; drawRoad uses it to size
     * the caps.
     */
    public static int[] segmentScale;
    public static int[] segmentClipTop;
    public static int[] segmentClipX;
    public static int[] segmentClipWidth;
    public static short[] costShorts;
    public static short[] leftSpriteCount;
    public static int lastDrawY;
    public static int[] prevSegmentScale;
    public static int[] segmentCurveIndex;
    public static int[] segmentFarCurveIndex;
    /**
     * Six slots: slot i below 5 is the projected start of the i-th segment ahead, and slot 5 is
     * the far end of the fifth segment. screenX is the road's left edge, and a screenWidth of 0
     * marks an unprojected slot.
     */
    public static int[] screenX;
    public static int[] screenY;
    public static int[] screenWidth;
    public static int accelerometerX;
    public static int headingDelta;
    public static int cameraY;
    public static int centerAngle;
    public static int sceneWidth;
    public static int angleScale;
    public static int driftAccum;
    public static int alignedTarget;
    public static int initialFlag;
    public static Racer player;
    public static Racer[] racers;
    public static int bannerY;
    public static int horizonBase;
    public static int speedOffset;
    public static int cameraOffset;
    public static int cameraZ;

    // Projects the next five road segments onto the screen.
    private static void buildSlices() throws Exception {
        // These keep the far end of the last segment after the loop so that slot 5 can project it.
        int endX = 0;
        int endZ = 0;
        int endY = 0;

        int segIdx = cameraSegment;
        int curveIdx = curveIndex;
        int offX = offsetX;
        int slopeAngle = slopeAngles[segIdx] - offsetY;
        int accelX = -lateralOffset;
        int invRing = -cameraSegmentPos;
        int invHorizon = -horizonOffset;
        // Height of the road below the camera: the rise climbed inside the player's segment, plus
        // the full rise of the camera's segment when the camera has dropped back into the previous
        // one, plus heightOffset.
        int offY = invHorizon - (fromFixed(player.segmentPos * sin(slopeAngles[player.segment] - offsetY)) +
                (player.segment != cameraSegment ? fromFixed(sin(slopeAngles[cameraSegment] - offsetY) << 10) : 0) +
                heightOffset);
        // Full road width. x is shifted left by roadHalfWidth, so the projected x is the left edge and
        // the width spans both halves of the road.
        int roadWidth = roadHalfWidth << 1;
        int rx = 0;

        int i;
        for (i = 0; i < 5; i++) {
            costShorts[i] = 0;
            leftSpriteCount[i] = 0;
            int omega = -sin(offX);
            segmentHeading[i] = offX;

            rx = cos(slopeAngle);
            int ry = sin(slopeAngle);

            segmentIds[i] = segIdx;
            segmentCurveIndex[i] = curveIdx;
            segmentX[i] = accelX;
            segmentZ[i] = invRing;
            segmentY[i] = offY;
            segmentDirX[i] = omega;
            segmentDirZ[i] = rx;
            segmentDirY[i] = ry;

            int startX = accelX - roadHalfWidth;
            int startZ = invRing;
            int startY = offY;

            // Step one segment along the heading and the slope; the start values above stay behind
            // as this segment's start point.
            accelX += rescale(omega, 12, 10);
            invRing += rescale(rx, 12, 10);
            offY += rescale(ry, 12, 10);

            endX = accelX - roadHalfWidth;
            endZ = invRing;
            endY = offY;

            screenWidth[i] = 0;
            segmentScale[i] = 0;

            // A segment is projected only if its end is at least 200 deep. A start nearer than
            // that is clipped to depth 200.
            if (endZ >= 200) {
                // clip the segment start against the near plane
                if (startZ < 200) {
                    // Linear interpolation along the segment. For example, start depth 100 and end
                    // depth 500 give a factor of 100/400, so x and y move a quarter of the way
                    // toward the end.
                    startX = (endX - startX) * (200 - startZ) / (endZ - startZ) + startX;
                    startY = (endY - startY) * (200 - startZ) / (endZ - startZ) + startY;
                    startZ = 200;
                }

                // Perspective scale is focalLength divided by depth in fixed point. x is centred on
                // 104, half of the 208-pixel clip width drawRoad uses, and y is measured up from
                // groundY.
                int s = toFixed(focalLength) / startZ;
                int q = groundY - fromFixed(startY * s);
                int m = 104 + fromFixed(startX * s);
                int w = fromFixed(roadWidth * s);
                // Rounds an odd row up to the next even one (37 becomes 38, 38 stays) so the
                // two-row passes in drawRoad stay aligned.
                q = q + 1 & ~1;

                screenX[i] = m;
                screenY[i] = q;
                screenWidth[i] = w;
            }

            if (endZ >= 20) {
                // invRing was already advanced above, so subtracting the step recovers the
                // segment's start depth.
                int depth = invRing - rescale(rx, 12, 10);
                // A depth of zero would divide by zero. prevSegmentScale keeps the unclamped
                // scale, while segmentScale uses a depth of at least 20 to bound its size.
                if (depth == 0) {
                    depth = 1;
                }
                prevSegmentScale[i] = Math.abs(toFixed(focalLength) / depth);

                if (depth < 20) {
                    depth = 20;
                }
                segmentScale[i] = toFixed(focalLength) / depth;
            }

            ++segIdx;
            if (segIdx >= ringSize) {
                segIdx = 0;
            }

            int prevCurveIdx = curveIdx;
            int nextCurveIdx = (curveIdx + 1) % controlPoints.length;
            // Records whether the control point after curveIdx lies within five segments before
            // the farthest visible segment, (segmentIds[0] + 4) mod ringSize.
            if (isNear(controlPoints[nextCurveIdx][0], (segmentIds[0] + 5 - 1) % ringSize)) {
                segmentFarCurveIndex[i] = nextCurveIdx;
            } else {
                segmentFarCurveIndex[i] = prevCurveIdx;
            }

            // Moves to the next control point only once segIdx is at it or up to four segments
            // past it. updateCamera and drawRoad use the same test.
            curveIdx = (prevCurveIdx + 1) % controlPoints.length;
            if (!isNear(controlPoints[curveIdx][0], segIdx)) {
                curveIdx = prevCurveIdx;
            }

            offX += segmentTurns[segIdx];
            slopeAngle = slopeAngles[segIdx] - offsetY;
        }

        // The loop leaves i at 5, and this slot holds the far end of the fifth segment.
        screenWidth[i] = 0;
        segmentScale[i] = 0;

        // The far end is projected only if it is at least 20 deep and the slope cosine is
        // positive.
        if (endZ >= 20 && rx > 0) {
            int s = toFixed(focalLength) / endZ;
            int q = groundY - fromFixed(endY * s);
            int m = 104 + fromFixed(endX * s);
            int w = fromFixed(roadWidth * s);
            q = q + 1 & ~1;

            segmentX[i] = accelX;
            segmentZ[i] = invRing;
            segmentY[i] = offY;

            // A minimum width of 45 keeps drawRoad's strip index (width - 45) >> 4 non-negative.
            // The left edge moves by half the added width to keep the centre, so a width of 35
            // gives m -= 5.
            if (w < 45) {
                m += (w - 45) >> 1;
                w = 45;
            }

            screenX[i] = m;
            screenY[i] = q;
            screenWidth[i] = w;
            segmentScale[i] = s;
        }

        // In state 54 the far slot is pinned to row 110.
        if (currentState == 54) {
            screenY[5] = 110;
        }
    }

    /**
     * True when b is at a or up to four segments after it, including across the ring wrap. With
     * ringSize 100, a = 98 and b = 1 give 2 + 1 = 3.
     */
    private static boolean isNear(int a, int b) {
        return (a <= b && b - a < 5) || (ringSize - a) + b < 5;
    }

    /**
     * Walks the same five segments from near to far and draws each one between slot i and slot
     * i+1. lastDrawY tracks the highest row drawn so far, so a farther segment hidden behind a
     * nearer one starts above it instead of overdrawing.
     */
    private static void drawRoad() {
        // Cap edge positions carry over between segments, so a run of caps forms a continuous band
        // until a segment ends the run.
        int leftCapX = 0;
        int rightCapX = 0;
        int capsStarted = 0;
        int hasLeftCap = 0;
        int hasRightCap = 0;

        int segIdx = cameraSegment;
        lastDrawY = bannerY;

        int ly = bannerY;
        int lx = 0 - cameraOffset;
        // Local copies of the camera's curve state, advanced once per segment in the same way
        // updateCamera advances the globals.
        int stepA = curveStepA;
        int offsetA = curveAccumA;
        int stepB = curveStepB;
        int offsetB = curveAccumB;
        int curveIdx = curveIndex;

        for (int i = 0; i < 5; i++) {
            int nextCurveIdx = (curveIdx + 1) % controlPoints.length;
            if (isNear(controlPoints[nextCurveIdx][0], segmentIds[i])) {
                curveIdx = nextCurveIdx;
                int nextNextIdx = (nextCurveIdx + 1) % controlPoints.length;
                stepA = f2_scoreRatio(curveIdx, nextNextIdx);
                offsetA = 0;
                stepB = f2_pointRatio(curveIdx, nextNextIdx);
                offsetB = 0;
            } else if (i != 0) {
                offsetA += stepA;
                offsetB += stepB;
            }

            boolean leftCapDrawn = false;
            boolean rightCapDrawn = false;

            // Both boundaries must be projected. Otherwise the segment is skipped and only its
            // index advances.
            if (screenWidth[i] != 0 && screenWidth[i + 1] != 0) {
                // Per-segment clip region: top row, left x and a width of 208.
                segmentClipTop[i] = ly;
                segmentClipX[i] = lx;
                segmentClipWidth[i] = 208;

                int x0 = screenX[i];
                int y0 = screenY[i];
                int w0 = screenWidth[i];
                int x1 = screenX[i + 1];
                int y1 = screenY[i + 1];
                int w1 = screenWidth[i + 1];

                int left0 = x0;
                int left1 = x1;
                int width0 = w0;
                int width1 = w1;

                // Paints only when the near end is at or below row 56 and the far end is not below
                // bannerY.
                if (y0 >= 56 && y1 <= bannerY) {
                    int shade = 0;
                    // Fog weight grows linearly from 0 at fogStart to 256 at depth 5120. For
                    // example, fogStart 2048 and depth 3584 give 1536*256/3072 = 128.
                    if (segmentZ[i] > fogStart) {
                        shade = ((segmentZ[i] - fogStart) << 8) / (5120 - fogStart);
                    }

                    int rightLimit = lx + 208;

                    // A far end lower on screen than the near end means the segment runs down
                    // behind a crest. It is not painted; only the clip top is raised.
                    if (y0 < y1) {
                        if (y0 < ly) {
                            ly = y0 + 1;
                        }
                        segmentClipTop[i] = ly;

                    } else if (y0 >= y1) {
                        int rowY = y0;

                        // The first painted row starts two rows above whatever nearer segments
                        // already covered.
                        if (y0 >= lastDrawY) {
                            rowY = lastDrawY - 2;
                        } else if (rowY >= bannerY) {
                            rowY = bannerY - 2;
                        }

                        if (y1 < 56) {
                            y1 = 56;
                        }

                        if (rowY >= y1 && segmentClipWidth[i] > 0) {
                            // Ground colour alternates between two entries by segment parity.
                            int groundColor = (segIdx & 1) == 0
                                    ? groundColors[groundStyles[segIdx] * 4 + 0]
                                    : groundColors[groundStyles[segIdx] * 4 + 1];
                            int bgColor = blendColors(fogColor, groundColor, shade);

                            // roadside caps (kerbs / barriers) for this segment
                            if ((segmentFlags[segIdx] & 0xc0) == 64) {
                                int capStyle = segmentFlags[segIdx] & 0xf;

                                int capColor = capColors[capStyle][segIdx & 1];
                                // One colour value is left unchanged; every other cap colour is
                                // fogged toward roadFogColor.
                                if ((capColor & 0xffffff) != 16711935) {
                                    capColor = blendColors(roadFogColor, capColor, shade);
                                }

                                int capWidth = capWidths[capStyle];
                                int nextScale = segmentScale[i + 1];

                                // Which sides get caps, and where they start, are fixed only at
                                // the first segment of a run, from bits 0 and 1 of capSides.
                                if (capsStarted == 0) {
                                    hasLeftCap = 0;
                                    hasRightCap = 0;

                                    byte capFlags = capSides[capStyle];
                                    int startOffset = fromFixed(capWidth * segmentScale[i]);

                                    if ((capFlags & 1) != 0) {
                                        leftCapX = left0 - startOffset;
                                        hasLeftCap = 1;
                                    }

                                    if ((capFlags & 2) != 0) {
                                        rightCapX = left0 + width0 + startOffset;
                                        hasRightCap = 1;
                                    }

                                    capsStarted = 1;
                                }

                                int endOffset = fromFixed(capWidth * nextScale);
                                int rightStart = 0;

                                if (hasLeftCap != 0) {
                                    int prevX = leftCapX;
                                    int newX;
                                    // The new edge is the far left edge minus the cap width scaled
                                    // by the far slot. It becomes the next segment's starting
                                    // edge.
                                    leftCapX = newX = left1 - endOffset - 1;
                                    drawCapSegment(prevX, newX,
                                            left0 + 8, left1 + 8,
                                            y0, y1,
                                            lx,
                                            bgColor, capColor);
                                    leftCapDrawn = true;
                                    // Passed to the right cap as a lower bound on x.
                                    rightStart = Math.max(left0, left1);
                                }

                                if (hasRightCap != 0) {
                                    int prevX = rightCapX;
                                    int newX;
                                    rightCapX = newX = left1 + width1 + endOffset;
                                    drawRightCapSegment(prevX, newX,
                                            left0 + width0 - 8, left1 + width1 - 8,
                                            y0, y1,
                                            rightStart, rightLimit,
                                            bgColor, capColor);
                                    rightCapDrawn = true;
                                }
                            }

                            drawSegmentEdges(leftCapDrawn, rightCapDrawn,
                                    left0, left1, width0, width1,
                                    y0, y1,
                                    lx,
                                    rightLimit,
                                    bgColor);

                            // Per-row change of the left edge and the width in 16.16 fixed point.
                            // Because y0 >= y1, y1 - y0 - 1 is at most -1, so the division never
                            // sees zero.
                            int slope = (x1 - x0 << 16) / (y1 - y0 - 1);
                            int hSlope = (w1 - w0 << 16) / (y1 - y0 - 1);

                            // Interpolation starts at rowY, which may already be above y0 after
                            // clamping.
                            int stepX = (x0 << 16) + (rowY - y0) * slope;
                            int stepW = (w0 << 16) + (rowY - y0) * hSlope;

                            // Each pass moves up two rows, so both steps are doubled.
                            int marchX = slope << 1;
                            int marchW = hSlope << 1;

                            // Entries of 2 or more take their strip set from the segment six back.
                            byte spriteIdx = stripSets[segIdx] >= 2 ? stripSets[(segIdx - 6 + ringSize) % ringSize] : stripSets[segIdx];
                            Image[] strips = imageStrips[spriteIdx];
                            int[] stripsArr = stripImageWidths[spriteIdx];

                            // Lane marks start at half scale and shrink by a fifth each pass, so a
                            // dash tapers out over about five passes. Rows farther from y0 start
                            // smaller.
                            int markStart = toFixed(1) >> 1;
                            int markStep = markStart / 5;
                            int markScale = markStart - Math.abs(rowY - y0) * markStep;

                            // The mark colour blends the colours of the current and next control
                            // points by the accumulated offsetB, then applies fog.
                            int curveBlend = blendColors(
                                    Theme.colors[controlPoints[(curveIdx + 1) % controlPoints.length][2]],
                                    Theme.colors[controlPoints[curveIdx][2]],
                                    fromFixed(offsetB));
                            int curveBlendT = blendColors(roadFogColor, curveBlend, shade);

                            GameBase.graphics.setColor(curveBlendT);

                            // draw the road surface two rows at a time, bottom to top
                            while (rowY >= y1) {
                                int rowCenterWidth = stepW >> 16;
                                // There is one pre-rendered strip per 16 pixels of width above 45.
                                // A width of 77 gives (77 - 45) >> 4 = 2.
                                int stripIdx = (rowCenterWidth - 45) >> 4;
                                int rowWidth = stripsArr[stripIdx];
                                // Centres the strip, whose width comes from stripsArr, over this
                                // row's road span.
                                int rowX = (stepX >> 16) - (rowWidth - rowCenterWidth >> 1);
                                int srcX = 0;

                                int leftOverflow;
                                // Clips the strip to the segment's horizontal range. A cut on the
                                // left also shifts the source x so the image stays aligned.
                                if ((leftOverflow = rowX - segmentClipX[i]) < 0) {
                                    rowWidth += leftOverflow;
                                    srcX = 0 - leftOverflow;
                                    rowX = segmentClipX[i];
                                }

                                int rightOverflow;
                                if ((rightOverflow = segmentClipX[i] + segmentClipWidth[i] - (rowX + rowWidth)) < 0) {
                                    rowWidth += rightOverflow;
                                }

                                if (rowWidth > 0) {
                                    drawStrip(strips[stripIdx], srcX, 0, rowWidth, 2, 0, rowX, rowY, 20);

                                    int spriteWidth = controlPoints[curveIdx][1];
                                    short stripWidth = stripWidths[stripIdx];
                                    int markWidth = fromFixed(stripWidth * markScale);

                                    if (markWidth > 0) {
                                        // The mark sits at the lane given by the control point's
                                        // second field, shifted by offsetA so it drifts toward the
                                        // next point, and centred in the strip cell.
                                        int markX = rowX - srcX + stripWidth * spriteWidth;
                                        int curveShift = offsetA * stripWidth >> 10;

                                        // No marks are drawn when difficulty2 is 2.
                                        if (difficulty2 != 2) {
                                            drawStripe(markX + curveShift + (stripWidth - markWidth >> 1), rowY, markWidth, 2);
                                        }

                                        markScale -= markStep;
                                    }
                                }

                                rowY -= 2;
                                stepX -= marchX;
                                stepW -= marchW;
                            }

                            // Highest row painted, used in the next segment's overlap test.
                            lastDrawY = rowY + 2;
                        }
                    }
                }

                if (++segIdx >= ringSize) {
                    segIdx = 0;
                }

                // Bit 0x20 on the next segment ends the cap run, so the next cap segment starts
                // fresh.
                if ((segmentFlags[segIdx] & 0x20) != 0) {
                    capsStarted = 0;
                }

            } else if (++segIdx >= ringSize) {
                segIdx = 0;
            }
        }

        // Slot 5 has no segment of its own but still gets a full-width clip.
        segmentClipX[5] = lx;
        segmentClipWidth[5] = 208;
    }

    /**
     * Runs the racers, then sets the camera fields that buildSlices and drawRoad read.
     */
    private static void updateCamera(int dt) throws Exception {
        for (int i = 0; i < racers.length; i++) {
            // Each racer receives its current array index, which changes after overtakes.
            racers[i].update(dt, i);
            racers[i].move(dt);
        }

        player.updateControls();

        // AI steering stops once the player has finished, and racers with aiType 0 never steer
        // here.
        if (!player.finished) {
            for (int i = 0; i < racers.length; i++) {
                if (racers[i].active && racers[i].aiType != 0) {
                    racers[i].steer();
                }
            }
        }

        // let a faster racer swap places with the one ahead of it
        if (!dataLoaded) {
            // Walking from the back lets a racer that just moved up be compared again with the
            // next one ahead, so it can gain several places in one call. After a swap, rank equals
            // the array index.
            for (int i = racers.length - 1; i > 0; i--) {
                Racer prev = racers[i - 1];
                if (racers[i].active && prev.active && racers[i].gapTo(prev) > 0 && racers[i].rank > prev.rank) {
                    racers[i].rank = i - 1;
                    racers[i - 1].rank = i;
                    Racer tmp = racers[i];
                    racers[i] = racers[i - 1];
                    racers[i - 1] = tmp;

                    // Any swap involving an aiType 0 racer sets bit 2 of dirtyFlags.
                    if (racers[i].aiType == 0 || racers[i - 1].aiType == 0) {
                        dirtyFlags |= 2;
                    }
                }
            }
        }

        groundY = horizonBase;

        int prevCameraSegment = cameraSegment;

        cameraSegment = player.segment;

        // The camera sits cameraZ + speedOffset behind the player, except while input is disabled
        // before the finish.
        cameraSegmentPos = player.segmentPos
                - (disableInput && !player.finished ? 0 : cameraZ + speedOffset);

        // A negative distance means the camera is in the previous segment. For example, segmentPos
        // 300 minus 500 gives -200, which becomes 824 in segment player.segment - 1, wrapping to
        // ringSize - 1 from 0.
        if (cameraSegmentPos < 0) {
            cameraSegmentPos += 1024;
            cameraSegment--;

            if (cameraSegment < 0) {
                cameraSegment += ringSize;
            }

            // Heading and lateral position are measured back from the player's segment. Sideways
            // drift is removed for the whole previous segment plus the covered part of the
            // player's own.
            offsetX = ((-(segmentTurns[player.segment] * player.segmentPos)) >> 10) + centerX;
            lateralOffset = player.lateral;
            lateralOffset -= fromFixed(sin(offsetX) << 10);
            lateralOffset -= fromFixed(sin(offsetX + segmentTurns[player.segment]) * player.segmentPos);
            lateralOffset += bias;
        } else {
            offsetX = (segmentTurns[player.segment] * (1024 - player.segmentPos) >> 10) + centerX;
            lateralOffset = player.lateral - fromFixed(sin(offsetX) * player.segmentPos);
            lateralOffset += bias;
        }

        // The slope offset is smoothed toward the camera segment's angle at a rate scaled by dt.
        offsetY = lerp(offsetY, slopeAngles[cameraSegment], dt * 3);

        int nextCurveIdx = (curveIndex + 1) % controlPoints.length;
        // Reaching a new control point restarts both accumulators. Otherwise each change of
        // segment adds one step.
        if (isNear(controlPoints[nextCurveIdx][0], cameraSegment)) {
            curveIndex = nextCurveIdx;
            int nextNextIdx = (curveIndex + 1) % controlPoints.length;
            curveStepA = f2_scoreRatio(curveIndex, nextNextIdx);
            curveAccumA = 0;
            curveStepB = f2_pointRatio(curveIndex, nextNextIdx);
            curveAccumB = 0;

        } else if (cameraSegment != prevCameraSegment) {
            curveAccumA += curveStepA;
            curveAccumB += curveStepB;
        }

        int tiltAngle = baseAngle
                + ((segmentTurns[player.segment] * player.segmentPos) >> 10)
                - (centerX << 1);

        int headingPast = headingDelta;
        headingDelta = (normalizeAngle(tiltAngle) % sceneWidth) * angleScale;

        int proj = 0;
        int weight = 0;

        {
            int segDelta = 5;
            int cu = toFixed(centerAngle);

            // weighted average of the slopes ahead, nearer segments count more
            for (int i = segDelta; i-- != 0; ) {
                int u = sin(slopeAngles[(5 + cameraSegment - i) % ringSize]);
                int dv = mulFixed(u, cu);

                proj += dv * (i + 1);
                weight += i + 1;
            }
        }

        {
            int projSmooth = fromFixed(proj / weight);
            // screenY[5] comes from the most recent buildSlices, so this value follows the
            // previous projection.
            cameraY = screenY[5] - centerAngle - projSmooth + accelerometerX;
        }

        // Half of each change in headingDelta accumulates into driftAccum.
        driftAccum += (headingDelta - headingPast) >> 1;

        alignedTarget = cameraY + initialFlag;

        updateMove(dt);
    }
}
