/*
 * Checks HttpFetcher against a local com.sun.net.httpserver server, with two downloads that should
 * succeed and three that should fail. The fetch helper starts a request and polls the status field
 * until it reaches 2 or more. The assertions read 2 as success, with data and text set, and 3 or 4
 * as failure, with data null. GameTest reuses serve to feed the running game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpFetcherTest {

	private static HttpServer server;

	// ---------------------------------------------------------------------------------------------
	@BeforeClass
	public static void start() throws Exception {
		TestScreen.start();
		// Spaces and a newline at both ends, plus a non-ASCII character, show that text is decoded
		// as UTF-8 and trimmed while data keeps the raw bytes.
		server = serve("  caf\u00e9\n|line  \n");
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@AfterClass
	public static void stop() {
		server.stop(0);
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	// Serves body at /known with its length, at /unknown chunked, at /cut one byte short of the length
	// it declares and at /missing as not found, on a free port of 127.0.0.1.
	static HttpServer serve(final String body) throws Exception {
		// Lengths count bytes, not chars: the body is 15 chars but 16 bytes, as é takes two.
		final byte[] bytes = body.getBytes("UTF-8");
		// Port 0 asks the system for a free port; the real one is read back through getAddress.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// In sendResponseHeaders a length of 0 means chunked, with no length declared. For
			// /cut, 17 is declared for the 16 bytes written, so the body ends early.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200,
					path.equals("/unknown") ? 0 : path.equals("/cut") ? bytes.length + 1 : bytes.length);
			final OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		return server;
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void downloadsBodiesOfKnownAndUnknownLength() throws Exception {
		for (String path : new String[] { "/known", "/unknown" }) {
			final HttpFetcher fetcher = fetch("http://127.0.0.1:" + server.getAddress().getPort() + path);
			assertEquals(2, fetcher.status);
			assertArrayEquals("  caf\u00e9\n|line  \n".getBytes("UTF-8"), fetcher.data);
			assertEquals("caf\u00e9\n|line", fetcher.text);
		}
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	@Test
	public void reportsAFailedConnectionAMissingPageAndACutBody() throws Exception {
		// Binding port 0 and closing the socket yields a port with nothing listening, so the first
		// URL's connection should fail.
		final ServerSocket socket = new ServerSocket(0);
		final int port = socket.getLocalPort();
		socket.close();
		final String known = "http://127.0.0.1:" + server.getAddress().getPort();
		for (String url : new String[] { "http://127.0.0.1:" + port + "/", known + "/missing", known + "/cut" }) {
			final HttpFetcher fetcher = fetch(url);
			// Either failure code passes, as the test does not fix which one each case gives.
			assertTrue(url, fetcher.status == 3 || fetcher.status == 4);
			assertNull(url, fetcher.data);
		}
	} // ***endmethod

	// ---------------------------------------------------------------------------------------------
	private static HttpFetcher fetch(final String url) throws Exception {
		final HttpFetcher fetcher = new HttpFetcher();
		fetcher.fetch(url);
		// After 100 polls of 50 ms the fetcher comes back whatever its status, and the caller's
		// assertions report it.
		for (int i = 0; i < 100 && fetcher.status < 2; i++) {
			Thread.sleep(50);
		}
		return fetcher;
	} // ***endmethod

} // ***endclass
