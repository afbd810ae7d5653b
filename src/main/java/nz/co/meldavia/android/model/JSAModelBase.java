package nz.co.meldavia.android.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * The base of every model: property change events to registered listeners, a UI thread handler
 * and a background thread handler, and shared preferences read through an in-memory cache.
 * 
 * Every field is transient: only subclasses' data is written when a model is serialized, and a
 * deserialized instance has none of these set.
 */
public abstract class JSAModelBase implements Serializable {

	private static final long serialVersionUID = -1466259520216632618L;

	/**
	 * true if this model is a singleton object for the life of the application
	 */
	protected final transient boolean mIsApplicationModel;

	/**
	 * the thread id of the UI thread, which this model is constructed on
	 */
	protected final transient int mUIThreadId;
	protected final transient Handler mUIThreadHandler;
	/**
	 * runs saves and loads, off the UI thread
	 */
	protected final transient Handler mBackgroundThreadHandler;
	protected final transient JSACompositeEventListener<JSAPropertyChangeEvent> mListener;

	/**
	 * preference values already read or written, per preferences file and key; guarded by the lock
	 */
	private final transient Map<SharedPreferences, Map<String, Object>> mSharedPreferenceCache = new HashMap<SharedPreferences, Map<String, Object>>();

	/**
	 * Must be constructed on the UI thread.
	 * 
	 * @param isApplicationModel
	 *            true if this model is a singleton object for the life of the application, false otherwise
	 */
	protected JSAModelBase(boolean isApplicationModel) {
		mIsApplicationModel = isApplicationModel;
		mUIThreadId = Process.myTid();
		mUIThreadHandler = new Handler(Looper.getMainLooper());

		HandlerThread backgroundThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
		backgroundThread.start();
		mBackgroundThreadHandler = new Handler(backgroundThread.getLooper());

		mListener = constructEventListener();
	}

	/**
	 * @return the object that property access and event recording synchronize on: the model itself
	 */
	protected Object getLock() {
		return this;
	}

	/**
	 * @return the listener that events are dispatched to, which holds the registered listeners
	 */
	protected JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
		return new JSACompositeEventListener<JSAPropertyChangeEvent>();
	}

	protected JSACompositeEventListener<JSAPropertyChangeEvent> getEventListener() {
		return mListener;
	}

	/**
	 * @return true if the listener was added, false if it was already registered
	 */
	public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return mListener.registerListener(listener);
	}

	/**
	 * @return true if the listener was removed, false if it was not registered
	 */
	public boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
		return mListener.unregisterListener(listener);
	}

	/**
	 * Dispatches the event to the listeners at once on the UI thread, or posts it to the UI thread
	 * from any other thread.
	 * 
	 * @return true if the listeners were called before this returned
	 */
	protected boolean dispatchEvent(final String propertyName, final Object value) {
		if (Process.myTid() == mUIThreadId) {
			mListener.onEvent(new JSAPropertyChangeEvent(propertyName, value));
			return true;
		}
		mUIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onEvent(new JSAPropertyChangeEvent(propertyName, value));
			}
		});
		return false;
	}

	/**
	 * @return the preferences that {@link #setSharedPreference(String, Object)} and
	 *         {@link #getCachedStringSharedPreference(String, String)} use
	 */
	protected abstract SharedPreferences getSharedPreferences();

	protected String getCachedStringSharedPreference(String key, String defaultValue) {
		return getCachedStringSharedPreference(getSharedPreferences(), key, defaultValue);
	}

	/**
	 * @return the cached value, else the stored one, else defaultValue
	 */
	protected String getCachedStringSharedPreference(SharedPreferences prefs, String key, String defaultValue) {
		Object value = getCachedSharedPreference(prefs, key);
		return (value != null) ? (String) value : defaultValue;
	}

	/**
	 * @return the cached value, else the stored one, else defaultValue
	 */
	protected long getCachedLongSharedPreference(SharedPreferences prefs, String key, long defaultValue) {
		Object value = getCachedSharedPreference(prefs, key);
		return (value != null) ? (Long) value : defaultValue;
	}

	/**
	 * @return the cached value, else the stored one (cached from now on), else null
	 */
	private Object getCachedSharedPreference(SharedPreferences prefs, String key) {
		synchronized (getLock()) {
			Map<String, Object> cache = getSharedPreferenceCache(prefs);
			if (!cache.containsKey(key) && prefs.contains(key)) {
				cache.put(key, prefs.getAll().get(key));
			}
			return cache.get(key);
		}
	}

	protected void setSharedPreference(String key, Object value) {
		setSharedPreference(getSharedPreferences(), key, value, null, false);
	}

	/**
	 * Writes a String or Long preference and its cache entry; a null value removes the key.
	 * 
	 * @param event the event to dispatch with the value
	 * @param dispatchEvent true to dispatch the event after the write
	 */
	protected void setSharedPreference(SharedPreferences prefs, String key, Object value, String event, boolean dispatchEvent) {
		synchronized (getLock()) {
			SharedPreferences.Editor editor = prefs.edit();
			if (value == null) {
				editor.remove(key);
			} else if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else {
				throw new IllegalArgumentException("unsupported preference type: " + value.getClass());
			}
			editor.commit();
			getSharedPreferenceCache(prefs).put(key, value);
		}
		if (dispatchEvent) {
			dispatchEvent(event, value);
		}
	}

	private Map<String, Object> getSharedPreferenceCache(SharedPreferences prefs) {
		Map<String, Object> cache = mSharedPreferenceCache.get(prefs);
		if (cache == null) {
			cache = new HashMap<String, Object>();
			mSharedPreferenceCache.put(prefs, cache);
		}
		return cache;
	}
}
