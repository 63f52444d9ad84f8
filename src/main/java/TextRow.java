/*
 * Wraps one TextMetrics, created by the constructor, and forwards nearly every drawing, layout,
 * cursor and data call to it unchanged. Only drawAligned adds logic of its own, using this row's
 * flags field to swap and mirror coordinates before drawing. loadText writes static wrap limits on
 * TextMetrics, so those limits are shared by every renderer.
 */
import javax.microedition.lcdui.Graphics;

final class TextRow {

    /**
     * Read only by drawAligned. A nonzero value with bit 2 or bit 4 set (mask 6) triggers the
     * coordinate swap, and the value is always passed as drawAt's last argument.
     */
    public int flags;
    public TextMetrics renderer;

    public final void draw(Graphics g, int flags, int x, int y, int w, int h)
    {
        renderer.draw(g, flags, x, y, w, h);
    }

    public final void setArea(int x, int y, int w, int h)
    {
        renderer.setArea(x, y, w, h);
    }

    public final void clear()
    {
        renderer.clear();
    }

    public final void setCursor(int c, int w)
    {
        renderer.setCursor(c, w);
    }

    public final int getItemWidth(int ptr)
    {
        return renderer.getItemWidth(ptr);
    }

    public final void drawAt(Graphics g, int flags, int x, int y, int w)
    {
        renderer.drawAt(g, flags, x, y, w);
    }

    public final void drawAligned(Graphics g, int flags, int x, int y)
    {
        // Rotated orientation: swap the axes and mirror within the 128-pixel extent
        if(this.flags != 0 && (this.flags & 6) != 0)
        {
            int tmp = x;
            x = y;
            // The method's flags parameter, not the field, goes to getLength. For example, x=10,
            // y=20 and a length of 30 give x=20 and y=128-10-30-1=87.
            y = 128 - tmp - renderer.getLength(flags) - 1;
        }
        renderer.drawAt(g, flags, x, y, this.flags);
    }

    public final void selectItem(int ptr)
    {
        renderer.selectItem(ptr);
    }

    public final int measure(int x, int w)
    {
        return renderer.measure(x, w);
    }

    public final int getOffset(int ptr)
    {
        return renderer.getOffset(ptr);
    }

    public final int getSize(int ptr)
    {
        return renderer.getSize(ptr);
    }

    public final int getCount()
    {
        // Reads the renderer's count field directly rather than calling a method.
        return renderer.count;
    }

    public final int computeWidth(int ptr, int w)
    {
        return renderer.computeWidth(ptr, w);
    }

    public final void drawPixels(int pixels[], int x, int y, int w, int h)
    {
        renderer.drawPixels(pixels, x, y, w, h);
    }

    public final void drawString(Graphics gfx, String str, int w, int h, int k)
    {
        renderer.drawString(gfx, str, w, h, k);
    }

    public final void loadData(byte data[], int length)
    {
        renderer.loadData(data, length);
    }

    public final int[] getRow(int ptr)
    {
        // The cast throws ClassCastException if the renderer returns anything other than an int
        // array.
        return (int[])renderer.getRow(ptr);
    }

    public final void drawText(Graphics g, String text, int x, int y, int w)
    {
        renderer.drawText(g, text, x, y, w);
    }

    public final void loadText(String text, int width, int height)
    {
        // Both fields are static, so they apply to every TextMetrics, not just this row's
        // renderer. They are assigned before loadText is called.
        TextMetrics.wrapWidth = width;
        TextMetrics.wrapHeight = height;
        renderer.loadText(text);
    }

    public TextRow()
    {
        // Every method dereferences renderer, and the field is public, so setting it to null makes
        // each call throw NullPointerException.
        renderer = new TextMetrics();
    }
}
