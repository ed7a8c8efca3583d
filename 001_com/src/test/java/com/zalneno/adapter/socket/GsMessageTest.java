/*
 * Sends 国税 root/head/body messages to a router set to MESSAGE_TYPE 1, then switches it at run time
 * to -1 and runs the same checks again. The checks in converted cover a code mapped directly, a
 * code mapped through its _file form, an unmapped code and a wrong password. Two malformed
 * messages must each get WLPT_GS_Err0001.
 */
package com.zalneno.adapter.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.util.CustomerConfigXML;

/** 国税 root/head/body messages, converted to TX and back (MESSAGE_TYPE 1, and -1 detecting them). */
public class GsMessageTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("MESSAGE_TYPE", "1");
		// jydm=TX_CODE pairs; a jydm with file upload (sfwjcs=0) is looked up as jydm_file
		WlptRun.config("GS_TXCODE_CONFIG", "banlance_cx=6W0100,pay_lyezf_file=6W9101");
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	/**
	 * jyqqlsh comes from System.nanoTime, so each request has its own serial, and the reply must
	 * echo it.
	 */
	static String gs(String jydm, String password, String body) {
		return "<?xml version=\"1.0\" encoding=\"GB2312\"?><root><head><jydm>" + jydm + "</jydm><jtbh>CUST0001</jtbh><qydm>Q0001</qydm>"
				+ "<qyczybm>OP01</qyczybm><qyczyhm>张三</qyczyhm><qyczymm>" + password + "</qyczymm><zsid>Z01</zsid><jyrq>20240102</jyrq>"
				+ "<jysj>101010</jysj><jyqqlsh>" + System.nanoTime() + "</jyqqlsh></head><body>" + body + "</body></root>";
	}

	static void converted() throws Exception {
		String req = gs("banlance_cx", "abc123", "<zh>6222</zh><rd><je>1.00</je><bz>中文</bz></rd>");
		String reply = WlptRun.send(req);
		// The reply head echoes the request's jyqqlsh, then adds jyfhm 0 and jyfhms 交易成功.
		assertTrue(reply, reply.contains("<jyqqlsh>" + StringUti.getElement(req, "jyqqlsh") + "</jyqqlsh><jyfhm>0</jyfhm><jyfhms>交易成功</jyfhms></head>"));
		// The operator name and zsid return in the body as gs_-prefixed elements ahead of the
		// original content, with the Chinese intact.
		assertTrue(reply, reply.contains("<gs_qyczyhm>张三</gs_qyczyhm><gs_zsid>Z01</gs_zsid><zh>6222</zh><rd><je>1.00</je><bz>中文</bz></rd></body></root>"));
		// mapped to the sign-on code, which the bank answers with a TIMESTAMP
		reply = WlptRun.send(gs("pay_lyezf", "abc123", "<sfwjcs>0</sfwjcs><wjjdlj>a.txt</wjjdlj>"));
		// Because sfwjcs is 0, pay_lyezf is looked up as pay_lyezf_file, which maps to 6W9101; any
		// fourteen-digit TIMESTAMP is accepted.
		assertTrue(reply, reply.matches("(?s).*<jyfhm>0</jyfhm><jyfhms>交易成功</jyfhms></head><body><TIMESTAMP>\\d{14}</TIMESTAMP></body></root>\\s*"));
		// not configured: the code goes as it is, and the reply carries sjwjbs
		reply = WlptRun.send(gs("tax_pay", "abc123", "<je>2.00</je>"));
		assertTrue(reply, reply.contains("<jyfhm>0</jyfhm><jyfhms>交易成功</jyfhms><sjwjbs>0</sjwjbs></head>"));
		reply = WlptRun.send(gs("tax_pay", "bad", "<je>2.00</je>"));
		// With a wrong password, jyfhm is 1, and jyfhms joins the bank's code and message with a
		// colon.
		assertTrue(reply, reply.contains("<jyfhm>1</jyfhm><jyfhms>100003:交易密码错误</jyfhms>"));
		assertFalse(reply, reply.contains("<body>"));
	}

	@Test
	public void gsMessagesOfBothMessageTypes() throws Exception {
		converted();
		// The head is never closed, which makes the message malformed.
		String reply = WlptRun.send("<root><head><jydm>tax_pay</jydm></root>");
		assertEquals("WLPT_GS_Err0001", StringUti.getElement(reply, "RETURN_CODE"));
		assertEquals("国税XML报文有误，请检查[1]。", StringUti.getElement(reply, "RETURN_MSG"));
		// Properly closed but with no body, the message is still refused.
		reply = WlptRun.send("<root><head><jydm>tax_pay</jydm></head></root>");
		assertEquals("WLPT_GS_Err0001", StringUti.getElement(reply, "RETURN_CODE"));

		// auto-detected by the end tag
		CustomerConfigXML.getInstance().setCustomerNodeText("MESSAGE_TYPE", "-1");
		converted();
	}
}
