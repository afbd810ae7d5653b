/*
 * Fans each event out to a list of listeners, and is itself a listener, so one instance can be
 * registered wherever a single listener is expected. All the methods that read or change the list
 * are synchronized on the instance. onEvent takes a snapshot of the list under that lock and then
 * calls the listeners outside it. Duplicates are rejected through List.contains, which compares
 * with equals.
 */
package nz.co.meldavia.android.event;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.events.JSAEvent;

public class JSACompositeEventListener<E extends JSAEvent> implements JSAICompositeEventListener<E>, JSAOnEventListener<E> {

	/**
	 * Listeners are kept in registration order, and onEvent calls them in that order.
	 */
	protected List<JSAOnEventListener<E>> mListeners = new ArrayList<JSAOnEventListener<E>>();

	@Override
	public synchronized boolean registerListener(JSAOnEventListener<E> listener) {
		
		// contains compares with equals, so two distinct listener objects that are equal count as
		// one registration.
		if (isListenerRegistered(listener)) {
			return false;
		} else {
			mListeners.add(listener);
			return true;
		}
	}

	@Override
	public synchronized boolean isListenerRegistered(JSAOnEventListener<E> listener) {
		return mListeners.contains(listener);
	}

	@Override
	public synchronized boolean unregisterListener(JSAOnEventListener<E> listener) {

		if (isListenerRegistered(listener) == false) {
			return false;
		} else {
			mListeners.remove(listener);
			return true;
		}
	}

	public synchronized List<JSAOnEventListener<E>> getRegisteredListeners() {
		// returning a new instance means the internal array representation
		// is not exposed
		return new ArrayList<JSAOnEventListener<E>>(mListeners);
	}
	
	public synchronized void transferListeners(JSACompositeEventListener<E> compositeListener) {
		
		if (compositeListener == null) {
			throw new IllegalArgumentException();
		}
		
		// iterate over a copy as listeners are removed from mListeners in the loop
		for (JSAOnEventListener<E> listener : new ArrayList<JSAOnEventListener<E>>(mListeners)) {
			unregisterListener(listener);
			// If the target already holds this listener, registerListener returns false and the
			// listener is simply dropped from this instance.
			compositeListener.registerListener(listener);
		}
	}
	
	/**
	 * Calls {@link #onEvent(JSAEvent)} on all registered listeners.
	 */
	@Override
	public void onEvent(E event) {
		
		List<JSAOnEventListener<E>> listeners;
		
		// The snapshot is taken under the lock and the loop runs without it. A listener can
		// therefore register or unregister during dispatch without breaking the iteration. A
		// listener removed mid-dispatch still receives the current event.
		synchronized(this) {
			listeners = new ArrayList<JSAOnEventListener<E>>(mListeners);
		}
		
		for (JSAOnEventListener<E> listener : listeners) {
			listener.onEvent(event);
		}
	}
}
