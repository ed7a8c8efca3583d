/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.queue;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;

/** Messages put here reach the queue at commit. */
public class QueuePushTransaction {
	private final QueueSender sender;
	private final List messages = new ArrayList();

	QueuePushTransaction(QueueSender sender) {
		this.sender = sender;
	}

	public void putMessage(Message message) throws QueueException {
		messages.add(message);
	}

	public void commit() throws QueueException {
		sender.queue.addAll(messages);
		messages.clear();
	}

	public void rollback() throws QueueException {
		messages.clear();
	}
}
