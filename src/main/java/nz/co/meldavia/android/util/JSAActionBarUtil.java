package nz.co.meldavia.android.util;

import android.content.Context;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

/**
 * Utilities for the action bar
 * 
 */
public class JSAActionBarUtil {

	/**
	 * Makes the action bar show its overflow menu even on devices with a menu key, by clearing
	 * the permanent menu key flag that ViewConfiguration caches. Where the flag can't be found
	 * nothing changes.
	 */
	public static void forceActionBarOverflow(Context context) {
		try {
			ViewConfiguration config = ViewConfiguration.get(context);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			JSALogUtil.w("could not force the action bar overflow", JSAActionBarUtil.class);
		}
	}
}
