package nz.co.meldavia.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for using integers
 * 
 */
public class JSAIntegerUtil {
	
	/**
	 * @param value a String
	 * @return an Integer containing <em>value</em>, or null if
	 *         <em>value</em> is null
	 */
	public static Integer toIntegerOrNull(String value) {
		// Only null maps to null. Empty or non-numeric text throws NumberFormatException.
		return value == null ? null : Integer.parseInt(value);
	}
	
	/**
	 * @param value a String
	 * @return an Integer containing <em>value</em>, or null if
	 *         <em>value</em> is not an integer
	 */
	public static Integer toValidIntegerOrNull(String value) {
		// Null, non-numeric text and out-of-range values such as "2147483648" all give null.
		Integer result = null;
		
		if (value != null) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// fall-through
			}
		}
		
		return result;
	}
	
	/**
	 * @param ints an int array
	 * @return an ArrayList containing all of the Integers in <em>ints</em>
	 */
	public static List<Integer> toArrayList(int[] ints) {
		List<Integer> list = null;
		
		// A null array gives null, and an empty array gives an empty list. Each element is boxed.
		if (ints == null) {
			list = null;
		} else {
			list = new ArrayList<Integer>();
			
			for (int i : ints) {
				list.add(i);
			}
		}
		
		return list;
	}
	
	/**
	 * Compares two sort-worthy numbers.
	 * 
	 * @param a the first int.
	 * @param b the second int.
	 * @return -1 if <em>a</em> is less than <em>b</em>, 1 if <em>a</em> is
	 *         greater than <em>b</em>, or 0 if <em>a</em> is equal to
	 *         <em>b</em>.
	 */
	public static int compareTo(int a, int b) {
		// Returns exactly -1, 0 or 1 rather than a - b. Subtraction overflows: Integer.MIN_VALUE -
		// 1 wraps to Integer.MAX_VALUE and would report the wrong order.
		return a < b ? -1 : a == b ? 0 : 1;
	}
	
	/**
	 * Compares two sort-worthy numbers.
	 * 
	 * @param a the first short.
	 * @param b the second short.
	 * @return -1 if <em>a</em> is less than <em>b</em>, 1 if <em>a</em> is
	 *         greater than <em>b</em>, or 0 if <em>a</em> is equal to
	 *         <em>b</em>.
	 */
	public static int compareTo(short a, short b) {
		return a < b ? -1 : a == b ? 0 : 1;
	}
	
	/**
	 * Compares two sort-worthy numbers.
	 * 
	 * @param a the first long.
	 * @param b the second long.
	 * @return -1 if <em>a</em> is less than <em>b</em>, 1 if <em>a</em> is
	 *         greater than <em>b</em>, or 0 if <em>a</em> is equal to
	 *         <em>b</em>.
	 */
	public static int compareTo(long a, long b) {
		return a < b ? -1 : a == b ? 0 : 1;
	}
	
	/**
	 * @param type a Class.
	 * @return true if <em>type</em> is an integer or floating-point type,
	 *         false otherwise.
	 * 
	 * @see #isInteger(Class)
	 * @see #isFloatingPoint(Class)
	 */
	public static boolean isNumber(Class<?> type) {
		return isInteger(type) || isFloatingPoint(type);
	}
	
	/**
	 * @param type a Class.
	 * @return true if <em>type</em> is an integer type, false otherwise.
	 */
	public static boolean isInteger(Class<?> type) {
		// Byte and Character do not count. Boxed and primitive classes are both accepted, and a
		// null type throws NullPointerException.
		return type.equals(Integer.class)
				|| type.equals(Integer.TYPE)
				|| type.equals(Short.class)
				|| type.equals(Short.TYPE)
				|| type.equals(Long.class)
				|| type.equals(Long.TYPE);
	}
	
	/**
	 * @param type a Class.
	 * @return true if <em>type</em> is an floating-point type, false otherwise.
	 */
	public static boolean isFloatingPoint(Class<?> type) {
		return type.equals(Float.class)
				|| type.equals(Float.TYPE)
				|| type.equals(Double.class)
				|| type.equals(Double.TYPE);
	}
	
}
