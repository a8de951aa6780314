/*
 * Checks that ImageBank keeps images at the index they were added at and reports their sizes. It
 * also checks that the bank draws an image whole, scaled or in part, and that clear empties it.
 * Pixels are read back from a 20 x 20 mutable image, which starts white.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageBankTest {

	// ---------------------------------------------------------------------------------------------
	@BeforeClass
	public static void start() {
		TestScreen.start();
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void holdsMeasuresAndDrawsImages() {
		final ImageBank bank = new ImageBank();
		bank.add(Image.createImage(3, 5));
		// a 2 x 2 image: red, green / blue, white
		bank.add(Image.createRGBImage(new int[] { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF }, 2, 2, false));
		assertEquals(3, bank.getImageWidth(0));
		assertEquals(5, bank.getImageHeight(0));
		assertEquals(2, bank.getImageWidth(1));

		final Image screen = Image.createImage(20, 20);
		// Drawn with its top-left at (10, 10), the red pixel lands there and the blue one just
		// below.
		bank.drawImage(screen.getGraphics(), 1, 10, 10);
		assertEquals(0xFF0000, TestScreen.rgb(screen, 10, 10));
		assertEquals(0x0000FF, TestScreen.rgb(screen, 10, 11));

		// scaled to width 4, the height in proportion
		bank.drawImageSized(screen.getGraphics(), 1, 0, 0, 4);
		// At width 4 the 2 x 2 image becomes 4 x 4, each source pixel a 2 x 2 block: (1,1) red,
		// (2,1) green, (3,3) white.
		assertEquals(0xFF0000, TestScreen.rgb(screen, 1, 1));
		assertEquals(0x00FF00, TestScreen.rgb(screen, 2, 1));
		assertEquals(0xFFFFFF, TestScreen.rgb(screen, 3, 3));

		// one pixel of it, the source's bottom-left
		bank.drawImageRegion(screen.getGraphics(), 1, 15, 0, 0, 1, 1, 1);
		// The region at source (0, 1), size 1 x 1, is the blue pixel; (16, 0) beside it stays
		// white.
		assertEquals(0x0000FF, TestScreen.rgb(screen, 15, 0));
		assertEquals(0xFFFFFF, TestScreen.rgb(screen, 16, 0));

		bank.clear();
		try {
			// After clear, index 0 no longer exists and the lookup throws.
			bank.getImageWidth(0);
			fail();
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	} // ***endmethod

} // ***endclass
