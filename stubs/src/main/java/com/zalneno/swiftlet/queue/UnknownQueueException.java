/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.queue;

public class UnknownQueueException extends QueueException {
	public UnknownQueueException(String message) {
		super(message);
	}
}
