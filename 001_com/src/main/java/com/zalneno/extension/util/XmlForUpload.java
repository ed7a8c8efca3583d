/*
 * Parses XML into static fields and answers XPath lookups on it. When parsing succeeds, each
 * constructor replaces the shared doc and root, so the static lookups always see the document
 * parsed last, from ./dict.xml or from a string. getInstance(String) builds an instance only on
 * its first call and ignores later arguments, whereas getInstance() reparses the file every time.
 * getNode and hasNode match elements by name together with their FILEPATH and LOCAL_REMOTE
 * attribute values.
 */
package com.zalneno.extension.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * xml文档读取帮助类
 * 
 * 
 */
public class XmlForUpload {

	/**
	 * Cached by getInstance(String) and replaced on each getInstance() call.
	 */
	private static XmlForUpload instance = null;

	/**
	 * Public and mutable, so callers can point the no-argument constructor at another file before
	 * it runs.
	 */
	public static String relativeFilePath = "./dict.xml"; // 节点所在xml文件

	private static Document doc = null; // 文档对象

	private static Element root = null; // 文档根节点

	/**
	 * 普通构造
	 */
	public XmlForUpload() {
		// A parse failure is printed and thrown, so no instance reads the previous document.
		SAXBuilder builder = createBuilder();
		try {
			doc = builder.build(relativeFilePath);
			root = doc.getRootElement();
		} catch (JDOMException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 
	 * String内容构造
	 */
	public XmlForUpload(String xmlString) {
		SAXBuilder builder = createBuilder();
		try {
			Reader reader = new StringReader(xmlString);
			doc = builder.build(reader);
			root = doc.getRootElement();
		} catch (JDOMException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 参数有String内容，不用读配置文件
	 * 
	 * @param xmlString
	 * @return XmlForUpload
	 */
	public static XmlForUpload getInstance(String xmlString) {
		if (instance == null) {
			// A null or empty string falls back to the file at relativeFilePath.
			if (xmlString == null || "".equals(xmlString)) {
				instance = new XmlForUpload();
			} else {
				instance = new XmlForUpload(xmlString);
			}
		}
		return instance;
	}

	public static XmlForUpload getInstance() {
		// Unlike the one-argument form, this always rereads the file and replaces the cached
		// instance.
		instance = new XmlForUpload();
		return instance;
	}

	/**
	 * 搜索结点 <p>
	 * 根据节点名读取结点值
	 * 
	 * @param nodeName
	 * @return String 节点值
	 */
	public static String getNodeValue(String nodeName) {
		// When several elements share the name, the loop leaves the text of the last one in
		// document order. No match, or an XPath error, gives an empty string.
		String value = "";

		try {
			XPath xpath = XPath.newInstance("//" + nodeName);
			List list = xpath.selectNodes(root); // 搜索所有满足规则的节点
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element item = (Element) iter.next();
				value = item.getText();
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return value;
	}

	/**
	 * 搜索结点 <p>
	 * 根据节点名，FILEPATH属性值，LOCAL_REMOTE属性值读取结点
	 * 
	 * @param nodeName
	 * @return Element 节点
	 */
	public static Element getNode(String nodeName,
			String attributeFILEPATHvalue, String attributeLOCAL_REMONTvalue) {
		Element e = null;

		try {
			// Builds e.g. //file_123.txt[@FILEPATH='B2B.customer.bill'][@LOCAL_REMOTE='0']. The
			// last match wins, and null means no match or an error.
			XPath xpath = XPath.newInstance("//"
					+ nodeName
					+ "[@FILEPATH=\'"
					+ attributeFILEPATHvalue
					+ "\'][@LOCAL_REMOTE=\'"+attributeLOCAL_REMONTvalue+"\']");
			List list = xpath.selectNodes(root); // 搜索所有满足规则的节点
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				e = (Element) iter.next();
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return e;
	}

	/**
	 * 是否存在对应结点 <p>
	 * 根据节点名，FILEPATH属性值，LOCAL_REMOTE属性值读取boolean值
	 * 
	 * @param nodeName
	 * @return boolean 是否存在
	 */
	public static boolean hasNode(String nodeName,
			String attributeFILEPATHvalue, String attributeLOCAL_REMONTvalue) {
		try {
			XPath xpath = XPath.newInstance("//"
					+ nodeName
					+ "[@FILEPATH=\'"
					+ attributeFILEPATHvalue
					+ "\'][@LOCAL_REMOTE=\'"+attributeLOCAL_REMONTvalue+"\']");
			List list = xpath.selectNodes(root); // 搜索所有满足规则的节点
			Iterator iter = list.iterator();
			// Only the existence of a match matters. An XPath error is printed and reported as
			// false.
			if (iter.hasNext()) {
				return true;
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}

	/**
	 * Turns off external general entities, external parameter entities and external DTD loading
	 * for every parse in the class.
	 */
	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	public static void main(String[] args) {
		String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<root>"
				+ "<file_123.txt custid=\"P9090#01\" fileName=\"123.txt\" FILEPATH=\"B2B.customer.bill\" LOCAL_REMOTE=\"0\" />"
				+ "<file_123.txt custid=\"P9090#01\" fileName=\"123.txt\" FILEPATH=\"B2B.customer.bill\" LOCAL_REMOTE=\"1\" />"
				+ "<file_test.txt custid=\"P9090#01\" fileName=\"test.txt\" FILEPATH=\"B2B.customer.bill\" LOCAL_REMOTE=\"0\" /></root>";
		// The string form caches the instance, so hasNode searches these rows; the first
		// file_123.txt row matches and true is printed.
		XmlForUpload.getInstance(xmlString);
		System.out
				.println(XmlForUpload.hasNode("file_123.txt", "B2B.customer.bill","0"));
	}
}
