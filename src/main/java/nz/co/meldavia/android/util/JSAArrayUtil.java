package nz.co.meldavia.android.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Utilities for arrays and lists
 * 
 */
public class JSAArrayUtil {

	/**
	 * Decides whether an item is kept by {@link JSAArrayUtil#filter(List, FilterFunction)}
	 */
	public interface FilterFunction<T> {
		public boolean filter(T item);
	}

	/**
	 * Decides whether an item is the one searched for
	 */
	public interface FindFunction<T> {
		public boolean matches(T item);
	}

	/**
	 * Decides whether an item is at the index searched for
	 */
	public interface IndexOfFunction<T> {
		public boolean matches(T item);
	}

	/**
	 * Maps an item to another value
	 */
	public interface MapFunction<T, R> {
		public R map(T item);
	}

	/**
	 * @param array an array, may be null
	 * @return a new modifiable list holding the array's items in order, empty for a null array
	 */
	public static <T> ArrayList<T> toArrayList(T[] array) {
		return (array == null) ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
	}

	/**
	 * @param list a list
	 * @param cls the component type of the returned array
	 * @return a new array holding the list's items in order
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(List<T> list, Class<T> cls) {
		return list.toArray((T[]) Array.newInstance(cls, list.size()));
	}

	/**
	 * @param items the items to join, each written with String.valueOf
	 * @param separator the text put between two items
	 * @return the joined text, empty for no items
	 */
	public static String join(Collection<?> items, String separator) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				builder.append(separator);
			}
			builder.append(String.valueOf(item));
			first = false;
		}
		return builder.toString();
	}

	/**
	 * @return true if the value is in the array
	 */
	public static boolean contains(int[] array, int value) {
		for (int item : array) {
			if (item == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param value the value to look for, compared with equals; may be null
	 * @param array the array to search
	 * @return the index of the first equal item, or -1 if there is none
	 */
	public static <T> int indexOf(T value, T[] array) {
		for (int i = 0; i < array.length; i++) {
			if (JSAObjectUtil.equals(value, array[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return a new list of the items that the function keeps, in array order
	 */
	public static <T> List<T> filter(T[] array, FilterFunction<T> function) {
		return filter(Arrays.asList(array), function);
	}

	/**
	 * @return a new list of the items that the function keeps, in list order
	 */
	public static <T> List<T> filter(List<T> list, FilterFunction<T> function) {
		List<T> result = new ArrayList<T>();
		for (T item : list) {
			if (function.filter(item)) {
				result.add(item);
			}
		}
		return result;
	}
}
