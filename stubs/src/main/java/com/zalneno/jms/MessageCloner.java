/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class MessageCloner {

	/** A copy of a text message: its text, headers and properties. */
	public static Message cloneMessage(Message message) throws JMSException {
		TextMessageImpl clone = new TextMessageImpl();
		clone.copyFrom(message);
		clone.setText(((TextMessage) message).getText());
		return clone;
	}
}
