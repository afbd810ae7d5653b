/*
 * Routes property change events from the model's composite listener to each registered listener,
 * adding per-property dispatch to methods annotated with JSAModel.EventMethod. Registering a
 * listener scans its class once and stores a container that maps property names to annotated
 * methods. Each event is then fanned out through every stored container.
 */
package nz.co.meldavia.android.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Overrides the default event listener so that properties can have {@link nz.co.meldavia.android.model.JSAModel.EventMethod} annotated methods on
 * {@link JSAOnEventListener} instances.
 * 
 */
abstract class JSAModelBaseEventMethod extends JSAModelBase {

	private static final long serialVersionUID = -3782700165369705457L;

	/**
	 * Create the instance and default the isApplicationModel to false
	 */
	protected JSAModelBaseEventMethod() {
		super(false);
	}

	/**
	 * Create the instance
	 * 
	 * @param isApplicationModel
	 *            true if this model is a singleton object for the life of the application, false otherwise
	 */
	protected JSAModelBaseEventMethod(boolean isApplicationModel) {
		super(isApplicationModel);
	}

	/**
	 * Final so subclasses cannot swap in another listener type; the cast in getEventListener
	 * relies on it being a ModelEventListener.
	 */
	@Override
	protected final JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
		return new ModelEventListener();
	}

	@Override
	protected final ModelEventListener getEventListener() {
		return (ModelEventListener) super.getEventListener();
	}

	/**
	 * an {@link EventMethod} aware {@link JSACompositeEventListener} impl for models
	 */
	private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent> {

		private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer> mContainerMap = new HashMap<>();

		@Override
		public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
			// A container is built only when the base registration succeeds, so a rejected
			// registration leaves the map unchanged.
			boolean rc = super.registerListener(listener);
			if(!rc) return false;
			
			mContainerMap.put(listener, new ModelEventMethodContainer(listener));
			
			return true;
		}
		
		@Override
		public synchronized boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
			boolean rc = super.unregisterListener(listener);
			if(!rc) return false;
			
			mContainerMap.remove(listener);
			
			return true;
		}

		@Override
		public void onEvent(JSAPropertyChangeEvent value) {
			List<ModelEventMethodContainer> containers;
			synchronized (this) {
				// Copied under the lock so listeners can register or unregister during dispatch
				// without a ConcurrentModificationException, while the callbacks themselves run
				// outside the lock.
				containers = new ArrayList<>(mContainerMap.values());
			}
			
			for(ModelEventMethodContainer container : containers)
				container.onEvent(value);
		}
	}

	/**
	 * the container wrapper class to hold {@link EventMethod} annotated methods
	 */
	private static class ModelEventMethodContainer {

		private static final String ON_EVENT_PREFIX = "onEvent";
		/**
		 * Length of "onEvent"; a name with the prefix and exactly this length is the listener's
		 * own onEvent method.
		 */
		private static final int ON_EVENT_METHOD_NAME_LENGTH = 7;

		private final Map<String,List<Method>> mEventMethodMap;
		private final JSAOnEventListener<JSAPropertyChangeEvent> mListener;
		private final boolean mIsOnEventAnnotated;

		private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
			if(listener == null)
				throw new IllegalArgumentException();
			
			mEventMethodMap = new HashMap<>();
			mListener = listener;

			// Only methods declared on the listener's own class are scanned, not inherited ones;
			// IgnoreEventMethods yields an empty array, so the listener gets every event through
			// onEvent alone.
			boolean ignoreEventMethods = (listener.getClass().getAnnotation(JSAModel.IgnoreEventMethods.class) != null);
			Method[] methods = (ignoreEventMethods) ? new Method[] {} : listener.getClass().getDeclaredMethods();
			boolean isOnEventAnnotated = false;
			for(Method m : methods) {
				if(m.getName().startsWith(ON_EVENT_PREFIX)) {
					JSAModel.EventMethod eventMethod = m.getAnnotation(JSAModel.EventMethod.class);
					if(eventMethod != null) {
						// An annotated onEvent switches off the unconditional onEvent call, so
						// that method then runs only for the properties it names.
						if(m.getName().length() == ON_EVENT_METHOD_NAME_LENGTH)
							isOnEventAnnotated = true;
						
						addAnnotatedMethodToMap(m, eventMethod);
					}
				}
			}
			
			mIsOnEventAnnotated = isOnEventAnnotated;
		}

		private void addAnnotatedMethodToMap(Method m, JSAModel.EventMethod eventMethod) {
			if(m == null || eventMethod == null)
				throw new IllegalArgumentException();
			
			Class<?>[] params = m.getParameterTypes();
			if(params.length == 1 && params[0].equals(JSAPropertyChangeEvent.class)) {
				// Lets private and protected annotated methods be invoked by reflection. A
				// property name repeated in the annotation appends this method twice, so it runs
				// twice per event.
				m.setAccessible(true);
				String[] propertyNames = eventMethod.value();
				for(String propertyName : propertyNames) {
					List<Method> list = mEventMethodMap.get(propertyName);
					if(list != null) {
						list.add(m);
					} else {
						list = new ArrayList<>();
						list.add(m);
						mEventMethodMap.put(propertyName, list);
					}
				}
			} else
				JSALogUtil.w("the method " + m.getName() + " has an invalid signature for @EventMethod annotation");
		}

		private void onEvent( JSAPropertyChangeEvent value) {
			// Example: a listener with a plain onEvent and an onEventTotal annotated with "total"
			// gets onEvent for every event, and onEventTotal as well when the property is "total".
			if(!mIsOnEventAnnotated) mListener.onEvent(value);

			List<Method> methodList = mEventMethodMap.get(value.getPropertyName());
			if(methodList != null) {
				for(Method m : methodList) {
					try {
						// Failures are logged and swallowed so one bad method does not stop the
						// remaining methods for this property.
						m.invoke(mListener, value);
					} catch (IllegalArgumentException iae) {
						logOnEventException(iae, m);
					} catch (IllegalAccessException iae) {
						logOnEventException(iae, m);
					} catch (InvocationTargetException iae) {
						logOnEventException(iae, m);
					}
				}
			}
		}

		private void logOnEventException(Exception e, Method m) {
			JSALogUtil.e("error invoking annotated event method " + m.getName() + " on object " + mListener.getClass().getSimpleName());
		}
	}
}
