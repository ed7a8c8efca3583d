/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.queue;

public class QueueHandlerClosedException extends Exception {
	public QueueHandlerClosedException(String message) {
		super(message);
	}
}
