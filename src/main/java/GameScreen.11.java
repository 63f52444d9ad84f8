/*
 * Draws filled triangles clipped to the rectangle given by clipTop, clipLeft, clipBottom and
 * clipRight, and draws one frame of an image animation. drawTriangle caches the three edge deltas
 * in static fields, sends coinciding or collinear points to point and line helpers, and fills
 * triangles that lie wholly inside directly. Otherwise it runs clipScanA against the top and
 * bottom bounds and clipScanB against the left and right bounds. Those scans call clipEdgeX and
 * clipEdgeY, which read the cached deltas, outcode0..outcode2 and gridWidth, so all of these must
 * be set first. The crossings and covered corners are gathered into clipPoints and fan-filled, and
 * then a second polygon is built from the inner vertices and the per-edge crossings kept in
 * columnCounts.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

	public static final int[] keyCodes2 = {3, 7, 5, 89, 4, 8, 9};
	public static final int[] levelTable2;
	public static final int[] const_adj01;
	public static boolean dirty;
	/**
	 * For each animation, signed byte pairs giving the x and y offset of each frame; pair i
	 * belongs to frameImages[animation][i].
	 */
	public static byte[][] frameData2;
	public static Image[][] frameImages;
	/**
	 * Flat x,y list of polygon vertices, read back as clipPoints[2i] and clipPoints[2i+1]; both
	 * fan-fill passes of drawTriangle use it.
	 */
	public static int[] clipPoints;
	/**
	 * Six ints holding, for edges 1, 2 and 3 in that order, the latest crossing with a clip bound
	 * that lay inside the clip rectangle; slot 2*edge-2 is x and 2*edge-1 is y.
	 */
	public static int[] columnCounts;
	/**
	 * Screen position of the bound being scanned; the scans add it back to turn shifted crossings
	 * into screen coordinates, so it is set before each scan.
	 */
	public static int gridWidth;
	public static int clipPointCount;
	/**
	 * Four scratch arrays, one per bound (top, left, bottom, right), each holding up to two
	 * crossing points as x0, y0, x1, y1.
	 */
	public static int[][] edgeTable;
	/**
	 * Edge deltas set by drawTriangle: deltaX/deltaY is edge 1 from p1 to p2, dx13/dy13 is edge 2
	 * from p1 to p3, and dx23/dy23 is edge 3 from p2 to p3.
	 */
	public static int deltaX;
	public static int dx13;
	public static int dx23;
	public static int deltaY;
	public static int dy13;
	public static int dy23;
	public static int outcode0;
	public static int outcode1;
	public static int outcode2;
	/**
	 * Clip bounds in screen coordinates; the range checks in drawTriangle treat them as inclusive.
	 */
	public static int clipTop;
	public static int clipLeft;
	public static int clipBottom;
	public static int clipRight;
	/**
	 * Last crossing computed by clipEdgeX or clipEdgeY, with 0 on the axis of the scanned line.
	 */
	public static int edgeCrossX;
	public static int edgeCrossY;

	// Fills a triangle clipped to the clip rectangle; an outcode of 32 means the point lies inside it.
	private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// Deltas are kept in statics because the scan methods read them after the coordinates are
		// shifted; a shift leaves the differences unchanged.
		deltaX = x2 - x1;
		deltaY = y2 - y1;
		dx13 = x3 - x1;
		dy13 = y3 - y1;
		dx23 = x3 - x2;
		dy23 = y3 - y2;
		// The OR of all deltas is zero only when the three points coincide, so a single pixel is
		// drawn.
		if ((deltaX | dx13 | dx23 | deltaY | dy13 | dy23) == 0) {
			fillClippedRect(x1, y1, 1, 1);
		} else if ((deltaX | deltaY) != 0 && (dx23 | dy23) != 0) {
			// This point is reached only with p1 != p2 and p2 != p3; if p3 == p1 the shape is the
			// segment p1-p2.
			if ((dx13 | dy13) == 0) {
				drawClippedLine(x1, y1, x2, y2);
			} else if ((deltaX | dx13) == 0) {
				// All three x values are equal, so the longest segment is drawn, chosen by which
				// point lies between the others; e.g. y1=0, y2=5, y3=9 gives deltas 5 and 4 of the
				// same sign, so p2 is between and p1-p3 is drawn.
				if (((y2 - y1) ^ (y3 - y2)) >= 0) {
					drawClippedLine(x1, y1, x3, y3);
				} else if (((y1 - y2) ^ (y3 - y1)) >= 0) {
					drawClippedLine(x2, y2, x3, y3);
				} else {
					drawClippedLine(x1, y1, x2, y2);
				}
			} else if (deltaX != 0 && dx13 != 0 && ((deltaY << 8) / deltaX) == ((dy13 << 8) / dx13)) {
				// Slopes are compared in 8.8 fixed point, so points that are collinear within
				// rounding count as a line; e.g. edges (2,3) and (4,6) both give 384. The same
				// between-point test as above is then applied to x.
				if (((x2 - x1) ^ (x3 - x2)) >= 0) {
					drawClippedLine(x1, y1, x3, y3);
				} else if (((x1 - x2) ^ (x3 - x1)) >= 0) {
					drawClippedLine(x2, y2, x3, y3);
				} else {
					drawClippedLine(x1, y1, x2, y2);
				}
			} else {
				outcode0 = outcode(x1, y1);
				outcode1 = outcode(x2, y2);
				outcode2 = outcode(x3, y3);
				int combined;
				// A combined code of 32 means every vertex is inside, so the platform fill needs
				// no clipping.
				if ((combined = (outcode0 | outcode1 | outcode2)) == 32) {
					Engine.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
				} else if ((combined & ~14) != 0 && (combined & ~896) != 0 && (combined & ~146) != 0 && (combined & ~584) != 0) {
					int[] edgeA1 = edgeTable[0];
					int[] edgeB1 = edgeTable[1];
					int[] edgeA2 = edgeTable[2];
					int[] edgeB2 = edgeTable[3];
					// Each scan shifts the triangle so that the bound sits at 0. The result is 0
					// for no crossing, 1 to 3 for one crossing edge, or second<<8|first for two,
					// so values above 256 mean that two points are stored.
					gridWidth = clipTop;
					int countA1 = clipScanA(x1, y1 - clipTop, x2, y2 - clipTop, x3, y3 - clipTop, edgeA1);
					gridWidth = clipLeft;
					int countB1 = clipScanB(x1 - clipLeft, y1, x2 - clipLeft, y2, x3 - clipLeft, y3, edgeB1);
					gridWidth = clipBottom;
					int countA2 = clipScanA(x1, y1 - clipBottom, x2, y2 - clipBottom, x3, y3 - clipBottom, edgeA2);
					gridWidth = clipRight;
					int countB2 = clipScanB(x1 - clipRight, y1, x2 - clipRight, y2, x3 - clipRight, y3, edgeB2);
					// Undo the shift on the coordinate that was stored relative to the bound; the
					// other coordinate is already in screen space.
					edgeA2[1] += clipBottom;
					edgeA2[3] += clipBottom;
					edgeB2[0] += clipRight;
					edgeB2[2] += clipRight;
					edgeA1[1] += clipTop;
					edgeA1[3] += clipTop;
					edgeB1[0] += clipLeft;
					edgeB1[2] += clipLeft;
					// Bits 2, 4, 8 and 16 mark the top-left, top-right, bottom-left and
					// bottom-right corners as covered. A corner counts as covered when the
					// crossing segment on that horizontal bound touches or straddles the corner's
					// x.
					int edgeHits = 0;
					if (countA1 > 256) {
						if (edgeA1[0] == clipLeft || edgeA1[2] == clipLeft || ((edgeA1[0] - clipLeft) ^ (edgeA1[2] - clipLeft)) < 0) {
							edgeHits |= 2;
						}
						if (edgeA1[0] == clipRight || edgeA1[2] == clipRight || ((edgeA1[0] - clipRight) ^ (edgeA1[2] - clipRight)) < 0) {
							edgeHits |= 4;
						}
					} else if (countA1 > 0) {
						// With only one crossing, a corner counts only if the crossing lands
						// exactly on it.
						if (edgeA1[0] == clipLeft) {
							edgeHits |= 2;
						} else if (edgeA1[0] == clipRight) {
							edgeHits |= 4;
						}
					}
					if (countA2 > 256) {
						if (edgeA2[0] == clipLeft || edgeA2[2] == clipLeft || ((edgeA2[0] - clipLeft) ^ (edgeA2[2] - clipLeft)) < 0) {
							edgeHits |= 8;
						}
						if (edgeA2[0] == clipRight || edgeA2[2] == clipRight || ((edgeA2[0] - clipRight) ^ (edgeA2[2] - clipRight)) < 0) {
							edgeHits |= 16;
						}
					} else if (countA2 > 0) {
						if (edgeA2[0] == clipLeft) {
							edgeHits |= 8;
						} else if (edgeA2[0] == clipRight) {
							edgeHits |= 16;
						}
					}
					// 30 = 2|4|8|16 means all four corners are covered, so the whole clip
					// rectangle is filled; the polygon passes below still run.
					if (edgeHits == 30) {
						Engine.graphics.fillRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
					}
					// Boundary points are gathered in one winding: the top bound right to left,
					// the left bound top to bottom, the bottom bound left to right and the right
					// bound bottom to top, with covered corners placed between them. Crossings
					// beyond the perpendicular bounds are skipped.
					clipPointCount = 0;
					if (countA1 > 256) {
						if ((edgeHits & 4) != 0) {
							addClipPoint(clipRight, clipTop);
						}
						// Adding the larger x first keeps the right-to-left order on the top
						// bound.
						if (edgeA1[0] > edgeA1[2]) {
							if (edgeA1[0] >= clipLeft && edgeA1[0] <= clipRight) {
								addClipPoint(edgeA1[0], edgeA1[1]);
							}
							if (edgeA1[2] >= clipLeft && edgeA1[2] <= clipRight) {
								addClipPoint(edgeA1[2], edgeA1[3]);
							}
						} else {
							if (edgeA1[2] >= clipLeft && edgeA1[2] <= clipRight) {
								addClipPoint(edgeA1[2], edgeA1[3]);
							}
							if (edgeA1[0] >= clipLeft && edgeA1[0] <= clipRight) {
								addClipPoint(edgeA1[0], edgeA1[1]);
							}
						}
						if ((edgeHits & 2) != 0) {
							addClipPoint(clipLeft, clipTop);
						}
					} else if (countA1 > 0 && edgeA1[0] >= clipLeft && edgeA1[0] <= clipRight) {
						addClipPoint(edgeA1[0], edgeA1[1]);
					}
					if (countB1 > 256) {
						// Adding the smaller y first keeps the top-to-bottom order on the left
						// bound.
						if (edgeB1[1] > edgeB1[3]) {
							if (edgeB1[3] >= clipTop && edgeB1[3] <= clipBottom) {
								addClipPoint(edgeB1[2], edgeB1[3]);
							}
							if (edgeB1[1] >= clipTop && edgeB1[1] <= clipBottom) {
								addClipPoint(edgeB1[0], edgeB1[1]);
							}
						} else {
							if (edgeB1[1] >= clipTop && edgeB1[1] <= clipBottom) {
								addClipPoint(edgeB1[0], edgeB1[1]);
							}
							if (edgeB1[3] >= clipTop && edgeB1[3] <= clipBottom) {
								addClipPoint(edgeB1[2], edgeB1[3]);
							}
						}
						if ((edgeHits & 8) != 0) {
							addClipPoint(clipLeft, clipBottom);
						}
					} else if (countB1 > 0 && edgeB1[1] >= clipTop && edgeB1[1] <= clipBottom) {
						addClipPoint(edgeB1[0], edgeB1[1]);
					}
					if (countA2 > 256) {
						// Adding the smaller x first keeps the left-to-right order on the bottom
						// bound.
						if (edgeA2[0] > edgeA2[2]) {
							if (edgeA2[2] >= clipLeft && edgeA2[2] <= clipRight) {
								addClipPoint(edgeA2[2], edgeA2[3]);
							}
							if (edgeA2[0] >= clipLeft && edgeA2[0] <= clipRight) {
								addClipPoint(edgeA2[0], edgeA2[1]);
							}
						} else {
							if (edgeA2[0] >= clipLeft && edgeA2[0] <= clipRight) {
								addClipPoint(edgeA2[0], edgeA2[1]);
							}
							if (edgeA2[2] >= clipLeft && edgeA2[2] <= clipRight) {
								addClipPoint(edgeA2[2], edgeA2[3]);
							}
						}
						if ((edgeHits & 16) != 0) {
							addClipPoint(clipRight, clipBottom);
						}
					} else if (countA2 > 0 && edgeA2[0] >= clipLeft && edgeA2[0] <= clipRight) {
						addClipPoint(edgeA2[0], edgeA2[1]);
					}
					if (countB2 > 256) {
						// Adding the larger y first keeps the bottom-to-top order on the right
						// bound.
						if (edgeB2[1] > edgeB2[3]) {
							if (edgeB2[1] >= clipTop && edgeB2[1] <= clipBottom) {
								addClipPoint(edgeB2[0], edgeB2[1]);
							}
							if (edgeB2[3] >= clipTop && edgeB2[3] <= clipBottom) {
								addClipPoint(edgeB2[2], edgeB2[3]);
							}
						} else {
							if (edgeB2[3] >= clipTop && edgeB2[3] <= clipBottom) {
								addClipPoint(edgeB2[2], edgeB2[3]);
							}
							if (edgeB2[1] >= clipTop && edgeB2[1] <= clipBottom) {
								addClipPoint(edgeB2[0], edgeB2[1]);
							}
						}
					} else if (countB2 > 0 && edgeB2[1] >= clipTop && edgeB2[1] <= clipBottom) {
						addClipPoint(edgeB2[0], edgeB2[1]);
					}
					// Fan triangulation from the first point: n points give n-2 triangles, so
					// fewer than three points draw nothing.
					for (int i = 1; i < clipPointCount - 1; i++) {
						Engine.graphics.fillTriangle(clipPoints[0], clipPoints[1], clipPoints[i << 1], clipPoints[(i << 1) + 1], clipPoints[i + 1 << 1], clipPoints[(i + 1 << 1) + 1]);
					}
					// Second pass: the vertices strictly inside the rectangle (not on a bound)
					// plus the two crossings where the triangle leaves it.
					clipPointCount = 0;
					int sideMask = 0;
					if (outcode0 == 32) {
						if (x1 != clipLeft && y1 != clipTop && x1 != clipRight && y1 != clipBottom) {
							addClipPoint(x1, y1);
							// sideMask packs the numbers of the inside vertices one per byte, in
							// order; e.g. p1 and p2 inside gives 1<<8|2 = 258.
							sideMask = 1;
						}
					}
					if (outcode1 == 32) {
						if (x2 != clipLeft && y2 != clipTop && x2 != clipRight && y2 != clipBottom) {
							addClipPoint(x2, y2);
							sideMask = sideMask << 8 | 2;
						}
					}
					if (outcode2 == 32) {
						if (x3 != clipLeft && y3 != clipTop && x3 != clipRight && y3 != clipBottom) {
							addClipPoint(x3, y3);
							sideMask = sideMask << 8 | 3;
						}
					}
					if (sideMask == 0) {
						return;
					} else {
						int pairA = 0;
						int pairB = 0;
						int startVertex;
						int endVertex;
						// These values are edge numbers used to index columnCounts. With 258 or 3,
						// edges 3 and 2 leave the rectangle; with 259 or 2, edges 3 and 1;
						// otherwise edges 2 and 1. Adding them in this order keeps the polygon in
						// order, e.g. p1, p2, the crossing on p2-p3, then the crossing on p1-p3.
						if (sideMask == 258 || sideMask == 3) {
							startVertex = 3;
							endVertex = 2;
						} else if (sideMask == 259 || sideMask == 2) {
							startVertex = 3;
							endVertex = 1;
						} else {
							startVertex = 2;
							endVertex = 1;
						}
						addClipPoint(columnCounts[(startVertex << 1) - 2], columnCounts[(startVertex << 1) - 1]);
						addClipPoint(columnCounts[(endVertex << 1) - 2], columnCounts[(endVertex << 1) - 1]);
						// Two points form a segment, so they are drawn as a line.
						if (clipPointCount == 2) {
							Engine.graphics.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
						} else if (clipPointCount > 2) {
							for (int i = 1; i < clipPointCount - 1; i++) {
								Engine.graphics.fillTriangle(clipPoints[0], clipPoints[1], clipPoints[i << 1], clipPoints[(i << 1) + 1], clipPoints[i + 1 << 1], clipPoints[(i + 1 << 1) + 1]);
							}
						}
					}
				}
			}
		} else {
			// Here p1 == p2 or p2 == p3, so the segment p1-p3 covers the shape.
			drawClippedLine(x1, y1, x3, y3);
		}
	}

	// Intersects the triangle with the horizontal line y == 0; the result packs the crossed edge numbers.
	private static int clipScanA(int x1, int y1, int x2, int y2, int x3, int y3, int[] array) {
		// Edge 1 is horizontal. If it lies on the line, both of its endpoints are the crossings,
		// and edges 2 and 3 are reported as meeting it (770 = 3<<8|2); p1 and p2, when inside, are
		// stored as the crossings of edges 2 and 3.
		if (deltaY == 0) {
			if (y1 == 0) {
				array[0] = x1;
				array[1] = y1;
				array[2] = x2;
				array[3] = y2;
				if (outcode0 == 32) {
					columnCounts[2] = x1;
					columnCounts[3] = y1 + gridWidth;
				}
				if (outcode1 == 32) {
					columnCounts[4] = x2;
					columnCounts[5] = y2 + gridWidth;
				}
				return 770;
			} else {
				// Off the line, only edges 2 and 3 can reach it, and only if p3 is on the far side
				// from p1 or on the line; (a ^ b) < 0 means a and b have opposite signs.
				if ((y1 ^ y3) < 0 || y3 == 0) {
					return clipEdgeX(3, x2, y2, clipEdgeX(2, x1, y1, 0, array), array);
				}
			}
		} else if (dy13 == 0) {
			if (y3 == 0) {
				array[0] = x1;
				array[1] = y1;
				array[2] = x3;
				array[3] = y3;
				if (outcode0 == 32) {
					columnCounts[0] = x1;
					columnCounts[1] = y1 + gridWidth;
				}
				if (outcode2 == 32) {
					columnCounts[4] = x3;
					columnCounts[5] = y3 + gridWidth;
				}
				return 769;
			} else {
				if ((y2 ^ y3) < 0 || y2 == 0) {
					return clipEdgeX(3, x2, y2, clipEdgeX(1, x1, y1, 0, array), array);
				}
			}
		} else if (dy23 == 0) {
			if (y3 == 0) {
				array[0] = x2;
				array[1] = y2;
				array[2] = x3;
				array[3] = y3;
				if (outcode1 == 32) {
					columnCounts[0] = x2;
					columnCounts[1] = y2 + gridWidth;
				}
				if (outcode2 == 32) {
					columnCounts[2] = x3;
					columnCounts[3] = y3 + gridWidth;
				}
				return 513;
			} else {
				if ((y1 ^ y2) < 0 || y1 == 0) {
					return clipEdgeX(2, x1, y1, clipEdgeX(1, x1, y1, 0, array), array);
				}
			}
		} else {
			// General case: all three edges are tried, with the result passed along as the
			// accumulator; clipEdgeX stores at most two distinct points.
			return clipEdgeX(3, x2, y2, clipEdgeX(2, x1, y1, clipEdgeX(1, x1, y1, 0, array), array), array);
		}
		// No edge reaches the line.
		return 0;
	}

	// Intersects the triangle with the vertical line x == 0; the result packs the crossed edge numbers.
	private static int clipScanB(int x1, int y1, int x2, int y2, int x3, int y3, int[] array) {
		// Mirror of clipScanA with x and y swapped, scanning the vertical line x == 0; the return
		// codes mean the same.
		if (deltaX == 0) {
			if (x1 == 0) {
				array[0] = x1;
				array[1] = y1;
				array[2] = x2;
				array[3] = y2;
				if (outcode0 == 32) {
					columnCounts[2] = x1 + gridWidth;
					columnCounts[3] = y1;
				}
				if (outcode1 == 32) {
					columnCounts[4] = x2 + gridWidth;
					columnCounts[5] = y2;
				}
				return 770;
			} else {
				if ((x1 ^ x3) < 0 || x3 == 0) {
					return clipEdgeY(3, x2, y2, clipEdgeY(2, x1, y1, 0, array), array);
				}
			}
		} else if (dx13 == 0) {
			if (x3 == 0) {
				array[0] = x1;
				array[1] = y1;
				array[2] = x3;
				array[3] = y3;
				if (outcode0 == 32) {
					columnCounts[0] = x1 + gridWidth;
					columnCounts[1] = y1;
				}
				if (outcode2 == 32) {
					columnCounts[4] = x3 + gridWidth;
					columnCounts[5] = y3;
				}
				return 769;
			} else {
				if ((x2 ^ x3) < 0 || x2 == 0) {
					return clipEdgeY(3, x2, y2, clipEdgeY(1, x1, y1, 0, array), array);
				}
			}
		} else if (dx23 == 0) {
			if (x3 == 0) {
				array[0] = x2;
				array[1] = y2;
				array[2] = x3;
				array[3] = y3;
				if (outcode1 == 32) {
					columnCounts[0] = x2 + gridWidth;
					columnCounts[1] = y2;
				}
				if (outcode2 == 32) {
					columnCounts[2] = x3 + gridWidth;
					columnCounts[3] = y3;
				}
				return 513;
			} else {
				if ((x1 ^ x2) < 0 || x1 == 0) {
					return clipEdgeY(2, x1, y1, clipEdgeY(1, x1, y1, 0, array), array);
				}
			}
		} else {
			return clipEdgeY(3, x2, y2, clipEdgeY(2, x1, y1, clipEdgeY(1, x1, y1, 0, array), array), array);
		}
		return 0;
	}

	/**
	 * Finds where one edge (1 is p1-p2, 2 is p1-p3, 3 is p2-p3) starting at (x, y) crosses y == 0,
	 * and merges the crossing into the accumulator code of clipScanA; an edge parallel to the line
	 * returns the accumulator unchanged. The crossing is x - dx*y/dy with truncating division,
	 * e.g. x=10, y=-20, dx=30, dy=40 gives 10 + 15 = 25.
	 */
	private static int clipEdgeX(int edge, int x, int y, int accumulator, int[] out) {
		int destX = x;
		int destY = y;
		boolean horizontal = false;
		switch (edge) {
		case 1:
			if (deltaY == 0) {
				return accumulator;
			}
			if (deltaX == 0) {
				edgeCrossX = x;
				edgeCrossY = 0;
			} else {
				edgeCrossX = x - deltaX * y / deltaY;
				edgeCrossY = 0;
			}
			destX += deltaX;
			destY += deltaY;
			// True when |dy| > |dx|. The crossing is then tested exactly by the signs of the
			// endpoints' y, instead of by the rounded crossing x.
			horizontal = (deltaY >= 0 ? deltaY : -deltaY) > (deltaX >= 0 ? deltaX : -deltaX);
			break;
		case 2:
			if (dy13 == 0) {
				return accumulator;
			}
			if (dx13 == 0) {
				edgeCrossX = x;
				edgeCrossY = 0;
			} else {
				edgeCrossX = x - dx13 * y / dy13;
				edgeCrossY = 0;
			}
			destX += dx13;
			destY += dy13;
			horizontal = (dy13 >= 0 ? dy13 : -dy13) > (dx13 >= 0 ? dx13 : -dx13);
			break;
		case 3:
			if (dy23 == 0) {
				return accumulator;
			}
			if (dx23 == 0) {
				edgeCrossX = x;
				edgeCrossY = 0;
			} else {
				edgeCrossX = x - dx23 * y / dy23;
				edgeCrossY = 0;
			}
			destX += dx23;
			destY += dy23;
			horizontal = (dy23 >= 0 ? dy23 : -dy23) > (dx23 >= 0 ? dx23 : -dx23);
			break;
		}
		// Otherwise the crossing counts if its x lies between x and destX, endpoints included.
		if (horizontal && (y == 0 || destY == 0 || (y ^ destY) < 0)
				|| !horizontal && (edgeCrossX == x || edgeCrossX == destX || ((edgeCrossX - x) ^ (destX - edgeCrossX)) >= 0)) {
			// A crossing inside the rectangle, once gridWidth is added back, becomes this edge's
			// entry in columnCounts, even when two points are already held.
			int destCode = outcode(edgeCrossX, edgeCrossY + gridWidth);
			if (destCode == 32) {
				columnCounts[(edge << 1) - 2] = edgeCrossX;
				columnCounts[(edge << 1) - 1] = edgeCrossY + gridWidth;
			}
			// A value up to 255 means no point or one point is held. A second point with the same
			// x as the first, as at a vertex shared by two edges, is dropped; e.g. accumulator 2
			// followed by edge 3 at a new x returns 3<<8|2 = 770.
			if (accumulator <= 255) {
				if (accumulator == 0) {
					out[0] = edgeCrossX;
					out[1] = edgeCrossY;
					return edge;
				}
				if (out[0] != edgeCrossX) {
					out[2] = edgeCrossX;
					out[3] = edgeCrossY;
					return edge << 8 | accumulator;
				}
			}
		}
		return accumulator;
	}

	/**
	 * Same as clipEdgeX but for the vertical line x == 0. The crossing y is y - dy*x/dx, edges
	 * with |dx| > |dy| are tested by the signs of x, and a second point must differ in y.
	 */
	private static int clipEdgeY(int edge, int x, int y, int accumulator, int[] out) {
		int destX = x;
		int destY = y;
		boolean vertical = false;
		switch (edge) {
		case 1:
			if (deltaX == 0) {
				return accumulator;
			}
			if (deltaY == 0) {
				edgeCrossX = 0;
				edgeCrossY = y;
			} else {
				edgeCrossX = 0;
				edgeCrossY = y - deltaY * x / deltaX;
			}
			destX += deltaX;
			destY += deltaY;
			vertical = (deltaX >= 0 ? deltaX : -deltaX) > (deltaY >= 0 ? deltaY : -deltaY);
			break;
		case 2:
			if (dx13 == 0) {
				return accumulator;
			}
			if (dy13 == 0) {
				edgeCrossX = 0;
				edgeCrossY = y;
			} else {
				edgeCrossX = 0;
				edgeCrossY = y - dy13 * x / dx13;
			}
			destX += dx13;
			destY += dy13;
			vertical = (dx13 >= 0 ? dx13 : -dx13) > (dy13 >= 0 ? dy13 : -dy13);
			break;
		case 3:
			if (dx23 == 0) {
				return accumulator;
			}
			if (dy23 == 0) {
				edgeCrossX = 0;
				edgeCrossY = y;
			} else {
				edgeCrossX = 0;
				edgeCrossY = y - dy23 * x / dx23;
			}
			destX += dx23;
			destY += dy23;
			vertical = (dx23 >= 0 ? dx23 : -dx23) > (dy23 >= 0 ? dy23 : -dy23);
			break;
		}
		if (vertical && (x == 0 || destX == 0 || (x ^ destX) < 0)
				|| !vertical && (edgeCrossY == y || edgeCrossY == destY || ((edgeCrossY - y) ^ (destY - edgeCrossY)) >= 0)) {
			// gridWidth is added to x here because the scan shifted the triangle horizontally.
			int destCode = outcode(edgeCrossX + gridWidth, edgeCrossY);
			if (destCode == 32) {
				columnCounts[(edge << 1) - 2] = edgeCrossX + gridWidth;
				columnCounts[(edge << 1) - 1] = edgeCrossY;
			}
			if (accumulator <= 255) {
				if (accumulator == 0) {
					out[0] = edgeCrossX;
					out[1] = edgeCrossY;
					return edge;
				}
				if (out[1] != edgeCrossY) {
					out[2] = edgeCrossX;
					out[3] = edgeCrossY;
					return edge << 8 | accumulator;
				}
			}
		}
		return accumulator;
	}

	// progress runs from 0 to 4096 over the frames of the animation.
	public static void drawFrame(int animation, int progress, int x, int y, int paletteIndex) {
		// Zero or negative progress draws nothing, and values above 4096 are clamped to the last
		// frame.
		if (progress <= 0) {
			return;
		}
		if (progress > 4096) {
			progress = 4096;
		}
		// Maps progress onto frame indices 0..n-1 by (n*progress - 1) >> 12; e.g. with n = 8,
		// progress 512 gives 4095 >> 12 = 0, 513 gives 1 and 4096 gives 7.
		int rowIndex = ((frameImages[animation].length * progress) - 1) >> 12;
		int pointIndex = rowIndex << 1;
		byte[] data = frameData2[animation];
		// The per-frame offsets are signed bytes, so each frame shifts by -128 to 127 pixels.
		int drawX = x + data[pointIndex];
		int drawY = y + data[pointIndex + 1];
		Image image = frameImages[animation][rowIndex];
		// The whole image is drawn from its origin, with the palette entry chosen by paletteIndex.
		drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), TextMetrics.palette[paletteIndex], drawX, drawY, 20);
	}

	/**
	 * Forwards to buildFrames with the flag false, passing position and scale through unchanged.
	 */
	private static void drawUnflipped(int frame, int x, int y, int scale) {
		buildFrames(frame, x, y, false, scale);
	}
}
