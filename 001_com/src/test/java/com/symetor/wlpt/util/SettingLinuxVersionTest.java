package com.symetor.wlpt.util;

import static com.symetor.wlpt.WlptRun.nodes;
import static com.symetor.wlpt.WlptRun.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.symetor.wlpt.WlptRun;

import jet.encrypt.CAST5;

/**
 * The console setup: interactive in a terminal (script(1) gives it one, so System.console() exists;
 * the prompts are read in the C.UTF-8 locale), four arguments, usage.
 */
public class SettingLinuxVersionTest {

	final StringBuffer out = new StringBuffer();
	int seen;
	Process p;

	@Test
	public void consoleSetup() throws Exception {
		WlptRun.layout();
		WlptRun.config("COMM_TYPE", "0");
		WlptRun.config("LINUX_VERSION", "0");
		String java = System.getProperty("java.home") + "/bin/java -Dfile.encoding=GB18030 -cp '" + System.getProperty("java.class.path") + "' ";
		ProcessBuilder pb = new ProcessBuilder("script", "-qfec", java + settingLinuxVersion.class.getName(), "/dev/null").redirectErrorStream(true);
		pb.environment().put("LC_ALL", "C.UTF-8");
		p = pb.start();
		Thread reader = new Thread(() -> {
			try (Reader in = new InputStreamReader(p.getInputStream(), "UTF-8")) {
				char[] c = new char[4096];
				for (int n; (n = in.read(c)) > 0;)
					out.append(c, 0, n);
			} catch (Exception e) {
			}
		});
		reader.start();
		// the prompts show the current values; Enter keeps the operator
		type("[CUST0001]:", "CUST0009");
		type("[OP01]:", "");
		type("交易密码:]", "pw123");
		type("证书密码:]", "cert123");
		type("[2007]:", "2345");
		type("[N/Y]:", "Y");
		type("IP地址:", "300.1.1.1"); // refused: asked again
		type("IP地址:", "10.0.0.5");
		type("端口号:", "x"); // refused: asked again
		type("端口号:", "18500");
		assertEquals(out.toString(), 0, p.waitFor());
		reader.join();
		// typed text is echoed, the passwords are not
		assertTrue(out.toString(), out.toString().contains("CUST0009") && !out.toString().contains("pw123") && !out.toString().contains("cert123"));
		String xml = read("conf/config.xml");
		assertEquals("CUST0009 OP01 2345 2 1 TRUE 10.0.0.5 18500", nodes(xml, "CUST_ID", "OPER_ID", "PORT", "COMM_TYPE", "LINUX_VERSION", "SPECIAL_LINE", "SPECIAL_IP", "SPECIAL_PORT"));
		assertEquals("pw123 cert123", passwords());
		// the special line takes the 15 trade, monitor and upload URLs of the B2B road
		assertEquals(15, xml.split("https://10.0.0.5:18500/", -1).length - 1);
		String server = read("conf/server.properties");
		assertTrue(server, server.contains("routername=CUST0009\n") && server.contains("requestqueue@CUST0009\n") && server.contains("socket$adapter.socket.listen.port=2345\n"));

		// four arguments: the ids and both passwords only
		settingLinuxVersion.main(new String[] { "CUST0002", "OP02", "pw456", "cert789" });
		assertEquals("CUST0002 OP02 2345", nodes(read("conf/config.xml"), "CUST_ID", "OPER_ID", "PORT"));
		assertEquals("pw456 cert789", passwords());
		assertEquals(server, read("conf/server.properties"));

		// any other count of arguments: usage, and the stored passwords are cleared
		PrintStream stdout = System.out;
		ByteArrayOutputStream usage = new ByteArrayOutputStream();
		System.setOut(new PrintStream(usage, true, "GB18030"));
		try {
			settingLinuxVersion.main(new String[] { "CUST0003" });
		} finally {
			System.setOut(stdout);
		}
		assertEquals("参数输入错误：客户号（商户号）、操作员号、操作员交易密码、文件证书密码按顺序必输，以空格分隔。\n", usage.toString("GB18030"));
		assertEquals("CUST0002  ", nodes(read("conf/config.xml"), "CUST_ID", "PASSWORD", "CERTPWD"));
	}

	@Test
	public void pipedAnswers() throws Exception {
		WlptRun.layout();
		p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), settingLinuxVersion.class.getName())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// no console: every answer, the passwords too, is a line of the pipe
		p.getOutputStream().write("CUST0009\n\npw123\ncert123\n2345\nN\n".getBytes());
		p.getOutputStream().close();
		if (!p.waitFor(30, TimeUnit.SECONDS))
			p.destroyForcibly();
		assertEquals(0, p.waitFor());
		assertEquals("CUST0009 OP01 2345", nodes(read("conf/config.xml"), "CUST_ID", "OPER_ID", "PORT"));
		assertEquals("pw123 cert123", passwords());
	}

	/** Waits for the next prompt that contains a mark, then types a line. */
	void type(String mark, String line) throws Exception {
		for (int i = 0; out.indexOf(mark, seen) < 0; i++) {
			assertTrue("no prompt " + mark + " in " + out, i < 200 && p.isAlive());
			Thread.sleep(50);
		}
		seen = out.indexOf(mark, seen) + mark.length();
		p.getOutputStream().write((line + "\n").getBytes("UTF-8"));
		p.getOutputStream().flush();
	}

	static String passwords() throws Exception {
		String[] p = nodes(read("conf/config.xml"), "PASSWORD", "CERTPWD").split(" ");
		return new CAST5().decrypt(p[0]) + " " + new CAST5().decrypt(p[1]);
	}
}
