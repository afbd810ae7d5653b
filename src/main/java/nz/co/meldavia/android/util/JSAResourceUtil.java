/*
 * Reads Android resources in several forms: custom XML array resources as lists of attribute maps,
 * tuples or triples; string and drawable resources found by name; raw resources and assets copied
 * into byte buffers; theme attributes; and floats stored as string resources. The tuple and triple
 * parsers call the private map-array parser with their own root tag name, then read the a, b and c
 * attributes from each item map. Lookups by name go through Resources.getIdentifier, and an id of
 * 0 means no match, so the result is null. The raw resource and asset readers swallow every
 * exception and also return null.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATriple;
import nz.co.meldavia.android.tuple.JSATuple;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class JSAResourceUtil {

	// constants
	public static final String RESOURCE_IDENTIFIER_TYPE_DRAWABLE = "drawable";
	public static final String RESOURCE_IDENTIFIER_TYPE_ID = "id";
	public static final String RESOURCE_IDENTIFIER_TYPE_STRING = "string";

	private static final String ITEM = "item";
	/**
	 * Attribute names read from each item map; an item without one of these attributes puts null
	 * in that slot, because Map.get returns null for an absent key.
	 */
	private static final String KEY_A = "a";
	private static final String KEY_B = "b";
	private static final String KEY_C = "c";
	private static final String NAME = "name";
	private static final String STRING_MAP_ARRAY = "string-map-array";
	private static final String STRING_TRIPLE_ARRAY = "string-triple-array";
	private static final String STRING_TUPLE_ARRAY = "string-tuple-array";

	// methods
    public static List<JSATuple<String, String>> parseStringTupleArray(Resources resources, int resourceId, String arrayName)
    {
		// parse the string array resource
		List<Map<String, String>> mapArray = parseStringMapArray(resources, resourceId, STRING_TUPLE_ARRAY, arrayName);
		// Stays null when the array is missing or parsing fails, so callers can tell that case
		// apart from an array with no items, which gives an empty list.
		List<JSATuple<String, String>> tupleArray = null;

		if (mapArray != null) {
			tupleArray = new ArrayList<JSATuple<String, String>>();

			for (Map<String, String> mapItem : mapArray) {
				// Example: <item a="x" b="y" z="q"/> becomes the tuple (x, y); the extra z
				// attribute is ignored, and an item with no b gives (x, null).
				tupleArray.add(new JSATuple<String, String>(mapItem.get(KEY_A), mapItem.get(KEY_B)));
			}
		}

		return tupleArray;
    }

	public static List<JSATriple<String, String, String>> parseStringTripleArray(Resources resources, int resourceId, String arrayName)
	{
		// parse the string array resource
		List<Map<String, String>> mapArray = parseStringMapArray(resources, resourceId, STRING_TRIPLE_ARRAY, arrayName);
		List<JSATriple<String, String, String>> tripleArray = null;

		if (mapArray != null) {
			tripleArray = new ArrayList<JSATriple<String, String, String>>();

			for (Map<String, String> mapItem : mapArray) {
				tripleArray.add(new JSATriple<String, String, String>(mapItem.get(KEY_A), mapItem.get(KEY_B), mapItem.get(KEY_C)));
			}
		}

		return tripleArray;
	}

	public static List<Map<String, String>> parseStringMapArray(Resources resources, int resourceId, String arrayName) {
		return parseStringMapArray(resources, resourceId, STRING_MAP_ARRAY, arrayName);
	}

	/**
	 * A start tag named typeName whose name attribute equals arrayName opens a list. Item tags are
	 * collected only while that list exists, and the first end tag of typeName after that returns
	 * the list.
	 */
	private static List<Map<String, String>> parseStringMapArray(Resources resources, int resourceId, String typeName, String arrayName) {
		List<Map<String, String>> resultArray = null;

		if (resources != null && arrayName != null) {
			// parse the string array resource
			XmlResourceParser parser = resources.getXml(resourceId);

			try {
				// Moves past the parser's initial START_DOCUMENT state, so the loop begins at the
				// first real event.
				parser.next();

				int eventType = parser.getEventType();
				String name = null;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch(eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if (parser.getName().equals(typeName)) {
								name = parser.getAttributeValue(null, NAME);
								if (arrayName.equals(name)) {
									resultArray = new ArrayList<Map<String, String>>();
								}
							}
							else if (parser.getName().equals(ITEM) && resultArray != null) {
								// LinkedHashMap keeps the item's attributes in the order they
								// appear in the XML.
								Map<String, String> mapEntry = new LinkedHashMap<String, String>();
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									mapEntry.put(parser.getAttributeName(i), parser.getAttributeValue(i));
								}
								resultArray.add(mapEntry);
							}
							break;
						case XmlPullParser.END_TAG:
							if (parser.getName().equals(typeName) && resultArray != null) {
								// Returning from inside the try still runs the finally block, so
								// the parser is closed on this path too.
								return resultArray;
							}
							break;
					}

					eventType = parser.next();
				}
			}
			catch (XmlPullParserException e) {
			}
			catch (IOException e) {
			}
			finally {
				// Runs on every path, including the early return and the swallowed XML and IO
				// exceptions; after an exception, any partly built list is dropped and null is
				// returned.
				parser.close();
			}
		}

		// only a closed matching array tag counts as a result
		return null;
	}

	public static String getStringResourceByName(Context context, String resourceName) {
		return getStringResourceByName(context, context.getPackageName(), resourceName);
	}

	public static String getStringResourceByName(Context context, String packageName, String resourceName) {
		String result = null;
		int resourceId = context.getResources().getIdentifier(resourceName, RESOURCE_IDENTIFIER_TYPE_STRING, packageName);

		// getIdentifier returns 0 when no string resource has this name in the package, and that
		// case gives null instead of an exception from getString.
		if (resourceId != 0) {
			result = context.getString(resourceId);
		}

		return result;
	}

	public static Drawable getDrawableResource(Context context, String resourceName) {
		return getDrawableResource(context, context.getPackageName(), resourceName);
	}

	public static Drawable getDrawableResource(Context context, String packageName, String resourceName) {
		Drawable result = null;
		int resourceId = getDrawableResourceId(context, packageName, resourceName);

		if (resourceId != 0) {
			result = context.getResources().getDrawable(resourceId);
		}

		return result;
	}

	public static int getDrawableResourceId(Context context, String resourceName) {
		return getDrawableResourceId(context, context.getPackageName(), resourceName);
	}

	public static int getDrawableResourceId(Context context, String packageName, String resourceName) {
		return context.getResources().getIdentifier(resourceName, RESOURCE_IDENTIFIER_TYPE_DRAWABLE, packageName);
	}

	public static ByteArrayOutputStream getRawResource(Context context, int resourceId) {
		ByteArrayOutputStream result = null;

		try {
			// Any failure, such as an unknown id or a read error, is caught below, and the method
			// returns null instead of a partial buffer.
			InputStream is = context.getResources().openRawResource(resourceId);
			result = JSAFileUtil.readFileStream(is);
		}
		catch (Exception ex) {
		}

		return result;
	}

	public static ByteArrayOutputStream getAssetResource(Context context, String fileName) {
		ByteArrayOutputStream result = null;

		try {
			AssetManager assetManager = context.getAssets();
			InputStream is = assetManager.open(fileName, AssetManager.ACCESS_RANDOM);
			result = JSAFileUtil.readFileStream(is);
		}
		catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Resolves the theme attribute
	 * @param context The context to process in
	 * @param resId The attribute identifier. E.g. R.attr.icon_user
	 * @return The typed value
	 */
	public static TypedValue resolveThemeAttribute(Context context, int resId) {
		TypedValue tv = new TypedValue();
		// The boolean result of resolveAttribute is not checked, so an attribute that does not
		// resolve gives back an empty TypedValue; passing true follows references to the final
		// value.
		context.getTheme().resolveAttribute(resId, tv, true);
		return tv;
	}

	/**
	 * Takes a string resource id and parses its value as a float
	 * @param context The context to process in
	 * @param resId The resource id
	 * @return The float
	 */
	public static float getFloatResource(Context context, int resId) {
		String n = context.getString(resId);
		// The string resource must hold a number: "1.5" gives 1.5f, while non-numeric text throws
		// NumberFormatException to the caller.
		return Float.parseFloat(n);
	}
}
