/*
 * Starts the whole MIDlet in a headless emulator against a local HTTP server and follows one run
 * from download to on-screen box to player movement. The jad file supplies the Text-URL property
 * that Game.startApp hands to its fetcher. The test then polls the fields box and player, which
 * Game.update changes on its own loop thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

public class GameTest {

	// ---------------------------------------------------------------------------------------------
	@Test
	public void startsShowsTheServedTextAndWalks() throws Exception {
		// The '|' in the body is where ScrollText breaks lines, so the box should end up with two
		// lines.
		final HttpServer server = HttpFetcherTest.serve("Hello|from the server");
		final File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		final FileWriter out = new FileWriter(jad);
		// MIDlet-1 names the class Game for the emulator, and Text-URL points at /known, where
		// serve declares the body's length.
		out.write("MIDlet-1: Game, , Game\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
				+ "Text-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/known\n");
		out.close();
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "Game" });

		final Game game = (Game) MIDletBridge.getCurrentMIDlet();
		// Up to 100 waits of 50 ms, about 5 s, for update to see the finished download and publish
		// the box.
		for (int i = 0; i < 100 && game.box == null; i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(new String[] { "Hello", "from the server" }, game.box.lines);

		// FIRE pages down and, at the end, closes the box
		final DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
		final Canvas canvas = (Canvas) display.getCurrent();
		// Each press lasts 100 ms, about two 50 ms frames, so nextFrame sees it. Ten presses bound
		// the loop if the box never closes.
		for (int i = 0; i < 10 && game.box != null; i++) {
			press(display, canvas.getKeyCode(Canvas.FIRE), 100);
		}
		assertNull(game.box);

		final int x = game.player.posX;
		// Held for 300 ms, about six frames, with speedX at 3 px a frame while RIGHT is held.
		press(display, canvas.getKeyCode(Canvas.RIGHT), 300);
		assertTrue(game.player.posX > x);
		server.stop(0);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	private static void press(final DisplayAccess display, final int keyCode, final int millis) throws Exception {
		// The sleeps give the game thread time to take the press into held and pressed, and then
		// the release, before the next call.
		display.keyPressed(keyCode);
		Thread.sleep(millis);
		display.keyReleased(keyCode);
		Thread.sleep(100);
	} // ***endmethod

} // ***endclass
