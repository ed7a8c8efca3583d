/*
 * Starts the bank stub and a router with a reject list, six-digit return codes and THREAD_CNT=3,
 * and checks the replies the router makes itself: rejected, empty and malformed requests, the
 * status query, both busy replies, cutting of return codes, and the restart command. The busy
 * tests fill the router by holding the SignXMLMessage class monitor or by routing a TX_CODE to a
 * socket that never answers. They release these before joining their futures. The restart test
 * runs a separate router JVM on a free port, because the command ends the process.
 */
package com.symetor.wlpt.main;

import static com.symetor.wlpt.main.SignedTradeTest.code;
import static com.symetor.wlpt.main.SignedTradeTest.sendLater;
import static com.symetor.wlpt.main.SignedTradeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.ServerUrl;
import com.zalneno.extension.httpsadapter.SignXMLMessage;
import com.zalneno.extension.socketadapter.SocketAdapterBridge;

/**
 * The rules the client keeps without asking the bank. THREAD_CNT=3 with two adapters to the bank
 * (thread-count 0, plus two), so that both busy replies can be reached.
 */
public class LocalRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("REJECT_LIST", "6W0666");
		WlptRun.config("RETURN_CODE_6BIT", "1");
		WlptRun.config("THREAD_CNT", "3");
		// The leading newline keeps the appended key from joining the last line of
		// server.properties.
		Files.write(new File(WlptRun.HOME, "conf/server.properties").toPath(), "\nxt$httpsadapter.thread-count=0\n".getBytes("UTF-8"),
				StandardOpenOption.APPEND);
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	@Test
	public void rejectedEmptyAndMalformedRequestsAndTheStatusQuery() throws Exception {
		// 6W0666 is on REJECT_LIST, so the router answers WLPT_Err1004 without sending the request
		// on.
		assertEquals("WLPT_Err1004", code(WlptRun.send(WlptRun.tx("6W0666", "abc123", ""))));
		try (Socket s = new Socket("127.0.0.1", WlptRun.listenPort)) {
			// Shutting down output sends an empty request, and the router still answers on the
			// same socket.
			s.shutdownOutput();
			assertEquals("WLPT_Err1009", code(new String(WlptRun.readAll(s.getInputStream()), "GB18030")));
		}
		// TX_CODE is never closed, so the XML is malformed.
		assertEquals("WLPT_Err1009", code(WlptRun.send("<?xml version=\"1.0\" encoding=\"GB2312\"?><TX><REQUEST_SN>1</REQUEST_SN><TX_CODE>6W0100</TX>")));
		// The status query is answered even though its body is no trade.
		assertTrue(WlptRun.send("<TX><QUERYSTATUS>*&^%$#@</QUERYSTATUS></TX>").contains("<CLIENTSTATUS>ok</CLIENTSTATUS>"));
	}

	/** Signed requests wait while the test holds the signer; with THREAD_CNT+1 in flight the next is turned away. */
	@Test
	public void requestsPastTheThreadMaximumAreTurnedAway() throws Exception {
		List<CompletableFuture<String>> waiting = new ArrayList<CompletableFuture<String>>();
		String reply;
		// While the test holds this monitor, signing cannot finish, so the four 6W8001 requests
		// stay in flight.
		synchronized (SignXMLMessage.class) {
			for (int i = 0; i < 4; i++)
				waiting.add(sendLater(WlptRun.tx("6W8001", "abc123", "<AMT>" + i + "</AMT>")));
			// Four entries are THREAD_CNT plus one, so the 6W0100 request sent next is the one
			// turned away.
			waitFor(() -> SocketAdapterBridge.socketEntityMap.size() == 4);
			reply = WlptRun.send(WlptRun.tx("6W0100", "abc123", ""));
		}
		// this busy reply is made before the RETURN_CODE_6BIT rule applies
		assertEquals("0130Z9999999", code(reply));
		// The "[1]" text tells this busy reply apart from the adapters' busy reply, checked below
		// with "[2]".
		assertTrue(reply, reply.contains("[1]"));
		// The futures are joined only after the monitor is released, since the requests cannot end
		// before that.
		for (CompletableFuture<String> f : waiting)
			f.get();
	}

	/**
	 * Two requests hold both adapters at a bank address that never answers (routed per TX_CODE, as
	 * NWCL02's TXCODE_URL does); the adapters' busy reply then has its twelve-digit code cut to six.
	 */
	@Test
	public void twelveDigitReturnCodesAreCutToSix() throws Exception {
		// A copy-on-write list, because the accept thread adds to it while the test thread reads
		// its size and closes its sockets.
		List<Socket> held = new CopyOnWriteArrayList<Socket>();
		List<CompletableFuture<String>> waiting = new ArrayList<CompletableFuture<String>>();
		try (ServerSocket silent = new ServerSocket(0)) {
			// The thread accepts connections but never reads or writes, and it ends when accept
			// throws after silent is closed.
			new Thread(() -> {
				try {
					while (true)
						held.add(silent.accept());
				} catch (Exception e) {
				}
			}).start();
			// Sending 6W0999 to the silent port makes each such request hold an adapter until its
			// socket is closed.
			ServerUrl.g_txServerUrl.put("6W0999", "https://127.0.0.1:" + silent.getLocalPort() + "/trade");
			for (int i = 0; i < 2; i++)
				waiting.add(sendLater(WlptRun.tx("6W0999", "abc123", "")));
			waitFor(() -> held.size() == 2);
			String reply = WlptRun.send(WlptRun.tx("6W0100", "abc123", ""));
			assertEquals("999999", code(reply));
			assertTrue(reply, reply.contains("[2]"));
		} finally {
			// Closing the held sockets lets the two hanging requests end, so their futures can be
			// joined below.
			for (Socket s : held)
				s.close();
		}
		for (CompletableFuture<String> f : waiting)
			f.get();
		// a six-digit code stays as it is
		assertEquals("100003", code(WlptRun.send(WlptRun.tx("6W0100", "wrong", ""))));
	}

	/**
	 * The restart command from this machine answers, saves RESTART_FLAG=1 and ends the program: run
	 * in a router of its own. From another address it is no command.
	 */
	@Test
	public void restartCommandSavesTheFlagAndExits() throws Exception {
		int port;
		// Opening and closing a ServerSocket on port 0 finds a free port for the child router.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File props = new File(WlptRun.HOME, "conf/restart.properties");
		// The copy differs from server.properties only in listen.port, so the child does not clash
		// with the router shared by the other tests.
		Files.write(props.toPath(), new String(Files.readAllBytes(new File(WlptRun.HOME, "conf/server.properties").toPath()), "UTF-8")
				.replace("listen.port=" + WlptRun.listenPort, "listen.port=" + port).getBytes("UTF-8"));
		Process router = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=GB18030",
				"-Dlog4j.configuration=file:../conf/log4j.properties", "-Djavax.net.ssl.trustStore=../cert/trust.jks",
				"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path"), Router.class.getName(),
				"../conf/restart.properties").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			WlptRun.waitForPort(port);
			for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(n.getInetAddresses()))
					if (n.isUp() && a instanceof Inet4Address && !a.isLoopbackAddress())
						try (Socket s = new Socket(a, port)) {
							s.getOutputStream().write("<TX><RESTARTFLAG>*&^%$#@</RESTARTFLAG></TX>".getBytes("GB18030"));
							String reply = new String(WlptRun.readAll(s.getInputStream()), "GB18030");
							assertFalse(reply, reply.contains("RESTART-RESPONSE"));
						}
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.getOutputStream().write("<TX><RESTARTFLAG>*&^%$#@</RESTARTFLAG></TX>".getBytes("GB18030"));
				String reply = new String(WlptRun.readAll(s.getInputStream()), "GB18030");
				assertTrue(reply, reply.contains("<RESTART-RESPONSE>ok</RESTART-RESPONSE>"));
			}
			// After answering the local command, the router must exit within 20 s with status 255
			// and leave RESTART_FLAG=1 in config.xml.
			assertTrue(router.waitFor(20, TimeUnit.SECONDS));
			assertEquals(255, router.exitValue());
			String conf = new String(Files.readAllBytes(new File(WlptRun.HOME, "conf/config.xml").toPath()), "UTF-8");
			assertTrue(conf, conf.contains("<RESTART_FLAG>1</RESTART_FLAG>"));
		} finally {
			// The forced kill is in finally, so a failed assertion does not leave the child router
			// listening on its port.
			router.destroyForcibly();
		}
	}
}
