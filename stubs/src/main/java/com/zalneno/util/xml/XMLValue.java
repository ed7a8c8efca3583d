/* Stand-in for the message-broker host's API: a scriptlet's XML configuration value. */
package com.zalneno.util.xml;

public interface XMLValue {
	String getName();

	/** The text at a path of element names below the root, such as "db/url"; null if absent. */
	String getValue(String path);

	/** Sets the text at a path, making the elements it lacks. */
	void setValue(String path, String value);

	String toXML();
}
