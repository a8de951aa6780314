/*
 * Drives ScrollText through text layout, painting and the three input modes chosen by its first
 * constructor argument. The other arguments are width, height, text, shadow and background
 * colours, and flags. Input goes through Game's static key state: frame presses bits, calls
 * Game.nextFrame, releases them and then calls update. A true result from update is read as the
 * box being finished. The scroll position is read from the private scrollOffset field by
 * reflection, and pixels are read through TestScreen.rgb.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollTextTest {

	private static final int WHITE   = 0xFFFFFFFF;
	private static final int BLACK   = 0xFF000000;
	private static final int BLUE    = 0xFF0000FF;
	/**
	 * The bits Game.keyBit assigns: 12 UP, 13 DOWN, 14 LEFT, 16 FIRE, 27 the pointer.
	 */
	private static final int UP      = 1 << 12;
	private static final int DOWN    = 1 << 13;
	private static final int LEFT    = 1 << 14;
	private static final int FIRE    = 1 << 16;
	private static final int POINTER = 0x8000000;

	/**
	 * The pitch between lines, the font height plus 2, which the offset and height assertions
	 * count in.
	 */
	private static int       lh;

	// ---------------------------------------------------------------------------------------------
	@BeforeClass
	public static void start() {
		TestScreen.start();
		// 8 is Font.SIZE_SMALL; fixing it before lh is taken keeps every measurement on one font.
		TextRenderer.setFontSize(8);
		lh = TextRenderer.fontHeight + 2;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void setTextWrapsAtSeparatorsAndWidthByFlags() {
		// w is the width of three a's, so longer runs of a's must wrap.
		final int w = TextRenderer.stringWidth("aaa");
		ScrollText st = new ScrollText(0, w, 1000, WHITE, BLACK, BLACK, 0);
		// '|' and '\n' both break lines, a colour tag takes no width, so "a`cFF0000a" fits as
		// "aa", and the trailing '|' leaves an empty last line.
		st.setText("aaaaaa|a`cFF0000a\naa|");
		assertArrayEquals(new String[] { "aaa", "aaa", "aa", "aa", "" }, st.lines);
		assertEquals(w, st.contentWidth);
		assertEquals(1000, st.viewHeight);

		// 1: as wide as the widest line; 2: as high as the text that fits
		st = new ScrollText(0, 1000, 1000, WHITE, BLACK, BLACK, 3);
		// Flags 3 is 1 and 2 together: the 1000 px width shrinks to the widest line, w, and the
		// 1000 px height to two lines, 2 * lh.
		st.setText("a|aaa");
		assertEquals(w, st.contentWidth);
		assertEquals(2 * lh, st.viewHeight);

		// overflow rewraps 5 px narrower for the scroll bar, which flag 1 adds to the width
		st = new ScrollText(0, 1000, 2 * lh, WHITE, BLACK, BLACK, 1);
		st.setText("a|aaa|a");
		assertEquals(w + 5, st.contentWidth);
		// The height stays at the given 2 * lh, as flag 2 is not set.
		assertEquals(2 * lh, st.viewHeight);

		// 4: never paginated, the view as high as the whole text
		st = new ScrollText(0, 1000, lh, WHITE, BLACK, BLACK, 4);
		st.setText("a|a|a");
		// No 5 px are taken for a scroll bar, so wrapWidth keeps the full 1000.
		assertEquals(1000, st.wrapWidth);
		assertEquals(3 * lh, st.viewHeight);

		// Empty text gives no lines, and update reports the box finished at once.
		st.setText("");
		assertEquals(0, st.lines.length);
		assertTrue(st.update());
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void rewrapStartsTagsAfresh() {
		final ScrollText st = new ScrollText(0, 100, 40, WHITE, BLUE, BLACK, 0);
		// At opacity 100 the shadow keeps BLUE's full alpha, so its pixels can equal 0x0000FF
		// exactly.
		st.opacity = 100;
		// `s turns on the shadow partway through. The text overflows the 40 px box, so it is
		// wrapped a second time, and that pass must begin without the shadow.
		st.setText("`cFF0000Red words at the start of the text, `sSthen shadowed words, `c00FF00green, more and more text so that it overflows the small box for sure.");
		final Image image = Image.createImage(100, 40);
		st.paint(image.getGraphics(), 0, 0);
		// the red start has no shadow; the shadowed words further on have a blue one
		assertTrue(count(image, 0, 0, 30, lh, 0xFF0000) > 0);
		assertEquals(0, count(image, 0, 0, 30, lh, 0x0000FF));
		assertTrue(count(image, 0, 0, 100, 40, 0x0000FF) > 0);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void paintAtPlacesTranslucentBoxWithScrollBar() {
		// Four lines in a two-line view overflow, so a bar is drawn; the background's alpha 0x80
		// is about half.
		final ScrollText st = new ScrollText(0, 60, 2 * lh, WHITE, BLACK, 0x80000000, 0);
		st.setText("a|b|c|d");
		final Image image = Image.createImage(100, 100);
		// RIGHT | BOTTOM puts the 60 px wide box at x 40 to 99 and from top down to y 99.
		st.paintAt(image.getGraphics(), 0, 0, 100, 100, Graphics.RIGHT | Graphics.BOTTOM);
		final int top = 100 - 2 * lh;
		// (39, 99) and (50, top - 1) lie just outside the box, so they stay white.
		assertEquals(0xFFFFFF, TestScreen.rgb(image, 39, 99));
		assertEquals(0xFFFFFF, TestScreen.rgb(image, 50, top - 1));
		// half-transparent black over white
		final int grey = TestScreen.rgb(image, 80, 99) & 0xFF;
		// Black at alpha 0x80 over white comes to about 0x7F, and the range allows for rounding in
		// the blend.
		assertTrue(grey > 0x60 && grey < 0xA0);
		// the bar's track in the right 5 px column and its thumb at the top
		assertEquals(0x666666, TestScreen.rgb(image, 95, top + lh));
		assertEquals(0xAAAAAA, TestScreen.rgb(image, 97, top + 5));
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void manualModeScrollsByKeysAndPointer() throws Exception {
		// Ten lines in a three-line view, so the last offset that still fills the view is 7 * lh.
		final ScrollText st = new ScrollText(0, 60, 3 * lh, WHITE, BLACK, BLACK, 0);
		st.setText("0|1|2|3|4|5|6|7|8|9");
		// DOWN and UP move one line, and UP at 0 stays at 0. FIRE moves a page of three lines and
		// LEFT moves one back.
		frame(st, DOWN);
		assertEquals(lh, offset(st));
		frame(st, UP);
		frame(st, UP);
		assertEquals(0, offset(st));
		frame(st, FIRE);
		assertEquals(3 * lh, offset(st));
		frame(st, LEFT);
		assertEquals(0, offset(st));

		// after a frame with no key, a held key repeats from its seventh frame
		frame(st, 0);
		Game.press(DOWN, true);
		// Six frames with DOWN held move only one line, lh. The seventh, below, moves a second,
		// giving 2 * lh.
		for (int i = 0; i < 6; i++) {
			Game.nextFrame();
			st.update();
		}
		assertEquals(lh, offset(st));
		Game.nextFrame();
		st.update();
		assertEquals(2 * lh, offset(st));
		Game.press(DOWN, false);

		// dragging the pointer up moves the text up with it
		Game.pointerY = 100;
		Game.press(POINTER, true);
		Game.nextFrame();
		st.update();
		// While the pointer is held, moving pointerY up by lh between frames scrolls one line,
		// from 2 * lh to 3 * lh.
		Game.pointerY = 100 - lh;
		Game.nextFrame();
		st.update();
		Game.press(POINTER, false);
		assertEquals(3 * lh, offset(st));

		// page down clamps at the end, then reports it
		assertFalse(frame(st, FIRE));
		assertFalse(frame(st, FIRE));
		assertEquals(7 * lh, offset(st));
		assertTrue(frame(st, FIRE));
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void pagedModeTurnsPagesToTheEnd() throws Exception {
		// Mode 1 with seven lines: DOWN does nothing, while FIRE and the pointer each turn a page,
		// 0 to 3 * lh to 6 * lh. FIRE on the last page returns true.
		final ScrollText st = new ScrollText(1, 60, 3 * lh, WHITE, BLACK, BLACK, 0);
		st.setText("0|1|2|3|4|5|6");
		frame(st, DOWN);
		assertEquals(0, offset(st));
		assertFalse(frame(st, FIRE));
		assertFalse(frame(st, POINTER));
		assertEquals(6 * lh, offset(st));
		assertTrue(frame(st, FIRE));
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void autoModeScrollsItselfAndStartsOver() throws Exception {
		final ScrollText st = new ScrollText(2, 60, 2 * lh, WHITE, BLACK, BLACK, 0);
		st.setText("0|1");
		// Mode 2 starts one view height, 2 * lh, before the text, and keys and the pointer leave
		// its course unchanged.
		assertEquals(-2 * lh, offset(st));
		frame(st, 0);
		frame(st, DOWN);
		assertEquals(-2 * lh + 5, offset(st));
		frame(st, UP);
		frame(st, POINTER);
		assertEquals(-2 * lh + 5, offset(st));
		int frames = 1;
		while (!frame(st, 0)) {
			frames++;
		}
		// Counting the frame that returns true, the loop runs 4 * lh - 5 frames, and the offset is
		// back at its start of -2 * lh.
		assertEquals(4 * lh - 5, frames);
		assertEquals(-2 * lh, offset(st));
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	private static boolean frame(final ScrollText st, final int keys) {
		// The bits count as pressed and held for this frame only: the release clears keysDown, and
		// nextFrame has already cleared keysHit.
		Game.press(keys, true);
		Game.nextFrame();
		Game.press(keys, false);
		return st.update();
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	private static int offset(final ScrollText st) throws Exception {
		// scrollOffset is private, so reflection reads it without changing ScrollText.
		final Field field = ScrollText.class.getDeclaredField("scrollOffset");
		field.setAccessible(true);
		return field.getInt(st);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	private static int count(final Image image, final int x, final int y, final int w, final int h, final int rgb) {
		// Counts the pixels in the rectangle whose RGB equals rgb.
		int n = 0;
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				n += (TestScreen.rgb(image, i, j) == rgb) ? 1 : 0;
			}
		}
		return n;
	} // ***endmethod

} // ***endclass
