/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.mgmt;

public class PropertyChangeAdapter {
	protected Object configObject;

	public PropertyChangeAdapter(Object configObject) {
		this.configObject = configObject;
	}

	public void propertyChanged(Property property, Object oldValue, Object newValue) throws PropertyChangeException {
	}
}
