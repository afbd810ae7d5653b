package nz.co.meldavia.android.util;

/**
 * Contains utilities to support Boolean values.
 *
 */
public class JSABooleanUtil {
	
	/**
	 * Determines if the given Class is a boolean type.
	 * This determines if the given class is a primitive boolean or a Boolean class.
	 * 
	 * @param clazz The Class to test.
	 * 
	 * @return true if the Class `clazz` is a boolean type otherwise false.
	 */
	public static boolean isBoolean(Class<?> clazz) {
		// Both the wrapper and the primitive class count. A null clazz throws
		// NullPointerException.
		return clazz.equals(Boolean.class) || clazz.equals(boolean.class);
	}

}
