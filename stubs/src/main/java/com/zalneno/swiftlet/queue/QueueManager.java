/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.queue;

import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.Swiftlet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/** In-memory queues, made on first use; a name "queue@router" is the same queue as "queue". */
public class QueueManager extends Swiftlet {
	private final Map queues = new HashMap();

	synchronized LinkedBlockingDeque getQueue(String name) {
		int at = name.indexOf('@');
		if (at > 0)
			name = name.substring(0, at);
		LinkedBlockingDeque queue = (LinkedBlockingDeque) queues.get(name);
		if (queue == null) {
			queue = new LinkedBlockingDeque();
			queues.put(name, queue);
		}
		return queue;
	}

	public QueueSender createQueueSender(String queueName, Object activeLogin) throws QueueException {
		return new QueueSender(getQueue(queueName));
	}

	public QueueReceiver createQueueReceiver(String queueName, Object activeLogin, Object selector) throws QueueException {
		return new QueueReceiver(queueName, getQueue(queueName));
	}

	protected void startup(Configuration config) {
	}

	protected void shutdown() {
	}
}
