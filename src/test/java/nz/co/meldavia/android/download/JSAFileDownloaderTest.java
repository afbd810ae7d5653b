/*
 * Runs the file downloader against a local HTTP server that serves one small HTML page on a free
 * port and records the Cookie header it receives. startServer and stopServer bracket each test, so
 * mUrl always points at a live server, and every download targets the same cache file. The tests
 * check the written body and forwarded headers, a stop issued from a listener, and a refused
 * content type.
 */
package nz.co.meldavia.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import nz.co.meldavia.android.event.JSAOnEventListener;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSAFileDownloaderTest {

	private HttpServer mServer;
	/**
	 * volatile because the server handler writes it on the server's thread and the test reads it
	 * afterwards.
	 */
	private volatile String mReceivedCookie;
	private String mUrl;
	private final File mTarget = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");

	@Before
	public void startServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/page", exchange -> {
			mReceivedCookie = exchange.getRequestHeaders().getFirst("Cookie");
			byte[] body = "<html>page</html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		mServer.start();
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/page";
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	@Test
	public void writesTheFileAndSendsTheRequestHeaders() throws Exception {
		List<Header> headers = Collections.singletonList((Header) new BasicHeader("Cookie", "session=1"));

		// The Cookie header given here reaches the server unchanged, and the body lands in the
		// target file.
		assertTrue(new JSAFileDownloader().download(mUrl, mTarget, null, headers));

		assertEquals("session=1", mReceivedCookie);
		assertEquals("<html>page</html>", new String(Files.readAllBytes(mTarget.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aStopEndsOnlyTheDownloadItWasAskedOf() throws Exception {
		final JSAFileDownloader downloader = new JSAFileDownloader();
		// The listener stops the downloader at the first event it receives, so the download
		// returns false and ends in the stopped-on-request state.
		JSAOnEventListener<JSAFileDownloader.DownloadEvent> stopAtStart = event -> downloader.stop();
		downloader.registerListener(stopAtStart);
		assertFalse(downloader.download(mUrl, mTarget));
		assertEquals(JSAFileDownloader.State.STOPPED_ON_REQUEST, downloader.getCurrentState());

		// Once the listener is removed, the same instance downloads normally, so the earlier stop
		// does not carry over to the next call.
		downloader.unregisterListener(stopAtStart);
		assertTrue(downloader.download(mUrl, mTarget));
		assertEquals("<html>page</html>", new String(Files.readAllBytes(mTarget.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void refusedContentTypeLeavesNoFile() throws Exception {
		JSAFileDownloader downloader = new JSAFileDownloader();
		// Only image/ is permitted, so the server's text/html is refused; with a part file in use,
		// the refusal must still leave no target file.
		downloader.setPermittedContentTypes(new String[] {"image/"});
		downloader.setUsePartFile(true);
		try {
			downloader.download(mUrl, mTarget);
			fail();
		} catch (JSAFileDownloader.InvalidContentTypeException e) {
			// The exception carries the refused type taken from the response.
			assertEquals("text/html", e.getContentType());
		}
		assertFalse(mTarget.exists());
		assertEquals(JSAFileDownloader.State.STOPPED_ON_EXCEPTION, downloader.getCurrentState());
	}
}
