/*
 * Fans each property change event out to every registered listener, both through the listener's
 * own onEvent and, by reflection, through methods on the listener's class that are named with an
 * "onEvent" prefix and annotated with @EventMethod naming the properties they handle. Registering
 * a listener scans its class once into a container that maps property names to methods, and
 * unregistering drops that container. Dispatch copies the containers under the lock and calls them
 * outside it. @IgnoreEventMethods on a listener class skips the scan, so only its plain onEvent is
 * called.
 */
package nz.co.meldavia.android.deprecated;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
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

@Deprecated
public abstract class JSAModel extends JSAModelBase {

    @Override
    protected final JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
        // This method is final, and the cast in getEventListener depends on the listener being
        // this ModelEventListener type.
        return new ModelEventListener();
    }

    @Override
    protected final ModelEventListener getEventListener() {
        return (ModelEventListener) super.getEventListener();
    }

    private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent> {

        /**
         * Holds one container per listener and changes only when the superclass accepts the
         * registration or removal, so it stays in step with the superclass registry.
         */
        private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer> mContainerMap;

        ModelEventListener() {
            mContainerMap = new HashMap<>();
        }

        @Override
        public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            // A refused or duplicate registration leaves the map alone, so the listener's class is
            // not rescanned.
            boolean result = super.registerListener(listener);
            if (result) {
                mContainerMap.put(listener, new ModelEventMethodContainer(listener));
                return true;
            }
            return false;
        }

        @Override
        public synchronized boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            boolean result = super.unregisterListener(listener);
            if (result) {
                mContainerMap.remove(listener);
                return true;
            }
            return false;
        }

        @Override
        public void onEvent(JSAPropertyChangeEvent event) {
            List<ModelEventMethodContainer> containers;

            synchronized (this) {
                // Dispatching from a snapshot lets listeners register or unregister during
                // dispatch without touching the map being iterated. HashMap values come in no
                // fixed order.
                containers = new ArrayList<>(mContainerMap.values());
            }

            for (ModelEventMethodContainer container : containers) {
                container.onEvent(event);
            }
        }
    }

    private static class ModelEventMethodContainer {

        private static final String ON_EVENT_PREFIX = "onEvent";
        /**
         * This is 7. It lets the constructor tell a method named exactly "onEvent" from one such
         * as "onEventTitle".
         */
        private static final int ON_EVENT_METHOD_NAME_LENGTH = ON_EVENT_PREFIX.length();

        private final boolean mIsOnEventAnnotated;
        private final Map<String, List<Method>> mEventMethodMap;
        private final JSAOnEventListener<JSAPropertyChangeEvent> mListener;

        private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mEventMethodMap = new HashMap<>();
            mListener = listener;

            // getDeclaredMethods only sees methods declared on the listener's own class, not its
            // superclasses.
            boolean ignoreEventMethods = listener.getClass().getAnnotation(IgnoreEventMethods.class) != null;
            boolean isOnEventAnnotated = false;

            Method[] methods;
            if (ignoreEventMethods) {
                methods = new Method[] {};
            } else {
                methods = listener.getClass().getDeclaredMethods();
            }

            for (Method method : methods) {
                if (method.getName().startsWith(ON_EVENT_PREFIX)) {
                    EventMethod eventMethod = method.getAnnotation(EventMethod.class);
                    if (eventMethod != null) {
                        // For example, "onEvent" has length 7 and sets the flag, while
                        // "onEventTitle" has length 12 and does not.
                        if (method.getName().length() == ON_EVENT_METHOD_NAME_LENGTH) {
                            isOnEventAnnotated = true;
                        }
                        addAnnotatedMethodToMap(method, eventMethod);
                    }
                }
            }

            mIsOnEventAnnotated = isOnEventAnnotated;
        }

        private void addAnnotatedMethodToMap(Method method, EventMethod annotation) {
            if (method == null || annotation == null) {
                throw new IllegalArgumentException();
            }

            Class<?> methodParameterTypes[] = method.getParameterTypes();
            // The method must take exactly one parameter of exactly JSAPropertyChangeEvent. Any
            // other signature is logged and skipped.
            if (methodParameterTypes.length != 1 || !methodParameterTypes[0].equals(JSAPropertyChangeEvent.class)) {
                JSALogUtil.w("the method " + method.getName() + " has an invalid signature for @EventMethod annotation");
                return;
            }

            // Without this, private or non-public annotated methods would fail in invoke.
            method.setAccessible(true);

            String propertyNames[] = annotation.value();
            // A method naming "a" and "b" is listed under both keys. A name repeated in the
            // annotation adds the method twice, so it runs twice per event.
            for (String propertyName : propertyNames) {
                List<Method> eventMethods = mEventMethodMap.get(propertyName);
                if (eventMethods != null) {
                    eventMethods.add(method);
                } else {
                    eventMethods = new ArrayList<>();
                    eventMethods.add(method);
                    mEventMethodMap.put(propertyName, eventMethods);
                }
            }
        }

        private void onEvent(JSAPropertyChangeEvent event) {
            // an annotated onEvent method only receives the properties named in its annotation
            if (!mIsOnEventAnnotated) {
                mListener.onEvent(event);
            }

            // The event's property name selects which reflective methods run. A name that no
            // annotation lists calls none of them.
            List<Method> eventMethods = mEventMethodMap.get(event.getPropertyName());
            if (eventMethods == null) {
                return;
            }

            for (Method eventMethod : eventMethods) {
                try {
                    // Each failure is logged on its own, so one failing method does not stop the
                    // others. Exceptions thrown inside the method arrive wrapped in
                    // InvocationTargetException.
                    eventMethod.invoke(mListener, event);
                } catch (IllegalArgumentException exception) {
                    logOnEventException(exception, eventMethod);
                } catch (IllegalAccessException exception) {
                    logOnEventException(exception, eventMethod);
                } catch (InvocationTargetException exception) {
                    logOnEventException(exception, eventMethod);
                }
            }
        }

        private void logOnEventException(Exception exception, Method method) {
            JSALogUtil.e("error invoking annotated event method " + method.getName() + " on object " + mListener.getClass().getSimpleName(), exception);
        }
    }

    /* Annotations */

    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.METHOD)
    public @interface Event {

        /**
         * With SOURCE retention this annotation is gone at run time, so the reflective scan never
         * reads it.
         */
        String[] value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface EventMethod {

        /**
         * The property names whose events the annotated method receives.
         */
        String[] value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface IgnoreEventMethods {
    }
}
