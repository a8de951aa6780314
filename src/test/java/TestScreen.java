/*
 * Boots MicroEmulator headless with the system class loader and sizes Game's screen and view to
 * 176 by 208, then reads single pixels back as RGB for test assertions.
 */
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Sets up MicroEmulator's device once per test JVM, and reads pixels back.
 */
final class TestScreen {

	static final int WIDTH  = 176;
	static final int HEIGHT = 208;

	// ---------------------------------------------------------------------------------------------
	static void start() {
		Headless.main(new String[] { "--appclassloader", "system" });
		Game.screenWidth = Game.viewWidth = WIDTH;
		Game.screenHeight = Game.viewHeight = HEIGHT;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	static int rgb(final Image image, final int x, final int y) {
		final int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Masking drops alpha, so opaque red 0xFFFF0000 compares as 0xFF0000.
		return pixel[0] & 0xFFFFFF;
	} // ***endmethod

} // ***endclass
