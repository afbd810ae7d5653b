/*
 * Each nested class implements one of JSAArrayUtil's MapFunction, FilterFunction, FindFunction or
 * IndexOfFunction interfaces, with one method that handles a single item. The tuple and triple
 * extractors pull one position out of each element. The map-based classes look up a key fixed at
 * construction. The rest filter numbers or nulls, or convert between objects, strings and numbers.
 * No class keeps state beyond its constructor arguments, so one instance can be reused across
 * calls.
 */
package nz.co.meldavia.android.util;

import java.util.Map;

import nz.co.meldavia.android.tuple.JSATriple;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil.FilterFunction;
import nz.co.meldavia.android.util.JSAArrayUtil.FindFunction;
import nz.co.meldavia.android.util.JSAArrayUtil.IndexOfFunction;
import nz.co.meldavia.android.util.JSAArrayUtil.MapFunction;

/**
 * Common filter and map functions for use with {@link JSAArrayUtil}
 */
public class JSAFilterUtil {
	
	public static class ThirdTripleItemMapFunction<S, T, U> implements
			MapFunction<JSATriple<S, T, U>, U> {
		@Override
		public U map(JSATriple<S, T, U> item) {
			return item.getC();
		}
		
	}
	
	public static class SecondTripleItemMapFunction<S, T, U> implements
			MapFunction<JSATriple<S, T, U>, T> {
		@Override
		public T map(JSATriple<S, T, U> item) {
			return item.getB();
		}
		
	}
	
	public static class FirstTripleItemMapFunction<S, T, U> implements
			MapFunction<JSATriple<S, T, U>, S> {
		@Override
		public S map(JSATriple<S, T, U> item) {
			return item.getA();
		}
		
	}
	
	public static class SecondTupleItemMapFunction<S, T> implements
			MapFunction<JSATuple<S, T>, T> {
		@Override
		public T map(JSATuple<S, T> item) {
			return item.getB();
		}
		
	}
	
	public static class FirstTupleItemMapFunction<S, T> implements
			MapFunction<JSATuple<S, T>, S> {
		@Override
		public S map(JSATuple<S, T> item) {
			return item.getA();
		}
		
	}
	
	public static final class MapItemIndexOfFunction<S, T> implements
			IndexOfFunction<Map<S, T>> {
		private S mKey;
		private T mValue;
		
		public MapItemIndexOfFunction(S key, T value) {
			this.mKey = key;
			this.mValue = value;
		}
		
		@Override
		public boolean matches(Map<S, T> item) {
			// This matches a map whose value under mKey equals mValue. Every map checked must hold
			// a non-null value for that key, because the lookup result is dereferenced.
			return item.get(this.mKey).equals(this.mValue);
		}
		
	}
	
	public static final class MapItemFindFunction<S, T> implements
			FindFunction<Map<S, T>> {
		private S mKey;
		private T mValue;
		
		public MapItemFindFunction(S key, T value) {
			this.mKey = key;
			this.mValue = value;
		}
		
		@Override
		public boolean matches(Map<S, T> item) {
			// This is the same test as MapItemIndexOfFunction, so a missing key or a null value
			// likewise throws NullPointerException.
			return item.get(this.mKey).equals(this.mValue);
		}
		
	}
	
	public static final class MapItemMapFunction<S, T> implements
			MapFunction<Map<S, T>, T> {
		private S mKey;
		
		public MapItemMapFunction(S key) {
			this.mKey = key;
		}
		
		@Override
		public T map(Map<S, T> item) {
			// This returns null both for a missing key and for a key mapped to null, so the two
			// cases cannot be told apart.
			return item.get(this.mKey);
		}
		
	}
	
	public static class NonNegativeFilterFunction<T extends Number> implements
			FilterFunction<T> {
		@Override
		public boolean filter(T item) {
			// The comparison goes through doubleValue, so null and NaN are rejected while -0.0
			// passes. For example, -3 fails and 0 passes.
			return (item != null && item.doubleValue() >= 0);
		}
		
	}
	
	public static class NonNullFilterFunction<T> implements FilterFunction<T> {
		@Override
		public boolean filter(T item) {
			return item != null;
		}
		
	}
	
	public static final class ObjectToLogStringMapFunction<T> implements
			MapFunction<T, String> {
		@Override
		public String map(T item) {
			// Unlike ObjectToStringMapFunction, a null item becomes the text null instead of
			// throwing.
			return item == null ? "null" : item.toString();
		}
		
	}
	
	public static final class ObjectToStringMapFunction<T> implements
			MapFunction<T, String> {
		@Override
		public String map(T item) {
			// A null item throws NullPointerException here.
			return item.toString();
		}
		
	}
	
	public static final class StringToDoubleMapFunction implements
			MapFunction<String, Double> {
		@Override
		public Double map(String item) {
			// Text that cannot be parsed throws NumberFormatException, and null throws
			// NullPointerException. For example, "2.5" gives 2.5.
			return Double.parseDouble(item);
		}
		
	}
	
	public static final class StringToIntegerMapFunction implements
			MapFunction<String, Integer> {
		@Override
		public Integer map(String item) {
			// The text must be a whole decimal number within int range. For example, "42" gives
			// 42, while "4.2" or null throws NumberFormatException.
			return Integer.parseInt(item);
		}
		
	}
}
