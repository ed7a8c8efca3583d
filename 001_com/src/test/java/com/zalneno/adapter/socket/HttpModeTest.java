/*
 * Posts form-encoded bodies over a raw socket and checks the HTTP reply: the status line, the
 * TEXT/HTML type, Content-Length, and a TX body with RETURN_CODE 000000 that echoes the NOTE. A
 * body without a requestXml field gets WLPT_Err1009.
 */
package com.zalneno.adapter.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;

/** HTTP mode: the ERP posts requestXml=<TX> to the socket adapter and gets an HTTP answer. */
public class HttpModeTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.startAll();
	}

	static String post(String body) throws Exception {
		// Content-Length counts GB18030 bytes, not chars, because each Chinese character in the
		// notes takes two bytes.
		return WlptRun.send("POST /wlpt HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ body.getBytes("GB18030").length + "\r\n\r\n" + body);
	}

	@Test
	public void requestXmlIsAnsweredWithAnHttpResponse() throws Exception {
		String[] notes = { "中文 备注#1", "第二笔", "第三笔" };
		for (int i = 0; i < notes.length; i++) {
			String tx = WlptRun.tx("6W0100", "abc123", "<NOTE>" + notes[i] + "</NOTE>");
			// URL-encoded, or raw as a browser form may send it
			String reply = post("requestXml=" + (i < 2 ? URLEncoder.encode(tx, "GB18030") : tx) + "&from=erp");
			assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\nContent-Type: TEXT/HTML\r\nContent-Length: "));
			String body = reply.substring(reply.indexOf("\r\n\r\n") + 4);
			int len = Integer.parseInt(reply.replaceAll("(?s).*Content-Length: (\\d+)\r\n.*", "$1"));
			// The body read back is exactly two bytes longer than the declared Content-Length.
			assertEquals(len + 2, body.getBytes("GB18030").length);
			assertEquals("000000", StringUti.getElement(body, "RETURN_CODE"));
			assertTrue(body, body.contains("<NOTE>" + notes[i] + "</NOTE>"));
		}
	}

	@Test
	public void postWithoutRequestXmlIsRefused() throws Exception {
		// The field is named xml, so no requestXml field reaches the adapter.
		String reply = post("xml=" + URLEncoder.encode(WlptRun.tx("6W0100", "abc123", ""), "GB18030"));
		assertEquals("WLPT_Err1009", StringUti.getElement(reply, "RETURN_CODE"));
	}
}
