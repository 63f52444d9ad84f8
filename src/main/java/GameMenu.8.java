/*
 * Fills triangles into GameCanvas.graphics, clipping them against the rectangle held in clipLeft,
 * clipTop, clipRight and clipBottom, and draws scaled sprite frames through the Nokia
 * DirectGraphics API. drawTriangle first stores the edge deltas in the shared dx and dy fields and
 * handles degenerate triangles. It then computes one outcode per vertex and fills directly when
 * all three come back as 32. Otherwise clipEdgesLeft and clipEdgesRight, through traceEdgeX and
 * traceEdgeY, intersect the triangle with each clip line and write the crossings into edgeSpans
 * and spanY. drawTriangle then assembles those crossings into a polygon and fills it as a triangle
 * fan. All working state is static, so each call overwrites the previous call's results.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

public final class GameMenu extends GameCanvas{
	public static final int[] lookupTable;
	public static final int[] offsetTable;
	public static final int[] indexTable;
	public static boolean clipEnabled;
	/**
	 * Per frame, signed x,y offset pairs, one pair per scale level, added to the draw position by
	 * drawTextureTile.
	 */
	public static byte[][] frameOffsets;
	/**
	 * Indexed [frame][level]; each entry is the pixel array handed to drawPixels in 4444 format.
	 */
	public static  short[][][] frameImages;
	/**
	 * Row width in pixels for each [frame][level] image; the row count is derived from the array
	 * length.
	 */
	public static int[][] frameWidths;
	/**
	 * Point list that the triangle fan reads as x,y pairs: point k sits at 2k and 2k+1, and
	 * spanCount is the number of points.
	 */
	public static int[] spanX;
	/**
	 * Crossing points recorded per triangle edge: edge e uses slots 2e-2 and 2e-1, so edge 1 uses
	 * 0..1 and edge 3 uses 4..5.
	 */
	public static int[] spanY;
	/**
	 * Offset of the clip line currently being traced; it is added back to the crossing so its
	 * outcode is tested in screen coordinates.
	 */
	public static int spanBias;
	public static int spanCount;
	/**
	 * Four crossing records in the order top, left, bottom, right; each holds up to two points as
	 * x0,y0,x1,y1.
	 */
	public static int[][] edgeSpans;
	/**
	 * Edge deltas set by drawTriangle: edge 1 runs from vertex 1 to 2, edge 2 from vertex 1 to 3,
	 * and edge 3 from vertex 2 to 3.
	 */
	public static int dx1;
	public static int dx2;
	public static int dx3;
	public static int dy1;
	public static int dy2;
	public static int dy3;
	/**
	 * Outcodes of the three vertices; the clip tracers also read them when an edge lies exactly on
	 * a clip line.
	 */
	public static int vertexFlag1;
	public static int vertexFlag2;
	public static int vertexFlag3;
	public static int clipTop;
	public static int clipLeft;
	public static int clipBottom;
	public static int clipRight;
	/**
	 * Scratch result of the latest edge/clip-line intersection computed by traceEdgeX or
	 * traceEdgeY.
	 */
	public static int outX;
	public static int outY;

	/**
	 * Every path either draws and returns or draws nothing; the deltas must be stored first
	 * because all the helpers below read them from the static fields.
	 */
	private static void drawTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		dy1 = y2 - y1;
		dy2 = y3 - y1;
		dx1 = x2 - x1;
		dx2 = x3 - x1;
		dx3 = x3 - x2;
		dy3 = y3 - y2;

		// When all deltas are zero the three points coincide, so a single pixel is drawn.
		if ((dx1 | dx2 | dx3 | dy1 | dy2 | dy3) == 0) {
			fillBox(x1, y1, 1, 1);
			return;
		}

		// If vertex 2 repeats vertex 1 or vertex 3, only the segment from 1 to 3 remains; a repeat
		// of vertex 3 on vertex 1 leaves the segment from 1 to 2 below.
		if ((dx1 | dy1) == 0 || (dx3 | dy3) == 0) {
			drawSegment(x1, y1, x3, y3);
			return;
		}

		if ((dx2 | dy2) == 0) {
			drawSegment(x1, y1, x2, y2);
			return;
		}

		// Degenerate triangle: all three points on one vertical line
		if ((dx1 | dx2) == 0) {
			// Equal signs of y2-y1 and y3-y2 mean vertex 2 lies between the others, so the outer
			// segment from 1 to 3 covers the whole shape.
			if (((y2 - y1) ^ (y3 - y2)) >= 0) {
				drawSegment(x1, y1, x3, y3);
				return;
			}

			if (((y1 - y2) ^ (y3 - y1)) >= 0) {
				drawSegment(x2, y2, x3, y3);
				return;
			}
			drawSegment(x1, y1, x2, y2);
			return;
		}

		// Degenerate triangle: all three points on one line with equal slope
		if (dx1 != 0 && dx2 != 0
				&& ((dy1 << 8) / dx1 == (dy2 << 8) / dx2)) {
			// Slopes are compared in 8.8 fixed point after integer division; for example
			// (0,0),(2,1),(4,2) gives 256/2 = 128 and 512/4 = 128, so the shape is drawn as a
			// line.
			if (((x2 - x1) ^ (x3 - x2)) >= 0) {
				drawSegment(x1, y1, x3, y3);
				return;
			}

			if (((x1 - x2) ^ (x3 - x1)) >= 0) {
				drawSegment(x2, y2, x3, y3);
				return;
			}
			drawSegment(x1, y1, x2, y2);
			return;
		}

		// Outcodes are needed both for the fast path and by the clip tracers, which check
		// vertexFlag fields.
		vertexFlag1 = computeOutcode(x1, y1);
		vertexFlag2 = computeOutcode(x2, y2);
		vertexFlag3 = computeOutcode(x3, y3);

		int flags;
		// All three vertices inside the clip rectangle
		if ((flags = vertexFlag1 | vertexFlag2 | vertexFlag3) == 32) {
			GameCanvas.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
			return;
		}

		// Skip triangles lying entirely beyond one clip edge
		if ((flags & ~(0x4 | 0x8 | 0x2)) != 0 && (flags & ~(0x200 | 0x100 | 0x80)) != 0
				&& (flags & ~(0x80 | 0x10 | 0x2)) != 0 && (flags & ~(0x200 | 0x40 | 0x8)) != 0) {
			{
				int spanLeftTop, spanLeftBottom, spanRightTop, spanRightBottom;
				int m, n, p;

				{
					// Each clip call works in coordinates shifted so that its clip line is at
					// zero; spanBias tells the tracers how far to shift crossings back for the
					// outcode test.
					spanBias = clipTop;
					spanLeftTop = clipEdgesLeft(x1, y1 - clipTop, x2, y2 - clipTop, x3, y3 - clipTop, edgeSpans[0]);
					spanBias = clipLeft;
					spanRightTop = clipEdgesRight(x1 - clipLeft, y1, x2 - clipLeft, y2, x3 - clipLeft, y3, edgeSpans[1]);
					spanBias = clipBottom;
					spanLeftBottom = clipEdgesLeft(x1, y1 - clipBottom, x2, y2 - clipBottom, x3, y3 - clipBottom,
							edgeSpans[2]);
					spanBias = clipRight;
					spanRightBottom = clipEdgesRight(x1 - clipRight, y1, x2 - clipRight, y2, x3 - clipRight, y3,
							edgeSpans[3]);

					{
						// Tracers store crossings in shifted coordinates, whose coordinate on the
						// clip line is 0, so each clip offset is added back here to get screen
						// positions.
						edgeSpans[2][1] += clipBottom;
						edgeSpans[2][3] += clipBottom;
						edgeSpans[3][0] += clipRight;
						edgeSpans[3][2] += clipRight;
						edgeSpans[0][1] += clipTop;
						edgeSpans[0][3] += clipTop;
						edgeSpans[1][0] += clipLeft;
						edgeSpans[1][2] += clipLeft;
					}
				}

				{

					// Mark which corners of the clip rectangle lie inside the triangle
					m = 0;
					// A result above 256 means two crossings on that line; a clip corner lies
					// inside when it equals either crossing or when the crossings fall on opposite
					// sides of it. With exactly one crossing, the corner must coincide with it.
					if (spanLeftTop > 256) {
						if (edgeSpans[0][0] == clipLeft
								|| edgeSpans[0][2] == clipLeft
								|| ((edgeSpans[0][0] - clipLeft) ^ (edgeSpans[0][2] - clipLeft)) < 0) {
							m = 2;
						}
						if (edgeSpans[0][0] == clipRight
								|| edgeSpans[0][2] == clipRight
								|| ((edgeSpans[0][0] - clipRight) ^ (edgeSpans[0][2] - clipRight)) < 0) {
							m |= 4;
						}
					} else if (spanLeftTop > 0) {
						if (edgeSpans[0][0] == clipLeft) {
							m = 2;
						} else if (edgeSpans[0][0] == clipRight) {
							m = 4;
						}
					}
					if (spanLeftBottom > 256) {
						if (edgeSpans[2][0] == clipLeft
								|| edgeSpans[2][2] == clipLeft
								|| ((edgeSpans[2][0] - clipLeft) ^ (edgeSpans[2][2] - clipLeft)) < 0) {
							m |= 8;
						}
						if (edgeSpans[2][0] == clipRight
								|| edgeSpans[2][2] == clipRight
								|| ((edgeSpans[2][0] - clipRight) ^ (edgeSpans[2][2] - clipRight)) < 0) {
							m |= 16;
						}
					} else if (spanLeftBottom > 0) {
						if (edgeSpans[2][0] == clipLeft) {
							m |= 8;
						} else if (edgeSpans[2][0] == clipRight) {
							m |= 16;
						}
					}

					// When all four corners are covered, the whole clip rectangle is filled first.
					if (m == (2 | 4 | 8 | 16)) {
						GameCanvas.graphics.fillRect(
								clipLeft, clipTop, clipRight - clipLeft,
								clipBottom - clipTop);
					}

					// Points are gathered in a fixed order around the rectangle: top line right to
					// left, left line top to bottom, bottom line left to right, then right line
					// bottom to top. Covered corners are inserted in between, and crossings beyond
					// the rectangle's span are dropped.
					spanCount = 0;
					if (spanLeftTop > 256) {
						if ((m & 4) != 0) {
							addEdgePoint(clipRight, clipTop);
						}
						if (edgeSpans[0][0] > edgeSpans[0][2]) {
							if (edgeSpans[0][0] >= clipLeft
									&& edgeSpans[0][0] <= clipRight) {
								addEdgePoint(edgeSpans[0][0], edgeSpans[0][1]);
							}
							if (edgeSpans[0][2] >= clipLeft
									&& edgeSpans[0][2] <= clipRight) {
								addEdgePoint(edgeSpans[0][2], edgeSpans[0][3]);
							}
						} else {
							if (edgeSpans[0][2] >= clipLeft
									&& edgeSpans[0][2] <= clipRight) {
								addEdgePoint(edgeSpans[0][2], edgeSpans[0][3]);
							}
							if (edgeSpans[0][0] >= clipLeft
									&& edgeSpans[0][0] <= clipRight) {
								addEdgePoint(edgeSpans[0][0], edgeSpans[0][1]);
							}
						}
						if ((m & 2) != 0) {
							addEdgePoint(clipLeft, clipTop);
						}
					} else if (spanLeftTop > 0) {
						if (edgeSpans[0][0] >= clipLeft
								&& edgeSpans[0][0] <= clipRight) {
							addEdgePoint(edgeSpans[0][0], edgeSpans[0][1]);
						}
					}

					if (spanRightTop > 256) {
						if (edgeSpans[1][1] > edgeSpans[1][3]) {
							if (edgeSpans[1][3] >= clipTop
									&& edgeSpans[1][3] <= clipBottom) {
								addEdgePoint(edgeSpans[1][2], edgeSpans[1][3]);
							}
							if (edgeSpans[1][1] >= clipTop
									&& edgeSpans[1][1] <= clipBottom) {
								addEdgePoint(edgeSpans[1][0], edgeSpans[1][1]);
							}
						} else {
							if (edgeSpans[1][1] >= clipTop
									&& edgeSpans[1][1] <= clipBottom) {
								addEdgePoint(edgeSpans[1][0], edgeSpans[1][1]);
							}
							if (edgeSpans[1][3] >= clipTop
									&& edgeSpans[1][3] <= clipBottom) {
								addEdgePoint(edgeSpans[1][2], edgeSpans[1][3]);
							}
						}
						if ((m & 8) != 0) {
							addEdgePoint(clipLeft, clipBottom);
						}
					} else if (spanRightTop > 0) {
						if (edgeSpans[1][1] >= clipTop
								&& edgeSpans[1][1] <= clipBottom) {
							addEdgePoint(edgeSpans[1][0], edgeSpans[1][1]);
						}
					}

					if (spanLeftBottom > 256) {
						if (edgeSpans[2][0] > edgeSpans[2][2]) {
							if (edgeSpans[2][2] >= clipLeft
									&& edgeSpans[2][2] <= clipRight) {
								addEdgePoint(edgeSpans[2][2], edgeSpans[2][3]);
							}
							if (edgeSpans[2][0] >= clipLeft
									&& edgeSpans[2][0] <= clipRight) {
								addEdgePoint(edgeSpans[2][0], edgeSpans[2][1]);
							}
						} else {
							if (edgeSpans[2][0] >= clipLeft
									&& edgeSpans[2][0] <= clipRight) {
								addEdgePoint(edgeSpans[2][0], edgeSpans[2][1]);
							}
							if (edgeSpans[2][2] >= clipLeft
									&& edgeSpans[2][2] <= clipRight) {
								addEdgePoint(edgeSpans[2][2], edgeSpans[2][3]);
							}
						}
						if ((m & 16) != 0) {
							addEdgePoint(clipRight, clipBottom);
						}
					} else if (spanLeftBottom > 0) {
						if (edgeSpans[2][0] >= clipLeft
								&& edgeSpans[2][0] <= clipRight) {
							addEdgePoint(edgeSpans[2][0], edgeSpans[2][1]);
						}
					}

					if (spanRightBottom > 256) {
						if (edgeSpans[3][1] > edgeSpans[3][3]) {
							if (edgeSpans[3][1] >= clipTop
									&& edgeSpans[3][1] <= clipBottom) {
								addEdgePoint(edgeSpans[3][0], edgeSpans[3][1]);
							}
							if (edgeSpans[3][3] >= clipTop
									&& edgeSpans[3][3] <= clipBottom) {
								addEdgePoint(edgeSpans[3][2], edgeSpans[3][3]);
							}
						} else {
							if (edgeSpans[3][3] >= clipTop
									&& edgeSpans[3][3] <= clipBottom) {
								addEdgePoint(edgeSpans[3][2], edgeSpans[3][3]);
							}
							if (edgeSpans[3][1] >= clipTop
									&& edgeSpans[3][1] <= clipBottom) {
								addEdgePoint(edgeSpans[3][0], edgeSpans[3][1]);
							}
						}
					} else if (spanRightBottom > 0) {
						if (edgeSpans[3][1] >= clipTop
								&& edgeSpans[3][1] <= clipBottom) {
							addEdgePoint(edgeSpans[3][0], edgeSpans[3][1]);
						}
					}

					// Fill the clipped polygon as a triangle fan
					for (int k = 1; k < spanCount - 1; k++) {
						// Point 0 is the fan apex, and every triangle shares it with two
						// consecutive points; with fewer than three points the loop draws nothing.
						GameCanvas.graphics.fillTriangle(spanX[0], spanX[1], spanX[k << 1],
								spanX[(k << 1) + 1], spanX[(k + 1) << 1],
								spanX[((k + 1) << 1) + 1]);
					}

					// In the second pass, vertices strictly inside the rectangle (outcode 32 and
					// not on any clip line) are collected, then joined with the crossings recorded
					// in spanY.
					spanCount = 0;
					n = 0;
					if (vertexFlag1 == 32) {
						if (x1 != clipLeft && y1 != clipTop && x1 != clipRight
								&& y1 != clipBottom) {
							addEdgePoint(x1, y1);
							n = 1;
						}
					}
					if (vertexFlag2 == 32) {
						if (x2 != clipLeft && y2 != clipTop && x2 != clipRight
								&& y2 != clipBottom) {
							addEdgePoint(x2, y2);
							// n records the inside vertices in order, one per byte; for example,
							// vertices 1 and 2 give (1<<8)|2 = 258.
							n = (n << 8) | 2;
						}
					}
					if (vertexFlag3 == 32) {
						if (x3 != clipLeft && y3 != clipTop && x3 != clipRight
								&& y3 != clipBottom) {
							addEdgePoint(x3, y3);
							n = (n << 8) | 3;
						}
					}
					if (n == 0) {
						return;
					}
					p = 0;
					m = 0;
					// For n = 258 or n = 3, p = 3 and m = 2, so the crossings stored for edge 3
					// and then edge 2 (spanY 4..5, then 2..3) are appended after the vertices.
					if (n == (2 | (1 << 8)) || n == 3) {
						m = 2;
						p = 3;
					} else if (n == (3 | (1 << 8)) || n == 2) {
						m = 1;
						p = 3;
					} else {
						m = 1;
						p = 2;
					}
					// Slot index is 2e-2 for edge e, matching where traceEdgeX and traceEdgeY
					// write their crossings.
					addEdgePoint(spanY[(p << 1) - 2], spanY[(p << 1) - 1]);
					addEdgePoint(spanY[(m << 1) - 2], spanY[(m << 1) - 1]);
					// Two points give a line, not a fill; more than two are fanned from point 0.
					if (spanCount == 2) {
						GameCanvas.graphics.drawLine(spanX[0], spanX[1], spanX[2], spanX[3]);
						return;
					} else if (spanCount > 2) {
						for (int k = 1; k < spanCount - 1; k++) {
							GameCanvas.graphics.fillTriangle(spanX[0], spanX[1], spanX[k << 1],
									spanX[(k << 1) + 1], spanX[(k + 1) << 1],
									spanX[((k + 1) << 1) + 1]);
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Intersects one triangle edge with the horizontal line y = 0 and merges the crossing into
	 * code. A code of 0 means no crossing yet, 1..255 holds one edge number, and above 256 holds
	 * two, as (second<<8)|first. Edges with dy == 0 cannot cross and leave code unchanged.
	 */
	private static int traceEdgeX(int edge, int startX, int startY, int code,
			int[] edges) {
		int curX = startX;
		int curY = startY;
		boolean diagonal;

		switch (edge) {
		case 1:
			if (dy1 == 0) {
				return code;
			}
			curX += dx1;
			curY += dy1;
			if (dx1 == 0) {
				outX = startX;
				outY = 0;
			} else {
				// Example: with start (10,-5), dx = 4 and dy = 10, outX = 10 - (4*-5)/10 = 12;
				// division truncates toward zero.
				outX = startX - ((dx1 * startY) / dy1);
				outY = 0;
			}
			// Steep edges are range-checked by the sign change of y along the edge, and flat edges
			// by whether outX lies between the endpoint x values.
			if ((dy1 < 0 ? -dy1 : dy1) > (dx1 < 0 ? -dx1 : dx1)) {
				diagonal = true;
			} else {
				diagonal = false;
			}
			break;
		case 2:
			if (dy2 == 0) {
				return code;
			}
			curX += dx2;
			curY += dy2;
			if (dx2 == 0) {
				outX = startX;
				outY = 0;
			} else {
				outX = startX - ((dx2 * startY) / dy2);
				outY = 0;
			}
			if ((dy2 < 0 ? -dy2 : dy2) > (dx2 < 0 ? -dx2 : dx2)) {
				diagonal = true;
			} else {
				diagonal = false;
			}
			break;
		case 3:
			if (dy3 == 0) {
				return code;
			}
			curX += dx3;
			curY += dy3;
			if (dx3 == 0) {
				outX = startX;
				outY = 0;
			} else {
				outX = startX - ((dx3 * startY) / dy3);
				outY = 0;
			}
			if ((dy3 < 0 ? -dy3 : dy3) > (dx3 < 0 ? -dx3 : dx3)) {
				diagonal = true;
			} else {
				diagonal = false;
			}
			break;
		default:
			diagonal = false;
		}

		if (!diagonal) {

			// A negative xor means outX is outside the endpoints' x range, so this edge does not
			// reach the line.
			if (outX != startX && outX != curX
					&& (((outX - startX) ^ (curX - outX)) < 0)) {
				return code;
			}
		} else {
			if (startY != 0 && curY != 0 && (startY ^ curY) >= 0) {
				return code;
			}
		}
		// The crossing is kept in spanY only when its screen position has outcode 32.
		if (computeOutcode(outX, outY + spanBias) == 32) {
			spanY[(edge << 1) - 2] = outX;
			spanY[(edge << 1) - 1] = outY + spanBias;
		}
		// A second crossing is kept only if its x differs from the first, so a crossing exactly at
		// a shared vertex is not counted twice.
		if (code <= 0xff) {
			if (code == 0) {
				edges[0] = outX;
				edges[1] = outY;
				return edge;
			} else {
				if (edges[0] != outX) {
					edges[2] = outX;
					edges[3] = outY;
					return code | (edge << 8);
				}
			}
		}
		return code;
	}

	/**
	 * Same procedure as traceEdgeX, with the axes swapped: it intersects an edge with the vertical
	 * line x = 0, skips edges with dx == 0, and adds spanBias to x instead of y.
	 */
	private static int traceEdgeY(int edge, int startX, int startY, int code,
			int[] edges) {
		int curX = startX;
		int curY = startY;
		boolean diagonal;

		switch (edge) {
		case 1:
			if (dx1 == 0) {
				return code;
			}
			curX += dx1;
			curY += dy1;
			if (dy1 == 0) {
				outX = 0;
				outY = startY;
			} else {
				outX = 0;
				// The crossing's y follows from the edge slope; for example, start (-4,7) with dx
				// = 8 and dy = 2 gives 7 - (2*-4)/8 = 8.
				outY = startY - ((dy1 * startX) / dx1);
			}
			if ((dx1 < 0 ? -dx1 : dx1) > (dy1 < 0 ? -dy1 : dy1)) {
				diagonal = true;
			} else {
				diagonal = false;
			}
			break;
		case 2:
			if (dx2 == 0) {
				return code;
			}
			curX += dx2;
			curY += dy2;
			if (dy2 == 0) {
				outX = 0;
				outY = startY;
			} else {
				outX = 0;
				outY = startY - ((dy2 * startX) / dx2);
			}
			if ((dx2 < 0 ? -dx2 : dx2) > (dy2 < 0 ? -dy2 : dy2)) {
				diagonal = true;
			} else {
				diagonal = false;
			}
			break;
		case 3:
			if (dx3 == 0) {
				return code;
			}
			curX += dx3;
			curY += dy3;
			if (dy3 == 0) {
				outX = 0;
				outY = startY;
			} else {
				outX = 0;
				outY = startY - ((dy3 * startX) / dx3);
			}
			if ((dx3 < 0 ? -dx3 : dx3) > (dy3 < 0 ? -dy3 : dy3)) {
				diagonal = true;
			} else {
				diagonal = false;
			}
			break;
		default:
			diagonal = false;
		}

		if (!diagonal) {
			if (outY != startY && outY != curY
					&& (((outY - startY) ^ (curY - outY)) < 0)) {
				return code;
			}
		} else {
			if (startX != 0 && curX != 0 && (startX ^ curX) >= 0) {
				return code;
			}
		}
		// The edge-to-slot mapping is the same as in traceEdgeX, so drawTriangle can read either
		// tracer's crossings from spanY.
		if (computeOutcode(outX + spanBias, outY) == 32) {
			spanY[(edge << 1) - 2] = outX + spanBias;
			spanY[(edge << 1) - 1] = outY;
		}
		if (code <= 0xff) {
			if (code == 0) {
				edges[0] = outX;
				edges[1] = outY;
				return edge;
			} else {
				// Duplicates are detected on y here because every crossing shares x = 0.
				if (edges[1] != outY) {
					edges[2] = outX;
					edges[3] = outY;
					return code | (edge << 8);
				}
			}
		}
		return code;
	}

	/**
	 * Expects y already shifted so that the clip line is y = 0, with x in screen units. Runs
	 * traceEdgeX over the edges that can cross the line and returns the merged code. A horizontal
	 * edge lying on the line is recorded whole.
	 */
	private static int clipEdgesLeft(int x1, int y1, int x2, int y2, int x3,
			int y3, int[] edges) {
		if (dy1 == 0) {
			// Edge 1 lies on the line, so both its endpoints become the crossings, and the
			// returned code names edges 2 and 3 as two crossings.
			if (y1 == 0) {
				edges[0] = x1;
				edges[1] = y1;
				edges[2] = x2;
				edges[3] = y2;
				if (vertexFlag1 == 32) {
					spanY[2] = x1;
					spanY[2 + 1] = y1 + spanBias;
				}
				if (vertexFlag2 == 32) {
					spanY[4] = x2;
					spanY[4 + 1] = y2 + spanBias;
				}
				return 2 | (3 << 8);
			}
			// Edge 1 is parallel to the line, so only edges 2 and 3 are traced; this happens when
			// y1 and y3 straddle the line or y3 touches it.
			if (((y1 ^ y3) < 0) || (y3 == 0)) {
				return traceEdgeX(
						3,
						x2,
						y2,
						traceEdgeX(2, x1, y1, 0, edges), edges);
			}
		} else if (dy2 == 0) {
			if (y3 == 0) {
				edges[0] = x1;
				edges[1] = y1;
				edges[2] = x3;
				edges[3] = y3;
				if (vertexFlag1 == 32) {
					spanY[0] = x1;
					spanY[0 + 1] = y1 + spanBias;
				}
				if (vertexFlag3 == 32) {
					spanY[4] = x3;
					spanY[4 + 1] = y3 + spanBias;
				}
				return 1 | (3 << 8);
			}
			if (((y2 ^ y3) < 0) || (y2 == 0)) {
				return traceEdgeX(
						3,
						x2,
						y2,
						traceEdgeX(1, x1, y1, 0, edges), edges);
			}
		} else if (dy3 != 0) {
			// No edge is horizontal, so all three are traced; the inner calls run first, filling
			// edges[0..1] and then edges[2..3].
			return traceEdgeX(
					3,
					x2,
					y2,
					traceEdgeX(2, x1, y1, traceEdgeX(1, x1, y1, 0, edges),
							edges), edges);
		} else if (y3 == 0) {
			edges[0] = x2;
			edges[1] = y2;
			edges[2] = x3;
			edges[3] = y3;
			if (vertexFlag2 == 32) {
				spanY[0] = x2;
				spanY[0 + 1] = y2 + spanBias;
			}
			if (vertexFlag3 == 32) {
				spanY[2] = x3;
				spanY[2 + 1] = y3 + spanBias;
			}
			return 1 | (2 << 8);
		} else if (((y1 ^ y2) < 0) || (y1 == 0)) {
			return traceEdgeX(
					2,
					x1,
					y1,
					traceEdgeX(1, x1, y1, 0, edges), edges);
		}
		// No edge reaches the line, so 0 tells drawTriangle there are no crossings.
		return 0;
	}

	/**
	 * Mirror of clipEdgesLeft for vertical clip lines: x is shifted so the line sits at x = 0,
	 * edges with dx == 0 are handled as parallel, and crossings come from traceEdgeY.
	 */
	private static int clipEdgesRight(int x1, int y1, int x2, int y2, int x3,
			int y3, int[] edges) {
		if (dx1 == 0) {
			if (x1 == 0) {
				edges[0] = x1;
				edges[1] = y1;
				edges[2] = x2;
				edges[3] = y2;
				if (vertexFlag1 == 32) {
					spanY[2] = x1 + spanBias;
					spanY[2 + 1] = y1;
				}
				if (vertexFlag2 == 32) {
					spanY[4] = x2 + spanBias;
					spanY[4 + 1] = y2;
				}
				return 2 | (3 << 8);
			}
			if (((x1 ^ x3) < 0) || (x3 == 0)) {
				return traceEdgeY(
						3,
						x2,
						y2,
						traceEdgeY(2, x1, y1, 0, edges), edges);
			}
		} else if (dx2 == 0) {
			if (x3 == 0) {
				edges[0] = x1;
				edges[1] = y1;
				edges[2] = x3;
				edges[3] = y3;
				if (vertexFlag1 == 32) {
					spanY[0] = x1 + spanBias;
					spanY[0 + 1] = y1;
				}
				if (vertexFlag3 == 32) {
					spanY[4] = x3 + spanBias;
					spanY[4 + 1] = y3;
				}
				return 1 | (3 << 8);
			}
			if (((x2 ^ x3) < 0) || (x2 == 0)) {
				return traceEdgeY(
						3,
						x2,
						y2,
						traceEdgeY(1, x1, y1, 0, edges), edges);
			}
		} else if (dx3 != 0) {
			return traceEdgeY(
					3,
					x2,
					y2,
					traceEdgeY(2, x1, y1, traceEdgeY(1, x1, y1, 0, edges),
							edges), edges);
		} else if (x3 == 0) {
			edges[0] = x2;
			edges[1] = y2;
			edges[2] = x3;
			edges[3] = y3;
			if (vertexFlag2 == 32) {
				spanY[0] = x2 + spanBias;
				spanY[0 + 1] = y2;
			}
			if (vertexFlag3 == 32) {
				spanY[2] = x3 + spanBias;
				spanY[2 + 1] = y3;
			}
			return 1 | (2 << 8);
		} else if (((x1 ^ x2) < 0) || (x1 == 0)) {
			return traceEdgeY(
					2,
					x1,
					y1,
					traceEdgeY(1, x1, y1, 0, edges), edges);
		}
		return 0;
	}

	/**
	 * scale is a fraction of 4096; values up to 0 draw nothing and values above 4096 are clamped.
	 */
	public static void drawTextureTile(int currentFrame, int scale, int x, int y, int info) {
		if (scale <= 0)
			return;
		if (scale > 4096) {
			scale = 4096;
		}
		// Pick the frame matching the scale (4096 = full size)
		int level = (frameImages[currentFrame].length * scale - 1) >> 12;
		// Example: with 4 levels, scale 4096 gives (16384-1)>>12 = 3, scale 2048 gives 1 and scale
		// 1024 gives 0; offset doubles the level to index its byte pair.
		int offset = level << 1;
		byte[] levelOffsets = frameOffsets[currentFrame];
		x += levelOffsets[offset];
		y += levelOffsets[offset + 1];
		short[] pixels = frameImages[currentFrame][level];
		// Height is not stored; it is derived as pixels.length / pixelsPerRow, so each image length
		// must be a whole multiple of its row width.
		int pixelsPerRow = frameWidths[currentFrame][level];
		int modes = 0;
		if ((info & 1) != 0) {
			modes |= DirectGraphics.FLIP_HORIZONTAL;
		}
		if ((info & 2) != 0) {
			modes |= DirectGraphics.FLIP_VERTICAL;
		}

		// Bit 0 of info flips horizontally and bit 1 vertically; 4444 selects the 16-bit ARGB
		// pixel layout, and true enables transparency.
		DirectUtils.getDirectGraphics(GameCanvas.graphics).drawPixels(pixels, true, 0,
				pixelsPerRow, x, y, pixelsPerRow, pixels.length / pixelsPerRow, modes, 4444);
	}

	/**
	 * Forwards to buildFrames with a null array and false, passing the span bounds, row and color
	 * unchanged.
	 */
	private static void drawSpan(int left, int right, int y, int color) {
		buildFrames(left, right, y, null, false, color);
	}



}
