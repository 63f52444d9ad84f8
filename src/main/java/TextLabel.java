import javax.microedition.lcdui.Graphics;

/**
 * Wraps a single TextRenderer and forwards almost every call to it unchanged; only the two aligned
 * draws use this class's own flags.
 */
final class TextLabel {

	/**
	 * Bits 1 and 2 turn on the axis swap in drawAligned and drawAlignedBelow; the full value is
	 * also passed on to the renderer when drawing.
	 */
	public int flags;

	public TextRenderer glyphs = new TextRenderer();

	public final void draw(Graphics graphics, int x, int y, int w, int h, int f) {
		glyphs.draw(graphics, x, y, w, h, f);
	}

	public final void setRegion(int x, int y, int w, int h) {
		glyphs.setRegion(x, y, w, h);
	}

	public final void clear() {
		glyphs.clear();
	}

	public final int measureChar(int c) {
		return glyphs.measureChar(c);
	}

	public final void drawRegion(Graphics graphics, int x, int y, int w, int h) {
		glyphs.drawRegion(graphics, x, y, w, h);
	}

	public final void drawAligned(Graphics graphics, int c, int x, int y) {
		// rotated layouts swap the axes against a 208-pixel extent
		if ((flags & (1 << 1 | 1 << 2)) != 0) {
			int tmp = x;
			x = y;
			// Example: x=10, y=20 and a character width of 8 give x=20 and y=208-10-8-1=189.
			y = 208 - tmp - glyphs.charWidth(c) - 1;
		}
		glyphs.drawRegion(graphics, c, x, y, flags);
	}

	public final void setItem(int c) {
		glyphs.setItem(c);
	}

	public final void drawAlignedBelow(Graphics graphics, int c, int x, int y) {
		if ((flags & (1 << 1 | 1 << 2)) != 0) {
			int tmp = x;
			x = y;
			// Same swap as drawAligned, but it subtracts the character height rather than its
			// width.
			y = 208 - tmp - glyphs.getCharHeight(c) - 1;
		}
		glyphs.drawAlignedRegion(graphics, c, x, y, flags);
	}

	public final int measureWidth(int a, int b) {
		return glyphs.measureWidth(a, b);
	}

	public final int getCharHeight(int c) {
		return glyphs.getCharHeight(c);
	}

	public final int getLength() {
		return glyphs.length;
	}

	public final int measureRange(int a, int b) {
		return glyphs.measureRange(a, b);
	}

	public final void drawPixels(int[] pixels, int x, int y, int w, int h) {
		glyphs.drawPixels(pixels, x, y, w, h);
	}

	public final int measureSpan(int a, int b) {
		return glyphs.measureSpan(a, b);
	}

	public final void drawText(Graphics graphics, String s, int x, int y, int f) {
		glyphs.drawText(graphics, s, x, y, f);
	}

	public final void loadData(byte[] data, int offset) {
		glyphs.loadData(data, offset);
	}

	public final void drawTextWrapped(Graphics graphics, String s, int x, int y, int f) {
		glyphs.drawTextWrapped(graphics, s, x, y, f);
	}

	public final void setText(String s, int width, int height) {
		// width and height are static fields of TextRenderer, so assigning them here changes them
		// for every renderer instance, not just this label's.
		TextRenderer.width = width;
		TextRenderer.height = height;
		glyphs.setText(s);
	}

	public TextLabel() {
	}
}
