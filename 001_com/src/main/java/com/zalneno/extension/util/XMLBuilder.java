/*
 * Wraps a JDOM document parsed from a file or reader, with small helpers to read, set and remove
 * node text and to serialize elements. The same class also stores notices. saveXmlnodeToMap turns
 * a monitor response into maps stamped with a receive time, saveListToXmlFile merges them into the
 * notice file by MSG_ID, and xmlFileToList reads them back; all three go through tipsToList. Every
 * parse uses newBuilder and every output goes through newOutputter.
 */
package com.zalneno.extension.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XML读写帮助类（JDOM）：从文件或字符流建立文档，取值、赋值、删除节点、输出为字符串或文件；
 * 另负责通知的保存与读取。
 * 
 * 通知：监控中心返回报文中的每个 TIP 节点是一条通知，子节点 MSG_ID、SUBJECT、MSG_LEVEL、
 * DETAIL、MSG_TIME；收到时加上接收时间 REV_TIME。通知文件（../tip/tip.xml）为
 * &lt;TIPS&gt;&lt;TIP&gt;...&lt;/TIP&gt;&lt;/TIPS&gt;，新通知追加在后（同一MSG_ID只存一次），启动时清空。
 */
public class XMLBuilder {

	/** 通知文件，相对于工作目录 bin/ */
	private static final String TIP_FILE = "../tip/tip.xml";

	/** 一条通知的各项，即 Map 的键 */
	private static final String[] TIP_KEYS = { "MSG_ID", "SUBJECT", "MSG_LEVEL", "DETAIL", "MSG_TIME", "REV_TIME" };

	/**
	 * Both stay null with the no-argument constructor, so getRootElement and getDocment then
	 * return null.
	 */
	private Document doc = null;

	private Element root = null;

	/**
	 * 不读文档，只用于通知的读写
	 */
	public XMLBuilder() {
	}

	public XMLBuilder(String file) throws JDOMException, IOException {
		this(new File(file));
	}

	public XMLBuilder(File file) throws JDOMException, IOException {
		// Parsing happens in the constructor, so a malformed or missing file makes construction
		// fail with JDOMException or IOException.
		doc = newBuilder().build(file);
		root = doc.getRootElement();
	}

	public XMLBuilder(Reader reader) throws JDOMException, IOException {
		doc = newBuilder().build(reader);
		root = doc.getRootElement();
	}

	private static SAXBuilder newBuilder() {
		SAXBuilder builder = new SAXBuilder();
		// External general and parameter entities and external DTDs are not loaded during parsing.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	public Element getRootElement() {
		return root;
	}

	public Document getDocment() {
		return doc;
	}

	/**
	 * 取element下（任意层）第一个名为name的节点的文本，没有该节点时返回null
	 */
	public String getFirstElementValue(Element element, String name) {
		Iterator it = element.getDescendants(new ElementFilter(name));
		if (it.hasNext()) {
			return ((Element) it.next()).getText();
		}
		return null;
	}

	/**
	 * 设置element的子节点name的文本；没有该子节点时不做任何事
	 */
	public void setElementValue(Element element, String name, String value) {
		Element child = element.getChild(name);
		if (child != null) {
			child.setText(value);
		}
	}

	/**
	 * 同setElementValue，文本放在CDATA中
	 */
	public void setElementCDATAValue(Element element, String name, String value) {
		Element child = element.getChild(name);
		if (child != null) {
			// setContent replaces all existing children of the node with the single CDATA section.
			child.setContent(new CDATA(value));
		}
	}

	/**
	 * 删除parent下第一个名为name的子节点
	 */
	public void deleteElement(Element parent, String name) {
		// Only a direct child is removed; nothing happens if there is none.
		parent.removeChild(name);
	}

	/**
	 * 空节点写成&lt;A&gt;&lt;/A&gt;；indent为空时不换行
	 */
	private static XMLOutputter newOutputter(String indent, String encoding) {
		// Compact format normalizes whitespace in text before writing.
		Format format = Format.getCompactFormat();
		format.setEncoding(encoding);
		format.setExpandEmptyElements(true);
		if (indent != null && indent.length() > 0) {
			format.setIndent(indent);
		}
		return new XMLOutputter(format);
	}

	/**
	 * 输出节点的XML文本（不含XML声明）
	 */
	public String outElementToString(Element element, String indent, String encoding) {
		return newOutputter(indent, encoding).outputString(element);
	}

	/**
	 * 以element为根写出整个文件（含XML声明），覆盖原文件
	 */
	public void outElementToFile(Element element, String indent, String encoding, String file) throws IOException {
		// The parent folder is created first so that writing to a new location does not fail;
		// resolving to the absolute path avoids a null parent for a bare file name.
		new File(file).getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			// The element is cloned because a JDOM element that already belongs to a document
			// cannot be placed in a new one; the original tree stays unchanged.
			newOutputter(indent, encoding).output(new Document((Element) element.clone()), out);
		} finally {
			out.close();
		}
	}

	/**
	 * 取出监控中心返回报文中的通知，每条一个HashMap，REV_TIME为当前时间
	 */
	public List saveXmlnodeToMap(String xml) throws JDOMException, IOException {
		List list = tipsToList(newBuilder().build(new StringReader(xml)).getRootElement());
		// All notices from one response share the same receive time.
		String revTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		for (int i = 0; i < list.size(); i++) {
			((Map) list.get(i)).put("REV_TIME", revTime);
		}
		return list;
	}

	/**
	 * 把通知追加到通知文件（文件不存在时新建）；MSG_ID已在文件中的通知不再追加
	 */
	public void saveListToXmlFile(List list, String path) throws JDOMException, IOException {
		File file = new File(path);
		// Existing notices are read before writing, so the whole file can be rewritten with the
		// old and the new entries.
		Element tips = file.exists() ? newBuilder().build(file).getRootElement() : new Element("TIPS");
		List held = tipsToList(tips);
		List heldIds = new ArrayList();
		for (int i = 0; i < held.size(); i++) {
			heldIds.add(((Map) held.get(i)).get("MSG_ID"));
		}
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			if (heldIds.contains(map.get("MSG_ID"))) {
				continue;
			}
			// Adding the new id here also drops a second notice with the same MSG_ID within the
			// incoming list.
			heldIds.add(map.get("MSG_ID"));
			Element tip = new Element("TIP");
			for (int j = 0; j < TIP_KEYS.length; j++) {
				tip.addContent(new Element(TIP_KEYS[j]).setText((String) map.get(TIP_KEYS[j])));
			}
			tips.addContent(tip);
		}
		outElementToFile(tips, "    ", "UTF-8", path);
	}

	/**
	 * 读出通知文件中的全部通知
	 */
	public List xmlFileToList(String path) throws JDOMException, IOException {
		return tipsToList(newBuilder().build(new File(path)).getRootElement());
	}

	/**
	 * 清空通知文件
	 */
	public void clearXmlTips() {
		try {
			// Always writes the fixed notice path, whatever paths were passed to the other
			// methods; a write failure is only printed.
			outElementToFile(new Element("TIPS"), "    ", "UTF-8", TIP_FILE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static List tipsToList(Element element) {
		List list = new ArrayList();
		// TIP nodes are found at any depth, so this works on both the TIPS file root and a
		// response root; a missing child yields a null value in the map.
		Iterator it = element.getDescendants(new ElementFilter("TIP"));
		while (it.hasNext()) {
			Element tip = (Element) it.next();
			Map map = new HashMap();
			for (int i = 0; i < TIP_KEYS.length; i++) {
				map.put(TIP_KEYS[i], tip.getChildText(TIP_KEYS[i]));
			}
			list.add(map);
		}
		return list;
	}
}
