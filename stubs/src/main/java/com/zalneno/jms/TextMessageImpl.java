/* Stand-in for the message-broker host's API: a JMS text message kept in memory. */
package com.zalneno.jms;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class TextMessageImpl implements TextMessage {
	private String text, messageID, correlationID, type;
	private long timestamp, expiration;
	private int deliveryMode = javax.jms.DeliveryMode.PERSISTENT, priority = 4;
	private boolean redelivered;
	private Destination destination, replyTo;
	private final Map properties = new HashMap();

	void copyFrom(Message m) throws JMSException {
		messageID = m.getJMSMessageID();
		correlationID = m.getJMSCorrelationID();
		type = m.getJMSType();
		timestamp = m.getJMSTimestamp();
		expiration = m.getJMSExpiration();
		deliveryMode = m.getJMSDeliveryMode();
		priority = m.getJMSPriority();
		redelivered = m.getJMSRedelivered();
		destination = m.getJMSDestination();
		replyTo = m.getJMSReplyTo();
		for (Enumeration e = m.getPropertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			properties.put(name, m.getObjectProperty(name));
		}
	}

	public void setText(String text) { this.text = text; }
	public String getText() { return text; }
	public String getJMSMessageID() { return messageID; }
	public void setJMSMessageID(String id) { messageID = id; }
	public long getJMSTimestamp() { return timestamp; }
	public void setJMSTimestamp(long t) { timestamp = t; }
	public byte[] getJMSCorrelationIDAsBytes() { return correlationID == null ? null : correlationID.getBytes(); }
	public void setJMSCorrelationIDAsBytes(byte[] id) { correlationID = new String(id); }
	public void setJMSCorrelationID(String id) { correlationID = id; }
	public String getJMSCorrelationID() { return correlationID; }
	public Destination getJMSReplyTo() { return replyTo; }
	public void setJMSReplyTo(Destination d) { replyTo = d; }
	public Destination getJMSDestination() { return destination; }
	public void setJMSDestination(Destination d) { destination = d; }
	public int getJMSDeliveryMode() { return deliveryMode; }
	public void setJMSDeliveryMode(int mode) { deliveryMode = mode; }
	public boolean getJMSRedelivered() { return redelivered; }
	public void setJMSRedelivered(boolean r) { redelivered = r; }
	public String getJMSType() { return type; }
	public void setJMSType(String t) { type = t; }
	public long getJMSExpiration() { return expiration; }
	public void setJMSExpiration(long e) { expiration = e; }
	public int getJMSPriority() { return priority; }
	public void setJMSPriority(int p) { priority = p; }
	public void clearProperties() { properties.clear(); }
	public boolean propertyExists(String name) { return properties.containsKey(name); }
	/**
	 * Values are read back through their text, so this stub tries any stored type: reading a
	 * stored boolean as an int throws NumberFormatException, where JMS throws
	 * MessageFormatException for conversions its table does not allow.
	 */
	public boolean getBooleanProperty(String name) { return Boolean.valueOf(String.valueOf(properties.get(name))); }
	public byte getByteProperty(String name) { return Byte.parseByte(String.valueOf(properties.get(name))); }
	public short getShortProperty(String name) { return Short.parseShort(String.valueOf(properties.get(name))); }
	public int getIntProperty(String name) { return Integer.parseInt(String.valueOf(properties.get(name))); }
	public long getLongProperty(String name) { return Long.parseLong(String.valueOf(properties.get(name))); }
	public float getFloatProperty(String name) { return Float.parseFloat(String.valueOf(properties.get(name))); }
	public double getDoubleProperty(String name) { return Double.parseDouble(String.valueOf(properties.get(name))); }
	public String getStringProperty(String name) { Object v = properties.get(name); return v == null ? null : v.toString(); }
	public Object getObjectProperty(String name) { return properties.get(name); }
	public Enumeration getPropertyNames() { return Collections.enumeration(properties.keySet()); }
	/**
	 * These setters never check that the properties are writable, while JMS throws
	 * MessageNotWriteableException on a received message until clearProperties is called.
	 */
	public void setBooleanProperty(String name, boolean v) { properties.put(name, v); }
	public void setByteProperty(String name, byte v) { properties.put(name, v); }
	public void setShortProperty(String name, short v) { properties.put(name, v); }
	public void setIntProperty(String name, int v) { properties.put(name, v); }
	public void setLongProperty(String name, long v) { properties.put(name, v); }
	public void setFloatProperty(String name, float v) { properties.put(name, v); }
	public void setDoubleProperty(String name, double v) { properties.put(name, v); }
	public void setStringProperty(String name, String v) { properties.put(name, v); }
	public void setObjectProperty(String name, Object v) { properties.put(name, v); }
	/**
	 * This does nothing here, whereas in CLIENT_ACKNOWLEDGE mode JMS acknowledges the session's
	 * consumed messages.
	 */
	public void acknowledge() { }
	public void clearBody() { text = null; }
}
