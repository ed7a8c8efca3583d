/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.mgmt;

public class EntityRemoveException extends Exception {
	public EntityRemoveException(String message) {
		super(message);
	}
}
