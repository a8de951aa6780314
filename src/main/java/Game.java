import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that the host starts, and the static state that the engine reads: screen and view
 * size, the camera's start, the sprite images and the input, which moves on once a frame.
 */
public final class Game extends MIDlet implements Runnable {

	public static int          screenWidth;
	public static int          screenHeight;
	public static int          viewWidth;
	public static int          viewHeight;
	public static int          startCameraX      = 0;
	public static int          startCameraY      = 0;
	public static Image[]      images;
	public static int          pointerY;

	// Key bits: 0-9 the keys '0'-'9', 12 UP, 13 DOWN, 14 LEFT, 15 RIGHT, 16 FIRE, 17 and 18 the
	// left and right soft keys, 27 the pointer. Events change keysDown and keysHit; each frame
	// takes them over into held and pressed.
	private static int         keysDown;
	private static int         keysHit;
	private static int         held;
	private static int         pressed;

	TileMap                    map;
	Sprite                     player;
	volatile ScrollText        box;
	HttpFetcher                fetcher;
	private Sprite[][]         figures;
	private Canvas             canvas;
	private volatile Thread    loop;

	// ---------------------------------------------------------------------------------------------
	public static final boolean keyPressed(final int mask) {
		return (pressed & mask) != 0;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public static final boolean keyHeld(final int mask) {
		return (held & mask) != 0;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	static synchronized void press(final int bits, final boolean down) {
		// a press and release between two frames still counts once in keysHit
		if (down) {
			keysDown |= bits;
			keysHit |= bits;
		} else {
			keysDown &= ~bits;
		}
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	static synchronized void nextFrame() {
		held = keysDown;
		pressed = keysHit;
		keysHit = 0;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	protected void startApp() throws MIDletStateChangeException {
		if (canvas == null) {
			canvas = new Screen();
			canvas.setFullScreenMode(true);
			screenWidth = viewWidth = canvas.getWidth();
			screenHeight = viewHeight = canvas.getHeight();

			// sprite type 0's sheet at index 0, as Sprite.paint reads Game.images[typeIndex]
			final ImageBank bank = new ImageBank();
			try {
				bank.add(Image.createImage("/player.png"));
				bank.add(Image.createImage("/tiles.png"));
			} catch (IOException e) {
				throw new MIDletStateChangeException(e.toString());
			}
			images = bank.images;

			map = new TileMap(0, bank.images[1]);
			map.setScrollMargin(48, 48, 48);
			player = Sprite.create(0, 56, 56, (byte) 0);
			figures = new Sprite[][] { { player } };

			fetcher = new HttpFetcher();
			fetcher.fetch(getAppProperty("Text-URL"));
			Display.getDisplay(this).setCurrent(canvas);
		}
		loop = new Thread(this);
		loop.start();
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	protected void pauseApp() {
		loop = null;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	protected void destroyApp(final boolean unconditional) {
		loop = null;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	public void run() {
		// 20 frames a second, the rate that updateCamera is given
		while (loop == Thread.currentThread()) {
			final long start = System.currentTimeMillis();
			update();
			canvas.repaint();
			canvas.serviceRepaints();
			final long wait = 50 - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	private void update() {
		nextFrame();

		// Once the download ends, a box shows its text or a failure message.
		if (fetcher != null && fetcher.status >= 2) {
			// set up before it is shown, as paint may run meanwhile
			final ScrollText text = new ScrollText(0, screenWidth - 16, 64, 0xFFFFFFFF, 0xFF000000, 0xB0102040, 2);
			text.setText(fetcher.status == 2 ? fetcher.text : "Download failed.");
			box = text;
			fetcher = null;
		}

		if (box != null) {
			// the player stands still while the box is open
			if (box.update()) {
				box = null;
			}
		} else {
			// '6' or RIGHT, '4' or LEFT; '8' or DOWN, '2' or UP
			player.speedX = keyHeld(0x8040) ? 3 : keyHeld(0x4010) ? -3 : 0;
			player.speedY = keyHeld(0x2100) ? 3 : keyHeld(0x1004) ? -3 : 0;
			final byte hit = map.checkCollision(player, map.tileIds, map.tileFlags);
			if ((hit & 1) != 0) {
				player.speedX = 0;
			}
			if ((hit & 2) != 0) {
				player.speedY = 0;
			}

			// the art faces right; flipped, the player faces left
			if (player.speedX != 0 && (player.speedX < 0) != player.flipX) {
				player.toggleFlip(1);
			}
			final int sequence = (player.speedX != 0 || player.speedY != 0) ? 1 : 0;
			if (player.sequence != sequence) {
				player.setSequence(sequence, 0);
			}
			player.cycleFrame();
			player.move();
		}
		map.updateCamera(player.posX, player.posY, 20);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	private final class Screen extends Canvas {

		protected void paint(final Graphics g) {
			map.drawMap(g, map.tileIds);
			map.drawObjects(g, figures);
			if (box != null) {
				box.paintAt(g, 0, 0, screenWidth, screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
			}
		} // ***endmethod

		protected void keyPressed(final int keyCode) {
			press(keyBit(keyCode), true);
		} // ***endmethod

		protected void keyReleased(final int keyCode) {
			press(keyBit(keyCode), false);
		} // ***endmethod

		protected void pointerPressed(final int x, final int y) {
			pointerY = y;
			press(0x8000000, true);
		} // ***endmethod

		protected void pointerDragged(final int x, final int y) {
			pointerY = y;
		} // ***endmethod

		protected void pointerReleased(final int x, final int y) {
			pointerY = y;
			press(0x8000000, false);
		} // ***endmethod

		private int keyBit(final int keyCode) {
			if (keyCode >= '0' && keyCode <= '9') {
				return 1 << (keyCode - '0');
			}
			if (keyCode == -6) {
				return 1 << 17;
			}
			if (keyCode == -7) {
				return 1 << 18;
			}
			switch (getGameAction(keyCode)) {
				case UP:
					return 1 << 12;
				case DOWN:
					return 1 << 13;
				case LEFT:
					return 1 << 14;
				case RIGHT:
					return 1 << 15;
				case FIRE:
					return 1 << 16;
				default:
					return 0;
			}
		} // ***endmethod

	} // ***endclass

} // ***endclass
