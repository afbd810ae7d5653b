package nz.co.meldavia.android.event.events;

/**
 * Base of every event. Cloneable, so subclasses can copy themselves through super.clone().
 */
public class JSAEvent implements Cloneable {

	public JSAEvent() {
		super();
	}

	@Override
	protected JSAEvent clone() throws CloneNotSupportedException {
		return (JSAEvent) super.clone();
	}
}
