/*
 * Parses XML into static doc and root fields and reads values by XPath, adding two-level lookups
 * that filter on a node and its parent. getInstance(String) creates the singleton on first use,
 * from the string or from ./dict.xml when the string is null or empty. Afterwards it returns that
 * same instance whatever is passed. The static lookups and getNodeValue all read the shared root,
 * so they answer from whichever constructor ran last. getAttributeValue4TVBS narrows the layered
 * search to item elements matched by their name attributes.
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
public class XmlHelper {

	/**
	 * Set once by getInstance and never replaced.
	 */
	private static XmlHelper instance = null;

	public static String relativeFilePath = "./dict.xml"; // 节点所在xml文件

	private static Document doc = null; // 文档对象

	private static Element root = null; // 文档根节点

	/**
	 * 普通构造
	 */
	public XmlHelper() {
		SAXBuilder builder = createBuilder();
		try {
			doc = builder.build(relativeFilePath);
			root = doc.getRootElement();
		} catch (JDOMException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * String内容构造
	 */
	public XmlHelper(String xmlString) {
		// A string that fails to parse raises IllegalArgumentException wrapping the parser error.
		SAXBuilder builder = createBuilder();
		try {
			Reader reader = new StringReader(xmlString);
			doc = builder.build(reader);
			root = doc.getRootElement();
		} catch (JDOMException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 参数有String内容，不用读配置文件
	 * 
	 * @param xmlString
	 * @return XmlHelper
	 */
	public static XmlHelper getInstance(String xmlString) {
		if (instance == null) {
			if (xmlString == null || "".equals(xmlString)) {
				instance = new XmlHelper();
			} else {
				instance = new XmlHelper(xmlString);
			}
		}
		return instance;
	}

	/**
	 * 搜索结点
	 *
	 * @param nodeName
	 * @param parentNodeParameter
	 * @param nodeParameter
	 * @return
	 */
	public static String getLayer3NodeValue(String nodeName, String parentNodeParameter,
			String nodeParameter) {
		String value = "";

		try {
			// Both parameters are XPath predicate bodies, the first checked against the node's
			// parent. E.g. item, @name='a' and @name='b' give //item[../@name='a'][@name='b']. The
			// last match's text is returned, or an empty string if none.
			XPath xpath = XPath.newInstance("//" + nodeName +"[../" + parentNodeParameter + "][" + nodeParameter + "]");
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

	public static String getLayer3NodeAttributeValue(String nodeName, String parentNodeParameter,
			String nodeParameter, String getNodeAttributeName) {
		String value = "";

		try {
			XPath xpath = XPath.newInstance("//" + nodeName +"[../" + parentNodeParameter + "][" + nodeParameter + "]");
			List list = xpath.selectNodes(root); // 搜索所有满足规则的节点
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element item = (Element) iter.next();
				// Same search, but it returns the named attribute of the last match. That is null
				// if the match lacks the attribute, while no match still gives an empty string.
				value = item.getAttributeValue(getNodeAttributeName);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return value;
	}

	/**
	 * value获取值   TVBS专用 *
	 * @param parentNodeAttributeValue
	 * @param nodeAttributeValue
	 * @return
	 */
	public static String getAttributeValue4TVBS(String parentNodeAttributeValue,String nodeAttributeValue){
		// E.g. ("a", "b") reads the value attribute of the item named b whose parent has name a.
		return getLayer3NodeAttributeValue("item","@name='"+parentNodeAttributeValue+"'","@name='"+nodeAttributeValue+"'","value");
	}

	/**
	 * 搜索结点
	 * 
	 * @param nodeName
	 * @return String 节点值
	 */
	public String getNodeValue(String nodeName) {
		// An instance method, but it reads the same static root as the static lookups, and the
		// last match's text wins.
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

	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	public static void main(String[] args) {
		String xmlString="<?xml version='1.0' encoding='GB2312' standalone='yes' ?><TX><REQUEST_SN>2008323163005</REQUEST_SN><MERCHANTID>P909****</MERCHANTID><USER_ID>WLPT01</USER_ID><PASSWORD>********</PASSWORD><TX_CODE>6W1403</TX_CODE><LANGUAGE>CN</LANGUAGE><TX_INFO><AUTHID>44001470513050313438</AUTHID><ORDERID>421</ORDERID><TX_FLAG>1.02</TX_FLAG><CURCODE>1</CURCODE><MON_FLAG>代发</MON_FLAG><PAYMENT>716</PAYMENT><POSID></POSID><REM1></REM1><REM2></REM2></TX_INFO><SIGN_INFO>签名信息</SIGN_INFO><SIGNCERT>签名CA信息</SIGNCERT></TX>";

		// The string is parsed once into the singleton, and the two results are only held in
		// locals.
		XmlHelper xh = XmlHelper.getInstance(xmlString);
		String s = xh.getNodeValue("MERCHANTID");

		String str = xh.getNodeValue("AUTHID");
	}
}
