/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.topic;

import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.Swiftlet;

/** A topic's messages are kept in the queue "tpc$" + topic name. */
public class TopicManager extends Swiftlet {

	public static String getQueueForTopic(String topicName) {
		return "tpc$" + topicName;
	}

	protected void startup(Configuration config) {
	}

	protected void shutdown() {
	}
}
