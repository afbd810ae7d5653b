/*
 * Hosts a WebView for a DRUWebPage and keeps offline copies of visited pages in the app cache
 * directory. setWebPage derives a URL and loads it once onActivityCreated has configured
 * JavaScript, cookies and both clients. Each load records its URLs in mUrlAlias and schedules a
 * 20-second timeout; when the page finishes, injected script hands the page HTML to
 * getHtmlJavascriptCallback, which writes it to one cache file per recorded URL. On an error or
 * timeout, loadCache shows the cached copy or asks the host for an offline dialog. Resource URLs
 * matching the MEDNOTES pattern are downloaded to the same cache while online and served from it
 * while offline.
 */
package com.mivedor.app.ui.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.core.DRUConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.download.JSAFileDownloader;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class DRUWebFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {
	
	// Interface
	public static interface FragmentListener {
		/**
		 * Called from loadCache when no cached copy exists for the failing URL.
		 */
		public void showOfflineDialog();
	}
	
	// Views
	private WebView mWebView;
	private ProgressBar mProgressBar;
	
	// Variables
	private DRUWebPage mWebPage;
	/**
	 * Holds the URLs started since the last JavaScript callback. It is written on the UI thread
	 * and read on the JavaScript bridge thread, so every access locks the set itself.
	 */
	private Set<String> mUrlAlias = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Set by onPageFinished and read by the bridge-thread callback; it is null from the start of a
	 * load until that load finishes.
	 */
	private volatile String mFinishedUrl;
	
	// Listener
	private FragmentListener mFragmentListener;
	
	// States
	private boolean mViewsInitialised;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.web_fragment, container, false);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps mWebPage across configuration changes.
		super.setRetainInstance(true);
		
		// Paired with the unregister call in onDestroyView; onEvent does nothing with the events.
		DRUApplication.getApplicationModel().registerListener(this);
		
		mFragmentListener = (getActivity() instanceof FragmentListener) ? (FragmentListener) getActivity() : null;
        
		mWebView = (WebView) getView().findViewById(R.id.webview);
	    mProgressBar = (ProgressBar) getView().findViewById(R.id.progressbar);
	    
	    // Turn on JavaScript
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.getSettings().setBuiltInZoomControls(true);
	    
	    // Add our interface
	    mWebView.addJavascriptInterface(this, "HtmlJavascriptHook");
	    
	    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(DRUApplication.getContext());
	    CookieManager cookieManager = CookieManager.getInstance();
	    // An appsrc cookie for the site domain is set and synced before any page loads.
	    String setCookie = "appsrc=DCUBERA;"+ " Domain=.drugs.com; Path=/; expires=(315360000 )";
	    cookieManager.setCookie("http://www.drugs.com", setCookie);
	    
	    cookieSyncManager.sync();
	    
	    mWebView.setWebChromeClient(new WebChromeClient() {
	    	
	    	public void onProgressChanged(WebView view, int progress) {
	    		mProgressBar.setProgress(progress);
	    		if(DRUApplication.isDebugging()) Log.i("DRU", "Loading: " + progress);
	    		
	    		// The bar hides once a load reports 100 and reappears for the next load.
	    		mProgressBar.setVisibility((progress == 100) ? View.GONE : View.VISIBLE);
	    		
	    		// Runs only while the model reports no logged-in user, so a session cookie set by
	    		// the site is copied into the model once a page finishes.
	    		if(progress == 100 && DRUApplication.getApplicationModel().isLoggedIn() == false) {
	    			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mWebView.getContext());
	    			CookieManager cookieManager = CookieManager.getInstance();
	    			
	    			//only when a page is loaded and it has a cookie
	    			if (mWebView.getOriginalUrl()!=null && cookieManager.getCookie(mWebView.getOriginalUrl()) != null) {
	    				if(DRUApplication.isDebugging()) Log.i("DRU", "Cookie received for: " + mWebView.getOriginalUrl());
	    				//request to set cookie to loaded webpage
	    				cookieManager.setCookie(mWebView.getOriginalUrl(), cookieManager.getCookie(mWebView.getOriginalUrl()));
	    				//now replace our cached cookie if present
	    				if (cookieManager.getCookie(mWebView.getOriginalUrl()).contains("bb_userid"))
	    					DRUApplication.getApplicationModel().setCookie(cookieManager.getCookie(mWebView.getOriginalUrl()));
		    			cookieSyncManager.sync();
	    			}
	    		}
	        }
	    });
	    
	    mWebView.setWebViewClient(new WebViewClient() {
	    	
	    	// mLoadingUrl is both the cache key and the base URL that loadCache uses. It is the
	    	// started URL, or the failing URL after an error.
	    	private String mLoadingUrl;
	    	private boolean mLoaded;
	    	// Set by onReceivedError so that onPageFinished neither marks the page loaded nor
	    	// caches it.
	    	private boolean mFailed;
	    	
	    	private JSAFileDownloader mDownloader = new JSAFileDownloader();
	    	
	    	private Runnable mTimeoutFallback = new Runnable() {
				
				@Override
				public void run() {
					// The fallback acts only when no page has finished since the last start: it
					// stops the load and shows the cached copy.
					if(mLoaded == false) {
						if(DRUApplication.isDebugging()) Log.i(DRUWebFragment.class.getName(), "Loading from cache\u2026");
						mWebView.stopLoading();
						loadCache(mWebView);
					}
				}
			};
			
	    	// A page that has not finished within 20000 ms falls back to the cache.
	    	private static final long TIMEOUT_IN_MILLIS = 20000L;//20 secs
	    	
	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		
	    		mFailed = false;
	    		mLoaded = false;
	    		// Clearing this makes isAppPageUrl(mFinishedUrl) false, so a callback arriving
	    		// mid-load writes nothing.
	    		mFinishedUrl = null;
	    		
	    		synchronized (mUrlAlias) {
	    			// URLs accumulate until the callback clears them. For example, if A and then B
	    			// start before B finishes, B's HTML is cached under both A and B.
	    			mUrlAlias.add(url);
				}
	    		
	    		mLoadingUrl = url;
	    		// The pending timeout is removed before a new one is posted, so only one fallback
	    		// is outstanding per load.
	    		view.removeCallbacks(mTimeoutFallback);
	    		view.postDelayed(mTimeoutFallback, TIMEOUT_IN_MILLIS);
	    		
	    		super.onPageStarted(view, url, favicon);
	    	}
	    	
	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		
				if (mFailed == false) {
		    		mLoaded = true;
		    		mFinishedUrl = url;
		    		// The script passes the root element's outerHTML and document.URL through the
		    		// bridge; the callback then runs off the UI thread.
		    		view.loadUrl("javascript:window.HtmlJavascriptHook.getHtmlJavascriptCallback(" +
		    				"document.getElementsByTagName('html')[0].outerHTML, document.URL);");
				}
	    		
	    	}
	    	
	    	@Override
	    	public void onReceivedError(WebView view, int errorCode, String description, String urlStr) {
	    		mFailed = true;
	    		// Cancels the timeout so that loadCache does not run a second time for the same
	    		// failure.
	    		view.removeCallbacks(mTimeoutFallback);
	    		mLoadingUrl = urlStr;
	    		loadCache(view);
	    	}
	    	
	    	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    		
	    		WebResourceResponse response;
	    		
	    		// Only URLs that match the MEDNOTES pattern and not its exclusion pattern touch
	    		// the cache; all others get the default handling.
	    		if(DRUConstants.MEDNOTES_URL_PATTERN.matcher(url).matches()
	    				&& DRUConstants.MEDNOTES_URL_EXCLUSION_PATTERN.matcher(url).matches() == false) {
	    			
	    			boolean connected = JSANetworkUtil.isNetworkConnected(DRUApplication.getContext());
		    		
		    		if(connected) {
		    			// On KitKat and later the download runs in the background; older devices
		    			// download before returning, which blocks this request. In both cases the
		    			// WebView still fetches the resource itself, so the cache is only written
		    			// here.
		    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    				// Run download in background on Android KitKat (but don't catch response)
			    			new AsyncTask<String, Void, Void>() {

								@Override
								protected Void doInBackground(String... paramsArray) {
									String fileUrl = paramsArray[0];
									downloadResourceToCache(fileUrl);
									return null;
								}
			    				
			    			}.execute(url);
			    			
			    			// Call super - we're online so should be OK to try direct connection
			    			response = super.shouldInterceptRequest(view, url);
		    			}
		    			else {
		    				// Run download synchronously on older devices (wait for result)
		    				downloadResourceToCache(url);
		    				response = super.shouldInterceptRequest(view, url);
		    			}
		    		}
		    		else {
		    			// When offline the cached file is served, and the default handling is used
		    			// if no file exists.
		    			response = loadResourceFromCache(url);
		    			if(response == null) response = super.shouldInterceptRequest(view, url);
		    		}
	    		}
	    		else {
	    			response = super.shouldInterceptRequest(view, url);
	    		}
	    		
	    		return response;
	    	}
	    	
	    	@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            Crashlytics.setString("url", url);
	            Uri uri = Uri.parse(url);
	            // Load the app's other pages explicitly, in dev mode every one; outside sites open in the
	            // browser, away from the JavaScript hook
	            if (!DRUApplication.isDev() && uri != null && uri.getHost() != null && uri.getHost().equals("www.drugs.com")) {
	                return false;
	            } else if (!DRUApplication.isDev() && uri != null && uri.getHost() != null && uri.getHost().equals("devserver2.example")) {
	                return false;
	            } else if (isAppPageUrl(url)) {
	                view.loadUrl(url);
	                return true;
	            } else {
	                startActivity(new Intent(Intent.ACTION_VIEW, uri));
	                return true;
	            }
	        }
	    	
	    	protected void loadCache(WebView view) {
	    		
	    		final String baseUrl = mLoadingUrl;
	    		
	    		//the cache folder may be cleared by system at any time
	    		File cacheRoot = DRUApplication.getContext().getCacheDir();
	    		// Uri.encode turns the whole URL into a single flat file name.
	    		// downloadResourceToCache, loadResourceFromCache and the JavaScript callback use
	    		// the same naming, so they share entries.
	    		File fileCache = new File(cacheRoot, Uri.encode(baseUrl));
	    		
	    		String data = fileCache.exists() ? JSAFileUtil.readFileNoException(fileCache) : null;
	    	 	
	    		// The original URL serves as both the base and the history URL, so relative links
	    		// inside the cached HTML resolve against the real page.
	    		if(data != null) view.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", mLoadingUrl);
	    		
	    		// Hide view when nothing loaded
	    		view.setVisibility((data == null) ? View.INVISIBLE : View.VISIBLE);
	    		
	    		// If there is no cache then show an offline mode message
	    		if(data == null && isAdded()) {
	    			// Checked against isAdded because the listener is the activity.
	    			mFragmentListener.showOfflineDialog();
	    		}
	    	}
	    	
	    	protected void downloadResourceToCache(String url) {
	    		
	    		File cacheRoot = DRUApplication.getContext().getCacheDir();
	    		File fileCache = new File(cacheRoot, Uri.encode(url));
	    		
	    		String cookie = CookieManager.getInstance().getCookie(url);
	    		// The WebView's cookie for the URL is forwarded so the download carries the same
	    		// session; the cookie may be null.
	    		List<Header> headers = Arrays.<Header>asList(new BasicHeader("Cookie", cookie));
	    		
	    		try {
					// A failed download is only printed, and any file already at that path is left
					// in place.
					mDownloader.download(url, fileCache, null, headers);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	private WebResourceResponse loadResourceFromCache(String url) {
	    		
	    		File cacheRoot = DRUApplication.getContext().getCacheDir();
	    		File cacheFile = new File(cacheRoot, Uri.encode(url));
	    		
	    		WebResourceResponse cacheResponse = null;
	    		
	    		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
	    		
   			 	if(fileExtension != null) {
   			 		// A URL with no extension, such as one ending in "/", is treated as html and
   			 		// so gets the text/html MIME type.
   			 		if(fileExtension.equals("")) fileExtension = "html";
   			 		
   			 		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
	   			 	
	   			 	try {
	   			 		// A missing file leaves cacheResponse null, and the caller then falls back
	   			 		// to the default handling.
	   			 		InputStream cacheInputStream = new FileInputStream(cacheFile);
	   			 		cacheResponse = new WebResourceResponse(mimeType, "UTF-8", cacheInputStream);
	   			 	}
	   			 	catch(FileNotFoundException e) {
	   			 		// Fail silently - Return with null that will notify intercept to do its normal function
	   			 	}
   			 	}
   			 	
   			 	return cacheResponse;
	    	}
	    });
	    
	    mViewsInitialised = true;

	    // A page set before the views were ready was skipped by updateWebView's guard, so it is
	    // loaded here.
	    if(mWebPage != null) {
	    	String url = getUrlForWebPage(mWebPage);
	    	updateWebView(url);
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mWebView.stopLoading();
		DRUApplication.getApplicationModel().unregisterListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(DRUApplication.isDebugging()) JSALogUtil.currentMethod();
	}
	
	private void updateWebView(String url) {
		// Loads requested before onActivityCreated are dropped here and retried from
		// onActivityCreated.
		if(!isAdded()) return;
		if(!mViewsInitialised) return;
		
		if(DRUApplication.isDebugging()) Log.i("DRU", "Loading Web Page: " + url);
		
		// The URL is null only when getUrlForWebPage failed to encode the name.
		if(url != null) mWebView.loadUrl(url);
	}
	
	@JavascriptInterface
	public void getHtmlJavascriptCallback(String html, String currentURL) {
		// Locking the set keeps onPageStarted from adding a new load's URL while this callback
		// writes and clears it.
		synchronized (mUrlAlias) {
			
			if (!isAdded() || !mViewsInitialised || isRemoving()) {
				return;
			}
			
			boolean connected = JSANetworkUtil.isNetworkConnected(getActivity());
			// HTML is written only when the device is online and both the finished URL and the
			// reported document URL are app pages. In every other case the recorded aliases are
			// discarded unwritten.
			if(connected && isAppPageUrl(mFinishedUrl) && isAppPageUrl(currentURL)) {
				mUrlAlias.add(currentURL);
				
				File cacheRoot = DRUApplication.getContext().getCacheDir();
				
				for(String url : mUrlAlias) {
					File fileCache = new File(cacheRoot, Uri.encode(url));
					JSAFileUtil.writeFileNoException(fileCache, html);
					// A URL ending in the mednotes root also gets a copy under the fixed
					// "#offline" URL, which is the suffix that onActivityBackPressed checks for.
					if(url.endsWith("www.drugs.com/mednotes/")) {
						fileCache = new File(cacheRoot, Uri.encode("https://www.drugs.com/mednotes/#offline"));
						JSAFileUtil.writeFileNoException(fileCache, html);
					}
				}
			}
	
			// Cleared on every path so that the next load records its own URLs from scratch.
			mUrlAlias.clear();
		}
	}

	/**
	 * Returns true for the site host, any of its subdomains and the two development hosts. A null
	 * URL or a URL with no host returns false.
	 */
	private static boolean isAppPageUrl(String url) {
		if(url == null) return false;
		String host = Uri.parse(url).getHost();
		if(host == null) return false;
		return host.equals("drugs.com") || host.endsWith(".drugs.com")
				|| host.equals("devserver.example") || host.equals("devserver2.example");
	}
	
	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
	}
	
	/**
	 * Returns false when the WebView has no history, so the activity handles Back itself. On an
	 * offline page, history is cleared and the page is reloaded from mWebPage instead of going
	 * back.
	 */
	public boolean onActivityBackPressed() {
		
		boolean canGoBack = mWebView.canGoBack();
		
		if(canGoBack == false) return false;
		else if(mWebView.getUrl().endsWith("offline")) {
			mWebView.clearHistory();
			String url = getUrlForWebPage(mWebPage);
			updateWebView(url);
		}
		else mWebView.goBack();
		
		return true;
	}
	
	public void setWebPage(DRUWebPage webPage) {
		// Setting a page equal to the current one does not trigger a reload.
		if(JSAObjectUtil.equals(mWebPage, webPage) == false) {
			mWebPage = webPage;
			String url = getUrlForWebPage(mWebPage);
			updateWebView(url);
		}
	}
	
	public DRUWebPage getWebPage() {
		return mWebPage;
	}
	
	/**
	 * An explicit url wins; otherwise a search URL is built from the name. For example, the name
	 * "a b" yields searchterm=a+b.
	 */
	private static String getUrlForWebPage(DRUWebPage webPage) {
		
		String result;
		
		try {
			// Create url to use if none is provided
			result = (webPage.url != null) ? webPage.url : (
				"http://" + (DRUApplication.isDev() ? "devserver.example" : "www.drugs.com") + "/search.php?searchterm=" + 
				URLEncoder.encode(webPage.name, "UTF-8") + "&appsrc=DCUBERA"
			);
		}
		catch(UnsupportedEncodingException e) {
			Log.e("DRU", e.toString());
			result = null;
		}
		
		return result;
	}

}
