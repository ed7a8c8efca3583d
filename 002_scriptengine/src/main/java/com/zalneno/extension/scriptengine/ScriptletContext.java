/*
 * Services a scriptlet receives at init: reading and saving named XML configuration, a logger, and
 * sending JMS messages by queue or topic name.
 */
package com.zalneno.extension.scriptengine;

import com.zalneno.util.xml.XMLValue;

import javax.jms.Message;

public interface ScriptletContext {
	public XMLValue getXMLValue(String confName);
	public void saveXMLValue(String confName, XMLValue value);
	public ScriptletLogger getLogger();
	public void sendQueueMsg(String QueueName,Message msg);
	public void sendTopicMsg(String TopicName,Message msg);
}
