/*
 * Starts a router with MESSAGE_TYPE 2 and sends Transaction messages built by svc. Two requests
 * with Chinese names and nanoTime trace ids must come back with status 00, the same trace id and
 * code, and the body untouched. A wrong password must give an error Transaction with response code
 * 100003 and a FAIL tran_response.
 */
package com.zalneno.adapter.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;

/** SVC direct-connect Transaction messages (MESSAGE_TYPE 2), carried to the bank in NWSVCT. */
public class SvcMessageTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("MESSAGE_TYPE", "2");
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	static String svc(String id, String password, String body) {
		// SYS_MSG_LEN goes as 0. Utf8MessageTest reuses this builder and swaps the GB18030
		// declaration for UTF-8.
		return "<?xml version=\"1.0\" encoding=\"GB18030\"?><Transaction><Transaction_Header><SYS_MSG_LEN>0</SYS_MSG_LEN>"
				+ "<SYS_TX_CODE>A0181T001</SYS_TX_CODE><SYS_EVT_TRACE_ID>" + id + "</SYS_EVT_TRACE_ID><CHNL_CUST_NO>CUST0001</CHNL_CUST_NO>"
				+ "<TXN_STFF_ID>OP01</TXN_STFF_ID><PASSWORD>" + password + "</PASSWORD></Transaction_Header>"
				+ "<Transaction_Body>" + body + "</Transaction_Body></Transaction>";
	}

	@Test
	public void svcMessagesComeBackUnwrapped() throws Exception {
		for (String name : new String[] { "中文户名", "第二户" }) {
			String id = String.valueOf(System.nanoTime());
			// The account number embeds the trace id, so each body differs and a stale reply
			// cannot pass the contains check.
			String body = "<request><Acc_No>6222" + id + "</Acc_No><Nm>" + name + "</Nm></request>";
			String reply = WlptRun.send(svc(id, "abc123", body));
			assertTrue(reply, reply.startsWith("<?xml version=\"1.0\" encoding=\"GB18030\"?><Transaction><Transaction_Header>"));
			assertEquals("00", StringUti.getElement(reply, "SYS_TX_STATUS"));
			assertEquals(id, StringUti.getElement(reply, "SYS_EVT_TRACE_ID"));
			assertEquals("A0181T001", StringUti.getElement(reply, "SYS_TX_CODE"));
			assertTrue(reply, reply.contains("<Transaction_Body>" + body + "</Transaction_Body></Transaction>"));
			// Neither the TX nor the PACKAGE_CONTENT wrapping used on the way to the bank may
			// remain in the reply.
			assertFalse(reply, reply.contains("<TX>") || reply.contains("PACKAGE_CONTENT"));
		}
		String reply = WlptRun.send(svc("1", "wrong", "<request/>"));
		// The error reply opens its header with SYS_TX_VRSN 01 and keeps the request's
		// SYS_TX_CODE.
		assertTrue(reply, reply.contains("<Transaction><Transaction_Header><SYS_TX_VRSN>01</SYS_TX_VRSN>"));
		assertEquals("100003", StringUti.getElement(reply, "SYS_RESP_CODE"));
		assertEquals("A0181T001", StringUti.getElement(reply, "SYS_TX_CODE"));
		assertTrue(reply, reply.contains("<tran_response><status>FAIL</status><code>100003</code><desc>交易密码错误</desc></tran_response>"));
	}
}
