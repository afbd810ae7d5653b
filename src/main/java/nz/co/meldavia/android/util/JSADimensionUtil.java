package nz.co.meldavia.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Utilities for dimensions
 * 
 */
public class JSADimensionUtil {

	/**
	 * @return the width (A) and height (B) of the default display in pixels
	 */
	public static JSATuple<Integer, Integer> getDefaultDisplayDimensions(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return new JSATuple<Integer, Integer>(metrics.widthPixels, metrics.heightPixels);
	}
}
