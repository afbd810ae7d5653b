package nz.co.meldavia.android.util;

import java.lang.reflect.Method;

/**
 * Utilities for objects
 * 
 */
public class JSAObjectUtil {

	/**
	 * Null-safe equals: two nulls are equal, a null never equals a non-null.
	 */
	public static boolean equals(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * Calls the object's public clone method.
	 * 
	 * @return the clone, or null if the object has no public clone method or cloning fails
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Cloneable> T cloneNoException(T object) {
		try {
			Method clone = object.getClass().getMethod("clone");
			return (T) clone.invoke(object);
		} catch (Exception e) {
			return null;
		}
	}
}
