/* Stand-in for the message-broker host's API: reads an XMLValue from XML text. */
package com.zalneno.util.xml;

import java.io.InputStream;

import org.jdom.input.SAXBuilder;

public class DefaultXMLValueBuilder {

	public XMLValue build(InputStream in) throws Exception {
		return new DefaultXMLValue(new SAXBuilder().build(in).detachRootElement());
	}
}
