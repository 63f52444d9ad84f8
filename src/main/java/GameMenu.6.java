/**
 * Renders a pseudo-3D track view into a 208 by 132 viewport at y 56. Each of five segments gives a
 * world X, Z and Y and a scale, and a point is projected as 104 + fromFixed(x * scale) across and
 * groundY - fromFixed(y * scale) down. drawTrack walks the segments from far to near so that
 * nearer drawing covers farther drawing. For each segment it draws the ground, the road pieces
 * listed in routeTable (through drawRoadSegment), side walls and roofs, the scenery cells and then
 * the cars. Both methods only read the static tables, apart from the animation state in
 * cellOffsetX, cellOffsetY and cellActivated, so every array must be filled before drawTrack is
 * called.
 */
public final class GameMenu extends BaseCanvas {
    public static final int[] constantTable;
    /**
     * Projection numerator: a scale is toFixed(focalLength) / depth, and the cell code gets a depth
     * back from a scale as fromFixed(scale / focalLength).
     */
    public static int focalLength;
    public static int stateValue;
    public static int modeValue;
    /**
     * Screen row from which every projected height is subtracted, so a larger world Y gives a
     * smaller screen Y.
     */
    public static int groundY;
    /**
     * First colour argument to blendColor each time a colour is fogged, with the fog factor as the
     * weight.
     */
    public static int fogColor;
    /**
     * Depth at which fog begins; the factor rises linearly from 0 here to 256 at depth 5120.
     */
    public static int fogStart;
    /**
     * Lateral half-width around a segment's X for the ground quad, and the divisor that sets how
     * far walls widen.
     */
    public static int roadHalfWidth;
    /**
     * Number of cells for each segment type; every per-cell array is indexed segType * blockCount
     * + cell.
     */
    public static int blockCount;
    /**
     * Number of parts in each shape, indexed by shape number; shapeParts[shape] must hold at least
     * that many entries.
     */
    public static byte[] shapePartCounts;
    /**
     * Shape parts as short arrays, with the part kind in [0] and its operands after it.
     */
    public static short[][][] shapeParts;
    /**
     * Five ints per animation: [0] is the segment that starts it, [1] and [3] are the X and Y
     * steps added each time the cell is drawn.
     */
    public static int[] cellAnimations;
    public static int[] typeOffsetY;
    public static byte[] objectTypeIndex;
    public static short[] objectOffsetX;
    /**
     * Per-cell word: the top nibble picks the kind (0x1000 object, 0x2000 board, 0x3000 shape),
     * bit 0x800 mirrors it, and the low bits pick an id or a shape.
     */
    public static short[] cellFlags;
    public static short[] cellOffsetX;
    public static short[] cellOffsetY;
    /**
     * Set once the player reaches a cell's trigger segment; nothing here clears it, so the cell
     * keeps moving from then on.
     */
    public static boolean[] cellActivated;
    /**
     * Flags for each segment type: both 0x40 and 0x80 set give side walls, and 0x10 also adds a
     * roof span.
     */
    public static byte[] segmentFlags;
    /**
     * Segment type for each on-screen segment, the row used in routeTable, segmentFlags and the
     * cell arrays.
     */
    public static int[] segmentIds;
    /**
     * World X of each segment. drawTrack reads index seg + 1, so it needs at least six entries,
     * like segmentZ, segmentY, segmentScale and screenY.
     */
    public static int[] segmentX;
    public static int[] segmentZ;
    public static int[] segmentY;
    public static int[] rangeA;
    public static int[] segmentScale;
    /**
     * Number of entries in frontCarLists[seg] drawn with the front layer.
     */
    public static short[] frontCarCounts;
    public static Car[][] frontCarLists;
    /**
     * Number of entries in backCarLists[seg] drawn with the back layer.
     */
    public static short[] backCarCounts;
    public static Car[][] backCarLists;
    /**
     * Compared with segmentScale; where they differ, the shape code works out the segment X again from
     * the depth instead of using segmentX.
     */
    public static int[] prevSegmentScale;
    public static int[] screenX;
    public static int[] screenY;
    public static int[] screenWidth;
    public static int boardMargin;
    public static int boardFrontShade;
    public static int boardLeftShade;
    public static int boardRightShade;
    /**
     * Board colour for each board id; boardWidths holds its width and boardHeights its height, both
     * in world units.
     */
    public static int[] boardColors;
    public static short[] boardWidths;
    public static short[] boardHeights;
    public static int wallLightColorA;
    public static int wallDarkColorA;
    public static int wallLightColorB;
    public static int wallDarkColorB;
    public static int roofBaseColor;
    public static int postWidthRatio;
    public static int roofHeightRatio;
    public static int wallHeight;
    public static int wallOverhang;
    public static Car player;
    /**
     * Fourteen rows of five: [0] the segment type, [1] lane X, [2] start grid, [3] used as both
     * width and length, [4] bevel.
     */
    public static int[][] routeTable;
    public static int bandWidth;
    /**
     * Horizontal shift for the nearest segment's wall edges, which span the full screen width.
     */
    public static int cameraOffset;
    /**
     * Numerator for the scale of object tiles, given as toFixed(cameraZ) / segZ doubled.
     */
    public static int cameraZ;

    /**
     * Draws one frame of the track. Each segment gets its ground, road, walls and cells before its
     * cars, so that segment's cars are drawn over its own scenery.
     */
    private static void drawTrack() throws Exception {
        // The prev values carry the farther wall's edges into the next, nearer iteration; hasPrev
        // is 0 at the start and after a roof, so no wall joins across that point.
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrev = 0;
        // Part kind 5 sets these and part kind 6 reads them later. They are declared outside the
        // loops, so they carry over between cells and segments.
        int spriteBase = 0;
        int spriteMode = 0;

        bandWidth = (segmentX[3] - segmentX[0]) / 10;
        // Clips all drawing to the track area; resetViewport at the end restores it.
        setViewport(0, 56, 208, 132);

        // segments are drawn from the farthest to the nearest
        for (int seg = 4; seg >= 0; seg--) {
            // Everything below reads this one segment; the seg + 1 reads reach the next farther
            // segment.
            int segType = segmentIds[seg];
            int segX = segmentX[seg];
            int segZ = segmentZ[seg];
            int segY = segmentY[seg];
            int segScale = segmentScale[seg];
            // fog blend factor, 0..256
            int fog;
            if (segZ > fogStart) {
                // Shift binds looser than subtraction, so this is ((segZ - fogStart) << 8) / (5120
                // - fogStart). With fogStart 3072 and segZ 4096 it gives 1024 * 256 / 2048 = 128.
                // Beyond 5120 the factor goes over 256.
                fog = (segZ - fogStart << 8) / (5120 - fogStart);
            } else {
                fog = 0;
            }

            // Base ground and road colour before fog.
            int baseColor = 12303813;
            if (fog > 0) {
                baseColor = blendColor(fogColor, baseColor, fog);
            }

            // The ground quad is drawn only for type 0 segments deeper than 20. Two triangles fan
            // from this segment's screen edges to a far edge projected at its own depth.
            if (segType == 0 && segZ > 20) {
                int left = screenX[seg];
                int right = left + screenWidth[seg];
                int baseY = screenY[seg];
                int farLeft = segmentX[seg] - roadHalfWidth;
                int farRight = segmentX[seg] + roadHalfWidth;
                int depth;
                // The depth is the segment Z plus fromFixed(rangeA * 30); a result of 0 is forced
                // to 1 so that the division below cannot fail.
                if ((depth = BaseCanvas.fromFixed(rangeA[seg] * 30) + segmentZ[seg]) == 0) {
                    depth = 1;
                }

                int scale = BaseCanvas.toFixed(focalLength) / depth;
                int farLeftX = 104 + BaseCanvas.fromFixed(farLeft * scale);
                int farRightX = 104 + BaseCanvas.fromFixed(farRight * scale);
                int farY = groundY - BaseCanvas.fromFixed(segmentY[seg] * scale);
                BaseCanvas.graphics.setColor(baseColor);
                drawTriangle(left, baseY, farLeftX, farY, farRightX, farY);
                drawTriangle(left, baseY, farRightX, farY, right, baseY);
            }

            // Every matching row draws one road piece, so a type may have none or several. Row [3]
            // is passed as both width and length.
            for (int route = 0; route < 14; route++) {
                if (routeTable[route][0] == segType) {
                    drawRoadSegment(seg, routeTable[route][1], routeTable[route][2], routeTable[route][3], routeTable[route][3], routeTable[route][4], baseColor);
                }
            }

            // Both 0x40 and 0x80 must be set; either one alone draws no wall.
            if ((segmentFlags[segType] & 192) == 192) {
                int left;
                int right;
                int top;
                if (seg == 0) {
                    // The nearest segment's walls span the full 208-pixel width, moved by
                    // cameraOffset, and reach the top of the viewport.
                    left = 0 - cameraOffset;
                    right = 208 - cameraOffset;
                    top = 56;
                } else {
                    // Walls are widened past the road edges by wallOverhang relative to roadHalfWidth.
                    // For example wallOverhang 20, screenWidth 100 and roadHalfWidth 200 give widen 10,
                    // so each side moves out by 5.
                    int widen = wallOverhang * screenWidth[seg] / roadHalfWidth;
                    left = screenX[seg] - (widen >> 1);
                    right = left + screenWidth[seg] + widen;
                    // The wall top is the projected height of segY + wallHeight.
                    top = groundY - BaseCanvas.fromFixed((segY + wallHeight) * segScale);
                }

                // A wall face is drawn only between two wall segments in a row; the first one just
                // records its edges.
                if (hasPrev != 0) {
                    int lightColor;
                    int darkColor;
                    // Even and odd segment types take different colour pairs, so wall colours
                    // alternate.
                    if ((segType & 1) == 0) {
                        lightColor = wallLightColorA;
                        darkColor = wallDarkColorA;
                    } else {
                        lightColor = wallLightColorB;
                        darkColor = wallDarkColorB;
                    }

                    if (fog > 0) {
                        lightColor = blendColor(fogColor, lightColor, fog);
                        darkColor = blendColor(fogColor, darkColor, fog);
                    }

                    // Because the loop counts down, seg + 1 is the farther segment just drawn,
                    // whose edges are in prevLeft, prevRight and prevTop.
                    int nextBaseY = screenY[seg + 1];
                    BaseCanvas.graphics.setColor(darkColor);
                    // Fills the band between this segment's wall top and the farther wall top.
                    fillRect(left, top, right - left, prevTop - top);
                    BaseCanvas.graphics.setColor(lightColor);
                    int baseY = screenY[seg];
                    // These four triangles join the near edges (left, right) to the far edges
                    // (prevLeft, prevRight) on both sides.
                    drawTriangle(left, top, left, baseY, prevLeft, prevTop);
                    drawTriangle(prevLeft, prevTop, left, baseY, prevLeft, nextBaseY);
                    drawTriangle(right, top, right, baseY, prevRight, prevTop);
                    drawTriangle(prevRight, prevTop, right, baseY, prevRight, nextBaseY);
                }

                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrev = 1;
                if ((segmentFlags[segType] & 16) != 0) {
                    // The post width is the wall span times postWidthRatio / 1024; a span of 200 with
                    // postWidthRatio 128 gives posts 25 pixels wide.
                    int postWidth = (right - left) * postWidthRatio >> 10;
                    int baseY = screenY[seg];
                    // The roof rises above the wall top by the wall's screen height times roofHeightRatio
                    // / wallHeight.
                    int roofY = top - (baseY - top) * roofHeightRatio / wallHeight;
                    int roofColor = roofBaseColor;
                    if (fog > 0) {
                        roofColor = blendColor(fogColor, roofColor, fog);
                    }

                    BaseCanvas.graphics.setColor(roofColor);
                    fillRect(left - postWidth, roofY, postWidth, baseY - roofY);
                    fillRect(right, roofY, postWidth, baseY - roofY);
                    fillRect(left, roofY, right - left, top - roofY);
                    // Clearing hasPrev stops the next nearer wall from joining back to this roofed
                    // segment.
                    hasPrev = 0;
                }
            }

            for (int cell = 0; cell < blockCount; cell++) {
                short flags;
                // A zero word marks an empty cell.
                if ((flags = cellFlags[segType * blockCount + cell]) != 0) {
                    // Boards are drawn only for seg below 4, and their side faces read seg + 1.
                    if ((flags & 0xf000) == 8192 && seg < 4) {
                        int mirrored = (flags & 2048) != 0 ? 1 : 0;
                        int id = flags & 2047;
                        int offset = roadHalfWidth + boardMargin;
                        short boardWidth = boardWidths[id];
                        if (mirrored != 0) {
                            // Mirroring moves the board to the other side of the track. With
                            // roadHalfWidth 100, boardMargin 20 and width 50 it covers 120..170, or
                            // -170..-120 when mirrored.
                            offset = -offset - boardWidth;
                        }

                        int end = offset + boardWidth;
                        int leftX = 104 + BaseCanvas.fromFixed((segX + offset) * segScale);
                        int rightX = 104 + BaseCanvas.fromFixed((segX + end) * segScale);
                        int topY = groundY - BaseCanvas.fromFixed((segY + boardHeights[id]) * segScale);
                        int bottomY = groundY - BaseCanvas.fromFixed(segY * segScale);
                        int nextScale = segmentScale[seg + 1];
                        int nextY = segmentY[seg + 1];
                        int nextTopY = groundY - BaseCanvas.fromFixed((nextY + boardHeights[id]) * nextScale);
                        int nextBottomY = groundY - BaseCanvas.fromFixed(nextY * nextScale);
                        // The front face is the board colour blended toward 0 by boardFrontShade, then
                        // fogged.
                        int frontColor = blendColor(boardColors[id], 0, boardFrontShade);
                        if (fog != 0) {
                            frontColor = blendColor(fogColor, frontColor, fog);
                        }

                        BaseCanvas.graphics.setColor(frontColor);
                        fillRect(leftX, topY, rightX - leftX, bottomY - topY);
                        int sideColor;
                        int nextRightX = 104 + BaseCanvas.fromFixed((segmentX[seg + 1] + end) * nextScale);
                        int nextLeftX = 104 + BaseCanvas.fromFixed((segmentX[seg + 1] + offset) * nextScale);
                        // The side face that shows is chosen by where the farther edge projects.
                        // If the next right edge lies to the right, the right face is drawn
                        // blended toward 16777215 by boardRightShade; otherwise the left face is drawn
                        // blended toward 0 by boardLeftShade.
                        if (nextRightX > rightX) {
                            sideColor = blendColor(boardColors[id], 16777215, boardRightShade);
                            if (fog != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                            }

                            BaseCanvas.graphics.setColor(sideColor);
                            drawTriangle(rightX, topY, nextRightX, nextTopY, rightX, bottomY);
                            drawTriangle(nextRightX, nextTopY, rightX, bottomY, nextRightX, nextBottomY);
                        } else {
                            sideColor = blendColor(boardColors[id], 0, boardLeftShade);
                            if (fog != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                            }

                            BaseCanvas.graphics.setColor(sideColor);
                            drawTriangle(nextLeftX, nextTopY, leftX, topY, nextLeftX, nextBottomY);
                            drawTriangle(leftX, topY, nextLeftX, nextBottomY, leftX, bottomY);
                        }
                    }

                    if ((flags & 0xf000) == 12288 && seg <= 5) {
                        int mirrored = (flags & 2048) != 0 ? 1 : 0;
                        int shape = flags & 255;
                        // Bits 8-10 minus one give the animation, so 0 in those bits gives -1 and
                        // no animation.
                        int anim = ((flags & 1792) >> 8) - 1;
                        if (anim >= 0 && !cellActivated[segType * blockCount + cell] && cellAnimations[anim * 5 + 0] == player.segment) {
                            cellActivated[segType * blockCount + cell] = true;
                        }

                        if (cellActivated[segType * blockCount + cell]) {
                            // The offsets grow by one step each time this cell is drawn, which is
                            // once for every visible segment of this type in every frame.
                            cellOffsetX[segType * blockCount + cell] += cellAnimations[anim * 5 + 1];
                            cellOffsetY[segType * blockCount + cell] += cellAnimations[anim * 5 + 3];
                        }

                        int color = 0;

                        // shape parts: 0 colour, 1 rectangle, 2 triangle, 3 line, 5 sprite setup, 6 sprite
                        for (int part = 0; part < shapePartCounts[shape]; part++) {
                            short[] data;
                            if ((data = shapeParts[shape][part])[0] == 0) {
                                // Packs data[1], data[2] and data[3] into one int as the high,
                                // middle and low bytes.
                                color = data[3] + (data[2] << 8) + (data[1] << 16);
                                if (fog != 0) {
                                    color = blendColor(fogColor, color, fog);
                                }
                            } else if (data[0] == 1) {
                                int x1;
                                int x0;
                                if (mirrored != 0) {
                                    // When mirrored, the X offset is negated and the width runs
                                    // leftward, so the rectangle is reflected about the segment X.
                                    x0 = (x1 = -data[1] + segX + cellOffsetX[segType * blockCount + cell]) - data[3];
                                } else {
                                    x1 = (x0 = data[1] + segX + cellOffsetX[segType * blockCount + cell]) + data[3];
                                }

                                int y0;
                                // y0 is the bottom and y1 = y0 + data[4] the top, which is why
                                // topY projects y1.
                                int y1 = (y0 = data[2] + segY + cellOffsetY[segType * blockCount + cell]) + data[4];
                                int leftX = 104 + BaseCanvas.fromFixed(x0 * segScale);
                                int rightX = 104 + BaseCanvas.fromFixed(x1 * segScale);
                                int topY = groundY - BaseCanvas.fromFixed(y1 * segScale);
                                int bottomY = groundY - BaseCanvas.fromFixed(y0 * segScale);
                                BaseCanvas.graphics.setColor(color);
                                fillRect(leftX, topY, rightX - leftX, bottomY - topY);
                            } else if (data[0] == 2) {
                                // The top bits of a point's Y word move the point to another
                                // segment relative to seg, so one triangle can span segments. The
                                // short is sign-extended, so the shift gives -2..1; 0x4010 means
                                // the next segment with a Y of 16.
                                int seg1 = seg + (data[2] >> 14);
                                int seg2 = seg + (data[4] >> 14);
                                int seg3 = seg + (data[6] >> 14);
                                if (seg1 >= 0 && seg2 >= 0 && seg3 >= 0 && seg1 < 5 && seg2 < 5 && seg3 < 5) {
                                    int scale1 = segmentScale[seg1];
                                    int scale2 = segmentScale[seg2];
                                    int scale3 = segmentScale[seg3];
                                    int baseX1 = segmentX[seg1];
                                    int baseX2 = segmentX[seg2];
                                    int baseX3 = segmentX[seg3];
                                    int baseY1 = segmentY[seg1];
                                    int baseY2 = segmentY[seg2];
                                    int baseY3 = segmentY[seg3];
                                    // When the scale differs, the depth is worked out from it and
                                    // X is interpolated linearly toward seg + 1. For example
                                    // segmentX 0 and 100 with segmentZ 1000 and 2000 at depth 1500
                                    // gives 50.
                                    if (scale1 != prevSegmentScale[seg1]) {
                                        int z = BaseCanvas.fromFixed(scale1 / focalLength);
                                        baseX1 = (segmentX[seg1 + 1] - segmentX[seg1]) * (z - segmentZ[seg1]) / (segmentZ[seg1 + 1] - segmentZ[seg1]) + segmentX[seg1];
                                    }

                                    if (scale2 != prevSegmentScale[seg2]) {
                                        int z = BaseCanvas.fromFixed(scale2 / focalLength);
                                        baseX2 = (segmentX[seg2 + 1] - segmentX[seg2]) * (z - segmentZ[seg2]) / (segmentZ[seg2 + 1] - segmentZ[seg2]) + segmentX[seg2];
                                    }

                                    if (scale3 != prevSegmentScale[seg3]) {
                                        int z = BaseCanvas.fromFixed(scale3 / focalLength);
                                        baseX3 = (segmentX[seg3 + 1] - segmentX[seg3]) * (z - segmentZ[seg3]) / (segmentZ[seg3 + 1] - segmentZ[seg3]) + segmentX[seg3];
                                    }

                                    // A zero scale would collapse the point onto the horizon, so
                                    // the triangle is skipped.
                                    if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                                        // The low 13 bits are the point's Y above the segment; the
                                        // bits above them were the segment offset.
                                        int y1 = (data[2] & 8191) + baseY1 + cellOffsetY[segType * blockCount + cell];
                                        int y2 = (data[4] & 8191) + baseY2 + cellOffsetY[segType * blockCount + cell];
                                        int y3 = (data[6] & 8191) + baseY3 + cellOffsetY[segType * blockCount + cell];
                                        int x1;
                                        int x2;
                                        int x3;
                                        if (mirrored != 0) {
                                            x1 = -data[1] + baseX1 + cellOffsetX[segType * blockCount + cell];
                                            x2 = -data[3] + baseX2 + cellOffsetX[segType * blockCount + cell];
                                            x3 = -data[5] + baseX3 + cellOffsetX[segType * blockCount + cell];
                                        } else {
                                            x1 = data[1] + baseX1 + cellOffsetX[segType * blockCount + cell];
                                            x2 = data[3] + baseX2 + cellOffsetX[segType * blockCount + cell];
                                            x3 = data[5] + baseX3 + cellOffsetX[segType * blockCount + cell];
                                        }

                                        int px1 = 104 + BaseCanvas.fromFixed(x1 * scale1);
                                        int px2 = 104 + BaseCanvas.fromFixed(x2 * scale2);
                                        int px3 = 104 + BaseCanvas.fromFixed(x3 * scale3);
                                        int py1 = groundY - BaseCanvas.fromFixed(y1 * scale1);
                                        int py2 = groundY - BaseCanvas.fromFixed(y2 * scale2);
                                        int py3 = groundY - BaseCanvas.fromFixed(y3 * scale3);
                                        BaseCanvas.graphics.setColor(color);
                                        drawTriangle(px1, py1, px2, py2, px3, py3);
                                    }
                                }
                            } else if (data[0] == 3) {
                                int seg1 = seg + (data[2] >> 14);
                                int seg2 = seg + (data[4] >> 14);
                                if (seg1 >= 0 && seg2 >= 0 && seg1 <= 5 && seg2 <= 5) {
                                    int scale1 = segmentScale[seg1];
                                    int scale2 = segmentScale[seg2];
                                    int baseX1 = segmentX[seg1];
                                    int baseX2 = segmentX[seg2];
                                    int baseY1 = segmentY[seg1];
                                    int baseY2 = segmentY[seg2];
                                    // Lines accept seg1 up to 5, but they interpolate only below
                                    // 4, because interpolation reads entry seg1 + 1.
                                    if (scale1 != prevSegmentScale[seg1] && seg1 < 4) {
                                        int z = BaseCanvas.fromFixed(scale1 / focalLength);
                                        baseX1 = (segmentX[seg1 + 1] - segmentX[seg1]) * (z - segmentZ[seg1]) / (segmentZ[seg1 + 1] - segmentZ[seg1]) + segmentX[seg1];
                                    }

                                    if (scale2 != prevSegmentScale[seg2] && seg2 < 4) {
                                        int z = BaseCanvas.fromFixed(scale2 / focalLength);
                                        baseX2 = (segmentX[seg2 + 1] - segmentX[seg2]) * (z - segmentZ[seg2]) / (segmentZ[seg2 + 1] - segmentZ[seg2]) + segmentX[seg2];
                                    }

                                    if (scale1 != 0 && scale2 != 0) {
                                        int y1 = (data[2] & 8191) + baseY1 + cellOffsetY[segType * blockCount + cell];
                                        int y2 = (data[4] & 8191) + baseY2 + cellOffsetY[segType * blockCount + cell];
                                        int x1;
                                        int x2;
                                        if (mirrored != 0) {
                                            x1 = -data[1] + baseX1 + cellOffsetX[segType * blockCount + cell];
                                            x2 = -data[3] + baseX2 + cellOffsetX[segType * blockCount + cell];
                                        } else {
                                            x1 = data[1] + baseX1 + cellOffsetX[segType * blockCount + cell];
                                            x2 = data[3] + baseX2 + cellOffsetX[segType * blockCount + cell];
                                        }

                                        int px1 = 104 + BaseCanvas.fromFixed(x1 * scale1);
                                        int px2 = 104 + BaseCanvas.fromFixed(x2 * scale2);
                                        int py1 = groundY - BaseCanvas.fromFixed(y1 * scale1);
                                        int py2 = groundY - BaseCanvas.fromFixed(y2 * scale2);
                                        BaseCanvas.graphics.setColor(color);
                                        drawLine(px1, py1, px2, py2);
                                    }
                                }
                            } else if (data[0] == 5) {
                                // Sprite base is the low byte and mode is bits 12-15; they stay
                                // set until another part kind 5 changes them.
                                spriteBase = data[1] & 255;
                                spriteMode = data[1] >> 12 & 15;
                            } else if (data[0] == 6 && seg < 5 * data[9] / 100) {
                                mirrored = (flags & 2048) != 0 ? 1 : 0;
                                // Masking with 3 keeps the segment offset in 0..3, unlike the
                                // signed offsets of line and triangle parts.
                                int seg1 = seg + (data[2] >> 14 & 3);
                                int seg2 = seg + (data[4] >> 14 & 3);
                                int seg3 = seg + (data[6] >> 14 & 3);
                                int seg4 = seg + (data[8] >> 14 & 3);
                                if (seg1 < 5 && seg2 < 5 && seg3 < 5 && seg4 < 5) {
                                    int scale1 = segmentScale[seg1];
                                    int scale2 = segmentScale[seg2];
                                    int scale3 = segmentScale[seg3];
                                    int scale4 = segmentScale[seg4];
                                    if (scale1 != 0 && scale2 != 0 && scale3 != 0 && scale4 != 0) {
                                        // 14-bit signed offsets
                                        int offsetY1;
                                        // Sign-extends the 14-bit field; 16380 becomes 16380 -
                                        // 16384 = -4.
                                        if ((offsetY1 = data[2] & 16383) > 8191) {
                                            offsetY1 -= 16384;
                                        }

                                        int offsetY2;
                                        if ((offsetY2 = data[4] & 16383) > 8191) {
                                            offsetY2 -= 16384;
                                        }

                                        int offsetX1 = data[1];
                                        short offsetX2 = data[3];
                                        // The XOR steps set offsetX1 to -data[3], offsetY1 to
                                        // offsetY2 and seg1 to seg2, and swap scale1 with scale2
                                        // and scale3 with scale4. The sprite is then anchored at
                                        // its second point, mirrored.
                                        if (data[0] == 6 && (mirrored != 0 || spriteMode == 1)) {
                                            int swapX = offsetX1 ^ offsetX2;
                                            offsetX1 = -(swapX ^ (offsetX2 ^ swapX));
                                            int swapY = offsetY1 ^ offsetY2;
                                            offsetY1 = swapY ^ (offsetY2 ^ swapY);
                                            int swapScaleA = scale1 ^ scale2;
                                            scale2 ^= swapScaleA;
                                            scale1 = swapScaleA ^ scale2;
                                            int swapScaleB = scale3 ^ scale4;
                                            scale4 ^= swapScaleB;
                                            scale3 = swapScaleB ^ scale4;
                                            int swapSeg = seg1 ^ seg2;
                                            seg1 = swapSeg ^ (seg2 ^ swapSeg);
                                        }

                                        int spriteX = offsetX1 + segmentX[seg1];
                                        int spriteY = offsetY1 + segmentY[seg1];
                                        int px = 104 + BaseCanvas.fromFixed(spriteX * scale1);
                                        int py = groundY - BaseCanvas.fromFixed(spriteY * scale1);
                                        if (data[0] == 6) {
                                            // The size passed is the average of the four scales,
                                            // and the last argument is 1 only in sprite mode 1,
                                            // not for mirroring alone.
                                            drawSprite(65 + spriteBase, px, py, scale1 + scale2 + scale3 + scale4 >> 2, spriteMode == 1 ? 1 : 0);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // segZ must be nonzero because the tile scale divides by it.
                    if ((flags & 0xf000) == 4096 && segZ != 0) {
                        int mirrored = (flags & 2048) != 0 ? 1 : 0;
                        int id = flags & 2047;
                        short offsetX = objectOffsetX[id];
                        // The object type picks both the tile (65 + type) and its height offset in
                        // typeOffsetY.
                        int type = objectTypeIndex[id] & 255;
                        int objectX = offsetX + segX;
                        int objectY = typeOffsetY[type] + segY;
                        drawTextureTile(65 + type, BaseCanvas.toFixed(cameraZ) / segZ << 1, 104 + BaseCanvas.fromFixed(objectX * segScale),
                                groundY - BaseCanvas.fromFixed(objectY * segScale), mirrored != 0 ? 1 : 0);
                    }
                }
            }

            // Back-layer cars go before front-layer cars so the front layer covers them. Each
            // array is drawn up to its count in backCarCounts or frontCarCounts.
            if (seg <= 5) {
                Car[] backCars = backCarLists[seg];
                short backCount = backCarCounts[seg];

                for (int i = 0; i < backCount; i++) {
                    backCars[i].drawBackLayer();
                }

                Car[] frontCars = frontCarLists[seg];
                short frontCount = frontCarCounts[seg];

                for (int i = 0; i < frontCount; i++) {
                    frontCars[i].drawFrontLayer();
                }
            }
        }

        // Restores the clip that setViewport changed at the start.
        resetViewport();
    }

    /**
     * Draws the edges of one road piece on the stretch from seg to seg + 1. startZ and length are
     * grid positions out of 1024 along that stretch, and laneX is a lateral offset from the
     * interpolated centre.
     */
    private static void drawRoadSegment(int seg, int laneX, int startZ, int width, int length, int bevel, int color) {
        // startZ + length must stay below 1024 so the piece ends inside the stretch.
        BaseCanvas.check(startZ + length < 1024, "grid out of range");
        int segX = segmentX[seg];
        int segZ = segmentZ[seg];
        int segY = segmentY[seg];
        int next;
        // The farthest segment has no next segment to interpolate toward, so nothing is drawn
        // there.
        if ((next = seg + 1) >= 5) {
            return;
        }

        // scaleFixed turns each grid position into a depth offset from segZ; the near edge gets
        // 128 more than its grid position gives.
        int nearZ = segZ + scaleFixed(BaseCanvas.toFixed(startZ) / 1024, 12, 10) + 128;
        int farZ = segZ + scaleFixed(BaseCanvas.toFixed(startZ + length) / 1024, 12, 10);
        int bevelZ = segZ + scaleFixed(BaseCanvas.toFixed(startZ + length - bevel) / 1024, 12, 10);
        // Zero depths are skipped because each one is a divisor just below.
        if (nearZ != 0 && farZ != 0 && bevelZ != 0) {
            int nearScale = BaseCanvas.toFixed(focalLength) / nearZ;
            int farScale = BaseCanvas.toFixed(focalLength) / farZ;
            int bevelScale = BaseCanvas.toFixed(focalLength) / bevelZ;
            // A piece is drawn only when all three scales are positive, which rules out any point
            // at or behind zero depth.
            if (nearScale > 0 && farScale > 0 && bevelScale > 0) {
                // The X is interpolated linearly between seg and next at the given depth, then
                // moved by laneX. With segX 0, next X 100, segZ 1000, next Z 2000 and depth 1250
                // it gives laneX + 25.
                int nearLeft = laneX + (segmentX[next] - segX) * (nearZ - segZ) / (segmentZ[next] - segZ) + segX;
                int nearRight = nearLeft + width;
                int farLeft = laneX + (segmentX[next] - segX) * (farZ - segZ) / (segmentZ[next] - segZ) + segX;
                int farRight = farLeft + width;
                // The inner near points sit bevel units inside each edge. The bevel row is set
                // back by bevel in depth and narrowed by 2 * bevel.
                int innerLeft = nearLeft + bevel;
                int innerRight = nearRight - bevel;
                int bevelLeft = laneX + bevel + (segmentX[next] - segX) * (bevelZ - segZ) / (segmentZ[next] - segZ) + segX;
                int bevelRight = bevelLeft + width - (bevel << 1);
                // The piece stays level at the segment's own height from near to far.
                int nearY = segY;
                int farY = segY;
                int nearLeftX = 104 + BaseCanvas.fromFixed(nearLeft * nearScale);
                int nearRightX = 104 + BaseCanvas.fromFixed(nearRight * nearScale);
                int farLeftX = 104 + BaseCanvas.fromFixed(farLeft * farScale);
                int farRightX = 104 + BaseCanvas.fromFixed(farRight * farScale);
                int innerLeftX = 104 + BaseCanvas.fromFixed(innerLeft * nearScale);
                int innerRightX = 104 + BaseCanvas.fromFixed(innerRight * nearScale);
                int bevelLeftX = 104 + BaseCanvas.fromFixed(bevelLeft * bevelScale);
                int bevelRightX = 104 + BaseCanvas.fromFixed(bevelRight * bevelScale);
                int nearScreenY = groundY - BaseCanvas.fromFixed(nearY * nearScale);
                int farScreenY = groundY - BaseCanvas.fromFixed(farY * farScale);
                int bevelScreenY = groundY - BaseCanvas.fromFixed(nearY * bevelScale);
                BaseCanvas.graphics.setColor(color);
                // The first two triangles are the left and right edge strips. The next two close
                // each strip toward the bevel row, and the line closes the far end; the middle is
                // left as it was drawn before.
                drawTriangle(nearLeftX, nearScreenY, innerLeftX, nearScreenY, farLeftX, farScreenY);
                drawTriangle(innerRightX, nearScreenY, nearRightX, nearScreenY, farRightX, farScreenY);
                drawTriangle(innerLeftX, nearScreenY, farLeftX, farScreenY, bevelLeftX, bevelScreenY);
                drawTriangle(innerRightX, nearScreenY, bevelRightX, bevelScreenY, farRightX, farScreenY);
                drawLine(farLeftX, farScreenY, farRightX, farScreenY);
            }
        }
    }
}
