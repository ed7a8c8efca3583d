/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.queue;

public class QueueException extends Exception {
	public QueueException(String message) {
		super(message);
	}
}
