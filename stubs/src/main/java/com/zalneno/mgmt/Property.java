/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.mgmt;

/** A typed configuration value; setValue goes through the change listener, which may refuse it. */
public class Property {
	String name, displayName, description;
	Class type = String.class;
	Object value, defaultValue, minValue, maxValue;
	boolean rebootRequired, mandatory, readOnly;
	Entity parent;
	PropertyChangeAdapter listener;

	public Property(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Entity getParent() {
		return parent;
	}

	public void setType(Class type) {
		this.type = type;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		if (value == null)
			value = defaultValue;
	}

	public void setMinValue(Object minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(Object maxValue) {
		this.maxValue = maxValue;
	}

	public void setRebootRequired(boolean rebootRequired) {
		this.rebootRequired = rebootRequired;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The value is set before the listener sees the change, so a listener that rebuilds from the
	 * configuration reads the new value; a PropertyChangeException from it puts the old value back.
	 */
	public void setValue(Object newValue) throws PropertyChangeException {
		Object oldValue = value;
		value = newValue;
		if (listener != null)
			try {
				listener.propertyChanged(this, oldValue, newValue);
			} catch (PropertyChangeException e) {
				value = oldValue;
				throw e;
			}
	}

	public void setPropertyChangeListener(PropertyChangeAdapter listener) {
		this.listener = listener;
	}

	/** The text of a property file converted to this property's type. */
	public Object toType(String text) {
		if (type == Long.class)
			return Long.valueOf(text.trim());
		if (type == Integer.class)
			return Integer.valueOf(text.trim());
		if (type == Boolean.class)
			return Boolean.valueOf(text.trim());
		if (type == Double.class)
			return Double.valueOf(text.trim());
		return text;
	}

	Property copy() {
		Property p = new Property(name);
		p.type = type;
		p.displayName = displayName;
		p.description = description;
		p.defaultValue = defaultValue;
		p.value = defaultValue;
		p.minValue = minValue;
		p.maxValue = maxValue;
		p.rebootRequired = rebootRequired;
		p.mandatory = mandatory;
		p.readOnly = readOnly;
		return p;
	}
}
