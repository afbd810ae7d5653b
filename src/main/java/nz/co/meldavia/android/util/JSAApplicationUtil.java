package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Utilities for the application
 * 
 */
public class JSAApplicationUtil {

	/**
	 * @return true if the application is built debuggable
	 */
	public static boolean isDebugBuild(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
