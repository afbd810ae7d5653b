package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Registry of event listeners compared by equality. Each call reports whether membership actually
 * changed, so callers can tell a duplicate registration or a missing listener apart from success.
 */
public interface JSAICompositeEventListener<E extends JSAEvent> {

	/**
	 * Any implementing interface should enforce the same listener being added
	 * twice is not possible.
	 * @param listener listener the same listener can only be added once
	 * @return true if the listener was added to the receiver, false if it was
	 *         already registered to the receiver
	 */
	public boolean registerListener(JSAOnEventListener<E> listener);

	/**
	 * @param listener
	 * @return true if the listener is registered to the receiver
	 */
	public boolean isListenerRegistered(JSAOnEventListener<E> listener);

	/**
	 * @param listener
	 * @return true if the listener was registered to the receiver,
	 *         false if not
	 */
	public boolean unregisterListener(JSAOnEventListener<E> listener);
}
