package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that dump, load and change SharedPreferences. The dump built by emailPreferences
 * uses the same "key [Type] : value" line shape that the asset loader parses.
 */
public class JSAPreferenceUtil {

	/**
	 * Composes an email with the preferences in its text. Uses the default preference as the source.
	 * @param context The context to process in
	 * @return true if the export was successful, false otherwise.
	 */
	public static boolean emailPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A null address leaves EXTRA_EMAIL unset, so the user picks the recipient in the mail
		// app.
		return JSAPreferenceUtil.emailPreferences(context, prefs, null);
	}

	/**
	 * Composes an email with the preferences in its text. Uses the default preference as the source.
	 * @param context The context to process in
	 * @param emailAddress The email address to send the email to
	 * @return true if the export was successful, false otherwise.
	 */
	public static boolean emailPreferences(Context context, String emailAddress) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return JSAPreferenceUtil.emailPreferences(context, prefs, emailAddress);
	}

	/**
	 * Composes an email with the preferences in its text
	 * @param context The context to process in
	 * @param preferences The preferences to export
	 * @param emailAddress The email address to send the email to, or null
	 * @return true if the export was successful, false otherwise.
	 */
	public static boolean emailPreferences(Context context, SharedPreferences preferences, String emailAddress) {
		try {
			Map<String, ?> preferencesMap = preferences.getAll();
			List<String> keys = new ArrayList<String>(preferencesMap.keySet());
			StringBuilder prefsDump = new StringBuilder();

			// getAll gives no order, so keys are sorted to make the dump read the same each time.
			Collections.sort(keys);

			for (String key : keys) {
				Object preference = preferencesMap.get(key);
				List<String> line = new ArrayList<String>();

				// For key "volume" holding 3 the parts are volume, [Integer], : and 3. A null
				// value drops both the type part and the value part.
				line.add(key);

				if (preference != null) {
					line.add("[" + preference.getClass().getSimpleName() + "]");
				}

				line.add(":");

				if (preference != null) {
					line.add(preference.toString());
				}

				prefsDump.append(JSAArrayUtil.join(line, " ") + "\n");
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");

			String subject = context.getPackageName() + " preferences";
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			if (emailAddress != null) {
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
			}
			intent.putExtra(android.content.Intent.EXTRA_TEXT, prefsDump.toString());

			// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
			// application context. The chooser is a separate intent, so it needs the flag as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent chooserIntent = Intent.createChooser(intent, "send email");
			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(chooserIntent);

			return true;
		}
		catch (Exception ex) {
			// Any failure, including startActivity throwing, is logged and reported as false.
			JSALogUtil.e("error emailing databases", ex, JSAPreferenceUtil.class);
		}
		return false;
	}

	/**
	 * Loads "key [Type] : value" lines from an asset into the default preferences. Only the types
	 * boolean, float, int (or integer, as the dump writes it), long and string are recognised, in any case; lines with other types are
	 * skipped. Returns false only when the asset can't be opened or read. A malformed number
	 * throws NumberFormatException out to the caller.
	 */
	public static boolean writePreferences(Context context, String assetName, boolean overwrite) {
		try {
			AssetManager assetManager = context.getAssets();
			InputStream is = assetManager.open(assetName, AssetManager.ACCESS_RANDOM);

			ByteArrayOutputStream baos = JSAFileUtil.readFileStream(is);
			// toString decodes the bytes with the platform default charset.
			String contents = baos.toString();
			// lines in the form "key [Type] : value"
			Pattern p = Pattern.compile("^(.*) \\[(.*)\\] : (.*)$", Pattern.CASE_INSENSITIVE);
			String[] lines = contents.split("\n");
			// A later line with the same key replaces an earlier one.
			Map<String, Object> preferences = new HashMap<String, Object>();

			for (String line : lines) {
				Matcher m = p.matcher(line);
				// Lines that don't match, such as blank lines or a dumped null value "key :", are
				// skipped.
				if (m.matches()) {
					String key = m.group(1);
					String type = m.group(2);
					String value = m.group(3);

					if (type.equalsIgnoreCase("boolean")) {
						// Boolean.valueOf gives true only for "true" in any case. Any other text
						// becomes false.
						preferences.put(key, Boolean.valueOf(value));
					}
					else if (type.equalsIgnoreCase("float")) {
						preferences.put(key, Float.valueOf(value));
					}
					else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("integer")) {
						preferences.put(key, Integer.valueOf(value));
					}
					else if (type.equalsIgnoreCase("long")) {
						preferences.put(key, Long.valueOf(value));
					}
					else if (type.equalsIgnoreCase("string")) {
						preferences.put(key, value);
					}
				}
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			JSAPreferenceUtil.writePreferences(prefs, preferences, overwrite);
			return true;
		}
		catch (IOException e) {

		}
		return false;
	}

	/**
	 * Writes the map into preferences in one edit. With overwrite false, a key already present
	 * keeps its stored value. Null values and values of any other type are skipped, since no
	 * instanceof branch matches them.
	 */
	public static void writePreferences(SharedPreferences preferences, Map<String, Object> newPreferences, boolean overwrite) {
		SharedPreferences.Editor editor = preferences.edit();

		for (String key : newPreferences.keySet()) {
			Object value = newPreferences.get(key);

			if (overwrite || !preferences.contains(key)) {
				if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean)value);
				}
				else if (value instanceof Float) {
					editor.putFloat(key, (Float)value);
				}
				else if (value instanceof Integer) {
					editor.putInt(key, (Integer)value);
				}
				else if (value instanceof Long) {
					editor.putLong(key, (Long)value);
				}
				else if (value instanceof String) {
					editor.putString(key, (String)value);
				}
			}
		}

		// commit writes synchronously and blocks the calling thread until the edit is stored.
		editor.commit();
	}

	/**
	 * Gets the default preference keys
	 * @param context The context to process in
	 * @return The default preference keys.
	 * @see SharedPreferences#getAll()
	 * @see Map#keySet()
	 */
	public static Collection<String> getPreferenceKeys(Context context) {
		return getPreferenceKeys(PreferenceManager.getDefaultSharedPreferences(context));
	}

	/**
	 * Gets the preference keys for the specified preferences
	 * @param preferences The preferences to search
	 * @return The preference keys for the specified preferences.
	 * @see SharedPreferences#getAll()
	 * @see Map#keySet()
	 */
	public static Collection<String> getPreferenceKeys(SharedPreferences preferences) {
		return preferences.getAll().keySet();
	}

	/**
	 * Removes a preference value specified by a key and commits the changes.
	 * <p>
	 * Can be run in a worker thread to keep the commit off the main thread.
	 *
	 * @see RemoveSharedPreferenceThread
	 */
	public static class RemoveSharedPreferenceRunnable implements Runnable {

		// --------------------- Instance variables ------------------------

		/**
		 * SharedPreferences to change.
		 */
		private final SharedPreferences mPrefs;

		/**
		 * Key to remove.
		 */
		private final String mKey;

		// ----------------------------- Constructor -----------------------

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key to remove.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public RemoveSharedPreferenceRunnable(SharedPreferences prefs,
				String key) {
			// Checked here so a bad argument fails when the task is built, not later on the worker
			// thread.
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}

			mPrefs = prefs;
			mKey = key;
		}

		// ------------------------------- Runnable ------------------------

		@Override
		public void run() {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.remove(mKey);
			editor.commit();
		}

	}

	/**
	 * Convenience wrapper for RemoveSharedPreferenceRunnable to skip declare
	 * new Thread in the caller side.
	 */
	public static class RemoveSharedPreferenceThread extends Thread {

		// ---------------------- Instance variables -----------------------

		/**
		 * Runnable task to be excuted in a worker thread.
		 */
		private final RemoveSharedPreferenceRunnable mRunnable;

		// ------------------------------ Constructor ----------------------

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key to remove.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public RemoveSharedPreferenceThread(SharedPreferences prefs,
				String key) {
			// The runnable is built in the constructor, so null arguments throw on the caller's
			// thread before start().
			mRunnable = new RemoveSharedPreferenceRunnable(prefs, key);
		}

		// -------------------------------- Override -----------------------

		@Override
		public void run() {
			mRunnable.run();
		}

	}

	/**
	 * Writes a preference value specified by a key and commits the changes.
	 * <p>
	 * Can be run in a worker thread to keep the commit off the main thread.
	 *
	 * @see WriteSharedPreferenceThread
	 */
	public static class WriteSharedPreferenceRunnable implements Runnable {

		// ---------------------- Instance variables -----------------------

		/**
		 * SharedPreferences to change.
		 */
		private final SharedPreferences mPrefs;

		/**
		 * Key to write.
		 */
		private final String mKey;

		/**
		 * Each constructor sets exactly one of these, and the others stay null. run picks the
		 * first non-null one in the order boolean, float, int, long, and otherwise falls back to
		 * the string.
		 */
		private String mStringValue;
		private Boolean mBooleanValue;
		private Float mFloatValue;
		private Integer mIntValue;
		private Long mLongValue;

		// ---------------------------- Constructor ----------------------

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key.
		 * @param value Value.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public WriteSharedPreferenceRunnable(SharedPreferences prefs, String key, boolean value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}

			mPrefs = prefs;
			mKey = key;
			mBooleanValue = value;

		}

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key.
		 * @param value Value.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public WriteSharedPreferenceRunnable(SharedPreferences prefs, String key,
				float value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}

			mPrefs = prefs;
			mKey = key;
			mFloatValue = value;

		}

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key.
		 * @param value Value.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public WriteSharedPreferenceRunnable(SharedPreferences prefs, String key,
				int value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}

			mPrefs = prefs;
			mKey = key;
			mIntValue = value;

		}

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key.
		 * @param value Value.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public WriteSharedPreferenceRunnable(SharedPreferences prefs, String key,
				long value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}

			mPrefs = prefs;
			mKey = key;
			mLongValue = value;

		}

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key.
		 * @param value Value.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public WriteSharedPreferenceRunnable(SharedPreferences prefs, String key,
				String value) {
			if (prefs == null || key == null) {
				throw new IllegalArgumentException();
			}

			mPrefs = prefs;
			mKey = key;
			mStringValue = value;

		}

		// ---------------------------- Runnable ------------------------

		@Override
		public void run() {
			SharedPreferences.Editor editor = mPrefs.edit();

			if (mBooleanValue != null) {
				editor.putBoolean(mKey, mBooleanValue);
			}
			else if (mFloatValue != null) {
				editor.putFloat(mKey, mFloatValue);
			}
			else if (mIntValue != null) {
				editor.putInt(mKey, mIntValue);
			}
			else if (mLongValue != null) {
				editor.putLong(mKey, mLongValue);
			}
			else {
				// Reached only through the String constructor, including when it was given a null
				// value, since no other field was set.
				editor.putString(mKey, mStringValue);
			}

			editor.commit();
		}

	}

	/**
	 * Convenience wrapper for WriteSharedPreferenceRunnable to skip delare new
	 * Thread in the caller side.
	 */
	public static class WriteSharedPreferenceThread extends Thread {

		// ---------------------- Instance variables -----------------------

		/**
		 * Runnable task to be excuted in a worker thread.
		 */
		private final WriteSharedPreferenceRunnable mRunnable;

		// ------------------------------ Constructor - ------------

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key.
		 * @param value Value.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public WriteSharedPreferenceThread(SharedPreferences prefs, String key,
				boolean value) {
			mRunnable = new WriteSharedPreferenceRunnable(prefs, key, value);
		}

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key.
		 * @param value Value.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public WriteSharedPreferenceThread(SharedPreferences prefs, String key,
				float value) {
			mRunnable = new WriteSharedPreferenceRunnable(prefs, key, value);
		}

		// ------------------------------ Constructor - ------------

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key.
		 * @param value Value.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public WriteSharedPreferenceThread(SharedPreferences prefs, String key,
				int value) {
			mRunnable = new WriteSharedPreferenceRunnable(prefs, key, value);
		}

		// ------------------------------ Constructor - ------------

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key.
		 * @param value Value.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public WriteSharedPreferenceThread(SharedPreferences prefs, String key,
				long value) {
			mRunnable = new WriteSharedPreferenceRunnable(prefs, key, value);
		}

		// ------------------------------ Constructor - ------------

		/**
		 * Constructor.
		 *
		 * @param prefs SharedPreferences to change.
		 * @param key Key.
		 * @param value Value.
		 *
		 * @throws IllegalArgumentException When either prefs or key is null
		 */
		public WriteSharedPreferenceThread(SharedPreferences prefs, String key,
				String value) {
			mRunnable = new WriteSharedPreferenceRunnable(prefs, key, value);
		}

		// ---------------------------------- Override --------------------

		@Override
		public void run() {
			mRunnable.run();
		}

	}
}
