package nz.co.meldavia.android.event.events;

import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Names a property and carries its current value. The name is never null, which equals and
 * hashCode rely on.
 */
public class JSAPropertyChangeEvent extends JSAEvent {

	private String mPropertyName;
	private Object mValue;

	/**
	 *
	 * @param name property name
	 */
	public JSAPropertyChangeEvent(String name) {
		this(name, null);
	}
	
	/**
	 *
	 * @param name property name
	 * @param value current value of the property
	 */
	public JSAPropertyChangeEvent(String name, Object value) {

		// Rejected here because equals and hashCode dereference the name without a null check.
		if (name == null) {
			throw new IllegalArgumentException();
		}

		mPropertyName = name;
		mValue = value;
	}

    /**
     * @return name of property that this event describes.
     */
	public String getPropertyName() {
		return mPropertyName;
	}
	
	/**
	 *
	 * @return the current value of the property. May be null.
	 */
	public Object getValue() {
		return mValue;
	}

	/**
	 * Clones the event. A cloneable value is cloned as well; otherwise the
	 * original value reference is kept.
	 */
	@Override
	protected JSAPropertyChangeEvent clone() {

		JSAPropertyChangeEvent clone = null;
		try {
			clone = (JSAPropertyChangeEvent)super.clone();
			if (clone.mPropertyName != null) {
				clone.mPropertyName = new String(clone.mPropertyName);
			}
			if (clone.mValue != null) {
				// Only Cloneable values are copied. If cloneNoException yields null, the clone
				// keeps sharing the original value.
				if (clone.mValue instanceof Cloneable) {
					Object valueClone = JSAObjectUtil.cloneNoException((Cloneable)clone.mValue);
					if (valueClone != null) {
						clone.mValue = valueClone;
					}
				}
			}
		} catch (CloneNotSupportedException e) {
			// this should never be thrown
			throw new IllegalStateException();
		}

		return clone;
	}

	/**
	 *
	 * @param obj a JSAPropertyChangeEvent or String
	 * @return true if obj is a JSAPropertyChangeEvent with the same property
	 *         name or a String that is the property name
	 */
	@Override
	public boolean equals(Object obj) {

		// Only the property name counts, so two events for the same property with different values
		// are equal. An event also equals its bare name String, but String.equals(event) is false,
		// so the relation is one-sided.
		if (obj instanceof JSAPropertyChangeEvent) {
			JSAPropertyChangeEvent event = (JSAPropertyChangeEvent)obj;
			return event.mPropertyName.equals(mPropertyName);
		} else if (obj instanceof String) {
			String propertyName = (String)obj;
			return propertyName.equals(mPropertyName);
		}

		return false;
	}

	/**
	 * Produces hashcode from {@link #mPropertyName}, the only part that {@link #equals(Object)}
	 * compares.
	 */
	@Override
	public int hashCode() {
		return mPropertyName.hashCode();
	}
}
