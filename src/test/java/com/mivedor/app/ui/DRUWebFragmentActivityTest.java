/*
 * Drives the web activity under Robolectric by starting it with a DRUWebPage extra, then calling
 * the WebViewClient and WebChromeClient callbacks by hand. Each test fakes page starts, finishes,
 * progress, load errors and request interception instead of loading anything real. open sets the
 * shared activity and web view fields, so it must run before fragment or any shadow lookup on
 * them. The tests cover the loaded URL, the progress bar, the offline cache and dialog, resource
 * caching through a local HTTP server, outside links, the sign-in cookie and back navigation.
 */
package com.mivedor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivedor.app.AppTestBase;
import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.ui.web.DRUWebFragment;
import com.mivedor.app.ui.web.DRUWebPage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class DRUWebFragmentActivityTest extends AppTestBase {

	/**
	 * App page address used both as the page to open and as the URL passed to the client
	 * callbacks, so cached HTML is stored and looked up under one key.
	 */
	private static final String RECORDS = "https://www.drugs.com/mednotes/";

	private DRUWebFragmentActivity mActivity;
	private WebView mWebView;

	/**
	 * Builds and sets up the activity with the page under the "WEB_PAGE" extra, finds its web view
	 * and returns the client installed on it; each call replaces mActivity and mWebView, so later
	 * asserts see only the last opened activity.
	 */
	private WebViewClient open(DRUWebPage page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DRUWebFragmentActivity.class).putExtra("WEB_PAGE", page);
		mActivity = Robolectric.buildActivity(DRUWebFragmentActivity.class, intent).setup().get();
		mWebView = (WebView) mActivity.findViewById(R.id.webview);
		return shadowOf(mWebView).getWebViewClient();
	}

	/**
	 * Casts whatever sits in the R.id.fragment container, so it is only valid after open.
	 */
	private DRUWebFragment fragment() {
		return (DRUWebFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	@Test
	public void loadsThePageOrTheSearchForItsNameAndShowsProgress() {
		open(new DRUWebPage(R.string.dosage, R.string.dosage_url, R.drawable.dosage));
		assertEquals(mActivity.getString(R.string.dosage_url), shadowOf(mWebView).getLastLoadedUrl());

		View progress = mActivity.findViewById(R.id.progressbar);
		// Any progress below 100 keeps the bar visible; 100 hides it with GONE, not INVISIBLE.
		shadowOf(mWebView).getWebChromeClient().onProgressChanged(mWebView, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(mWebView).getWebChromeClient().onProgressChanged(mWebView, 100);
		assertEquals(View.GONE, progress.getVisibility());

		// A page built from a name and a null URL loads a search URL instead, with the name's
		// space encoded as a plus sign.
		open(new DRUWebPage("aspirin tablets", null));
		assertEquals("http://www.drugs.com/search.php?searchterm=aspirin+tablets&appsrc=DCUBERA", shadowOf(mWebView).getLastLoadedUrl());
	}

	@Test
	public void appPagesAreCachedThroughTheJavascriptHookAndShownOnALoadError() {
		WebViewClient client = open(new DRUWebPage(RECORDS));
		// Fakes a full load, then hands the fragment the page HTML as its JavaScript hook would,
		// keyed by the same URL.
		client.onPageStarted(mWebView, RECORDS, null);
		client.onPageFinished(mWebView, RECORDS);
		fragment().getHtmlJavascriptCallback("<html>records</html>", RECORDS);

		// A host lookup failure for that URL makes the fragment load the stored HTML with a base
		// URL and keep the web view visible.
		client.onReceivedError(mWebView, WebViewClient.ERROR_HOST_LOOKUP, "offline", RECORDS);
		assertEquals("<html>records</html>", shadowOf(mWebView).getLastLoadDataWithBaseURL().data);
		assertEquals(View.VISIBLE, mWebView.getVisibility());
	}

	@Test
	public void aPageThatNeverLoadsFallsBackAfterTheTimeOutAndWithoutCacheShowsTheOfflineDialog() {
		WebViewClient client = open(new DRUWebPage(R.string.dosage, R.string.dosage_url, R.drawable.dosage));
		// No finish follows this start, so only the fragment's timer can react: 19 seconds pass
		// with no dialog, and one more second, 20 in all, triggers the fallback.
		client.onPageStarted(mWebView, "https://www.drugs.com/dosage/", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("NO_NETWORK_DIALOG_TAG"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// With nothing cached for this page, the web view is hidden and the offline dialog is
		// added under its tag.
		assertEquals(View.INVISIBLE, mWebView.getVisibility());
		DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("NO_NETWORK_DIALOG_TAG");
		assertNotNull(dialog);

		// button3 is the platform id of a dialog's neutral button; clicking it and running the
		// queued work finishes the activity.
		dialog.getDialog().findViewById(android.R.id.button3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void medicationRecordResourcesAreDownloadedOnlineAndServedFromTheCacheOffline() throws Exception {
		// One-slot array so the server handler lambda, which runs on the server's thread, can hand
		// the received Cookie header back to the test.
		final String[] cookie = new String[1];
		// Port 0 lets the system pick a free port, which getAddress reads back when the URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mednotes/", exchange -> {
			cookie[0] = exchange.getRequestHeaders().getFirst("Cookie");
			byte[] body = "var records = 1;".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/mednotes/records.js";
			// The cookie is set for the resource URL so the test can check that the background
			// download forwards it.
			CookieManager.getInstance().setCookie(url, "session=7");
			WebViewClient client = open(new DRUWebPage(RECORDS));

			// Online, interception returns null so the web view fetches the resource itself, while
			// the fragment writes its own copy to the cache.
			assertNull(client.shouldInterceptRequest(mWebView, url));
			// The cache file name is the URL passed through Uri.encode, placed in the activity's
			// cache directory.
			final File cached = new File(mActivity.getCacheDir(), Uri.encode(url));
			// 16 is the byte length of "var records = 1;", the body the server sends, so the wait
			// ends only once the whole file is written.
			idleUntil(() -> cached.length() == 16);
			assertEquals("session=7", cookie[0]);

			goOffline();
			// Offline, the same request is answered from the cached file rather than passed
			// through.
			WebResourceResponse response = client.shouldInterceptRequest(mWebView, url);
			assertEquals("var records = 1;", read(response.getData()));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Reads the stream to its end in 256-byte chunks, closes it and decodes the bytes as UTF-8.
	 */
	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void anOutsideLinkOpensInTheBrowserAndNotBesideTheJavascriptHook() {
		WebViewClient client = open(new DRUWebPage(RECORDS));
		// Returning true marks the link as handled, so the outside address goes to a VIEW intent
		// and the web view's last load stays on the app page.
		assertTrue(client.shouldOverrideUrlLoading(mWebView, "https://www.example.org/news"));
		Intent browser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.org/news", browser.getDataString());
		assertEquals(RECORDS, shadowOf(mWebView).getLastLoadedUrl());
	}

	@Test
	public void theSignInCookieIsRecordedWhenAPageLoads() {
		open(new DRUWebPage(R.string.login_url, R.string.login_url, 0));
		// Setting the cookie alone changes nothing; the model reports signed in only after
		// progress reaches 100.
		CookieManager.getInstance().setCookie(mActivity.getString(R.string.login_url), "bb_userid=42");
		assertFalse(DRUApplication.getApplicationModel().isLoggedIn());

		shadowOf(mWebView).getWebChromeClient().onProgressChanged(mWebView, 100);
		assertTrue(DRUApplication.getApplicationModel().isLoggedIn());
	}

	@Test
	public void backWalksThePageHistoryThenLeaves() {
		open(new DRUWebPage(R.string.drugs_a_z, R.string.drugs_a_z_url, R.drawable.drugsaz));
		// Two history entries give the web view exactly one step back.
		shadowOf(mWebView).pushEntryToHistory(mActivity.getString(R.string.drugs_a_z_url));
		shadowOf(mWebView).pushEntryToHistory("https://www.drugs.com/ibuprofen.html");

		// The first back press goes back inside the web view instead of finishing.
		mActivity.onBackPressed();
		assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
		assertFalse(mActivity.isFinishing());

		// The second press finds no earlier entry, so goBack stays at one call and the activity
		// finishes.
		mActivity.onBackPressed();
		assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
		assertTrue(mActivity.isFinishing());
	}
}
