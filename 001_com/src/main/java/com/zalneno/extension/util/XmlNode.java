/*
 * Wraps one parsed XML string and reads or rewrites direct children of its root.
 * updateXmlNodeValue changes the text in place and returns the whole document. The output is raw,
 * declares GB2312 and writes empty elements as open/close pairs. Later reads on the same object
 * see the new value.
 */
package com.zalneno.extension.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 
 * 根据不同的请求类型，进行节点的转换处理
 *
 */
public class XmlNode {

	/**
	 * Each XmlNode reads and updates its own document.
	 */
	private Document doc = null; // 文档对象

	private Element root = null; // 文档根节点

	/**
	 * String内容构造
	 */
	public XmlNode(String xmlString) {
		// External entities and DTD loading are turned off. A string that fails to parse raises
		// IllegalArgumentException.
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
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
	 * 节点取值
	 * @param node,节点变量
	 * @return 节点的值
	 */
	public String getXmlNodeVaue(String node) {
		// Only direct children of root are searched, and the first child with that name is used; a
		// missing name gives null.
		return root.getChildText(node);
	}
	
	/**
	 * 节点更新，查找并更新
	 * @param node
	 * @param newNodeValue
	 * @return 修改后的XML的String内容
	 */
	public String updateXmlNodeValue(String node, String newNodeValue) {
		// getChild returns null for a missing name, so the name must exist as a direct child of
		// the root.
		root.getChild(node).setText(newNodeValue);
		
		XMLOutputter out = new XMLOutputter(); // 返回用
		Format rawFormat = Format.getRawFormat();
		rawFormat.setEncoding("GB2312");
		// Empty elements such as <REQUEST_SN/> are written as <REQUEST_SN></REQUEST_SN>.
		rawFormat.setExpandEmptyElements(true);
		out.setFormat(rawFormat);
		// xml字符串
		return out.outputString(doc);
	}
	
	
	// 测试
	public static void main(String[] args) {
		String tempStr = "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN></REQUEST_SN><RETURN_CODE>Err1004</RETURN_CODE><RETURN_MSG>通讯超时</RETURN_MSG></TX>";
		XmlNode xmlNode = new XmlNode(tempStr);
		System.out.println(xmlNode.getXmlNodeVaue("RETURN_CODE"));
		
		System.out.println(xmlNode.updateXmlNodeValue("RETURN_CODE", "111"));
		
	}
}
