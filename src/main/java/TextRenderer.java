import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static text, fill and image helpers for the engine. Colours are ARGB: an opaque colour draws
 * directly, a translucent one is blended through an RGB image.
 */
public final class TextRenderer {

	public static Font currentFont = Font.getDefaultFont();
	public static int  fontHeight  = currentFont.getHeight();
	// percent that scales the alpha of fillRect, drawBox and fillArc
	public static int  alpha       = 100;

	// ---------------------------------------------------------------------------------------------
	public static final void setFontSize(final int size) {
		// size is a Font size: SIZE_SMALL (8), SIZE_MEDIUM (0) or SIZE_LARGE (16)
		currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), size);
		fontHeight = currentFont.getHeight();
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final int stringWidth(final String s) {
		return currentFont.stringWidth(s);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final void drawText(final Graphics g, final String text, final int color, final int highlight, final int x, final int y, final int width, final int height, final int style, final int opacity) {
		// Bit (dy + 1) * 3 + (dx + 1) of style draws a copy shifted by (dx, dy) beneath the text. The
		// copies are composed in a box one pixel larger on each side, then drawn in highlight with
		// its alpha scaled to opacity percent.
		if (style != 0) {
			final Image mask = Image.createImage(width + 2, height + 2);
			final Graphics mg = mask.getGraphics();
			mg.setFont(currentFont);
			for (int bit = 0; bit < 9; bit++) {
				if (hasFlag(style, 1 << bit)) {
					mg.drawString(text, bit % 3, bit / 3, Graphics.TOP | Graphics.LEFT);
				}
			}
			drawMask(g, mask, x - 1, y - 1, scaleAlpha(highlight, opacity));
		}
		g.setFont(currentFont);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	private static void drawMask(final Graphics g, final Image mask, final int x, final int y, final int argb) {
		// A new mutable image is white and its Graphics draws black: every pixel that is not white
		// takes argb, the others stay transparent.
		final int w = mask.getWidth();
		final int h = mask.getHeight();
		final int[] rgb = new int[w * h];
		mask.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) ? argb : 0;
		}
		g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	private static int scaleAlpha(final int argb, final int percent) {
		return (argb & 0xFFFFFF) | (((argb >>> 24) * percent / 100) << 24);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final void fillRect(final Graphics g, final int x, final int y, final int w, final int h, final int argb) {
		final int color = scaleAlpha(argb, alpha);
		if ((color >>> 24) == 0xFF) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		} else if (w > 0 && h > 0) {
			final Image mask = Image.createImage(w, h);
			mask.getGraphics().fillRect(0, 0, w, h);
			drawMask(g, mask, x, y, color);
		}
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final void drawBox(final Graphics g, final int x, final int y, final int w, final int h, final int thickness, final int argb) {
		// a frame of that thickness inside the box: top, bottom, then the sides between them
		fillRect(g, x, y, w, thickness, argb);
		fillRect(g, x, y + h - thickness, w, thickness, argb);
		fillRect(g, x, y + thickness, thickness, h - 2 * thickness, argb);
		fillRect(g, x + w - thickness, y + thickness, thickness, h - 2 * thickness, argb);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final void fillArc(final Graphics g, final int x, final int y, final int w, final int h, final int startAngle, final int arcAngle, final int argb) {
		final int color = scaleAlpha(argb, alpha);
		if ((color >>> 24) == 0xFF) {
			g.setColor(color);
			g.fillArc(x, y, w, h, startAngle, arcAngle);
		} else if (w > 0 && h > 0) {
			final Image mask = Image.createImage(w, h);
			mask.getGraphics().fillArc(0, 0, w, h, startAngle, arcAngle);
			drawMask(g, mask, x, y, color);
		}
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final int alignX(final int width, final int x, final int maxWidth, final int anchor) {
		// the left edge of a box of that width inside x .. x + maxWidth
		if (hasFlag(anchor, Graphics.HCENTER)) {
			return x + (maxWidth - width) / 2;
		}
		return hasFlag(anchor, Graphics.RIGHT) ? x + maxWidth - width : x;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final int alignY(final int height, final int y, final int maxHeight, final int anchor) {
		if (hasFlag(anchor, Graphics.VCENTER)) {
			return y + (maxHeight - height) / 2;
		}
		return hasFlag(anchor, Graphics.BOTTOM) ? y + maxHeight - height : y;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final byte[] growArray(final byte[] bytes, final int length, final int grow) {
		final byte[] grown = new byte[length + grow];
		System.arraycopy(bytes, 0, grown, 0, length);
		return grown;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final String decodeString(final byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final void drawImageSized(final Graphics g, final Image image, final int x, final int y, final int width) {
		// nearest-neighbour scaling to width, the height in proportion
		final int w = image.getWidth();
		final int h = image.getHeight();
		final int height = h * width / w;
		final int[] src = new int[w * h];
		image.getRGB(src, 0, w, 0, 0, w, h);
		final int[] dst = new int[width * height];
		for (int i = 0; i < dst.length; i++) {
			dst[i] = src[(i / width) * h / height * w + (i % width) * w / width];
		}
		g.drawImage(Image.createRGBImage(dst, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final void drawImageRegion(final Graphics g, final Image image, final int x, final int y, final int srcX, final int srcY, final int srcW, final int srcH) {
		g.drawRegion(image, srcX, srcY, srcW, srcH, 0, x, y, Graphics.TOP | Graphics.LEFT);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final boolean hasFlag(final int value, final int flag) {
		return (value & flag) == flag;
	} // ***endmethod

} // ***endclass
