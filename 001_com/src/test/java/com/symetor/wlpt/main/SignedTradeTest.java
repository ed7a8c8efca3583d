/*
 * Starts the whole setup once and checks signing with cert/client.pfx. A listed trade is accepted,
 * a request bringing its own SIGN_INFO is signed anew, a key paired with a foreign certificate
 * gives 100004, a request the sign thread cannot take is answered at once, and requests that queue
 * together are signed in one batch. The tests stall signing by holding the SignXMLMessage class
 * monitor. The static helpers code, sendLater and waitFor are also used by LocalRulesTest and
 * RouterTradeTest.
 */
package com.symetor.wlpt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.httpsadapter.SignMessageThread;
import com.zalneno.extension.httpsadapter.SignXMLMessage;
import com.zalneno.extension.socketadapter.SocketAdapterBridge;

/** Trades on SIGN_LIST (6W8001 in the shipped config) or carrying SIGN_INFO are signed with cert/client.pfx. */
public class SignedTradeTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.startAll();
	}

	/**
	 * Reads RETURN_CODE out of a reply through StringUti.getElement.
	 */
	static String code(String reply) {
		return StringUti.getElement(reply, "RETURN_CODE");
	}

	/**
	 * Sends on the common pool and wraps any checked exception, so a failure shows up when the
	 * future's get is called.
	 */
	static CompletableFuture<String> sendLater(String request) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return WlptRun.send(request);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Polls every 50 ms and fails with "timed out" once 200 polls, about 10 s, have gone by.
	 */
	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 200);
			Thread.sleep(50);
		}
	}

	@Test
	public void signedTradeIsCheckedByTheBankAndABadSignatureIsRefused() throws Exception {
		assertEquals("000000", code(WlptRun.send(WlptRun.tx("6W8001", "abc123", "<AMT>1.00</AMT><NOTE>中文</NOTE>"))));
		// a request bringing its own SIGN_INFO is signed anew: the bank would refuse this one
		assertEquals("000000", code(WlptRun.send(WlptRun.tx("6W0100", "abc123", "<AMT>2.00</AMT>").replace("</TX>",
				"<SIGN_INFO>bm90IGEgc2lnbmF0dXJl</SIGN_INFO><SIGNCERT>bm90IGEgY2VydA==</SIGNCERT></TX>"))));
		// a .pfx whose certificate is not that of its key: the signature does not match SIGNCERT
		File pfx = new File(WlptRun.HOME, "cert/client.pfx");
		// The good pfx bytes are kept and written back in finally, so later tests sign with the
		// right certificate.
		byte[] good = Files.readAllBytes(pfx.toPath());
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12"), other = KeyStore.getInstance("JKS");
			char[] pw = "123456".toCharArray();
			ks.load(new java.io.ByteArrayInputStream(good), pw);
			try (InputStream in = new FileInputStream(new File(WlptRun.HOME, "cert/trust.jks"))) {
				other.load(in, "changeit".toCharArray());
			}
			String alias = ks.aliases().nextElement();
			// The key stays as it is but its chain becomes the first certificate in trust.jks, so
			// the signature no longer matches the certificate sent with it.
			ks.setKeyEntry(alias, ks.getKey(alias, pw), pw, new Certificate[] { other.getCertificate(other.aliases().nextElement()) });
			try (OutputStream out = new FileOutputStream(pfx)) {
				ks.store(out, pw);
			}
			assertEquals("100004", code(WlptRun.send(WlptRun.tx("6W8001", "abc123", "<AMT>3.00</AMT>"))));
		} finally {
			Files.write(pfx.toPath(), good);
		}
	}

	@Test
	public void aRequestTheSignThreadCannotTakeIsAnsweredAtOnce() throws Exception {
		// an empty TX_INFO written as <TX_INFO/> has no </TX_INFO> to sign up to
		CompletableFuture<String> reply = sendLater(WlptRun.tx("6W8001", "abc123", "").replace("<TX_INFO></TX_INFO>", "<TX_INFO/>"));
		// The 10-second limit on get makes a request that hangs fail the test instead of blocking
		// it.
		assertEquals("WLPT_Err1010", code(reply.get(10, TimeUnit.SECONDS)));
	}

	@Test
	public void twoRequestsAtOnceAreSignedInOneBatch() throws Exception {
		String b = WlptRun.tx("6W8001", "abc123", "<AMT>5.00</AMT>"), c = WlptRun.tx("6W8001", "abc123", "<AMT>6.00</AMT>");
		CompletableFuture<String> first, second, third;
		// the sign thread takes a first request and waits for the signer; two more queue meanwhile
		synchronized (SignXMLMessage.class) {
			first = sendLater(WlptRun.tx("6W8001", "abc123", "<AMT>4.00</AMT>"));
			// The wait ends when a SignMessageThread is BLOCKED with getMergeSignedXMLMessage as
			// its top frame, that is, it has taken the first request and waits for the monitor the
			// test holds.
			waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() instanceof SignMessageThread
					&& t.getKey().getState() == Thread.State.BLOCKED && "getMergeSignedXMLMessage".equals(t.getValue()[0].getMethodName())));
			second = sendLater(b);
			third = sendLater(c);
			// Two queued entries mean the second and third requests are both waiting before the
			// monitor is released.
			waitFor(() -> SocketAdapterBridge.signMsgMap.size() == 2);
		}
		assertEquals("000000", code(first.get()));
		assertEquals("000000", code(second.get()));
		assertEquals("000000", code(third.get()));
		String log = new String(Files.readAllBytes(new File(WlptRun.HOME, "log/wlpt.log").toPath()), "GB18030");
		// A log line with the serial and a count of 2 shows the two queued requests were signed
		// together; the first was signed alone and is not checked.
		for (String request : new String[] { b, c })
			assertTrue(log, log.contains(StringUti.getSN(request) + " 联合签名笔数：2"));
	}
}
