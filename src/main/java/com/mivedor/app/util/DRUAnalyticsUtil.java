/*
 * Builds analytics event names by prefixing a search query with "search." or a menu tag with
 * "web-app.". Each name is only written to the log under the tag DRU, and only when the
 * application reports debugging.
 */
package com.mivedor.app.util;

import android.util.Log;

import com.mivedor.app.core.DRUApplication;

// ----------------------------------------------------------------------------
public class DRUAnalyticsUtil {

	public static void TrackSearch(String searchQuery) {
		String s = "search." + searchQuery;
		if (DRUApplication.isDebugging()) { Log.i("DRU", "Logging analytics: " + s); }
	}
	
	public static void TrackMenuItem(String menuTag) {
		
	    String s = "web-app." + menuTag;
		if (DRUApplication.isDebugging()) { Log.i("DRU", "Logging analytics: " + s); }
	}
	
}
// ----------------------------------------------------------------------------
