package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Utility functions for lists
 * 
 */
public class JSAListUtil {
	
	/**
	 * Sets the adapter to use for an AbsListView.<br/>
	 * Handles ListView and GridView.
	 * 
	 * @param list an AbsListView.
	 * @param adapter an Adapter.
	 */
	public static void setAdapter(AbsListView list, ListAdapter adapter) {
		// Any other AbsListView subclass is left unchanged without an error.
		if (list instanceof ListView) {
			((ListView) list).setAdapter(adapter);
		} else if (list instanceof GridView) {
			((GridView) list).setAdapter(adapter);
		}
	}
	
	/**
	 * Sets the default resource for the background of list rows based on the
	 * calling SDK version.<br/>
	 * In API level 11 and over this is
	 * {@link android.R.attr#listChoiceBackgroundIndicator}.<br/>
	 * In early SDKs this is @android:drawable/list_selector_background
	 * 
	 * @param context a Context.
	 * @param list a list row View.
	 */
	@SuppressLint("InlinedApi")
	public static void setDefaultListRowBackgroundResource(Context context,
			View list) {
		// sdk 11+ --> ?android:attr/listChoiceBackgroundIndicator
		// else --> @android:drawable/list_selector_background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Resolved against the context's current theme, and only the resolved resource id is
			// used. The version check keeps older platforms from resolving this attribute.
			list.setBackgroundResource(JSAResourceUtil.resolveThemeAttribute(
					context, android.R.attr.listChoiceBackgroundIndicator).resourceId);
		} else {
			// Fixed drawable used below API level 11.
			list.setBackgroundResource(android.R.drawable.list_selector_background);
		}
	}
	
}
