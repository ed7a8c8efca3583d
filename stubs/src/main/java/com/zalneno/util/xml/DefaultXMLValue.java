/* Stand-in for the message-broker host's API: an XMLValue over a JDOM element. */
package com.zalneno.util.xml;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DefaultXMLValue implements XMLValue {
	private final Element root;

	/** An empty value whose root element is the name; the path is where it sits ("/" for a file). */
	public DefaultXMLValue(String name, String path) {
		this(new Element(name));
	}

	DefaultXMLValue(Element root) {
		this.root = root;
	}

	public String getName() {
		return root.getName();
	}

	public String getValue(String path) {
		Element e = root;
		for (String name : path.split("/")) {
			e = e.getChild(name);
			if (e == null)
				return null;
		}
		return e.getText();
	}

	public void setValue(String path, String value) {
		Element e = root;
		for (String name : path.split("/")) {
			Element child = e.getChild(name);
			if (child == null) {
				child = new Element(name);
				e.addContent(child);
			}
			e = child;
		}
		e.setText(value);
	}

	public String toXML() {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(root);
	}
}
