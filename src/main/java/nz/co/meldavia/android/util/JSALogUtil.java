package nz.co.meldavia.android.util;

import android.util.Log;

/**
 * Logging helpers. Messages are tagged with the simple names of the given classes, or with
 * "JSA" when no class is given.
 * 
 */
public class JSALogUtil {

	private static final String DEFAULT_TAG = "JSA";

	private static long sLastLogTime;

	public static void e(String message) {
		e(message, null);
	}

	public static void e(String message, Throwable throwable, Class<?>... classes) {
		Log.e(tag(classes), message, throwable);
	}

	public static void w(String message, Class<?>... classes) {
		Log.w(tag(classes), message);
	}

	public static void i(String message, Class<?>... classes) {
		Log.i(tag(classes), message);
	}

	public static void v(String message, Class<?>... classes) {
		Log.v(tag(classes), message);
	}

	/**
	 * Logs the milliseconds passed since the previous call.
	 */
	public static synchronized void logTime() {
		long now = System.currentTimeMillis();
		Log.v(DEFAULT_TAG, "time: " + now + " (+" + (sLastLogTime == 0 ? 0 : now - sLastLogTime) + " ms)");
		sLastLogTime = now;
	}

	/**
	 * Logs the name of the calling method.
	 */
	public static void currentMethod(Class<?>... classes) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// 0 is this method, 1 the caller
		String method = stack.length > 1 ? stack[1].getClassName() + "." + stack[1].getMethodName() : "unknown";
		Log.v(tag(classes), method);
	}

	private static String tag(Class<?>... classes) {
		if (classes == null || classes.length == 0) {
			return DEFAULT_TAG;
		}
		StringBuilder tag = new StringBuilder();
		for (Class<?> cls : classes) {
			if (tag.length() != 0) {
				tag.append('/');
			}
			tag.append(cls.getSimpleName());
		}
		return tag.toString();
	}
}
