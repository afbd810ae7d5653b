package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.UUID;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Contains methods for interacting with the device on which the application is
 * running, such as: determining which SDK level is being run, checking the
 * screen size, helper methods for checking orientation and generating unique
 * ids for the device or installation.
 * <p>
 * The SDK level methods return true for the named SDK level and any greater
 * level, i.e. isJellyBean() is true on Jelly Bean or greater.
 */
public final class JSADeviceUtil {
	
	/**
	 * The default height of the system bar in landscape.
	 */
	public static final int DEFAULT_SYSTEMBAR_HEIGHT_LANDSCAPE = 48;
	
	/**
	 * The default key to use for storing the install Id.
	 */
	private static final String DEFAULT_SHARED_PREFERENCE_KEY_INSTALL = "_uniqueInstallId";
	
	/**
	 * The default key to use for storing the device id.
	 */
	private static final String DEFAULT_SHARED_PREFERENCE_KEY_DEVICE = "_uniqueDeviceId";
	
	/**
	 * Gets a unique id for the current application installation.
	 * This will be reset after an uninstall and reinstall.
	 * This method calls to JSADeviceUtil.getDeviceId(context, false, false, false, DEFAULT_SHARED_PREFERENCE_KEY_INSTALL);
	 * 
	 * @param context Application Context to get shared preferences for use to store the install Id.
	 * @return a persistent UUID in string format.
	 * 
	 * @throws IllegalArgumentException if context is null
	 * 
	 * @see JSADeviceUtil#getDeviceId(Context)
	 * @see JSADeviceUtil#getDeviceId(Context, boolean, boolean, boolean, String)
	 */
	public static String getInstallId(Context context) {
		// This key differs from the device key, so install and device ids are stored separately.
		return getInstallId(context, DEFAULT_SHARED_PREFERENCE_KEY_INSTALL);
	}
	
	/**
	 * Gets a unique id for the current application installation.
	 * This will be reset after an uninstall and reinstall.
	 * This method calls to JSADeviceUtil.getDeviceId(context, false, false, false, sharedPreferenceKey);
	 * 
	 * @param context Application Context to get shared preferences for use to store the install Id.
	 * @return a persistent UUID in string format.
	 * 
	 * @throws IllegalArgumentException if context or sharedPreferenceKey is null
	 * 
	 * @see JSADeviceUtil#getDeviceId(Context)
	 * @see JSADeviceUtil#getDeviceId(Context, boolean, boolean, boolean, String)
	 */
	public static String getInstallId(Context context, String sharedPreferenceKey) {
		// All hardware sources are off, so this is always the random UUID kept in the default
		// shared preferences. It lasts only as long as those preferences do.
		return getDeviceId(context, false, false, false, sharedPreferenceKey);
	}
	
	/**
	 * Get a unique id for this device or application installation.
	 * This call does a best efforts to return a persistent UUID across application installations.
	 * This call is a thin-wrapper for JSADeviceUtil.getDeviceId(context, true, true, true, DEFAULT_SHARED_PREFERENCE_KEY_DEVICE).
	 * 
	 * @param context Application Context to get shared preferences and system services for use to identify or store the device Id.
	 * @return a persistent UUID in string format for this installation.
	 * 
	 * @throws IllegalArgumentException if context is null
	 * 
	 * @see JSADeviceUtil#getDeviceId(Context, boolean, boolean, boolean, String)
	 */
	public static String getDeviceId(Context context) {
		return getDeviceId(context, true, true, true, DEFAULT_SHARED_PREFERENCE_KEY_DEVICE);
	}
	
	/**
	 * Get a unique id for this device or application installation.
	 * This call does a best efforts to return a persistent UUID across application installations.
	 * <br><br>When no id could be found from the identifiers given and sharedPreferenceKey is given, either
	 * an existing id is read from the shared preferences (using key sharedPreferenceKey) or a unique id 
	 * is generated, stored in the shared preferences and returned.
	 * 
	 * @param context Application Context to get shared preferences and system services for use to identify or store the device Id.
	 * @param useAndroidId specifies that {@link android.provider.Settings.Secure#ANDROID_ID} can be used in the generation of the id. 
	 * @param useSerial specifies that {@link android.os.Build#SERIAL} can be used in the generation of the id.
	 * @param useDeviceId specifies that SystemService.TELEPHONY_SERVICE getDeviceId() can be used in the generation of the id.
	 * @param sharedPreferenceKey the key used to store the id in the shared preferences when no identifier is available.
	 * @return a persistent UUID in string format for this installation.
	 * 
	 * @throws IllegalArgumentException if context is null
	 * @throws IllegalStateException if no identifier could be gathered and sharedPreferenceKey is null
	 * @throws IllegalArgumentException if useAndroidId, useSerial, useDeviceId and sharedPreferenceKey are false/false/false/null, respectively.
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceId(Context context, boolean useAndroidId, boolean useSerial, boolean useDeviceId, String sharedPreferenceKey) {
		
		if (context == null) {
			throw new IllegalArgumentException();
		}
		// With every source off and no key, there would be nothing to derive or store an id from.
		if (!useAndroidId && !useSerial && !useDeviceId && sharedPreferenceKey == null) {
			throw new IllegalArgumentException();
		}
		
		String androidId = null, serial = null, deviceId = null, uniqueId = null;
		
		if (useAndroidId) {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
        if (useSerial) {
            serial = getDeviceSerial();
        }
        
        if (useDeviceId) {
        	deviceId = getTelephonyDeviceId(context);
        }
        
        UUID u = null;
        
        // The stored-id path is taken only when every requested source returned null.
        if (androidId == null && serial == null && deviceId == null) {
        	// get a unique device id
        	if (sharedPreferenceKey == null) {
        		throw new IllegalStateException("null ids with no shared preference key: "+useAndroidId+" "+useSerial+" "+useDeviceId);
        	}
        	
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	uniqueId = prefs.getString(sharedPreferenceKey, null);
	    	// A new UUID is generated only when the key holds no value, so later calls return the
	    	// same id.
	    	if (uniqueId == null) {
	    		// generate new unique id and set
	    		SharedPreferences.Editor e = prefs.edit();
	    		u = UUID.randomUUID(); // random UUID
	    		uniqueId = u.toString();
	    		e.putString(sharedPreferenceKey, uniqueId);
	            // commit writes synchronously, so the id is saved before it is returned.
	            e.commit();
	    	}
        }
        else {
        	// creates a UUID given IDs gathered
        	long largeDeviceId, largeSerialId, largeAndroidId;
        	
        	// This is derived only from the gathered values and nothing is stored, so the same
        	// inputs give the same UUID on every call. For example, only an Android id gives its
        	// hash as the high 64 bits and 0 as the low bits.
        	// masked to its 32 bits, so a negative hash leaves the serial's upper bits alone
        	largeDeviceId = (deviceId != null ? deviceId.hashCode() & 0xffffffffL : 0);
        	largeSerialId = (serial != null ? serial.hashCode() : 0);
        	largeSerialId = largeSerialId << 32;
        	largeAndroidId = (androidId != null ? androidId.hashCode() : 0);
        	
        	long largeId = largeSerialId;
			largeId |= largeDeviceId;
			
			u = new UUID(largeAndroidId, largeId);
			uniqueId = u.toString();
        }
        
        return uniqueId;
    }
	
	/**
	 * The field is read by reflection, and any failure returns null. The caller treats null as the
	 * serial being unavailable.
	 */
	private static String getDeviceSerial() {
		String serial = null;
		
		try {
			Class<?> c = Build.class;
			Field f = c.getField("SERIAL");
			serial = (String) f.get(null);
		}
		catch (Exception e) {
			
		}
		
		return serial;
	}
	
	/**
	 * TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission. Without it, the
	 * SecurityException propagates out of getDeviceId.
	 */
	private static String getTelephonyDeviceId(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	/**
	 * Determines if the display used is large or xlarge dimensions.
	 * 
	 * @param context Current activity context
	 * @return true if the display is large or xlarge otherwise false.
	 */
	public static boolean isLarge(Context context) {
		// The screen size constants increase with size, so xlarge also counts as large.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean isLarge = (size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		
		return isLarge;
	}
	
	/**
	 * Determines if the display used is xlarge dimensions.
	 * 
	 * @param context Current activity context
	 * @return true if the display is xlarge otherwise false.
	 */
	public static boolean isXlarge(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean isXlarge = (size >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
		
		return isXlarge;
	}
	
	/**
	 * Determines if the SDK level used is >= Froyo (API 8)
	 * 
	 * @return True if Froyo or above
	 */
	public static boolean isFroyo() {
		// Can use static final constants like FROYO, declared in later versions of the OS since they 
		// are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	/**
	 * Determines if the SDK level used is >= Gingerbread (API 9)
	 * 
	 * @return True if Gingerbread or above
	 */
	public static boolean isGingerbread() {
		// Can use static final constants like GINGERBREAD, declared in later versions of the OS since they 
		// are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
	
	/**
	 * Determines if the SDK level used is >= Gingerbread MR1 (API 10)
	 * 
	 * @return True if Gingerbread MR1 or above
	 */
	public static boolean isGingerbreadMr1() {
		// Can use static final constants like GINGERBREAD_MR1, declared in later versions of the OS since they 
		// are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}
	
	/**
	 * Determines if the SDK level used is >= Honeycomb / 3.0 (API 11)
	 * 
	 * @return True if Honeycomb or above
	 */
	public static boolean isHoneycomb() {
		// Can use static final constants like HONEYCOMB, declared in later versions of the OS since they 
		// are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Determines if the SDK level used is >= Honeycomb MR1 (API 12)
	 * 
	 * @return True if Honeycomb MR1 or above
	 */
	public static boolean isHoneycombMr1() {
		// Can use static final constants like HONEYCOMB_MR1, declared in later versions of the OS since they 
		// are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
	
	/**
	 * Determines if the SDK level used is >= Honeycomb MR2 (API 13)
	 * 
	 * @return True if Honeycomb MR2 or above
	 */
	public static boolean isHoneycombMr2() {
		// Can use static final constants like HONEYCOMB_MR2, declared in later versions of the OS since they 
		// are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}
	
	/**
	 * Determines if the SDK level used is >= Ice Cream Sandwich (API 14)
	 * 
	 * @return True if Ice Cream Sandwich or above
	 */
	public static boolean isIceCreamSandwich() {
		// Can use static final constants like ICE_CREAM_SANDWICH, declared in later versions of the OS since they 
		// are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	/**
	 * Determines if the SDK level used is >= Jellybean (API 16)
	 * 
	 * @return True if Jellybean or above
	 */
	public static boolean isJellyBean() {
		// Can use static final constants like JELLY_BEAN, declared in later versions of the OS since they 
		// are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	/**
	 * Determines if the device is in landscape.
	 * 
	 * @param context Current activity context
	 * @return True if landscape orientation
	 * @see Configuration#orientation
	 * @see JSADeviceUtil#isOrientationPortrait(Context)
	 * @see JSADeviceUtil#isOrientationSquare(Context)
	 */
	public static boolean isOrientationLandscape(Context context) {
		return (JSADeviceUtil.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Determines if the device is in portrait.
	 * 
	 * @param context Current activity context
	 * @return True if portrait orientation
	 * @see Configuration#orientation
	 * @see JSADeviceUtil#isOrientationLandscape(Context)
	 * @see JSADeviceUtil#isOrientationSquare(Context)
	 */
	public static boolean isOrientationPortrait(Context context) {
		return (JSADeviceUtil.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Determines if the device is in square (neither portrait nor landscape).
	 * 
	 * @param context Current activity context
	 * @return True if not landscape nor portrait orientation i.e. the width equals the height
	 * @see Configuration#orientation
	 * @see JSADeviceUtil#isOrientationLandscape(Context)
	 * @see JSADeviceUtil#isOrientationPortrait(Context)
	 */
	@SuppressWarnings("deprecation")
	public static boolean isOrientationSquare(Context context) {
		return (JSADeviceUtil.getOrientation(context) == Configuration.ORIENTATION_SQUARE);
	}
	
	/**
	 * Gets the orientation of the device.
	 * 
	 * @param context Current activity context
	 * @return {@link Configuration#ORIENTATION_LANDSCAPE}, {@link Configuration#ORIENTATION_PORTRAIT} or {@link Configuration#ORIENTATION_SQUARE}
	 * @see Configuration#orientation
	 * @see JSADeviceUtil#isOrientationPortrait(Context)
	 * @see JSADeviceUtil#isOrientationLandscape(Context)
	 * @see JSADeviceUtil#isOrientationSquare(Context)
	 */
	@SuppressWarnings("deprecation")
	public static int getOrientation(Context context) {
		// Orientation is taken from the default display dimensions, not from
		// Configuration.orientation.
		JSATuple<Integer, Integer> dds = JSADimensionUtil.getDefaultDisplayDimensions(context);
		int w = dds.getA(), h = dds.getB(), ort;
		
		// set the orientation based on the width vs the height of the screen
		if (w == h) {
			// Only exactly equal width and height count as square.
			ort = Configuration.ORIENTATION_SQUARE;
        } else {
            ort = w > h ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        }
		
		return ort;
	}
	
}
