/*
 * Stand-in for the bank's stored data and its monitor centre. Everything sits in one data dir:
 *   customers.properties   CUST_ID.oper.OPER_ID=password, CUST_ID.pub32, CUST_ID.macList,
 *                          CUST_ID.conf.NODE=value (read on every request, may be edited live),
 *                          CUST_ID.downloadFrom=1 (NWCL03 sends it to the monitor download, not the web)
 *   keys.properties        DESede keys made by NWCL04, Base64, one per customer
 *   files/CUST_ID/FILEPATH/NAME   a customer's files (uploads land here, downloads read here)
 *   shared/FILEPATH/NAME   files every customer may download; shared/update/VERSION.zip (+ .ini)
 *                          are the client update packages NWCL03 offers
 *   parts/                 parts of big uploads until the last one arrives
 *   reports/CUST_ID.log, feedback/CUST_ID.log   what the monitor centre received
 *   notices/CUST_ID.xml, notices/all.xml   <NOTICES><TIP><MSG_ID/><MSG_LEVEL/><MSG_TIME/>
 *                          <SUBJECT/><DETAIL/></TIP>...</NOTICES>, sent with every report
 *   commands/CUST_ID.xml   elements for the next periodic report's answer, e.g.
 *                          <FLAG>1</FLAG><QUE_MAX>80</QUE_MAX>; deleted once sent
 *   server.p12             the TLS key (made by stubs/make-certs.sh)
 */
package bankstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.crypto.KeyGenerator;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class BankData {

	final File dir;

	BankData(File dir) throws Exception {
		this.dir = dir;
		for (String d : new String[] { "files", "shared/update", "parts", "reports", "feedback", "notices", "commands" })
			new File(dir, d).mkdirs();
		File c = new File(dir, "customers.properties");
		if (!c.exists())
			Files.write(c.toPath(), ("# 客户号.oper.操作员号=交易密码（明文）\n"
					+ "CUST0001.oper.OP01=abc123\n"
					+ "# B2C商户的MAC公钥（PUB32）及必须带MAC的交易码（逗号分隔）\n"
					+ "CUST0001.pub32=30819d300d06092a864886f70d010101050003818b0030818702818100cust0001\n"
					+ "CUST0001.macList=\n"
					+ "# NWCL01返回给客户端的配置：客户号.conf.节点名=值，例如\n"
					+ "# CUST0001.conf.P1_TXCODE=6W0100,6W0200\n").getBytes(StandardCharsets.UTF_8));
	}

	Properties customers() throws Exception {
		return load("customers.properties");
	}

	private Properties load(String name) throws Exception {
		Properties p = new Properties();
		File f = new File(dir, name);
		if (f.exists())
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			}
		return p;
	}

	/** A customer id as a file name; the client itself sends '#' as '_' in some URLs. */
	static String safe(String s) {
		return String.valueOf(s).replaceAll("[^\\w.\\-]", "_");
	}

	/** Whether the customer file holds this customer (compared in file-name form). */
	boolean known(String cust) {
		try {
			for (String k : customers().stringPropertyNames())
				if (k.indexOf('.') > 0 && safe(k.substring(0, k.indexOf('.'))).equals(safe(cust)))
					return true;
		} catch (Exception e) {
			BankServer.log("customers.properties: " + e);
		}
		return false;
	}

	/**
	 * The customer's own file, or the shared one of that path and name when only that exists; null
	 * for a name that would leave the folder.
	 */
	File file(String cust, String filePath, String name) {
		if (cust == null || name == null || name.isEmpty() || name.matches(".*[/\\\\].*|\\.\\.?"))
			return null;
		String fp = filePath == null ? "" : filePath.replace('\\', '/');
		if (Arrays.asList(fp.split("/")).contains(".."))
			return null;
		File own = new File(dir, "files/" + safe(cust) + "/" + fp + "/" + name);
		File shared = sharedFile(fp, name);
		return !own.exists() && shared != null && shared.isFile() ? shared : own;
	}

	File sharedFile(String filePath, String name) {
		if (name.matches(".*[/\\\\].*|\\.\\.?") || Arrays.asList(filePath.split("/")).contains(".."))
			return null;
		return new File(dir, "shared/" + filePath + "/" + name);
	}

	/** NWCL04: a new DESede key (renew) or the one held; null when none was made yet. */
	synchronized String key(String cust, boolean renew) throws Exception {
		Properties k = load("keys.properties");
		if (renew) {
			KeyGenerator g = KeyGenerator.getInstance("DESede");
			g.init(168);
			k.setProperty(safe(cust), Base64.getEncoder().encodeToString(g.generateKey().getEncoded()));
			try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "keys.properties")), StandardCharsets.UTF_8)) {
				k.store(w, "NWCL04 DESede keys");
			}
		}
		return k.getProperty(safe(cust));
	}

	/**
	 * The monitor centre: records the report (or feedback, answered "success") and answers <MSG>
	 * with TIMESTAMP, the queued commands (periodic reports only, not the start report) and the
	 * customer's notices whose MSG_ID is not in the report's NOTIPS.
	 */
	synchronized String report(String msg) throws Exception {
		String cust = safe(BankServer.tag(msg, "CUST_ID"));
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		boolean feedback = msg.contains("<SUGGESTION>");
		append((feedback ? "feedback/" : "reports/") + cust + ".log", now + "\n" + msg + "\n\n");
		BankServer.log("  monitor " + (feedback ? "feedback" : "report") + " from " + cust);
		if (feedback)
			return "success";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"GB18030\"?><MSG><TIMESTAMP>" + now + "</TIMESTAMP>");
		File cmd = new File(dir, "commands/" + cust + ".xml");
		if (!msg.contains("<START>") && cmd.isFile()) {
			String s = new String(Files.readAllBytes(cmd.toPath()), StandardCharsets.UTF_8).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").trim();
			sb.append(s);
			cmd.delete();
			append("reports/" + cust + ".log", now + " commands sent:\n" + s + "\n\n");
		}
		String notips = BankServer.tag(msg, "NOTIPS");
		List<String> skip = Arrays.asList((notips == null ? "" : notips).split(","));
		for (String n : new String[] { "all", cust }) {
			File f = new File(dir, "notices/" + n + ".xml");
			if (!f.isFile())
				continue;
			SAXBuilder b = new SAXBuilder();
			b.setFeature("http://xml.org/sax/features/external-general-entities", false);
			for (Object o : b.build(f).getRootElement().getChildren()) {
				Element tip = (Element) o;
				if (!skip.contains(tip.getChildTextTrim("MSG_ID")))
					sb.append(BankTrade.out(tip));
			}
		}
		return sb.append("</MSG>").toString();
	}

	private void append(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes("GB18030"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
