// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members that the
// game calls. DirectUtils.getDirectGraphics draws them through MIDP Graphics.
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_270 = 270;
    int TYPE_USHORT_4444_ARGB = 4444;

    /** Draws ARGB4444 pixels; with transparency an alpha nibble of 0 leaves the screen as it is. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
