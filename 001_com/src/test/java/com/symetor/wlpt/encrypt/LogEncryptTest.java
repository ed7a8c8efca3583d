/*
 * Starts the bank stub and a router with ENCRYPT_LOG=1, sends one trade, and checks that trace.log
 * and wlpt.log hold none of its text in clear. It then runs LogEncrypt in a child JVM twice: a
 * wrong password must give [ERR] and write no plain files, and the right one must write
 * trace_plain.log and wlpt_plain.log with the request restored. The setup removes old trace and
 * wlpt logs first, so every match or non-match comes from this run.
 */
package com.symetor.wlpt.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;

/** With ENCRYPT_LOG=1 the logs hold requests and replies encrypted; LogEncrypt's main restores them. */
public class LogEncryptTest {
	/**
	 * Directory that holds both the encrypted logs and the *_plain.log copies that LogEncrypt
	 * writes.
	 */
	static final File LOG = new File(WlptRun.HOME, "log");

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("ENCRYPT_LOG", "1");
		WlptRun.config("GET_SERVER_INFO_INTERVAL", "1000");
		// The stub's report file is removed so that the test can wait for a new one as the sign
		// that the trade has been handled.
		new File(WlptRun.HOME, "bank/reports/CUST0001.log").delete();
		// Old trace and wlpt logs are deleted so the assertFalse checks cannot pass or fail on
		// text from an earlier run.
		for (File f : LOG.listFiles())
			if (f.getName().matches("(trace|wlpt).*"))
				f.delete();
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	static String read(String name) throws Exception {
		// GB18030 matches the -Dfile.encoding given to the child JVM, so the Chinese markers
		// compare equal.
		return new String(Files.readAllBytes(new File(LOG, name).toPath()), "GB18030");
	}

	/** Runs LogEncrypt's main from bin/ on a terminal of its own (it reads the password there) and types the password. */
	static String decryptLogs(String password) throws Exception {
		// Deleting both plain files first lets the wrong-password run prove that it wrote neither
		// of them.
		new File(LOG, "trace_plain.log").delete();
		new File(LOG, "wlpt_plain.log").delete();
		String cmd = "'" + System.getProperty("java.home") + "/bin/java' -Dfile.encoding=GB18030 -cp '"
				+ System.getProperty("java.class.path") + "' " + LogEncrypt.class.getName();
		// script -qec runs the command under a pseudo-terminal and throws its typescript into
		// /dev/null; stderr is merged so the [OK] or [ERR] line lands in the captured output.
		Process p = new ProcessBuilder("script", "-qec", cmd, "/dev/null").redirectErrorStream(true).start();
		p.getOutputStream().write((password + "\n").getBytes());
		p.getOutputStream().flush();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe.
		String out = new String(WlptRun.readAll(p.getInputStream()), "GB18030");
		p.waitFor();
		return out;
	}

	@Test
	public void logsAreEncryptedAndComeBackWithTheOperatorPassword() throws Exception {
		// nanoTime makes the note unique, so a match in a log can only come from this trade.
		String note = "明文" + System.nanoTime();
		String tx = WlptRun.tx("6W0100", "abc123", "<NOTE>" + note + "</NOTE>");
		String sn = "<REQUEST_SN>" + StringUti.getElement(tx, "REQUEST_SN") + "</REQUEST_SN>";
		assertEquals("000000", StringUti.getElement(WlptRun.send(tx), "RETURN_CODE"));
		assertTrue(WlptRun.waitFor(() -> !WlptRun.reports().isEmpty()));
		// Once a report exists, the extra half second lets the lines for this trade reach the log
		// files.
		Thread.sleep(500);
		String trace = read("trace.log"), wlpt = read("wlpt.log");
		assertTrue(trace.contains("发送到监控中心的log报文： ##encrypt data begin##") && wlpt.contains("##encrypt data begin##"));
		assertFalse(trace.contains(note) || trace.contains("<MSG><CUST_ID>") || wlpt.contains(sn));

		String out = decryptLogs("wrong");
		assertTrue(out, out.contains("[ERR]"));
		assertFalse(new File(LOG, "trace_plain.log").exists() || new File(LOG, "wlpt_plain.log").exists());

		out = decryptLogs("abc123");
		assertTrue(out, out.contains("[OK]"));
		String plain = read("trace_plain.log");
		assertTrue(plain.contains("<NOTE>" + note + "</NOTE>"));
		assertTrue(plain.contains("发送到监控中心的log报文： msg=<MSG><CUST_ID>CUST0001</CUST_ID>"));
		assertFalse(plain.contains("##encrypt data"));
		assertTrue(read("wlpt_plain.log").contains(sn));
	}
}
