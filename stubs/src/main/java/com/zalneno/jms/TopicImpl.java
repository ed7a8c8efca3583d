/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.jms;

import javax.jms.Topic;

public class TopicImpl implements Topic {
	private final String name;

	public TopicImpl(String name) {
		this.name = name;
	}

	public String getTopicName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
