// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a DirectGraphics that
// draws for real through MIDP Graphics (drawRGB, clipped, and fillTriangle).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                // Any format other than ARGB4444 draws nothing here, whereas Nokia's
                // DirectGraphics also accepts its other pixel formats.
                if (format != TYPE_USHORT_4444_ARGB || width <= 0 || height <= 0) {
                    return;
                }
                boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
                int rotate = manipulation & 0x1ff;
                boolean turned = rotate == ROTATE_90 || rotate == ROTATE_270;
                int outWidth = turned ? height : width;
                int outHeight = turned ? width : height;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = (p >> 12) & 0xf;
                        int color = (transparency ? a * 0x11 : 0xff) << 24 | ((p >> 8) & 0xf) * 0x110000
                                | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                        int sx = flipX ? width - 1 - col : col;
                        int sy = flipY ? height - 1 - row : row;
                        // rotations turn the picture counter-clockwise
                        int dx = sx, dy = sy;
                        if (rotate == ROTATE_90) {
                            dx = sy;
                            dy = width - 1 - sx;
                        } else if (rotate == ROTATE_270) {
                            dx = height - 1 - sy;
                            dy = sx;
                        }
                        argb[dy * outWidth + dx] = color;
                    }
                }
                // MicroEmulator's drawRGB doesn't clip, so only the part inside the clip is drawn
                int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
                int right = Math.min(x + outWidth, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + outHeight, g.getClipY() + g.getClipHeight());
                if (left < right && top < bottom) {
                    g.drawRGB(argb, (top - y) * outWidth + left - x, outWidth, left, top, right - left, bottom - top, transparency);
                }
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int saved = g.getColor();
                // Nokia's fillTriangle blends using the alpha in argbColor; this stub drops the
                // alpha byte and fills opaque.
                g.setColor(argbColor & 0xffffff);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(saved);
            }
        };
    }
}
