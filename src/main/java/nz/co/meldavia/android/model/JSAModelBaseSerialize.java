package nz.co.meldavia.android.model;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSASerializationUtil;

/**
 * supports saving the data in this model to disk. This is achieved through Java serialization
 * 
 * before overriding any methods in this class, look at using the {@link JSAModel.Trojan} class as the hosted model can perform this work for you
 * 
 */
public abstract class JSAModelBaseSerialize extends JSAModelBaseEventMethod implements Serializable {
	
	/**
	 * Changing this value makes existing model files unreadable, since each class in the
	 * serialized hierarchy is checked separately.
	 */
	private static final long serialVersionUID = 6510088073905116630L;

	private static final long SAVE_MODEL_DELAY_DEFAULT = 500L;
	private static final boolean DEBUG = false;

	/**
	 * listener class to be notified when a model has loaded its data. If the return value of {@link OnLoadModelIntoListener#onLoadModelInto()} is true,
	 * {@link JSAModel} implementations will call-back to the {@link EventDispatchListener} implementation to determine
	 * which events have already been fired, and preventing those from being fired again during load
	 */
	public interface OnLoadModelIntoListener extends EventDispatchListener {

		/**
		 * in this method you can prevent the model from loading any changes into it. Otherwise all persisted data will be pushed into this object (overwriting any data you have
		 * changed)
		 * 
		 * @return true to load data, false otherwise
		 */
		public boolean onLoadModelInto();

		/**
		 * callback for completion of loading model data
		 */
		public void onLoadModelIntoComplete();

		/**
		 * callback for exception of loading model data
		 */
		public void onLoadModelIntoException(Exception exception, boolean fileExists);
	}
	
	/**
	 * listener interface to listen for save models actions
	 * 
	 */
	public interface OnSaveModelListener {

		/**
		 * callback for completion of serializing the object data to a output stream
		 */
		public void onSaveModelComplete();

		/**
		 * callback for exception of serializing the object data to a output stream
		 */
		public void onSaveModelException(Exception exception);
	}

	/**
	 * an interface to support recording of events dispatched from the model
	 */
	public interface EventDispatchListener {
		
		/**
		 * add a dispatched event record
		 * 
		 * @param propertyName the property name to add
		 */
		public void addDispatchedEvent(String propertyName);

		/**
		 * get the set of dispatched events
		 * 
		 * @return a set of dispatched events
		 */
		public Set<String> getDispatchedEvents();
	}

	/**
	 * backing map to store data that is to be saved locally
	 */
	protected final Map<String, Serializable> mPersistentProperties;

	/**
	 * the application context
	 */
	protected final transient Context mContext;

	/**
	 * Transient fields are null after deserialization. The set is created on first registration.
	 */
	private transient Set<EventDispatchListener> mEventDispatchListeners;
	private transient Runnable mSaveModelRunnable;

	/**
	 * create the object with a reference to a {@link Context}
	 * 
	 * @param c
	 *            the {@link Context} for this object, this will not be referenced by the serialized object
	 */
	protected JSAModelBaseSerialize(Context c) {
		// true marks this model as a singleton for the life of the application.
		super(true);

		if (c == null) throw new IllegalArgumentException();
		mContext = c;

		mPersistentProperties = new HashMap<String, Serializable>();
	}

	/**
	 * this declared protected so as only implementing classes may call this method
	 * 
	 * @return the reference to the context for this object
	 */
	protected Context getContext() {
		return mContext;
	}

	/**
	 * store an object in the backing map. Note: this method does not perform type checking and if a value was already at the index, it is overwritten
	 * 
	 * @param property
	 *            the {@link String} object to store in the map
	 * @param value
	 *            the variant datatype value to store in the map
	 */
	protected void setPersistentProperty(String property, Serializable value) {
		setPersistentProperty(property, value, true);
	}

	/**
	 * store an object in the backing map. Note: this method does not perform type checking and if a value was already at the index, it is overwritten
	 * 
	 * @param property
	 *            the {@link String} object to store in the map
	 * @param value
	 *            the variant datatype value to store in the map
	 * @param dispatchEvent
	 *            true to dispatch an event on this object, false otherwise
	 */
	protected void setPersistentProperty(String property, Serializable value, boolean dispatchEvent) {
		synchronized (getLock()) {
			// The value is stored even when no event is dispatched. Dispatch runs after the lock
			// is released, so listeners do not run while holding it.
			mPersistentProperties.put(property, value);
		}
		if (dispatchEvent) dispatchEvent(property, value);
	}

	/**
	 * get the {@link Serializable} value for the index
	 * 
	 * @param property
	 *            the {@link String} object key of the value to be retrieved
	 * @return the value associated with the index
	 */
	protected Serializable getPersistentProperty(String property) {
		synchronized (getLock()) {
			return mPersistentProperties.get(property);
		}
	}

	/**
	 * get the {@link Serializable} value for the index
	 * 
	 * @param property
	 *            the {@link String} object key of the value to be retrieved
	 * @param notExistReturnValue the return value if the property does not exist in the persistent properties
	 * @return the value associated with the index else notExistReturnValue if index does not exist
	 */
	protected Serializable getPersistentProperty(String property, Serializable notExistReturnValue) {
		synchronized (getLock()) {
			// containsKey separates a stored null from an absent key: a property set to null
			// returns null, not notExistReturnValue.
			return (containsPersistentProperty(property))
					? mPersistentProperties.get(property)
							: notExistReturnValue;
		}
	}
	
	/**
	 * does the backing map contain this key
	 * 
	 * @param property
	 *            the {@link String} object with which the specified value is associated
	 * @return true if this map contains a mapping for the specified key, false otherwise
	 */
	protected boolean containsPersistentProperty(String property) {
		synchronized (getLock()) {
			return mPersistentProperties.containsKey(property);
		}
	}

	/**
	 * remove the value associated with this index (if not already removed) and dispatch an event
	 * 
	 * @param property
	 *            the {@link String} object key to remove from the map
	 */
	protected void clearPersistentProperty(String property) {
		clearPersistentProperty(property, true);
	}

	/**
	 * remove the value associated with this index (if not already removed)
	 * 
	 * @param property
	 *            the {@link String} object key to remove from the map
	 * @param dispatchEvent
	 *            true to dispatch an event on this object, false otherwise
	 */
	protected void clearPersistentProperty(String property, boolean dispatchEvent) {
		synchronized (getLock()) {
			mPersistentProperties.remove(property);
		}
		// A null event is dispatched even when the key was not present.
		if (dispatchEvent) dispatchEvent(property, null);
	}

	/**
	 * will perform a synchronous dispatch of the event if called on the UI thread, otherwise an asynchronous dispatch is performed to the UI thread. Model
	 * persistence will be performed after the event dispatch.
	 */
	@Override
	protected boolean dispatchEvent(String propertyName, Object value) {
		return dispatchEvent(propertyName, value, false);
	}

	/**
	 * will perform a synchronous dispatch of the event if called on the UI thread, otherwise an asynchronous dispatch is performed to the UI thread. Model
	 * persistence will be performed after the event dispatch.
	 * 
	 * @param propertyName
	 *            the property that is changing
	 * @param value
	 *            the value to be pushed onto the property
	 * @param preventModelSave
	 *            true if the model should not be saved, false otherwise
	 * @return true if there was a synchronous method call
	 */
	protected boolean dispatchEvent(String propertyName, Object value, boolean preventModelSave) {
		return dispatchEvent(propertyName, value, preventModelSave, true);
	}

	/**
	 * will perform a synchronous dispatch of the event if called on the UI thread, otherwise an asynchronous dispatch is performed to the UI thread. Model
	 * persistence will be performed after the event dispatch.
	 * 
	 * @param propertyName
	 *            the property that is changing
	 * @param value
	 *            the value to be pushed onto the property
	 * @param preventModelSave
	 *            true if the model should not be saved, false otherwise
	 * @param recordEvent
	 *            true to record the event with a {@link EventDispatchListener}, false otherwise
	 * @return true if there was a synchronous method call
	 */
	protected boolean dispatchEvent(String propertyName, Object value, boolean preventModelSave, boolean recordEvent) {

		boolean isUiThread = false;
		// Dispatching off the UI thread posts a runnable that calls this same method on the UI
		// thread. There it takes the synchronous branch, and saving and recording happen at that
		// point, so this call returns false.
		if (Process.myTid() == mUIThreadId) isUiThread = true;

		if (isUiThread) {
			mListener.onEvent(new JSAPropertyChangeEvent(propertyName, value));
		} else {
			mUIThreadHandler.post(new DispatchEventRunnable(this, propertyName, value, preventModelSave, recordEvent));
		}

		// Saving and recording happen only after listeners have run, and only on the UI thread.
		if (isUiThread && !preventModelSave) onDispatchEventSaveModel(propertyName, value);
		if (isUiThread && recordEvent) onDispatchEventRecordEvent(propertyName, value);

		return isUiThread;
	}

	/**
	 * saves the model in the background if {@link #onDispatchEventShouldSaveModel(String, Object)} allows it
	 * 
	 * @param propertyName
	 *            the property name
	 * @param value
	 *            the property value
	 */
	protected void onDispatchEventSaveModel(String propertyName, Object value) {
		// Each dispatch cancels the pending save and schedules a new one. With the 500 ms default,
		// five changes 100 ms apart lead to a single save about 500 ms after the last change.
		if (onDispatchEventShouldSaveModel(propertyName, value)) {
			long delay = getSaveModelDelay();
			saveModelBackground(delay, null);
		}
	}

	/**
	 * a method to be overridden to check whether the model should be saved
	 * 
	 * @param propertyName
	 *            the property name
	 * @param value
	 *            the property value
	 * @return true to save the model, false otherwise
	 */
	protected boolean onDispatchEventShouldSaveModel(String propertyName, Object value) {
		return true;
	}

	/**
	 * method to push the dispatched event into the set
	 * 
	 * @param propertyName
	 *            the property name
	 * @param value
	 *            the property value
	 */
	protected void onDispatchEventRecordEvent(String propertyName, Object value) {
		synchronized (getLock()) {
			if (mEventDispatchListeners != null) {
				for (EventDispatchListener listener : mEventDispatchListeners) {
					listener.addDispatchedEvent(propertyName);
				}
			}
		}
	}

	/**
	 * register a {@link EventDispatchListener}
	 * 
	 * @param listener
	 *            the {@link EventDispatchListener} listener to register
	 */
	void registerEventDispatchListener(EventDispatchListener listener) {
		synchronized (getLock()) {
			if (mEventDispatchListeners == null) mEventDispatchListeners = new HashSet<EventDispatchListener>();
			if (!mEventDispatchListeners.contains(listener)) mEventDispatchListeners.add(listener);
		}
	}

	/**
	 * unregister a {@link EventDispatchListener}
	 * 
	 * @param listener
	 *            the {@link EventDispatchListener} listener to unregister
	 */
	void unregisterEventDispatchListener(EventDispatchListener listener) {
		synchronized (getLock()) {
			if (mEventDispatchListeners != null) mEventDispatchListeners.remove(listener);
		}
	}

	/**
	 * get the amount of time to wait before saving the model to local storage
	 * 
	 * @return the amount of time to wait before saving the model to local storage
	 */
	protected long getSaveModelDelay() {
		return SAVE_MODEL_DELAY_DEFAULT;
	}

	/**
	 * get the file name represented by this model
	 */
	protected String getSaveModelDataFilename() {
		// Every model uses this file unless a subclass overrides the name, so two models with the
		// same name write to the same file.
		return "model.dat";
	}
	
	/**
	 * Removes all properties in the current backing map.
	 */
	protected void resetPersistentData() {
		resetPersistentData(null);
	}
	
	/**
	 * Removes all properties in the current backing map with the exception of properties that are in the 
	 * exclusions set.
	 */
	protected void resetPersistentData(Set<String> exclusions) {
		// Null or an empty set clears every property. No events are dispatched and no save is
		// scheduled.
		if(exclusions != null) {
			synchronized (getLock()) {
				Iterator<Entry<String, Serializable>> iterator = mPersistentProperties.entrySet().iterator();
				while(iterator.hasNext()) {
					Entry<String, Serializable> entry = iterator.next();
					if(!exclusions.contains(entry.getKey())) iterator.remove();
				}
			}
		} else {
			synchronized (getLock()) {
				mPersistentProperties.clear();
			}
		}
	}

	/**
	 * immediately executed this method on the UI thread to save the model data in this instance. Events will be fired after this method returns.
	 * 
	 * @param listener to call back on
	 */
	void saveModelBackground(OnSaveModelListener listener) {
		saveModelBackground(0, listener);
	}

	/**
	 * executed this method on the UI thread to asynchronously save the model data in this instance. The save is performed after the given delay
	 * and, if this method is called again before that, the previously pending save is cancelled.
	 * 
	 * @param delay the amount of time to wait to execute the save
	 * @param listener to call back on
	 */
	SaveModelRunnable saveModelBackground(long delay, OnSaveModelListener listener) {
		// mSaveModelRunnable is not synchronized, so it is only touched on the UI thread.
		if (Process.myTid() != mUIThreadId) throw new IllegalStateException("method must be called on the ui thread");

		SaveModelRunnable runnable = new SaveModelRunnable(listener);
		// Only the newest save runs. A listener passed to an earlier, cancelled call is never
		// called back.
		if (mSaveModelRunnable != null) mBackgroundThreadHandler.removeCallbacks(mSaveModelRunnable);
		mBackgroundThreadHandler.postDelayed(runnable, delay);

		mSaveModelRunnable = runnable;
		return runnable;
	}

	/**
	 * serialize the model
	 * 
	 * @param listener to call back on after save
	 */
	void saveModel(final OnSaveModelListener listener) {
		// This thread check decides whether callbacks run inline or are posted to the UI thread.
		boolean isUIThread = (Process.myTid() == mUIThreadId);
		try {
			synchronized (getLock()) {
				// Serializing under the lock stops setters from changing the map during the write.
				// Normally this runs on the background handler thread.
				JSASerializationUtil.saveSerializableToFile(this, mContext, getSaveModelDataFilename(), true);
			}

			Runnable saveModelCompleteRunnable = new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.onSaveModelComplete();
				}
			};
			if (isUIThread) {
				saveModelCompleteRunnable.run();
			} else {
				mUIThreadHandler.post(saveModelCompleteRunnable);
			}
			
		} catch (final Exception e) {
			Runnable saveModelExceptionRunnable = new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onSaveModelException(e);
					} else {
						JSALogUtil.e("error saving model", e, JSAModelBaseSerialize.class, JSAModelBaseSerialize.this.getClass());
					}
				}
			};
			if (isUIThread) {
				saveModelExceptionRunnable.run();
			} else {
				mUIThreadHandler.post(saveModelExceptionRunnable);
			}
		}
	}

	/**
	 * immediately executed this method on the UI thread to asynchronously load the model data into the callee. Events will be fired after this method returns.
	 * 
	 * @param listener to call back on
	 */
	void loadModelIntoBackground(OnLoadModelIntoListener listener) {
		loadModelIntoBackground(0, listener);
	}

	/**
	 * executed this method on the UI thread to asynchronously load the model data into the callee. Events will not be fired until this method returns.
	 * 
	 * @param delay the amount of time to wait to execute the load
	 * @param listener to call back on
	 */
	void loadModelIntoBackground(long delay, OnLoadModelIntoListener listener) {
		if (Process.myTid() != mUIThreadId) throw new IllegalStateException("method must be called on the ui thread");

		if (listener != null) registerEventDispatchListener(listener); // record events dispatched before the load so their values are not overwritten by the loaded data
		// The load runs on the background handler, so loadModelInto takes its posting branch for
		// dispatches and callbacks.
		mBackgroundThreadHandler.postDelayed(new LoadModelIntoRunnable(listener), delay);
	}

	/**
	 * executed this method on the UI thread to load the saved model data into the callee. Events will not be fired until this method returns.
	 * 
	 * @param listener to call back on
	 */
	void loadModelInto(final OnLoadModelIntoListener listener) {

		String filename = getSaveModelDataFilename();
		boolean isUIThread = (Process.myTid() == mUIThreadId);
		try {

			JSAModelBaseSerialize loadedModel = null;
			try {
				// The file is read into a separate instance whose transient fields are null. Only
				// its mPersistentProperties are used.
				loadedModel = (JSAModelBaseSerialize) JSASerializationUtil.loadSerializableFromFile(mContext, filename);

				if (loadedModel == null) {
					unregisterEventDispatchListener(listener);
					throw new IllegalStateException("model cannot be null");
				}

				List<JSATuple<String, Object>> events = null;
				synchronized (getLock()) {
					unregisterEventDispatchListener(listener); // prevent any events being recorded during load, some of these may be from setPeristentData calls
					// Returning false skips the merge, the events and both callbacks. The finally
					// block still unregisters the listener.
					if (listener != null && !listener.onLoadModelInto()) return;

					events = onLoadModelInto(loadedModel, (listener != null) ? listener.getDispatchedEvents() : null);
				}

				// recordEvent is false so loaded values are not recorded as new changes.
				// preventModelSave is false, so a save is scheduled once these events reach the UI
				// thread.
				for(JSATuple<String, Object> event : events) {
					dispatchEvent(event.getA(), event.getB(), false, false);
				}

				Runnable loadModelCompleteExceptionRunnable = new Runnable() {
					@Override
					public void run() {
						if (listener != null) listener.onLoadModelIntoComplete();
					}
				};
				if(isUIThread) {
					loadModelCompleteExceptionRunnable.run();
				} else {
					mUIThreadHandler.post(loadModelCompleteExceptionRunnable);
				}

			} catch (final Exception e) {
				// This separates a missing file from an unreadable one. With no listener, a
				// missing file on first run is not logged.
				File modelFile = mContext.getFileStreamPath(filename);
				final boolean fileExists = (modelFile != null && modelFile.exists());
				Runnable loadModelIntoExceptionRunnable = new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onLoadModelIntoException(e, fileExists);
						} else {
							if (fileExists)
								JSALogUtil.e("error loading model", e, JSAModelBaseSerialize.class, JSAModelBaseSerialize.this.getClass());
						}
					}
				};
				if(isUIThread) {
					loadModelIntoExceptionRunnable.run();
				} else {
					mUIThreadHandler.post(loadModelIntoExceptionRunnable);
				}
			}

		} finally {
			// This runs on every path, including the early return and exceptions, so no listener
			// stays registered after a load.
			unregisterEventDispatchListener(listener);
		}
	}
	
	/**
	 * This default merge does not lock; loadModelInto calls it while holding the lock. Properties
	 * recorded as dispatched keep their current values. For example, current {a:1}, file {a:0,b:2}
	 * and recorded {a} give {a:1,b:2} and return [(b,2)]. Properties missing from the file are
	 * kept. A null recorded set means every saved property overwrites the current one.
	 */
	protected List<JSATuple<String, Object>> onLoadModelInto(JSAModelBaseSerialize loadedModel, Set<String> recordedDispatchedEvents) {
		if(loadedModel == null)
			throw new IllegalArgumentException();
		
		List<JSATuple<String, Object>> rc = new ArrayList<>();
		for (Entry<String, Serializable> entry : loadedModel.mPersistentProperties.entrySet()) {
			if (recordedDispatchedEvents == null || !recordedDispatchedEvents.contains(entry.getKey())) {
				mPersistentProperties.put(entry.getKey(), entry.getValue());
				rc.add(new JSATuple<String, Object>(entry.getKey(), entry.getValue()));
			}
		}	

		return rc;
	}


	// save model runnable
	private class SaveModelRunnable implements Runnable {
		protected final OnSaveModelListener mListener;

		protected SaveModelRunnable(OnSaveModelListener listener) {
			mListener = listener;
		}

		@Override
		public void run() {
			saveModel(mListener);
		}
	}

	// load model runnable
	private class LoadModelIntoRunnable implements Runnable {
		protected final OnLoadModelIntoListener mListener;

		protected LoadModelIntoRunnable(OnLoadModelIntoListener listener) {
			mListener = listener;
		}

		@Override
		public void run() {
			loadModelInto(mListener);
		}
	}

	// dispatch event runnable
	protected static final class DispatchEventRunnable implements Runnable {

		protected final JSAModelBaseSerialize mModel;
		protected final String mPropertyName;
		protected final Object mValue;
		protected final boolean mPreventModelSave;
		protected final boolean mRecordEvent;

		protected DispatchEventRunnable(JSAModelBaseSerialize model, String propertyName, Object value, boolean preventModelSave, boolean recordEvent) {
			// A null property name is rejected only on the posted path; the synchronous path does
			// not check it.
			if (model == null || propertyName == null) throw new IllegalArgumentException();

			mModel = model;
			mPropertyName = propertyName;
			mValue = value;
			mPreventModelSave = preventModelSave;
			mRecordEvent = recordEvent;
		}

		@Override
		public void run() {
			mModel.dispatchEvent(mPropertyName, mValue, mPreventModelSave, mRecordEvent);
		}
	}
}
