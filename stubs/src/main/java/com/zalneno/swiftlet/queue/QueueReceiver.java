/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.queue;

import java.util.concurrent.LinkedBlockingDeque;

public class QueueReceiver {
	final String queueName;
	final LinkedBlockingDeque queue;
	volatile boolean closed;

	QueueReceiver(String queueName, LinkedBlockingDeque queue) {
		this.queueName = queueName;
		this.queue = queue;
	}

	public QueuePullTransaction createTransaction(boolean markRedelivered) throws QueueException {
		return new QueuePullTransaction(this);
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() throws QueueException {
		closed = true;
	}
}
