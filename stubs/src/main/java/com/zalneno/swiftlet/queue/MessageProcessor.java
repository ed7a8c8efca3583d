/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.queue;

import com.zalneno.swiftlet.threadpool.AsyncTask;

import javax.jms.Message;

/** Receives the messages of a pull transaction it is registered with. */
public abstract class MessageProcessor implements AsyncTask {
	public abstract void processMessage(String source, Message message);

	public abstract void processException(Exception e);
}
