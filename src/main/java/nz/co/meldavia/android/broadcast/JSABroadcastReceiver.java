package nz.co.meldavia.android.broadcast;

import android.content.Intent;

/**
 * Receives the broadcasts that a {@link JSABroadcastHandler} handles.
 */
public interface JSABroadcastReceiver {

	/**
	 * @param action the broadcast action
	 * @param intent the broadcast intent, may be null for handlers that fire up front
	 */
	public void onReceiveBroadcast(String action, Intent intent);
}
