/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.queue;

import java.util.concurrent.TimeUnit;

import javax.jms.Message;

/** Hands the next message to a registered processor; commit takes it off the queue, rollback puts it back. */
public class QueuePullTransaction {
	private final QueueReceiver receiver;
	private Message pending;

	QueuePullTransaction(QueueReceiver receiver) {
		this.receiver = receiver;
	}

	public void registerMessageProcessor(final MessageProcessor processor) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (processor.isValid() && !receiver.closed) {
						Message message = (Message) receiver.queue.poll(200, TimeUnit.MILLISECONDS);
						if (message != null) {
							pending = message;
							processor.processMessage(receiver.queueName, message);
							return;
						}
					}
				} catch (Exception e) {
					processor.processException(e);
				}
			}
		}, "QueuePullTransaction " + receiver.queueName);
		t.setDaemon(true);
		t.start();
	}

	public void commit() throws QueueException {
		pending = null;
	}

	public void rollback() throws QueueException {
		if (pending != null)
			receiver.queue.offerFirst(pending);
		pending = null;
	}
}
