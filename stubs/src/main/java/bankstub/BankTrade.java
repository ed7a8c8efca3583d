/*
 * Stand-in for the bank's trade servlet (txXml=<TX> requests) and its URL discovery (NWCL02,
 * NWWL01): checks customer, operator and plain password against customers.properties, the
 * signature (SIGN_INFO, MD5withRSA over the signed text, with the key of SIGNCERT) and the B2C MAC
 * (MD5 over the client's MAC string with the customer's PUB32); then answers sign-on, NWCL01..04,
 * NWSVCT, sends a file named by TX_INFO/FILENAME back in CONTENT, and echoes any other trade's
 * TX_INFO with 000000.
 */
package bankstub;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class BankTrade {

	static final String[] BAD_XML = { "100006", "请求报文格式错误" };

	static SAXBuilder builder() {
		SAXBuilder b = new SAXBuilder();
		b.setFeature("http://xml.org/sax/features/external-general-entities", false);
		b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return b;
	}

	/** The TX root element, or null when the text is not XML. */
	static Element parse(String xml) {
		try {
			return builder().build(new StringReader(xml)).getRootElement();
		} catch (Exception e) {
			return null;
		}
	}

	/** B2C requests name the merchant in MERCHANTID and carry CUST_ID only for some trades. */
	static String custOf(Element tx) {
		String c = tx.getChildText("CUST_ID");
		return c != null && c.length() > 0 ? c : tx.getChildText("MERCHANTID");
	}

	static String out(Element e) {
		Format f = Format.getCompactFormat();
		f.setExpandEmptyElements(true);
		return new XMLOutputter(f).outputString(e);
	}

	static void add(Element parent, String name, String text) {
		parent.addContent(new Element(name).setText(text == null ? "" : text));
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** A TX answer carrying the request's REQUEST_SN, CUST_ID and TX_CODE. */
	static String reply(Element req, String code, String msg, Element info) {
		Element tx = new Element("TX");
		add(tx, "REQUEST_SN", req == null ? "" : req.getChildText("REQUEST_SN"));
		add(tx, "CUST_ID", req == null ? "" : custOf(req));
		add(tx, "TX_CODE", req == null ? "" : req.getChildText("TX_CODE"));
		add(tx, "RETURN_CODE", code);
		add(tx, "RETURN_MSG", msg);
		add(tx, "LANGUAGE", "CN");
		tx.addContent(info == null ? new Element("TX_INFO") : info);
		BankServer.log("  -> " + code + " " + msg);
		return "<?xml version=\"1.0\" encoding=\"GB18030\"?>" + out(tx);
	}

	/** null when the request may go on, else { RETURN_CODE, RETURN_MSG }. */
	static String[] check(String xml, Element tx) {
		try {
			Properties c = BankServer.data.customers();
			String cust = custOf(tx), user = tx.getChildText("USER_ID");
			if (!BankServer.data.known(cust))
				return new String[] { "100001", "客户号不存在" };
			String pass = c.getProperty(cust + ".oper." + user);
			// a new B2C customer sends only the last three characters of its operator id
			for (String k : c.stringPropertyNames())
				if (pass == null && user != null && user.length() == 3 && k.startsWith(cust + ".oper.") && k.endsWith(user))
					pass = c.getProperty(k);
			if (pass == null)
				return new String[] { "100002", "操作员号不存在" };
			if (!pass.equals(tx.getChildText("PASSWORD")))
				return new String[] { "100003", "交易密码错误" };
			if (tx.getChild("SIGN_INFO") != null && !signOk(xml, tx))
				return new String[] { "100004", "签名验证失败" };
			boolean macListed = Arrays.asList(c.getProperty(cust + ".macList", "").split(",")).contains(tx.getChildText("TX_CODE"));
			if ((macListed || tx.getDescendants(new ElementFilter("MAC")).hasNext()) && !node(tx, "MAC").trim().equalsIgnoreCase(mac(tx, c.getProperty(cust + ".pub32", ""))))
				return new String[] { "100005", "MAC校验失败" };
			return null;
		} catch (Exception e) {
			BankServer.log("  check failed: " + e);
			return BAD_XML;
		}
	}

	/**
	 * The client signs the text from <REQUEST_SN> through </TX_INFO>, or for a batch the whole
	 * MERGER_SIGN text (which must then hold this request's part); '+' travels as %2B.
	 */
	static boolean signOk(String xml, Element tx) {
		try {
			String own = xml.substring(xml.indexOf("<REQUEST_SN>"), xml.indexOf("</TX_INFO>") + 10);
			String merged = BankServer.tag(xml, "MERGER_SIGN");
			if (merged != null && !merged.contains(own))
				return false;
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(b64(tx.getChildText("SIGNCERT"))));
			cert.checkValidity();
			Signature s = Signature.getInstance("MD5withRSA");
			s.initVerify(cert.getPublicKey());
			s.update((merged != null ? merged : own).getBytes(BankServer.GB));
			return s.verify(b64(tx.getChildText("SIGN_INFO")));
		} catch (Exception e) {
			BankServer.log("  signature: " + e);
			return false;
		}
	}

	static byte[] b64(String s) {
		return Base64.getMimeDecoder().decode(s.replace("%2B", "+").trim());
	}

	/** Text of the last element of that name anywhere in the request, "" when there is none. */
	static String node(Element tx, String name) {
		String v = "";
		for (Iterator it = tx.getDescendants(new ElementFilter(name)); it.hasNext();)
			v = ((Element) it.next()).getText();
		return v;
	}

	/** The client's MAC: MD5 (hex) of its field string closed by the merchant's PUB32. */
	static String mac(Element tx, String pub32) throws Exception {
		String s = "MERCHANTID=" + node(tx, "MERCHANTID") + "&POSID=" + node(tx, "POSID") + "&BRANCHID=" + node(tx, "BRANCHID")
				+ "&ORDERID=" + node(tx, "ORDERID") + "&AUTHID=" + node(tx, "AUTHID") + "&USERID=" + node(tx, "USER_ID")
				+ "&PASSWORD=" + node(tx, "PASSWORD") + "&PAYMENT=" + node(tx, "PAYMENT") + "&REQUESTSN=" + node(tx, "REQUEST_SN")
				+ "&CURCODE=01&TXCODE=" + node(tx, "TX_CODE") + "&REM1=" + node(tx, "REM1") + "&REM2=" + node(tx, "REM2") + "&PUB32=" + pub32;
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(BankServer.GB)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	static String trade(String xml, String host) throws Exception {
		Element tx = parse(xml);
		if (tx == null)
			return reply(null, BAD_XML[0], BAD_XML[1], null);
		String code = tx.getChildText("TX_CODE"), cust = custOf(tx);
		BankServer.log("  trade " + code + " of " + cust + "/" + tx.getChildText("USER_ID"));
		String[] err = check(xml, tx);
		if (err != null)
			return reply(tx, err[0], err[1], null);
		Element req = tx.getChild("TX_INFO"), info = new Element("TX_INFO");
		if ("6W9101".equals(code) || "5W1001".equals(code)) {
			add(info, "TIMESTAMP", now("yyyyMMddHHmmss"));
		} else if ("NWCL01".equals(code)) {
			Properties c = BankServer.data.customers();
			for (String k : c.stringPropertyNames())
				if (k.startsWith(cust + ".conf."))
					add(info, k.substring(cust.length() + 6), c.getProperty(k));
		} else if ("NWCL03".equals(code)) {
			version(info, req == null ? "" : req.getChildText("CLIENT_VERSION"), host, BankServer.data.customers().getProperty(cust + ".downloadFrom", "0"));
		} else if ("NWCL04".equals(code)) {
			String key = BankServer.data.key(cust, req != null && "0".equals(req.getChildText("TRADE_TYPE")));
			if (key == null)
				return reply(tx, "100008", "尚未生成秘钥", null);
			add(info, "ENCRYPT_KEY", key);
		} else if ("NWSVCT".equals(code)) {
			try {
				add(info, "PACKAGE_CONTENT", svc(req.getChildText("PACKAGE_CONTENT")));
			} catch (Exception e) {
				return reply(tx, BAD_XML[0], "SVC报文格式错误：" + e.getMessage(), null);
			}
		} else if (req != null && req.getChild("FILENAME") != null) {
			// a file trade: the customer's file named by FILEPATH/FILENAME comes back Base64 in CONTENT
			java.io.File f = BankServer.data.file(cust, req.getChildText("FILEPATH"), req.getChildText("FILENAME"));
			if (f == null || !f.isFile())
				return reply(tx, "100010", "文件不存在", null);
			info = (Element) req.clone();
			add(info, "CONTENT", Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(f.toPath())));
		} else if (req != null) {
			info = (Element) req.clone();
		}
		return reply(tx, "000000", "交易成功", info);
	}

	/**
	 * NWCL03: the newest package in shared/update newer than the client's version, if any; the
	 * customer fetches it from the web URL (downloadFrom 0) or through the monitor download (1).
	 */
	static void version(Element info, String clientVer, String host, String downloadFrom) {
		String best = null;
		String[] zips = new java.io.File(BankServer.data.dir, "shared/update").list();
		for (String z : zips == null ? new String[0] : zips) {
			String v = z.endsWith(".zip") ? z.substring(0, z.length() - 4) : null;
			if (v != null && newer(v, clientVer) && (best == null || newer(v, best)))
				best = v;
		}
		add(info, "IS_UPDATE", best == null ? "0" : "1");
		if (best == null)
			return;
		boolean ini = new java.io.File(BankServer.data.dir, "shared/update/" + best + ".ini").isFile();
		add(info, "NEW_CLIENT_VERSION", best);
		add(info, "DOWNLOAD_FROM", downloadFrom);
		add(info, "DOWNLOAD_URL", "https://" + host + "/update");
		add(info, "DOWNLOAD_FILENAME", best + ".zip");
		add(info, "DOWNLOAD_FILEPATH", "update");
		add(info, "AUTO_INSTALL", ini ? "1" : "0");
		add(info, "AUTO_INSTALL_CONFIG_FILE", ini ? best + ".ini" : "");
	}

	/** Compares the digit groups of two versions, e.g. "V2.1.10" is newer than "2.1.9". */
	static boolean newer(String a, String b) {
		String[] x = a.replaceAll("^\\D+|\\D+$", "").split("\\D+"), y = String.valueOf(b).replaceAll("^\\D+|\\D+$", "").split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return p > q;
		}
		return false;
	}

	private static final Pattern ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding=[\"']([^\"']+)");

	/**
	 * NWSVCT: answers the SVC Transaction inside PACKAGE_CONTENT with a successful one of the same
	 * encoding: the request's header facts plus its Transaction_Body.
	 */
	static String svc(String b64) throws Exception {
		byte[] req = Base64.getMimeDecoder().decode(b64);
		Matcher m = ENCODING.matcher(new String(req, StandardCharsets.ISO_8859_1));
		String enc = m.find() ? m.group(1) : "UTF-8";
		Element in = builder().build(new ByteArrayInputStream(req)).getRootElement(), h = in.getChild("Transaction_Header");
		Element out = new Element("Transaction"), oh = new Element("Transaction_Header"), tr = new Element("tran_response");
		String t = now("yyyyMMddHHmmssSSS");
		add(oh, "SYS_TX_VRSN", "01");
		add(oh, "SYS_RECV_TIME", t);
		add(oh, "SYS_RESP_TIME", t);
		add(oh, "SYS_PKG_STS_TYPE", "01");
		add(oh, "SYS_TX_STATUS", "00");
		add(oh, "SYS_RESP_CODE", "000000000000");
		add(oh, "SYS_RESP_DESC", "交易成功");
		for (String n : new String[] { "SYS_EVT_TRACE_ID", "SYS_SND_SERIAL_NO", "SYS_TX_CODE", "CHNL_CUST_NO" })
			add(oh, n, h == null ? "" : h.getChildText(n));
		add(tr, "status", "COMPLETE");
		add(tr, "code", "000000000000");
		add(tr, "desc", "成功");
		oh.addContent(tr);
		out.addContent(oh);
		if (in.getChild("Transaction_Body") != null)
			out.addContent((Element) in.getChild("Transaction_Body").clone());
		String xml = "<?xml version=\"1.0\" encoding=\"" + enc + "\"?>" + out(out);
		return Base64.getEncoder().encodeToString(xml.getBytes(enc));
	}

	/**
	 * NWCL02 (B2B): success::NAME=URL##...end:: with the P1_/NEC_ addresses; NWWL01 (B2C):
	 * success::servlet##download##upload. Built on the address the request came to.
	 */
	static String urlList(Map<String, String> p, String host) throws Exception {
		String cust = p.get("CUSTOMERID"), base = "https://" + host;
		BankServer.log("  url list " + p.get("TXCODE") + " for " + cust);
		if (!BankServer.data.known(cust))
			return "fail::客户号不存在end::";
		if ("NWWL01".equals(p.get("TXCODE")))
			return "success::" + base + "/trade##" + base + "/bigdownload##" + base + "/upload";
		if (BankServer.data.customers().getProperty(cust + ".oper." + p.get("USERID")) == null)
			return "fail::操作员号不存在end::";
		StringBuilder sb = new StringBuilder("success::");
		String[] urls = { "EBS_URL=/trade", "WEB_URL=/monitor", "UPLOAD_URL=/upload", "DOWNLOAD_URL=/download",
				"BIG_DOWNLOAD_URL=/bigdownload", "BIG_DOWNLOAD_FILE_SIZE_URL=/filesize", "BIG_UPLOAD_URL=/bigupload" };
		for (String u : urls)
			for (String zone : new String[] { "P1_", "NEC_" })
				sb.append(zone).append(u.replace("=", "=" + base)).append("##");
		return sb.append("end::").toString();
	}
}
