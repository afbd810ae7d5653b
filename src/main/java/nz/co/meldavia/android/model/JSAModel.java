package nz.co.meldavia.android.model;

import android.content.Context;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * This class is for developing a persistent model driven application.
 * internal use static final variables and/or {@link nz.co.meldavia.android.model.JSAModel.Event} annotations for all properties to be used with this model.
 * 
 * example of use of properties:
 * <code>
 * public static final String APPLICATION_DATE = "applicationDate";</br>
 * private void setApplicationDate(Date applicationDate) { setPersistentProperty(APPLICATION_DATE, applicationDate); }</br>
 * {@literal @}Event(APPLICATION_DATE)</br>
 * protected Date getApplicationDate() { return (Date)getPersistentProperty(APPLICATION_DATE); }</br>
 * </code>
 * 
 */
public abstract class JSAModel extends JSAModelBaseSerialize implements Serializable {

	/**
	 * Changing this value makes files saved under the old value fail to deserialize. That failure
	 * reaches onLoadModelIntoException with fileExists true.
	 */
	private static final long serialVersionUID = -3782700165369705457L;

	/**
	 * mark a private static final variable as an event dispatch property also
	 * used for event methods.
	 * 
	 * see description in {@link nz.co.meldavia.android.model.JSAModel}
	 */
	@Target({ ElementType.METHOD, ElementType.FIELD })
	@Retention(RetentionPolicy.SOURCE)
	public @interface Event {
		// With SOURCE retention this annotation is dropped by the compiler, so it only documents
		// which properties a member relates to. No code here reads it at runtime.
		String[] value();
	}

	/**
	 * Marks a method to be invoked when an event is dispatched.  This method must have a
	 * {@link JSAPropertyChangeEvent} parameter.
	 * 
	 * see description in {@link nz.co.meldavia.android.model.JSAModel}
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface EventMethod {
		/**
		 * RUNTIME retention is required because ModelEventMethodContainer finds these methods
		 * through reflection. With a shorter retention they would never be invoked.
		 */
		String[] value();
	}

	/**
	 * Marks an {@link JSAOnEventListener} to ignore any {@link EventMethod} annotated methods
	 * 
	 * see description in {@link nz.co.meldavia.android.model.JSAModel}
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface IgnoreEventMethods {}

	/**
	 * The context is passed to the base class, which rejects null with IllegalArgumentException
	 * and keeps it only in a transient field, so it is not written to the saved file.
	 */
	public JSAModel(Context context) {
		super(context);
	}
	
	@Override
	protected final List<JSATuple<String, Object>> onLoadModelInto(JSAModelBaseSerialize loadedModel, Set<String> dp) {
		// Java serialization rebuilds the saved object with its concrete class, so the cast holds
		// for files written by a JSAModel subclass. If the subclass hook returns null, the default
		// merge runs instead. An empty list means nothing is merged and no events are dispatched.
		List<JSATuple<String, Object>> rc = onLoadModelInto((JSAModel)loadedModel, dp);
		return (rc == null) ? super.onLoadModelInto(loadedModel, dp) : rc;
	}
	
	/**
	 * over-ride this method to perform specialised work on load models.  If the return value is
	 * null then the default behaviour of alter the current model persistent data with the data
	 * from loadedModel will be executed.  In this case, returning null is the same as calling super...
	 * You should only return a non-null value to override this default behaviour.
	 * 
	 * @param loadedModel
	 * @param recordedDispatchedEvents
	 * @return
	 */
	protected List<JSATuple<String, Object>> onLoadModelInto(JSAModel loadedModel, Set<String> recordedDispatchedEvents) { return null; }

	/**
	 * a simple {@link EventDispatchListener} that records the events dispatched on the {@link JSAModelBaseSerialize} object
	 */
	public static class SimpleEventDispatchListener implements JSAModelBaseSerialize.EventDispatchListener {
		
		/**
		 * This is a live, unsynchronized set. The model adds to it while holding its lock, and
		 * duplicate names collapse to one entry. getDispatchedEvents returns this same set, not a
		 * copy.
		 */
		private final Set<String> mDispatchedEvents = new HashSet<String>();

		/**
		 * default empty constructor
		 */
		public SimpleEventDispatchListener() {}

		@Override
		public void addDispatchedEvent(String propertyName) {
			mDispatchedEvents.add(propertyName);
		}

		@Override
		public Set<String> getDispatchedEvents() {
			return mDispatchedEvents;
		}
	}

	/**
	 * allows other classes in the system (known as trojans) to perform work on a {@link JSAModel} implementation (known as a host)
	 * this trojan class enforces object safety by called the protected methods defined by {@link JSAModelBaseSerialize} on trojan classes
	 */
	public static class Trojan {

		/**
		 * serialize the model implementation instance
		 * 
		 * @param host
		 *            the model to serialize
		 * @param listener
		 *            the {@link OnSaveModelListener}
		 */
		public static void saveModel(JSAModel host, OnSaveModelListener listener) {
			// Serializes on the calling thread. The completion or exception callback runs inline
			// on the UI thread and is posted to it from any other thread.
			host.saveModel(listener);
		}

		/**
		 * executed this method on the UI thread to load the saved model data into this instance. Events will not be fired until this method returns.
		 * 
		 * @param host
		 *            the model to load data into
		 * @param listener
		 *            the {@link OnLoadModelIntoListener}
		 */
		public static void loadModelInto(JSAModel host, OnLoadModelIntoListener listener) {
			// Loads on the calling thread and blocks until the file is read and merged. The
			// dispatch-event listener is always unregistered before this returns.
			host.loadModelInto(listener);
		}

		/**
		 * executed this method on the UI thread to load the saved model data into this instance. Events will not be fired until this method returns.
		 * 
		 * @param host
		 *            the model to load data into
		 * @param listener
		 *            the {@link OnLoadModelIntoListener}
		 */
		public static void loadModelIntoBackground(JSAModel host, OnLoadModelIntoListener listener) {
			// Must be called on the UI thread, or IllegalStateException is thrown. The load itself
			// runs later on the background handler.
			host.loadModelIntoBackground(listener);
		}

		/**
		 * executed this method on the UI thread to load the saved model data into this instance. Events will not be fired until this method returns.
		 * 
		 * @param host
		 *            the model to load data into
		 * @param delay
		 *            the delay to execute load
		 * @param listener
		 *            the {@link OnLoadModelIntoListener}
		 */
		public static void loadModelIntoBackground(JSAModel host, long delay, OnLoadModelIntoListener listener) {
			// Same thread rule as above. The delay is passed to postDelayed, so it is in
			// milliseconds.
			host.loadModelIntoBackground(delay, listener);
		}

		/**
		 * Removes all properties in the current backing map.
		 * 
		 * @param host
		 *            the model to reset
		 */
		public static void resetPersistentData(JSAModel host) {
			host.resetPersistentData();
		}

		/**
		 * Removes all properties in the current backing map with the exception of properties that are in the exclusion set.
		 * 
		 * @param host
		 *            the model to reset
		 */
		public static void resetPersistentData(JSAModel host, Set<String> exclusions) {
			host.resetPersistentData(exclusions);
		}

		/**
		 * register a {@link EventDispatchListener}
		 * 
		 * @param host
		 *            the model to register the dispatch listener to
		 * @param listener
		 *            the listener to be registered
		 */
		public static void registerEventDispatchListener(JSAModel host, EventDispatchListener listener) {
			// Listeners are held in a set, so registering the same listener twice has no further
			// effect.
			host.registerEventDispatchListener(listener);
		}

		/**
		 * unregister a {@link EventDispatchListener}
		 * 
		 * @param host
		 *            the model to unregister the dispatch listener from
		 * @param listener
		 *            the listener to be unregistered
		 */
		public static void unregisterEventDispatchListener(JSAModel host, EventDispatchListener listener) {
			host.unregisterEventDispatchListener(listener);
		}
	}
}
