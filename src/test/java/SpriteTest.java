/*
 * Checks Sprite against type 0's sheet and frame data: loading, animation timing, frame bounds
 * under mirroring, painting, movement, and the array helper insertAt. Sprite.paint reads
 * Game.images by sprite type, so start puts the sheet at index 0. TileMap.cameraY is static and
 * shared, so the paint test sets it back once it has used it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

	private static final int BODY = 0x3050D0;
	private static final int HEAD = 0xF0C090;

	// ---------------------------------------------------------------------------------------------
	@BeforeClass
	public static void start() throws Exception {
		TestScreen.start();
		// Index 0 because the player is type 0 and Sprite.paint reads Game.images[type].
		Game.images = new Image[] { Image.createImage("/player.png") };
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void createLoadsTheFramesAndAnimates() {
		// The last argument is kept as kind. frameCounts shows sequence 0 with one frame and
		// sequence 1 with two.
		final Sprite player = Sprite.create(0, 30, 40, (byte) 2);
		assertArrayEquals(new byte[] { 1, 2 }, player.frameCounts);
		assertArrayEquals(new int[] { 0 }, player.frameSlots);
		assertEquals(2, player.frameParts[0].length / 4);
		assertEquals(2, player.kind);

		// walking: two frames of delay 3, so each shows for four calls
		player.setSequence(1, 0);
		// frameSlots gives the slots of the current sequence, here slots 1 and 2 for walking.
		assertArrayEquals(new int[] { 1, 2 }, player.frameSlots);
		for (int i = 0; i < 4; i++) {
			player.cycleFrame();
		}
		assertEquals(1, player.frame);
		for (int i = 0; i < 4; i++) {
			player.cycleFrame();
		}
		assertEquals(0, player.frame);

		// stepFrame stops on the last frame and then reports it
		for (int i = 0; i < 4; i++) {
			assertFalse(player.stepFrame());
		}
		assertEquals(1, player.frame);
		// After four steps onto frame 1, three more hold it there, and the fourth reports the end
		// without wrapping to 0.
		for (int i = 0; i < 3; i++) {
			assertFalse(player.stepFrame());
		}
		assertTrue(player.stepFrame());
		assertEquals(1, player.frame);

		player.animPaused = 1;
		player.setSequence(1, 0);
		for (int i = 0; i < 8; i++) {
			player.cycleFrame();
		}
		assertEquals(0, player.frame);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void framesGiveTheirBoundsMirrored() {
		final Sprite player = Sprite.create(0, 0, 0, (byte) 0);
		// box 1 the whole figure, box 2 (any other rotation) the head
		player.setFrame(0, false, false);
		// Box 1 spans x -8 to 8 and y -24 to 0 around the anchor; the head spans x -2 to 6.
		assertEquals(-8, player.getMinX(1));
		assertEquals(16, player.getWidth(1));
		assertEquals(-24, player.getMinY(1));
		assertEquals(24, player.getHeight(1));
		assertEquals(-2, player.getMinX(0));
		assertEquals(8, player.getWidth(0));
		player.setFrame(0, true, false);
		// Mirroring maps x to -x, so the head's -2 to 6 becomes -6 to 2.
		assertEquals(-6, player.getMinX(0));
		assertEquals(8, player.getWidth(0));
		player.setFrame(0, false, true);
		// Flipped vertically, the head at y -24 to -16 becomes 16 to 24.
		assertEquals(16, player.getMinY(0));
		assertEquals(8, player.getHeight(0));
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void paintsItsPartsFlippedAndMoves() {
		final Sprite player = Sprite.create(0, 30, 40, (byte) 0);
		Image image = Image.createImage(60, 60);
		player.paint(image.getGraphics(), 0);
		// Anchored at (30, 40), a body pixel sits just left of and above the anchor, and the head
		// at x 35 with background at x 25.
		assertEquals(BODY, TestScreen.rgb(image, 23, 39));
		assertEquals(HEAD, TestScreen.rgb(image, 35, 17));
		assertEquals(0xFFFFFF, TestScreen.rgb(image, 25, 17));

		// mirrored, the head sits on the other side of the anchor
		player.toggleFlip(1);
		assertEquals(1, player.flipBits);
		image = Image.createImage(60, 60);
		player.paint(image.getGraphics(), 0);
		assertEquals(HEAD, TestScreen.rgb(image, 25, 17));
		assertEquals(0xFFFFFF, TestScreen.rgb(image, 35, 17));

		// upside down below the anchor, shifted by the camera
		player.toggleFlip(2);
		// Painting subtracts cameraY, so the body pixel at map y 55 is drawn at 45.
		TileMap.cameraY = 10;
		image = Image.createImage(60, 60);
		player.paint(image.getGraphics(), 0);
		assertEquals(BODY, TestScreen.rgb(image, 30, 40 + 15 - 10));
		TileMap.cameraY = 0;

		// translate adds (5, -5) to (30, 40), giving (35, 35). move then adds the speeds (-2, 3),
		// giving (33, 38).
		player.translate(5, -5);
		assertEquals(35, player.posX);
		player.speedX = -2;
		player.speedY = 3;
		player.move();
		assertEquals(33, player.posX);
		assertEquals(38, player.posY);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void insertAtGrowsAndShrinks() {
		final Sprite a = new Sprite();
		final Sprite b = new Sprite();
		final Sprite c = new Sprite();
		// A positive count opens that many null slots at the index, and a negative count removes
		// that many slots from there.
		assertArrayEquals(new Sprite[] { a, null, null, b, c }, Sprite.insertAt(new Sprite[] { a, b, c }, 1, 2));
		assertArrayEquals(new Sprite[] { a, c }, Sprite.insertAt(new Sprite[] { a, b, c }, 1, -1));
	} // ***endmethod

} // ***endclass
