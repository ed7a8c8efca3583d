/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.queue;

import java.util.concurrent.LinkedBlockingDeque;

public class QueueSender {
	final LinkedBlockingDeque queue;
	boolean closed;

	QueueSender(LinkedBlockingDeque queue) {
		this.queue = queue;
	}

	public QueuePushTransaction createTransaction() throws QueueException {
		return new QueuePushTransaction(this);
	}

	public void close() throws QueueException, QueueHandlerClosedException {
		if (closed)
			throw new QueueHandlerClosedException("sender closed");
		closed = true;
	}
}
