/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.mgmt;

public class EntityAddException extends Exception {
	public EntityAddException(String message) {
		super(message);
	}
}
