import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {

	private static TileMap map;

	// ---------------------------------------------------------------------------------------------
	@BeforeClass
	public static void start() throws Exception {
		TestScreen.start();
		Game.images = new Image[] { Image.createImage("/player.png") };
		map = new TileMap(0, Image.createImage("/tiles.png"));
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Before
	public void resetCamera() {
		TileMap.cameraX = 0;
		TileMap.cameraY = 0;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void loadsTheMapAndDrawsItWithTransforms() {
		// 24 x 20 cells of 16 px, blocked all round
		assertEquals(20, map.tileIds.length);
		assertEquals(24, map.tileIds[0].length);
		assertEquals(320, map.mapHeight);
		assertEquals(1, map.tileIds[0][5]);
		assertEquals(-1, map.tileFlags[19][5]);
		assertEquals(0, map.tileFlags[2][2]);

		// a tileset of two tiles: the first in four coloured quarters, the second yellow
		final int[] argb = new int[32 * 16];
		for (int i = 0; i < argb.length; i++) {
			final int x = i % 32;
			final int y = i / 32;
			argb[i] = (x >= 16) ? 0xFFFFFF00 : (y < 8) ? ((x < 8) ? 0xFFFF0000 : 0xFF00FF00) : ((x < 8) ? 0xFF0000FF : 0xFFFFFFFF);
		}
		final TileMap tiles = new TileMap(0, Image.createRGBImage(argb, 32, 16, true));
		final Image image = Image.createImage(96, 16);
		tiles.drawMap(image.getGraphics(), new int[][] { { 0, 512, 256, 768, -1, 1 } });
		// none, mirror, mirror with rot180 (upside down), rot180: the top-left quarter shows
		assertEquals(0xFF0000, TestScreen.rgb(image, 1, 1));
		assertEquals(0x00FF00, TestScreen.rgb(image, 17, 1));
		assertEquals(0x0000FF, TestScreen.rgb(image, 33, 1));
		assertEquals(0xFFFFFF, TestScreen.rgb(image, 49, 1));
		// the empty cell is passed over: drawing it would throw and end the row
		assertEquals(0xFFFF00, TestScreen.rgb(image, 81, 1));

		// the camera shifts the map: the wall column ends 8 px in
		TileMap.cameraX = 8;
		map.drawMap(image.getGraphics(), map.tileIds);
		assertEquals(0x777777, TestScreen.rgb(image, 7, 1));
		assertEquals(0x777777, TestScreen.rgb(image, 7, 20 - 8));
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void cameraFollowsTheTargetWithinTheMap() {
		map.setScrollMargin(40, 40, 40);
		// inside the margin the camera snaps, then clamps at 0
		map.updateCamera(20, 20, 20);
		assertEquals(0, TileMap.cameraX);
		map.updateCamera(300, 190, 20);
		assertEquals(300 - (176 - 40), TileMap.cameraX);
		assertEquals(190 - (208 - 40), TileMap.cameraY);
		// off-centre it closes in by half the frame rate, at least 4, and 2 px down
		TileMap.cameraX = 100;
		TileMap.cameraY = 50;
		map.updateCamera(100 + 88 + 5, 50 + 104 + 5, 20);
		assertEquals(110, TileMap.cameraX);
		assertEquals(52, TileMap.cameraY);
		map.updateCamera(110 + 88 - 5, 52 + 104, 6);
		assertEquals(106, TileMap.cameraX);
		assertEquals(52, TileMap.cameraY);
		// and stops at the map's far edges
		map.updateCamera(383, 319, 20);
		assertEquals(384 - 176, TileMap.cameraX);
		assertEquals(320 - 208, TileMap.cameraY);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void shakeSwingsTheCameraForItsTicks() {
		map.setScrollMargin(40, 40, 40);
		map.setShake(false, true, (byte) 3, (byte) 2);
		TileMap.cameraY = 50;
		// the target centred, only the shake moves the camera, its sign flipping each call
		map.updateCamera(88, 50 + 104, 20);
		assertEquals(47, TileMap.cameraY);
		TileMap.cameraY = 50;
		map.updateCamera(88, 50 + 104, 20);
		assertEquals(53, TileMap.cameraY);
		map.updateShake();
		map.updateShake();
		assertTrue(map.shaking);
		map.updateShake();
		assertFalse(map.shaking);
		assertEquals(0, map.shakeAmount);
		// only shakeY starts it
		map.setShake(true, false, (byte) 3, (byte) 2);
		TileMap.cameraY = 50;
		map.updateCamera(88, 50 + 104, 20);
		assertEquals(50, TileMap.cameraY);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void checksMovesAndAreas() {
		final Sprite npc = new Sprite();
		npc.typeIndex = 1;
		npc.setPosition(40, 40);
		npc.speedX = 3;
		npc.speedY = 3;
		assertEquals(0, map.checkCollision(npc, map.tileIds, map.tileFlags));
		npc.speedX = -30;
		npc.speedY = 0;
		assertEquals(1, map.checkCollision(npc, map.tileIds, map.tileFlags));
		npc.speedX = 0;
		npc.speedY = -30;
		assertEquals(2, map.checkCollision(npc, map.tileIds, map.tileFlags));
		// a move off the map is no hit
		npc.setPosition(370, 40);
		npc.speedX = 30;
		npc.speedY = 0;
		assertEquals(0, map.checkCollision(npc, map.tileIds, map.tileFlags));

		// the player hits walls only well inside the view: the pillar in column 15
		final Sprite player = new Sprite();
		player.setPosition(264, 104);
		player.speedX = -12;
		assertEquals(0, map.checkCollision(player, map.tileIds, map.tileFlags));
		TileMap.cameraX = 150;
		assertEquals(1, map.checkCollision(player, map.tileIds, map.tileFlags));

		// a clear area is the sprite's cell and its four neighbours all flagged -1, off the border
		final byte[][] flags = { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } };
		npc.setPosition(24, 24);
		assertTrue(map.isClearArea(npc, flags));
		flags[1][2] = 0;
		assertFalse(map.isClearArea(npc, flags));
		npc.setPosition(8, 24);
		assertFalse(map.isClearArea(npc, flags));
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void drawsFiguresByKindThenDepthOnTheirShadows() {
		final Sprite lower = Sprite.create(0, 50, 70, (byte) 0);
		final Sprite upper = Sprite.create(0, 50, 60, (byte) 0);
		final Image image = Image.createImage(100, 100);
		map.drawObjects(image.getGraphics(), new Sprite[][] { { lower }, { upper } });
		// the lower figure is drawn last, over the upper one's shadow
		assertEquals(0x3050D0, TestScreen.rgb(image, 50, 65));
		assertEquals(0x000000, TestScreen.rgb(image, 70, 75));
		// a higher kind is drawn after, whatever its depth
		upper.kind = 1;
		map.drawObjects(image.getGraphics(), new Sprite[][] { { lower, upper } });
		assertEquals(0x000000, TestScreen.rgb(image, 50, 65));
	} // ***endmethod

} // ***endclass
