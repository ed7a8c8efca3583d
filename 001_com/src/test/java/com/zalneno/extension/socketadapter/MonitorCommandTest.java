/*
 * Drives the monitor command channel. round writes a command file into the bank's commands folder,
 * waits until the client has consumed it, then waits for the next report and returns it. The test
 * reads conf/config.xml to see each setting applied and sends trades to see the reject list and a
 * reboot take effect. Finally it checks that SHUTDOWN unregisters both swiftlets and closes the
 * listening port. round and config are also used by LogRequestTest.
 */
package com.zalneno.extension.socketadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.httpsadapter.HttpsAdapterSink;
import com.zalneno.swiftlet.SwiftletManager;

/** The commands the monitor centre sends back with a periodic report, each kind's effect. */
public class MonitorCommandTest {
	/**
	 * Root of the bank's per-customer files; the commands, notices and reports folders used here
	 * live under it.
	 */
	static final File BANK = new File(WlptRun.HOME, "bank");

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("GET_SERVER_INFO_INTERVAL", "1000");
		WlptRun.config("NOTIPS", "N0");
		new File(BANK, "reports/CUST0001.log").delete();
		new File(WlptRun.HOME, "tip/tip.xml").delete();
		new File(BANK, "notices").mkdirs();
		// The two %d fill the message id and the subject number, giving notices N0 and N1 from one
		// template.
		String tip = "<TIP><MSG_ID>N%d</MSG_ID><MSG_LEVEL>2</MSG_LEVEL><MSG_TIME>2026-01-01</MSG_TIME><SUBJECT>通知%d</SUBJECT><DETAIL>内容</DETAIL></TIP>";
		Files.write(new File(BANK, "notices/CUST0001.xml").toPath(),
				("<NOTICES>" + String.format(tip, 0, 0) + String.format(tip, 1, 1) + "</NOTICES>").getBytes("UTF-8"));
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	/** The bank data outlives this class. */
	@AfterClass
	public static void clean() {
		new File(BANK, "notices/CUST0001.xml").delete();
	}

	/** Queues commands and gives the first report sent after the client has handled them. */
	static String round(String commands) throws Exception {
		File f = new File(BANK, "commands/CUST0001.xml");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), commands.getBytes("UTF-8"));
		// The client deletes the command file once it has taken it. Waiting for that first keeps
		// the report count below from being taken before the commands apply.
		assertTrue(WlptRun.waitFor(() -> !f.exists()));
		// The report at index n is the first one sent after the commands were consumed; for
		// example, with 3 already recorded, get(3) is returned.
		int n = WlptRun.reports().size();
		assertTrue(WlptRun.waitFor(() -> WlptRun.reports().size() > n));
		return WlptRun.reports().get(n);
	}

	static String config(String node) throws Exception {
		// Reads the element straight from the file on disk, so it shows what the client persisted.
		return StringUti.getElement(new String(Files.readAllBytes(new File(WlptRun.HOME, "conf/config.xml").toPath()), "UTF-8"), node);
	}

	static String code(String tx) throws Exception {
		return StringUti.getElement(WlptRun.send(tx), "RETURN_CODE");
	}

	@Test
	public void settingsNoticesRebootAndShutdown() throws Exception {
		String url = "https://127.0.0.1:" + WlptRun.bankPort + "/wlpt/";
		String next = round("<FLAG>1</FLAG><REJECT_LIST>6W0300</REJECT_LIST><EBS_URL>" + url + "Trade2</EBS_URL><WEB_URL>" + url
				+ "Monitor2</WEB_URL><QUE_MAX>80</QUE_MAX><TIME_MAX>30.5</TIME_MAX><CUST_FLAG>0</CUST_FLAG><ERR_MAX>20</ERR_MAX>"
				+ "<THREAD_CNT>12</THREAD_CNT><P1_TXCODE>6W0400</P1_TXCODE><NEW_CMD>DOWNLOAD_UNIT_SIZE=200;SPECIAL_LINE=TRUE</NEW_CMD>"
				+ "<GET_CLIENT_CONFIG>COMM_TYPE;LINUX_VERSION</GET_CLIENT_CONFIG><TIPS2>T9</TIPS2>");
		assertEquals("6W0300", config("REJECT_LIST"));
		assertEquals(url + "Trade2", config("EBS_URL"));
		assertEquals(url + "Monitor2", config("WEB_URL"));
		assertEquals("80", config("QUE_MAX"));
		assertEquals("30.5", config("TIME_MAX"));
		assertEquals("0", config("CUST_FLAG"));
		assertEquals("20", config("ERR_MAX"));
		assertEquals("12", config("THREAD_CNT"));
		// THREAD_CNT also changes the live HTTPS sink's maxCount, not just the file.
		assertEquals(12, HttpsAdapterSink.maxCount);
		assertEquals("6W0400", config("P1_TXCODE"));
		assertEquals("200", config("DOWNLOAD_UNIT_SIZE"));
		assertEquals("TRUE", config("SPECIAL_LINE"));
		// GET_CLIENT_CONFIG names settings; the next report answers with name=value pairs, each
		// ended by a semicolon.
		assertEquals("COMM_TYPE=2;LINUX_VERSION=1;", StringUti.getElement(next, "CLIENT_CONFIG_CONTENT"));
		assertEquals("T9", StringUti.getElement(next, "TIPS"));
		// 6W0300 is now in REJECT_LIST, so the router answers it with this error code.
		assertEquals("WLPT_Err1004", code(WlptRun.tx("6W0300", "abc123", "")));
		String tips = new String(Files.readAllBytes(new File(WlptRun.HOME, "tip/tip.xml").toPath()), "UTF-8");
		assertTrue(tips, tips.contains("<MSG_ID>N1</MSG_ID>") && tips.contains("<SUBJECT>通知1</SUBJECT>"));
		assertFalse(tips, tips.contains("<MSG_ID>N0</MSG_ID>"));

		// a special line (isSepWay) keeps its URLs
		round("<FLAG>1</FLAG><EBS_URL>https://elsewhere/</EBS_URL><WEB_URL>https://elsewhere/</WEB_URL><QUE_MAX>70</QUE_MAX>");
		// QUE_MAX from the same command still changes, which shows the command was applied while
		// the URLs were held back.
		assertEquals("70", config("QUE_MAX"));
		assertEquals(url + "Trade2", config("EBS_URL"));
		assertEquals(url + "Monitor2", config("WEB_URL"));

		// the restarted swiftlets send a new start report and carry trades, signed ones too
		next = round("<FLAG>1</FLAG><REBOOT>1</REBOOT>");
		assertEquals("V1.0.0_Linux", StringUti.getElement(next, "CLIENT_VER"));
		// The reboot closes and reopens the listening port, so the test waits for it before
		// sending.
		WlptRun.waitForPort(WlptRun.listenPort);
		assertEquals("000000", code(WlptRun.tx("6W0100", "abc123", "")));
		assertEquals("000000", code(WlptRun.tx("6W8001", "abc123", "<ACC_NO>1</ACC_NO>")));

		// The file is written directly instead of through round, because after a shutdown no
		// further report is waited for.
		Files.write(new File(BANK, "commands/CUST0001.xml").toPath(), "<FLAG>1</FLAG><SHUTDOWN>1</SHUTDOWN>".getBytes("UTF-8"));
		// Polls until the socket adapter swiftlet is unregistered; the HTTPS swiftlet must then be
		// gone as well.
		assertTrue(WlptRun.waitFor(() -> SwiftletManager.getInstance().getSwiftlet("socket$adapter") == null));
		assertNull(SwiftletManager.getInstance().getSwiftlet("xt$httpsadapter"));
		// A refused connection is the expected outcome; a successful connect fails the test.
		try (Socket s = new Socket("127.0.0.1", WlptRun.listenPort)) {
			fail("the socket adapter still listens");
		} catch (java.net.ConnectException e) {
		}
	}
}
