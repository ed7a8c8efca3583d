/*
 * Reads the socket adapter's management Configuration out of the running swiftlet by reflection
 * and changes its properties live. After each change it checks that the router listens and carries
 * a trade. One case moves the listen port, and one forces an error and a retry round on the
 * bridge. One checks that a to-queue equal to the from-queue is refused while other changes go
 * through. The tests share one router and WlptRun.listenPort.
 */
package com.zalneno.extension.socketadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.PropertyChangeException;
import com.zalneno.swiftlet.SwiftletManager;

/** A management change of the socket adapter's properties rebuilds its bridge with the new value. */
public class SocketAdapterPropertyTest {
	static Configuration config;

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.startAll();
		// The private config field is read by reflection from the swiftlet instance registered as
		// socket$adapter.
		Field f = SocketAdapterSwiftletImpl.class.getDeclaredField("config");
		f.setAccessible(true);
		config = (Configuration) f.get(SwiftletManager.getInstance().getSwiftlet("socket$adapter"));
	}

	@Test
	public void newPortListensAndCarriesTrades() throws Exception {
		int port = WlptRun.freePort();
		config.getProperty("socket.listen.port").setValue(String.valueOf(port));
		// WlptRun.listenPort is updated so this send and later tests use the new port.
		WlptRun.listenPort = port;
		WlptRun.waitForPort(port);
		String reply = WlptRun.send(WlptRun.tx("6W0100", "abc123", "<A>1</A>"));
		assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
	}

	/** An error stops the bridge; the retry timer's next round starts it again on the same bridge. */
	@Test
	public void retryAfterAnErrorListensAndCarriesTradesAgain() throws Exception {
		Field f = SocketAdapterSwiftletImpl.class.getDeclaredField("socketAdapterBridge");
		f.setAccessible(true);
		SocketAdapterBridge bridge = (SocketAdapterBridge) f.get(SwiftletManager.getInstance().getSwiftlet("socket$adapter"));
		bridge.onError(new Exception("queue lost"));
		// Calling the timer action with null runs the retry round at once instead of waiting for
		// its interval.
		bridge.performTimeAction(null);
		WlptRun.waitForPort(WlptRun.listenPort);
		String reply = WlptRun.send(WlptRun.tx("6W0100", "abc123", "<A>3</A>"));
		assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
	}

	@Test
	public void toQueueEqualToFromQueueIsRefused() throws Exception {
		String from = (String) config.getProperty("socket.from.queue.name").getValue();
		try {
			config.getProperty("socket.to.queue.name").setValue(from);
			fail("accepted");
		} catch (PropertyChangeException e) {
			assertEquals("update property error:消息发往服务端队列不可以跟消息来自服务端队列相同", e.getMessage());
		}
		// A different queue name is accepted, and the bridge listens again on the same port.
		config.getProperty("socket.to.queue.name").setValue("otherqueue@wlpt_customer");
		WlptRun.waitForPort(WlptRun.listenPort);
		// The retry interval is set as a Long value.
		config.getProperty("server.retry.interval").setValue(Long.valueOf(120));
		WlptRun.waitForPort(WlptRun.listenPort);
		String reply = WlptRun.send(WlptRun.tx("6W0100", "abc123", "<A>2</A>"));
		assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
	}
}
