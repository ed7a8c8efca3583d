/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.mgmt;

public class PropertyChangeException extends Exception {
	public PropertyChangeException(String message) {
		super(message);
	}
}
