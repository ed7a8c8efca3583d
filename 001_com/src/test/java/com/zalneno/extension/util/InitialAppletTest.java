package com.zalneno.extension.util;

import static com.symetor.wlpt.WlptRun.nodes;
import static com.symetor.wlpt.WlptRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.Test;

import com.symetor.wlpt.Gui;
import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;

import jet.encrypt.CAST5;

/** The setup window (needs a display): loads, validates as 确定 does, writes the files; the router then listens on the new port. */
public class InitialAppletTest {

	List<TextField> tf; // customer, operator, port, log size, log count, proxy ip/port/user, special ip/port, name, tel, mail
	List<JPasswordField> pw; // password, proxy password
	List<JCheckBox> box; // encrypt log, proxy, special line, new customer, GS
	List<JLabel> labels; // the last one shows the messages
	InitialApplet applet;

	@Test
	public void setupWindow() throws Exception {
		WlptRun.layout();
		WlptRun.startBank();
		Files.write(new File(WlptRun.HOME, "conf/Proxy.ini").toPath(), "[UseProxy]\nUse=TRUE\n[Proxy]\nIP=10.9.9.9\nPort=8080\nUser=u\nPassword=p".getBytes());
		applet = new InitialApplet();
		applet.init();
		tf = Gui.all(applet, TextField.class);
		pw = Gui.all(applet, JPasswordField.class);
		box = Gui.all(applet, JCheckBox.class);
		labels = Gui.all(applet, JLabel.class);
		assertEquals("CUST0001 OP01 2007 10MB 5 10.9.9.9 8080 u abc123 p", tf.subList(0, 8).stream().map(TextField::getText).collect(Collectors.joining(" "))
				+ " " + pw.get(0).getText() + " " + pw.get(1).getText());
		assertEquals("[false, true, false, true, false]", box.stream().map(JCheckBox::isSelected).collect(Collectors.toList()).toString());

		// 确定 on bad input shows the code's message and leaves config.xml and server.properties alone
		String config = read("conf/config.xml"), server = read("conf/server.properties");
		box.get(1).setSelected(false);
		String[][] bad = { { "0", "", "客户号输入错误，请输入1至23位客户号！" }, { "0", "ABCDEFGHIJKLMNOPQRSTUVWX", "客户号输入错误，请输入1至23位客户号！" },
				{ "1", "", "操作员号错误，请输入1至26位操作员号！" }, { "P", "abc 12", "密码只能是字母、数字组成！" },
				{ "P", "abcdefghijabcdefghijabcdefghijabc", "密码号错误，请输入1-32位的密码！" }, { "2", "80", "端口号号错误，请输入4-5位数字端口号！" },
				{ "2", "0800", "端口号只能是4-5位数字！" }, { "2", "1024", "端口号只能是1025至65535的值！" }, { "2", "70000", "端口号只能是1025至65535的值！" } };
		for (String[] b : bad) {
			String good = b[0].equals("P") ? pw.get(0).getText() : tf.get(Integer.parseInt(b[0])).getText();
			fill(b[0], b[1]);
			ok(b[2]);
			fill(b[0], good);
		}
		box.get(1).setSelected(true);
		ok("代理IP地址输入错误，请输入IP地址！", "5", "");
		ok("代理端口输入错误，请输入端口！", "5", "10.1.2.3", "6", "");
		ok("代理端口输入错误，请输入整数！", "6", "abc");
		box.get(2).setSelected(true);
		ok("专线IP地址输入错误，请输入IP地址！", "6", "3128", "8", "a/b");
		ok("专线端口输入错误，请输入端口！", "8", "localhost", "9", "");
		ok("专线端口输入错误，请输入整数！", "9", "x1");
		assertEquals(config, read("conf/config.xml"));
		assertEquals(server, read("conf/server.properties"));

		// good input: special line to localhost, GS, encrypted log, contacts, no longer a new customer
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String bank = "https://127.0.0.1:" + WlptRun.bankPort + "/";
		fill("2", "" + port, "3", "20MB", "4", "3", "7", "puser", "9", "" + WlptRun.bankPort, "10", "张三", "11", "010-12345678", "12", "zs@example.com");
		box.get(3).setSelected(false);
		box.get(4).setSelected(true);
		box.get(0).setSelected(true);
		pw.get(1).setText("ppass");
		ok("设置成功，请关闭后启动外联平台服务！");
		String xml = read("conf/config.xml");
		assertEquals("abc123", new CAST5().decrypt(StringUti.getElement(xml, "PASSWORD")));
		assertEquals("CUST0001 OP01 " + port + " 张三 010-12345678 zs@example.com 1 TRUE 1 FALSE TRUE localhost " + WlptRun.bankPort,
				nodes(xml, "CUST_ID", "OPER_ID", "PORT", "OPER_NAME", "TEL", "MAIL", "ENCRYPT_LOG", "GS_VERSION", "MESSAGE_TYPE", "IS_NEW_CUST", "SPECIAL_LINE", "SPECIAL_IP", "SPECIAL_PORT"));
		// every bank URL of the B2B road now goes to the special line; only the five B2C/first-query URLs keep the domain
		assertEquals(19, xml.split("https://localhost:" + WlptRun.bankPort + "/", -1).length - 1);
		assertEquals(5, xml.split(bank, -1).length - 1);
		server = read("conf/server.properties");
		assertTrue(server, server.contains("routername=CUST0001") && server.contains("queue.name=requestqueue@CUST0001")
				&& server.contains("socket$adapter.socket.listen.port=" + port + "\n") && !server.contains("wlpt_customer"));
		Properties log4j = new Properties();
		log4j.load(new FileInputStream(new File(WlptRun.HOME, "conf/log4j.properties")));
		for (String key : new String[] { "A2.MaxFileSize", "A2.MaxBackupIndex", "A3.MaxFileSize", "A3.MaxBackupIndex" })
			assertEquals(key.endsWith("Size") ? "20MB" : "3", log4j.getProperty("log4j.appender." + key));
		assertEquals("[UseProxy]\nUse=TRUE\n[Proxy]\nIP=10.1.2.3\nPort=3128\nUser=puser\nPassword=ppass", read("conf/Proxy.ini"));

		// special line and GS off: the URLs get their domains back
		box.get(2).setSelected(false);
		box.get(4).setSelected(false);
		ok("设置成功，请关闭后启动外联平台服务！");
		xml = read("conf/config.xml");
		assertEquals(24, xml.split(bank, -1).length - 1);
		assertEquals("FALSE   FALSE 0", nodes(xml, "SPECIAL_LINE", "SPECIAL_IP", "SPECIAL_PORT", "GS_VERSION", "MESSAGE_TYPE"));

		// the router started afterwards listens on the new port and trades go through
		WlptRun.listenPort = port;
		WlptRun.startRouter();
		assertEquals("000000", StringUti.getElement(WlptRun.send(WlptRun.tx("6W0100", "abc123", "<ACC_NO>1</ACC_NO>")), "RETURN_CODE"));
	}

	/** Sets fields: index of a text field or "P" for the password, then the value; repeated. */
	void fill(String... fields) {
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i].equals("P"))
				pw.get(0).setText(fields[i + 1]);
			else
				tf.get(Integer.parseInt(fields[i])).setText(fields[i + 1]);
	}

	/** Sets fields, presses 确定 and checks the message line. */
	void ok(String expected, String... fields) {
		fill(fields);
		Gui.button(applet, "确定").doClick();
		assertEquals(expected, labels.get(labels.size() - 1).getText());
	}
}
