package com.symetor.wlpt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;
import com.zalneno.extension.httpsadapter.HttpsAdapterSink;

public class RouterTradeTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.startAll();
	}

	@Test
	public void startSignsOnToTheBank() {
		assertEquals("启动服务器成功！", WebBrowserHttpsAdapter.START_LOG);
		assertTrue(HttpsAdapterSink.timestmp, HttpsAdapterSink.timestmp.matches("<TIMESTAMP>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d</TIMESTAMP>"));
	}

	@Test
	public void tradeReachesTheBankAndItsReplyComesBack() throws Exception {
		String reply = WlptRun.send(WlptRun.tx("6W0100", "abc123", "<ACC_NO>1001</ACC_NO><NOTE>中文</NOTE>"));
		assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
		assertEquals("6W0100", StringUti.getElement(reply, "TX_CODE"));
		assertTrue(reply, reply.contains("<NOTE>中文</NOTE>"));
	}
}
