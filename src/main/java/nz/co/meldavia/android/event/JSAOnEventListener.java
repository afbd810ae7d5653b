package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Receives events of one type from a model, a dialog, a downloader or a composite listener.
 */
public interface JSAOnEventListener<E extends JSAEvent> {

	/**
	 * @param event the event that occurred
	 */
	public void onEvent(E event);
}
