/*
 * Adds a P1_TXCODE setting for CUST0001 to the bank stub's customers file before the router
 * starts, so that sign-on brings it back, and restores the file after all tests. The tests check
 * the start log, the timestamp and the merged config, forward trades to the bank, and test the
 * sink's request limit. The limit test lowers HttpsAdapterSink.maxCount to 1 and holds two
 * monitors, the adapter and then the sink's private counter lock. It finds where requests wait by
 * reading thread stacks, and restores maxCount in finally.
 */
package com.symetor.wlpt.main;

import static com.symetor.wlpt.main.SignedTradeTest.sendLater;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.adapter.httpsadapter.MultiThreadHttpsAdapter;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;
import com.zalneno.extension.httpsadapter.HttpsAdapterSink;
import com.zalneno.extension.httpsadapter.HttpsAdapterSwiftlet;

public class RouterTradeTest {
	static final File CUSTOMERS = new File(WlptRun.HOME, "bank/customers.properties");
	/**
	 * The original bytes of customers.properties, written back in restoreBankData so other test
	 * classes see the file unchanged.
	 */
	static byte[] customers;

	/** The bank gives this customer a P1_TXCODE setting through NWCL01 (see bankstub.BankData). */
	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.startBank();
		customers = Files.readAllBytes(CUSTOMERS.toPath());
		// The setting is written before startRouter because the router picks it up from the bank
		// at sign-on.
		Files.write(CUSTOMERS.toPath(), (new String(customers, "UTF-8") + "\nCUST0001.conf.P1_TXCODE=6W0100,6W0200\n").getBytes("UTF-8"));
		WlptRun.startRouter();
	}

	@AfterClass
	public static void restoreBankData() throws Exception {
		Files.write(CUSTOMERS.toPath(), customers);
	}

	@Test
	public void startSignsOnToTheBankAndMergesTheServerInfoIntoTheConfig() throws Exception {
		assertEquals("启动服务器成功！", WebBrowserHttpsAdapter.START_LOG);
		// The timestamp must be a full date and time wrapped in TIMESTAMP tags.
		assertTrue(HttpsAdapterSink.timestmp, HttpsAdapterSink.timestmp.matches("<TIMESTAMP>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d</TIMESTAMP>"));
		String conf = new String(Files.readAllBytes(new File(WlptRun.HOME, "conf/config.xml").toPath()), "UTF-8");
		// NWCL01: the bank's settings for this customer
		assertTrue(conf, conf.contains("<P1_TXCODE>6W0100,6W0200</P1_TXCODE>"));
		// NWCL02: the URL list, built by the bank from its own address
		String bank = "https://127.0.0.1:" + WlptRun.bankPort;
		assertTrue(conf, conf.contains("<NEC_EBS_URL>" + bank + "/trade</NEC_EBS_URL>") && conf.contains("<P1_UPLOAD_URL>" + bank + "/upload</P1_UPLOAD_URL>"));
	}

	@Test
	public void tradeReachesTheBankAndItsReplyComesBack() throws Exception {
		String reply = WlptRun.send(WlptRun.tx("6W0100", "abc123", "<ACC_NO>1001</ACC_NO><NOTE>中文</NOTE>"));
		assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
		assertEquals("6W0100", StringUti.getElement(reply, "TX_CODE"));
		assertTrue(reply, reply.contains("<NOTE>中文</NOTE>"));
		// the bank refuses a wrong password and the client passes its code on
		reply = WlptRun.send(WlptRun.tx("6W0200", "wrong", "<ACC_NO>1001</ACC_NO>"));
		assertEquals("100003", StringUti.getElement(reply, "RETURN_CODE"));
		assertEquals("6W0200", StringUti.getElement(reply, "TX_CODE"));
	}

	/** Threads blocked on entering a synchronized block of that method. */
	static long blockedIn(Class<?> c, String method) {
		// A thread counts only if it is BLOCKED and its top frame is the given method, so a thread
		// blocked in a method that this one calls is not counted.
		return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getState() == Thread.State.BLOCKED && t.getValue().length > 0
				&& t.getValue()[0].getClassName().equals(c.getName()) && t.getValue()[0].getMethodName().equals(method)).count();
	}

	@Test
	public void requestsArrivingAtOnceBelowTheLimitDoNotPassIt() throws Exception {
		// the sink's counter lock is held while two requests come in, the adapter pool while they go on
		Field counterLock = HttpsAdapterSink.class.getDeclaredField("countLock");
		counterLock.setAccessible(true);
		int max = HttpsAdapterSink.maxCount;
		// With the limit at 1, only one of the two requests may pass the counter at a time.
		HttpsAdapterSink.maxCount = 1;
		CompletableFuture<String> a, b;
		try {
			synchronized (HttpsAdapterSwiftlet.bridge.getHttpsAdapter()) {
				synchronized (counterLock.get(null)) {
					a = sendLater(WlptRun.tx("6W0100", "abc123", "<ACC_NO>1</ACC_NO>"));
					b = sendLater(WlptRun.tx("6W0100", "abc123", "<ACC_NO>2</ACC_NO>"));
					// Both requests must be stuck at the counter lock before it is released, so
					// they reach the limit check together.
					assertTrue(WlptRun.waitFor(() -> blockedIn(HttpsAdapterSink.class, "putMessage") == 2));
				}
				// Once the counter lock is free, a request that passed the limit check blocks on
				// the adapter monitor held by the test.
				assertTrue(WlptRun.waitFor(() -> blockedIn(MultiThreadHttpsAdapter.class, "process") > 0));
				Thread.sleep(500);
				// After half a second still only one is in process: the second was held back by
				// maxCount 1 and did not pass the limit.
				assertEquals(1, blockedIn(MultiThreadHttpsAdapter.class, "process"));
			}
		} finally {
			HttpsAdapterSink.maxCount = max;
		}
		// Both succeed once the locks are released, so the second request waited rather than being
		// refused.
		assertEquals("000000", StringUti.getElement(a.get(), "RETURN_CODE"));
		assertEquals("000000", StringUti.getElement(b.get(), "RETURN_CODE"));
	}
}
