package nz.co.meldavia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utilities for the network state
 * 
 */
public class JSANetworkUtil {

	/**
	 * @return true if the active network is connected
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
