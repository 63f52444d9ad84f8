/**
 * Draws a pseudo-3D road view from per-step projection tables kept in static fields. drawScene
 * walks the steps from index 4 down to 0, so farther geometry is painted first and nearer geometry
 * covers it. For each step it works out a fog blend, then draws in order: the floor, matching
 * effect cells (through drawGridCell), banded side walls, the per-lane grid cells (blocks, vector
 * shapes, images) and finally that step's racers. Every point is projected the same way: screen x
 * is 64 plus Engine.fromFixed of world x times the step scale, and screen y is cloudTimer minus
 * the same for world y. drawRightEdge, drawLeftEdge and drawClipEnds fill the area between a
 * sloped edge and a clip column.
 */
public final class GameScreen extends Engine
{


    public static boolean paused = false;


    public static final int[] keyCodes2 = {3, 7, 5, 89, 4, 8, 9};
    /**
     * Numerator of every perspective factor: a depth's scale is Engine.toFixed(depthScale) divided
     * by that depth.
     */
    public static int depthScale;
    public static int killCount;
    /**
     * Screen row that zero world height projects to; each projected y is measured upward from it.
     */
    public static int cloudTimer;
    /**
     * Colour that fog, walls, stripes and shapes are blended with, weighted by fogAlpha.
     */
    public static int colorTo;
    /**
     * Depth where fog begins; drawScene's fog ramp runs from here to depth 5120.
     */
    public static int carEngine;
    /**
     * Lateral half-width of the road; the floor spans stepWorldX plus or minus this, and blocks
     * start this far out.
     */
    public static int carWeight;
    /**
     * Number of grid cells per segment; per-cell arrays are indexed segment * laneCount + lane.
     */
    public static int laneCount;
    /**
     * Number of drawing records per vector shape, i.e. how many entries of animFrames[shape] are
     * read.
     */
    public static byte[] animFrameCount;
    public static short[][][] animFrames;
    /**
     * Five ints per feature: [0] is the segment the player must be on to trigger it, [1] and [3]
     * are the x and y drift added each drawn frame once triggered.
     */
    public static int[] frameData;
    /**
     * Height offset per image frame, added to the step height when placing an image cell.
     */
    public static int[] decorX;
    /**
     * Image frame per image cell entry, read as an unsigned byte.
     */
    public static byte[] defenseData;
    /**
     * Lateral offset per image cell entry, added to the step's world x.
     */
    public static short[] shadowX;
    /**
     * Grid cell words: top four bits give the kind, bit 0x800 mirrors, and the low bits index into
     * the kind's own tables.
     */
    public static short[] cellFlags;
    /**
     * Per-cell accumulated x drift of triggered vector shapes; grows by the feature's drift every
     * frame the cell is drawn.
     */
    public static short[] glowX;
    public static short[] glowY;
    /**
     * Per-cell latch set once the cell's feature fires; drift keeps applying after it is set.
     */
    public static boolean[] tileVisited;

    public static final int[] indices;
    /**
     * Per-segment flags: both 0xC0 bits make a wall band, and 0x10 adds a lip on top of it.
     */
    public static byte[] saveSlotB;
    /**
     * Per-step tables for the five visible steps, index 0 nearest: segment number, world x, depth
     * (Z), height (Y), direction and projection scale.
     */
    public static int[] stepSegment;
    public static int[] stepWorldX;
    public static int[] stepWorldZ;
    public static int[] stepWorldY;
    public static int[] stepDirZ;
    public static int[] stepScale;
    /**
     * Count and array of racers drawn with render() at each step, after the step's geometry.
     */
    public static short[] cooldownValues;
    public static Racer[][] buttonGrid;
    /**
     * Count and array of racers drawn with renderBack() at each step, before the step's obstacles.
     */
    public static short[] backCount;
    public static Racer[][] backSprites;
    /**
     * Scale before any adjustment; when stepScale differs, vector shapes re-derive the step's
     * world x at the matching depth.
     */
    public static int[] stepRawScale;
    public static int[] stepScreenX;
    public static int[] stepScreenY;
    public static int[] stepScreenWidth;
    /**
     * Extra lateral gap between the road edge and the start of a block.
     */
    public static int edgeOffset;
    /**
     * Blend weight toward black for a block's front face.
     */
    public static int enemyMax;
    /**
     * Blend weight toward black for a block's right-side face.
     */
    public static int enemyDeaths;
    /**
     * Blend weight toward white for a block's left-side face.
     */
    public static int enemyLeaks;
    /**
     * Base colour per block entry.
     */
    public static int[] enemyStates;
    /**
     * Width and height per block entry.
     */
    public static short[] fenceX;
    public static short[] fenceY;
    /**
     * Even and odd stripe colours of wall bands (A/B for even segments, C/D for odd).
     */
    public static int carTrackA;
    public static int carTrackB;
    public static int carTrackC;
    public static int carTrackD;
    /**
     * Lip colour, lip width factor (in 1/1024 of band width) and lip height numerator.
     */
    public static int carTrackE;
    public static int carTrackF;
    public static int carTrackG;
    /**
     * Wall band height above the step; also the divisor for lip height.
     */
    public static int carTrackH;
    /**
     * Extra width added to distant wall bands, scaled by step width over road half-width.
     */
    public static int bendScale;
    /**
     * Its segment is compared with frameData to trigger vector-shape features.
     */
    public static Racer player;
    /**
     * Fourteen rows of five ints; a row whose [0] equals a step's segment is drawn as a grid cell
     * on that step.
     */
    public static int[][] effects;
    public static int radiusBias;

    /**
     * Horizontal shift of the nearest wall band.
     */
    public static int cameraOffset;
    /**
     * Numerator for image cell scale, divided by the step depth.
     */
    public static int cameraTarget;





    private static void drawScene()
            throws Exception
    {
        int prevBandLeft = 0;
        int prevBandRight = 0;
        int prevBottomY = 0;
        int havePrev = 0;
        radiusBias = (stepWorldX[3] - stepWorldX[0]) / 10;
        // Everything drawScene paints is clipped to rows 30..101 across 128 columns; resetClip at
        // the end undoes this.
        setClipRect(0, 30, 128, 72);
        // Far-to-near order: later, nearer steps overwrite farther ones, and the band code relies
        // on the previous iteration being the next farther step.
        for (int meterIndex = 4; meterIndex >= 0; meterIndex--)
        {
            int segStart = stepSegment[meterIndex];
            int meterX = stepWorldX[meterIndex];
            int meterZ = stepWorldZ[meterIndex];
            int meterHeight = stepWorldY[meterIndex];
            int meterScale = stepScale[meterIndex];
            // distance fog strength, 0..256
            int fogAlpha;
            // Shifting binds looser than subtraction, so this is (meterZ - carEngine) << 8.
            // Example: carEngine 1024 and meterZ 3072 give 2048*256/4096 = 128, a half blend; at
            // depth 5120 the blend reaches 256.
            if (meterZ > carEngine)
                fogAlpha = (meterZ - carEngine << 8) / (5120 - carEngine);
            else
                fogAlpha = 0;
            // Default floor colour when the step is not fogged.
            int fogColor = 12303813;
            if (fogAlpha > 0)
                fogColor = blendColor(colorTo, fogColor, fogAlpha);
            // Floor only on segment 0 and when the step is not right at the camera.
            if (segStart == 0 && meterZ > 20)
            {
                int floorLeft;
                int floorRight = (floorLeft = stepScreenX[meterIndex]) + stepScreenWidth[meterIndex];
                int floorY = stepScreenY[meterIndex];
                int roadNear = stepWorldX[meterIndex] - carWeight;
                int roadFar = stepWorldX[meterIndex] + carWeight;
                int divisor;
                // The floor's far edge lies 30 units ahead along stepDirZ; the divisor is forced
                // to 1 so a zero depth cannot divide by zero.
                if ((divisor = Engine.fromFixed(stepDirZ[meterIndex] * 30) + stepWorldZ[meterIndex]) == 0)
                    divisor = 1;
                int perspective = Engine.toFixed(depthScale) / divisor;
                int hudLeft = 64 + Engine.fromFixed(roadNear * perspective);
                int hudRight = 64 + Engine.fromFixed(roadFar * perspective);
                int hudTop = cloudTimer - Engine.fromFixed(stepWorldY[meterIndex] * perspective);
                Engine.graphics.setColor(fogColor);
                // Two triangles form a quad from the step's screen row up to the projected far
                // edge.
                drawTriangle(floorLeft, floorY, hudLeft, hudTop, hudRight, hudTop);
                drawTriangle(floorLeft, floorY, hudRight, hudTop, floorRight, floorY);
            }
            // Effects are passed width twice: as cell width and as the cell's far span.
            for (int fxIndex = 0; fxIndex < 14; fxIndex++)
                if (effects[fxIndex][0] == segStart)
                    drawGridCell(meterIndex, effects[fxIndex][1], effects[fxIndex][2], effects[fxIndex][3], effects[fxIndex][3], effects[fxIndex][4], fogColor);
            if ((saveSlotB[segStart] & 192) == 192)
            {
                int bandLeft;
                int bandRight;
                int bandTop;
                // The nearest band covers the whole clip width, shifted by cameraOffset, from the
                // clip top.
                if (meterIndex == 0)
                {
                    bandLeft = 0 - cameraOffset;
                    bandRight = 128 - cameraOffset;
                    bandTop = 30;
                } else
                {
                    // Farther bands grow by bendScale in proportion to their screen width.
                    // Example: width 40, carWeight 80 and bendScale 16 add 8 pixels, half on each
                    // side.
                    int taper = bendScale * stepScreenWidth[meterIndex] / carWeight;
                    bandLeft = stepScreenX[meterIndex] - (taper >> 1);
                    bandRight = bandLeft + stepScreenWidth[meterIndex] + taper;
                    bandTop = cloudTimer - Engine.fromFixed((meterHeight + carTrackH) * meterScale);
                }
                // A band is only joined to a farther band drawn on the previous pass; the first
                // band just records its edges.
                if (havePrev != 0)
                {
                    int stripeTop;
                    int stripeBottom;
                    if ((segStart & 1) == 0)
                    {
                        stripeTop = carTrackA;
                        stripeBottom = carTrackB;
                    } else
                    {
                        stripeTop = carTrackC;
                        stripeBottom = carTrackD;
                    }
                    if (fogAlpha > 0)
                    {
                        stripeTop = blendColor(colorTo, stripeTop, fogAlpha);
                        stripeBottom = blendColor(colorTo, stripeBottom, fogAlpha);
                    }
                    // Screen row of the next farther step, used as the bottom of the joining
                    // triangles.
                    int fillY = stepScreenY[meterIndex + 1];
                    Engine.graphics.setColor(stripeBottom);
                    // Solid body of the band from its top down to the farther band's top.
                    fillClippedRect(bandLeft, bandTop, bandRight - bandLeft, prevBottomY - bandTop);
                    Engine.graphics.setColor(stripeTop);
                    int edgeY = stepScreenY[meterIndex];
                    // Two triangles per side bridge the slanted edge between this band and the
                    // farther one.
                    drawTriangle(bandLeft, bandTop, bandLeft, edgeY, prevBandLeft, prevBottomY);
                    drawTriangle(prevBandLeft, prevBottomY, bandLeft, edgeY, prevBandLeft, fillY);
                    drawTriangle(bandRight, bandTop, bandRight, edgeY, prevBandRight, prevBottomY);
                    drawTriangle(prevBandRight, prevBottomY, bandRight, edgeY, prevBandRight, fillY);
                }
                prevBandLeft = bandLeft;
                prevBandRight = bandRight;
                // The band top becomes the reference for joining the next nearer step.
                prevBottomY = bandTop;
                havePrev = 1;
                if ((saveSlotB[segStart] & 16) != 0)
                {
                    // Lip width is a fraction of band width. Example: width 64 and carTrackF 256
                    // give 64*256>>10 = 16 pixels.
                    int lipDepth = (bandRight - bandLeft) * carTrackF >> 10;
                    int lipBottom = stepScreenY[meterIndex];
                    // Lip rises above the band by carTrackG/carTrackH of the band's height.
                    int lipTop = bandTop - (lipBottom - bandTop) * carTrackG / carTrackH;
                    int lipColor = carTrackE;
                    if (fogAlpha > 0)
                        lipColor = blendColor(colorTo, lipColor, fogAlpha);
                    Engine.graphics.setColor(lipColor);
                    fillClippedRect(bandLeft - lipDepth, lipTop, lipDepth, lipBottom - lipTop);
                    fillClippedRect(bandRight, lipTop, lipDepth, lipBottom - lipTop);
                    fillClippedRect(bandLeft, lipTop, bandRight - bandLeft, bandTop - lipTop);
                    // Clearing the flag stops the next nearer band from joining across the lip.
                    havePrev = 0;
                }
            }
            // the top four bits of a cell select its kind: 0x1000 image, 0x2000 block, 0x3000 vector shape
            for (int lineIndex = 0; lineIndex < laneCount; lineIndex++)
            {
                short gridCell;
                if ((gridCell = cellFlags[segStart * laneCount + lineIndex]) == 0)
                    continue;
                // Block cell (0x2000). It needs the next farther step, so it is skipped on the
                // farthest step.
                if ((gridCell & 61440) == 8192)
                {
                    if (meterIndex >= 4)
                        continue;
                    boolean flipped = (gridCell & 2048) != 0;
                    int memberIndex = gridCell & 2047;
                    int memberStart = carWeight + edgeOffset;
                    short memberWidth = fenceX[memberIndex];
                    // Mirroring moves the block to the other side: start -s becomes -s - width, so
                    // it still extends away from the road.
                    if (flipped)
                        memberStart = (0 - memberStart) - memberWidth;
                    int memberEnd = memberStart + memberWidth;
                    int nearRight = 64 + Engine.fromFixed((meterX + memberStart) * meterScale);
                    int nearLeft = 64 + Engine.fromFixed((meterX + memberEnd) * meterScale);
                    int nearBottom = cloudTimer - Engine.fromFixed((meterHeight + fenceY[memberIndex]) * meterScale);
                    int nearTop = cloudTimer - Engine.fromFixed(meterHeight * meterScale);
                    int farScale = stepScale[meterIndex + 1];
                    int farHeight = stepWorldY[meterIndex + 1];
                    int farBottom = cloudTimer - Engine.fromFixed((farHeight + fenceY[memberIndex]) * farScale);
                    int farTop = cloudTimer - Engine.fromFixed(farHeight * farScale);
                    int faceColor = enemyStates[memberIndex];
                    faceColor = blendColor(faceColor, 0, enemyMax);
                    if (fogAlpha != 0)
                        faceColor = blendColor(colorTo, faceColor, fogAlpha);
                    Engine.graphics.setColor(faceColor);
                    // Front face rectangle between the near-step projections of both edges and the
                    // block's top and bottom.
                    fillClippedRect(nearRight, nearBottom, nearLeft - nearRight, nearTop - nearBottom);
                    int farLeftX = 64 + Engine.fromFixed((stepWorldX[meterIndex + 1] + memberEnd) * farScale);
                    int farRightX = 64 + Engine.fromFixed((stepWorldX[meterIndex + 1] + memberStart) * farScale);
                    // If the far left edge sits right of the near one, the left side faces the
                    // camera and gets a whitened face; otherwise the right side gets a darkened
                    // face.
                    if (farLeftX > nearLeft)
                    {
                        int sideColor = blendColor(enemyStates[memberIndex], 16777215, enemyLeaks);
                        if (fogAlpha != 0)
                            sideColor = blendColor(colorTo, sideColor, fogAlpha);
                        Engine.graphics.setColor(sideColor);
                        drawTriangle(nearLeft, nearBottom, farLeftX, farBottom, nearLeft, nearTop);
                        drawTriangle(farLeftX, farBottom, nearLeft, nearTop, farLeftX, farTop);
                    } else
                    {
                        int sideColor = blendColor(enemyStates[memberIndex], 0, enemyDeaths);
                        if (fogAlpha != 0)
                            sideColor = blendColor(colorTo, sideColor, fogAlpha);
                        Engine.graphics.setColor(sideColor);
                        drawTriangle(farRightX, farBottom, nearRight, nearBottom, farRightX, farTop);
                        drawTriangle(nearRight, nearBottom, farRightX, farTop, nearRight, nearTop);
                    }
                }
                if ((gridCell & 61440) == 12288 && meterIndex <= 5)
                {
                    boolean mirror = (gridCell & 2048) != 0;
                    int shapeIndex = gridCell & 255;
                    int feature;
                    // Bits 0x700 give feature number plus one, so 0 means no feature. The cell
                    // latches when the player is on the feature's trigger segment.
                    if ((feature = ((gridCell & 1792) >> 8) - 1) >= 0 && !tileVisited[segStart * laneCount + lineIndex] && frameData[feature * 5 + 0] == player.segment)
                        tileVisited[segStart * laneCount + lineIndex] = true;
                    if (tileVisited[segStart * laneCount + lineIndex])
                    {
                        // Drift is added on every draw, not once, so a triggered shape keeps
                        // moving each frame.
                        glowX[segStart * laneCount + lineIndex] += frameData[feature * 5 + 1];
                        glowY[segStart * laneCount + lineIndex] += frameData[feature * 5 + 3];
                    }
                    int shapeColor = 0;
                    // Each layer is a record whose [0] is its opcode: 0 sets colour, 1 fills a
                    // rectangle, 2 a triangle, 3 a line.
                    for (int shapeLayer = 0; shapeLayer < animFrameCount[shapeIndex]; shapeLayer++)
                    {
                        short[] shapeStep;
                        if ((shapeStep = animFrames[shapeIndex][shapeLayer])[0] == 0)
                        {
                            // Fields 1..3 are red, green and blue. Example: 255, 128, 0 gives
                            // 0xFF8000.
                            shapeColor = shapeStep[3] + (shapeStep[2] << 8) + (shapeStep[1] << 16);
                            if (fogAlpha != 0)
                                shapeColor = blendColor(colorTo, shapeColor, fogAlpha);
                        } else if (shapeStep[0] == 1)
                        {
                            int x2;
                            int x1;
                            if (mirror)
                            {
                                // Mirrored rectangles negate the x offset and extend leftward by
                                // the width, so sx1 stays the left edge.
                                x2 = (x1 = (0 - shapeStep[1]) + meterX + glowX[segStart * laneCount + lineIndex]) - shapeStep[3];
                            } else
                            {
                                x1 = (x2 = shapeStep[1] + meterX + glowX[segStart * laneCount + lineIndex]) + shapeStep[3];
                            }
                            int y1;
                            int y2 = (y1 = shapeStep[2] + meterHeight + glowY[segStart * laneCount + lineIndex]) + shapeStep[4];
                            int sx1 = 64 + Engine.fromFixed(x2 * meterScale);
                            int sx2 = 64 + Engine.fromFixed(x1 * meterScale);
                            int sy1 = cloudTimer - Engine.fromFixed(y2 * meterScale);
                            int sy2 = cloudTimer - Engine.fromFixed(y1 * meterScale);
                            Engine.graphics.setColor(shapeColor);
                            fillClippedRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
                        } else if (shapeStep[0] == 2)
                        {
                            // Each vertex y word carries a step offset in its top bits (arithmetic
                            // shift of the sign-extended short) and a height in its low 13 bits.
                            // Example: short 0xC064 gives step -1 and height 100.
                            int seg0 = meterIndex + (shapeStep[2] >> 14);
                            int seg1 = meterIndex + (shapeStep[4] >> 14);
                            int seg2 = meterIndex + (shapeStep[6] >> 14);
                            // Vertices falling outside the five steps drop the whole triangle.
                            if (seg0 >= 0 && seg1 >= 0 && seg2 >= 0 && seg0 < 5 && seg1 < 5 && seg2 < 5)
                            {
                                int scale0 = stepScale[seg0];
                                int scale1 = stepScale[seg1];
                                int scale2 = stepScale[seg2];
                                int depth0 = stepWorldX[seg0];
                                int depth1 = stepWorldX[seg1];
                                int depth2 = stepWorldX[seg2];
                                int altitude0 = stepWorldY[seg0];
                                int altitude1 = stepWorldY[seg1];
                                int altitude2 = stepWorldY[seg2];
                                // When the scale was adjusted, x is interpolated between this step
                                // and the next at the depth that scale implies, so the vertex
                                // stays on the road curve.
                                if (scale0 != stepRawScale[seg0])
                                {
                                    int fovStep0 = Engine.fromFixed(scale0 / depthScale);
                                    depth0 = ((stepWorldX[seg0 + 1] - stepWorldX[seg0]) * (fovStep0 - stepWorldZ[seg0])) / (stepWorldZ[seg0 + 1] - stepWorldZ[seg0]) + stepWorldX[seg0];
                                }
                                if (scale1 != stepRawScale[seg1])
                                {
                                    int fovStep1 = Engine.fromFixed(scale1 / depthScale);
                                    depth1 = ((stepWorldX[seg1 + 1] - stepWorldX[seg1]) * (fovStep1 - stepWorldZ[seg1])) / (stepWorldZ[seg1 + 1] - stepWorldZ[seg1]) + stepWorldX[seg1];
                                }
                                if (scale2 != stepRawScale[seg2])
                                {
                                    int fovStep2 = Engine.fromFixed(scale2 / depthScale);
                                    depth2 = ((stepWorldX[seg2 + 1] - stepWorldX[seg2]) * (fovStep2 - stepWorldZ[seg2])) / (stepWorldZ[seg2 + 1] - stepWorldZ[seg2]) + stepWorldX[seg2];
                                }
                                // This continue skips just this layer; later layers of the shape
                                // are still drawn.
                                if (scale0 == 0 || scale1 == 0 || scale2 == 0)
                                    continue;
                                int worldY0 = (shapeStep[2] & 8191) + altitude0 + glowY[segStart * laneCount + lineIndex];
                                int worldY1 = (shapeStep[4] & 8191) + altitude1 + glowY[segStart * laneCount + lineIndex];
                                int worldY2 = (shapeStep[6] & 8191) + altitude2 + glowY[segStart * laneCount + lineIndex];
                                int worldX0;
                                int worldX1;
                                int worldX2;
                                if (mirror)
                                {
                                    worldX0 = (0 - shapeStep[1]) + depth0 + glowX[segStart * laneCount + lineIndex];
                                    worldX1 = (0 - shapeStep[3]) + depth1 + glowX[segStart * laneCount + lineIndex];
                                    worldX2 = (0 - shapeStep[5]) + depth2 + glowX[segStart * laneCount + lineIndex];
                                } else
                                {
                                    worldX0 = shapeStep[1] + depth0 + glowX[segStart * laneCount + lineIndex];
                                    worldX1 = shapeStep[3] + depth1 + glowX[segStart * laneCount + lineIndex];
                                    worldX2 = shapeStep[5] + depth2 + glowX[segStart * laneCount + lineIndex];
                                }
                                int px0 = 64 + Engine.fromFixed(worldX0 * scale0);
                                int px1 = 64 + Engine.fromFixed(worldX1 * scale1);
                                int px2 = 64 + Engine.fromFixed(worldX2 * scale2);
                                int py0 = cloudTimer - Engine.fromFixed(worldY0 * scale0);
                                int py1 = cloudTimer - Engine.fromFixed(worldY1 * scale1);
                                int py2 = cloudTimer - Engine.fromFixed(worldY2 * scale2);
                                Engine.graphics.setColor(shapeColor);
                                drawTriangle(px0, py0, px1, py1, px2, py2);
                            }
                        } else if (shapeStep[0] == 3)
                        {
                            int seg0 = meterIndex + (shapeStep[2] >> 14);
                            int seg1 = meterIndex + (shapeStep[4] >> 14);
                            // Lines accept one more step than triangles but only interpolate x for
                            // steps below 4.
                            if (seg0 >= 0 && seg1 >= 0 && seg0 <= 5 && seg1 <= 5)
                            {
                                int scale0 = stepScale[seg0];
                                int scale1 = stepScale[seg1];
                                int depth0 = stepWorldX[seg0];
                                int depth1 = stepWorldX[seg1];
                                int altitude0 = stepWorldY[seg0];
                                int altitude1 = stepWorldY[seg1];
                                if (scale0 != stepRawScale[seg0] && seg0 < 4)
                                {
                                    int vertStep0 = Engine.fromFixed(scale0 / depthScale);
                                    depth0 = ((stepWorldX[seg0 + 1] - stepWorldX[seg0]) * (vertStep0 - stepWorldZ[seg0])) / (stepWorldZ[seg0 + 1] - stepWorldZ[seg0]) + stepWorldX[seg0];
                                }
                                if (scale1 != stepRawScale[seg1] && seg1 < 4)
                                {
                                    int vertStep1 = Engine.fromFixed(scale1 / depthScale);
                                    depth1 = ((stepWorldX[seg1 + 1] - stepWorldX[seg1]) * (vertStep1 - stepWorldZ[seg1])) / (stepWorldZ[seg1 + 1] - stepWorldZ[seg1]) + stepWorldX[seg1];
                                }
                                if (scale0 == 0 || scale1 == 0)
                                    continue;
                                int heightY0 = (shapeStep[2] & 8191) + altitude0 + glowY[segStart * laneCount + lineIndex];
                                int heightY1 = (shapeStep[4] & 8191) + altitude1 + glowY[segStart * laneCount + lineIndex];
                                int heightX0;
                                int heightX1;
                                if (mirror)
                                {
                                    heightX0 = (0 - shapeStep[1]) + depth0 + glowX[segStart * laneCount + lineIndex];
                                    heightX1 = (0 - shapeStep[3]) + depth1 + glowX[segStart * laneCount + lineIndex];
                                } else
                                {
                                    heightX0 = shapeStep[1] + depth0 + glowX[segStart * laneCount + lineIndex];
                                    heightX1 = shapeStep[3] + depth1 + glowX[segStart * laneCount + lineIndex];
                                }
                                int hx1 = 64 + Engine.fromFixed(heightX0 * scale0);
                                int hx2 = 64 + Engine.fromFixed(heightX1 * scale1);
                                int hy1 = cloudTimer - Engine.fromFixed(heightY0 * scale0);
                                int hy2 = cloudTimer - Engine.fromFixed(heightY1 * scale1);
                                Engine.graphics.setColor(shapeColor);
                                drawClippedLine(hx1, hy1, hx2, hy2);
                            }
                        }
                    }
                }
                // Image cell (0x1000); a zero depth is skipped because the scale divides by it.
                if (!((gridCell & 61440) != 4096 || meterZ == 0))
                {
                    boolean flippedImg = (gridCell & 2048) != 0;
                    int decorIndex = gridCell & 2047;
                    short decorDepth = shadowX[decorIndex];
                    int decorFrame = defenseData[decorIndex] & 255;
                    int decorY = decorDepth + meterX;
                    int decorZ = decorX[decorFrame] + meterHeight;
                    // Image scale falls with depth. Example: doubling meterZ halves decorScale.
                    int decorScale = (Engine.toFixed(cameraTarget) / meterZ) << 1;
                    int screenX = 64 + Engine.fromFixed(decorY * meterScale);
                    int screenY = cloudTimer - Engine.fromFixed(decorZ * meterScale);
                    // Image number is the frame plus a fixed base.
                    drawImageAt(73 + decorFrame, decorScale, screenX, screenY, flippedImg ? 1 : 0);
                }
            }
            if (meterIndex <= 5)
            {
                // Racers go last in each step so they cover that step's walls and cells.
                Racer[] racers = backSprites[meterIndex];
                short racerCount = backCount[meterIndex];
                for (int racerIndex = 0; racerIndex < racerCount; racerIndex++)
                    racers[racerIndex].renderBack();
                Racer[] obstacles = buttonGrid[meterIndex];
                short obstacleCount = cooldownValues[meterIndex];
                for (int obstacleIndex = 0; obstacleIndex < obstacleCount; obstacleIndex++)
                    obstacles[obstacleIndex].render();
            }
        }
        resetClip();
    }

    // projects one grid cell onto the road between this segment and the next
    private static void drawGridCell(int curPathIdx, int leftGlow, int curFogIdx, int curDecay, int nextFogIdx, int nextDecay, int curFogColor)
    {
        // Fails when the cell's start plus span reaches 1024, the unit both offsets are measured
        // in.
        Engine.check(curFogIdx + nextFogIdx < 1024, "grid out of range");
        int curPathDepth = stepWorldX[curPathIdx];
        int curPathFov = stepWorldZ[curPathIdx];
        int curPathHeight = stepWorldY[curPathIdx];
        int nextPathIdx;
        // The cell is interpolated towards the next step, so nothing is drawn on the farthest
        // step.
        if ((nextPathIdx = curPathIdx + 1) >= 5)
            return;
        // Near edge depth; the extra 128 is added to this edge only, before all three get the step
        // depth.
        int fogOffCur = clamp(Engine.toFixed(curFogIdx) / 1024, 12, 10);
        fogOffCur += 128;
        int fogOffNext = clamp(Engine.toFixed(curFogIdx + nextFogIdx) / 1024, 12, 10);
        // Depth of the inner edge, reached by pulling the far edge back by nextDecay.
        int fogOffBleed = clamp(Engine.toFixed(curFogIdx + nextFogIdx - nextDecay) / 1024, 12, 10);
        fogOffCur += curPathFov;
        fogOffNext += curPathFov;
        fogOffBleed += curPathFov;
        if (fogOffCur == 0 || fogOffNext == 0 || fogOffBleed == 0)
            return;
        // One perspective factor per depth. A zero or negative factor, i.e. at or behind the
        // camera, aborts the cell.
        int perspectiveA = Engine.toFixed(depthScale) / fogOffCur;
        int perspectiveB = Engine.toFixed(depthScale) / fogOffNext;
        int perspectiveC = Engine.toFixed(depthScale) / fogOffBleed;
        if (perspectiveA <= 0 || perspectiveB <= 0 || perspectiveC <= 0)
            return;
        // Lateral position is linear between step x values by depth fraction. Example: x 0 to 100
        // over depths 200 to 400 gives 50 at depth 300, plus leftGlow.
        int sliceBase = leftGlow + ((stepWorldX[nextPathIdx] - curPathDepth) * (fogOffCur - curPathFov)) / (stepWorldZ[nextPathIdx] - curPathFov) + curPathDepth;
        int sliceEnd = sliceBase + curDecay;
        int midBase = leftGlow + ((stepWorldX[nextPathIdx] - curPathDepth) * (fogOffNext - curPathFov)) / (stepWorldZ[nextPathIdx] - curPathFov) + curPathDepth;
        int midEnd = midBase + curDecay;
        // Inner edges are inset by nextDecay from each side, forming a frame of width nextDecay
        // around the cell.
        int bandLeft = sliceBase + nextDecay;
        int bandInnerLeft = sliceEnd - nextDecay;
        int bandRight = leftGlow + nextDecay + ((stepWorldX[nextPathIdx] - curPathDepth) * (fogOffBleed - curPathFov)) / (stepWorldZ[nextPathIdx] - curPathFov) + curPathDepth;
        int bandInnerRight = bandRight + curDecay - (nextDecay << 1);
        int sliceHiY = curPathHeight;
        int sliceLoY = curPathHeight;
        int sliceHiL = 64 + Engine.fromFixed(sliceBase * perspectiveA);
        int sliceHiR = 64 + Engine.fromFixed(sliceEnd * perspectiveA);
        int sliceLoL = 64 + Engine.fromFixed(midBase * perspectiveB);
        int sliceLoR = 64 + Engine.fromFixed(midEnd * perspectiveB);
        int bandLeftPx = 64 + Engine.fromFixed(bandLeft * perspectiveA);
        int bandInLeftPx = 64 + Engine.fromFixed(bandInnerLeft * perspectiveA);
        int bandRightPx = 64 + Engine.fromFixed(bandRight * perspectiveC);
        int bandInRightPx = 64 + Engine.fromFixed(bandInnerRight * perspectiveC);
        int hiTop = cloudTimer - Engine.fromFixed(sliceHiY * perspectiveA);
        int loMid = cloudTimer - Engine.fromFixed(sliceLoY * perspectiveB);
        int hiBot = cloudTimer - Engine.fromFixed(sliceHiY * perspectiveC);
        Engine.graphics.setColor(curFogColor);
        // Four triangles form the left and right frame sides; the line closes the far edge.
        drawTriangle(sliceHiL, hiTop, bandLeftPx, hiTop, sliceLoL, loMid);
        drawTriangle(bandInLeftPx, hiTop, sliceHiR, hiTop, sliceLoR, loMid);
        drawTriangle(bandLeftPx, hiTop, sliceLoL, loMid, bandRightPx, hiBot);
        drawTriangle(bandInLeftPx, hiTop, bandInRightPx, hiBot, sliceLoR, loMid);
        drawClippedLine(sliceLoL, loMid, sliceLoR, loMid);
        return;
    }

    /**
     * Expects y0 below y1 on screen, since heights are y0 - y1. topLeft is the edge's x at y0 and
     * topRight its x at y1; the right-hand side is filled out to the wider bottom x.
     */
    private static void drawRightEdge(int topLeft, int topRight, int bottomLeft, int bottomRight, int y0, int y1, int clipStart, int fillColor, int bgColor)
    {
        int fillY = y0;
        int farX;
        int topY;
        int nearX;
        if (topRight > topLeft)
        {
            // When the edge crosses clipStart, fillY becomes the row where it meets the column.
            // Example: y1 10, y0 30, x from 40 up to 0, clip 20 gives 21, then 20 after the
            // decrement.
            if (topLeft < clipStart)
            {
                fillY = y1 + (((y0 - y1) * (clipStart - topRight)) / (topLeft - topRight)) + 1;
                topLeft = clipStart;
            }
            fillY--;
            // In that example the triangle (40,20),(40,10),(20,20) is drawn, then a 20-wide
            // rectangle from row 20 down to 30.
            farX = topLeft;
            topY = fillY;
            nearX = topRight;
        } else
        {
            // Edge leaning the other way: x is clamped to the clip, and fillY stays y0, so only
            // the triangle is drawn.
            if (topRight < clipStart)
                topRight = clipStart;
            farX = topRight;
            topY = y1;
            nearX = topLeft;
        }
        // The solid part reaches to the larger of the two bottom x values.
        int rowRight = Math.max(bottomLeft, bottomRight);
        if (rowRight > clipStart)
        {
            // magenta means no background fill
            if ((bgColor & 16777215) != 16711935)
            {
                Engine.graphics.setColor(bgColor);
                if (nearX > clipStart)
                    fillClippedRect(clipStart, y1, nearX - clipStart, y0 - y1);
            }
            Engine.graphics.setColor(fillColor);
            if (nearX > clipStart)
            {
                drawTriangle(nearX, fillY, topRight, y1, topLeft, topY);
                if (fillY != y0)
                    fillClippedRect(farX, fillY, nearX - farX, y0 - fillY);
            }
            // Everything right of the edge up to rowRight is solid over the full height.
            if (rowRight > nearX)
                fillClippedRect(nearX, y1, rowRight - nearX, y0 - y1);
        }
        return;
    }

    /**
     * Mirror of drawRightEdge for a left-hand edge: clipped against clipEnd, filling left to the
     * smaller bottom x.
     */
    private static void drawLeftEdge(int topLeft, int topRight, int bottomLeft, int bottomRight, int y0, int y1, int clipStart, int clipEnd, int fillColor, int bgColor)
    {
        int fillY = y0;
        int farX;
        int nearX;
        int topY;
        if (topRight < topLeft)
        {
            if (topLeft > clipEnd)
            {
                // Row where the edge meets clipEnd, computed as in drawRightEdge.
                fillY = y1 + (((y0 - y1) * (clipEnd - topRight)) / (topLeft - topRight)) + 1;
                topLeft = clipEnd;
            }
            fillY--;
            farX = topLeft;
            nearX = topRight;
            topY = fillY;
        } else
        {
            if (topRight > clipEnd)
                topRight = clipEnd;
            farX = topRight;
            nearX = topLeft;
            topY = y1;
        }
        int rowLeft = Math.min(bottomLeft, bottomRight);
        if (rowLeft < clipEnd)
        {
            // magenta means no background fill
            if ((bgColor & 16777215) != 16711935)
            {
                Engine.graphics.setColor(bgColor);
                if (nearX < clipEnd)
                    fillClippedRect(nearX, y1, clipEnd - nearX, y0 - y1);
            }
            Engine.graphics.setColor(fillColor);
            if (nearX < clipEnd)
            {
                drawTriangle(nearX, fillY, topRight, y1, topLeft, topY);
                if (fillY != y0)
                    fillClippedRect(topRight, fillY, farX - nearX, y0 - fillY);
            }
            if (rowLeft < nearX)
            {
                // The solid strip is not allowed to start left of clipStart.
                if (rowLeft < clipStart)
                    rowLeft = clipStart;
                fillClippedRect(rowLeft, y1, nearX - rowLeft, y0 - y1);
            }
        }
        return;
    }

    /**
     * Covers the clip column on each side whose edge is not visible.
     */
    private static void drawClipEnds(boolean leftVisible, boolean rightVisible, int x0, int x1, int w0, int w1, int y0, int y1, int clipStart, int clipEnd, int clipColor)
    {
        if (!leftVisible)
        {
            int leftFillEnd;
            // Left fill runs 4 pixels past the wider of the two left edges, capped at clipEnd.
            // Example: x0 10 and x1 14 fill up to 18.
            if ((leftFillEnd = Math.min(Math.max(x0, x1) + 4, clipEnd)) > clipStart)
            {
                Engine.graphics.setColor(clipColor);
                fillClippedRect(clipStart, y1, leftFillEnd - clipStart, y0 - y1);
            }
        }
        if (!rightVisible)
        {
            int rightFillStart;
            // Right fill starts 4 pixels before the narrower right edge, floored at clipStart.
            if ((rightFillStart = Math.max(Math.min(x0 + w0, x1 + w1) - 4, clipStart)) < clipEnd)
            {
                Engine.graphics.setColor(clipColor);
                fillClippedRect(rightFillStart, y1, clipEnd - rightFillStart, y0 - y1);
            }
        }
        return;
    }

}
