/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.jms;

import javax.jms.Queue;

public class QueueImpl implements Queue {
	private final String name;

	public QueueImpl(String name) {
		this.name = name;
	}

	public String getQueueName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
