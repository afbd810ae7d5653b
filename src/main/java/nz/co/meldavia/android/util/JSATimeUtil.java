package nz.co.meldavia.android.util;

import android.text.format.DateUtils;

/**
 * Utilities for times and durations
 * 
 */
public class JSATimeUtil {

	/**
	 * @param millis a duration in milliseconds
	 * @return the duration as hours, minutes, seconds and milliseconds, e.g. "1h 2m 3s 4ms";
	 *         leading zero units are left out
	 */
	public static String humanReadableDuration(long millis) {
		long hours = millis / DateUtils.HOUR_IN_MILLIS;
		long minutes = (millis / DateUtils.MINUTE_IN_MILLIS) % 60;
		long seconds = (millis / DateUtils.SECOND_IN_MILLIS) % 60;
		StringBuilder builder = new StringBuilder();
		if (hours != 0) {
			builder.append(hours).append("h ");
		}
		if (hours != 0 || minutes != 0) {
			builder.append(minutes).append("m ");
		}
		if (hours != 0 || minutes != 0 || seconds != 0) {
			builder.append(seconds).append("s ");
		}
		return builder.append(millis % DateUtils.SECOND_IN_MILLIS).append("ms").toString();
	}
}
