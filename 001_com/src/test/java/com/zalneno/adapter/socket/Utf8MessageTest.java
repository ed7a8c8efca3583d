package com.zalneno.adapter.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;

/** A request declaring encoding="UTF-8" is read and answered in UTF-8. */
public class Utf8MessageTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.startAll();
	}

	static String utf8(String xml) {
		return xml.replaceFirst("encoding=\"[^\"]*\"", "encoding=\"UTF-8\"");
	}

	@Test
	public void chineseReachesTheBankAndComesBackInUtf8() throws Exception {
		for (String note : new String[] { "中", "张三丰", "中文备注" }) {
			String reply = WlptRun.send(utf8(WlptRun.tx("6W0100", "abc123", "<NOTE>" + note + "</NOTE>")), "UTF-8");
			assertTrue(reply, reply.matches("\\s*<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>\\s*<TX>(?s).*"));
			assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
			assertTrue(reply, reply.contains("<TX_INFO><NOTE>" + note + "</NOTE></TX_INFO>"));
		}
		// the same in HTTP mode, URL-encoded in UTF-8
		String body = "requestXml=" + URLEncoder.encode(utf8(WlptRun.tx("6W0100", "abc123", "<NOTE>李四</NOTE>")), "UTF-8");
		String reply = WlptRun.send("POST / HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body, "UTF-8");
		assertTrue(reply, reply.matches("(?s).*\r\n\r\n\\s*<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>\\s*<TX>.*"));
		assertTrue(reply, reply.contains("<TX_INFO><NOTE>李四</NOTE></TX_INFO>"));
		// and an SVC message (told apart by its end tag), whose content the bank answers in UTF-8
		reply = WlptRun.send(utf8(SvcMessageTest.svc("9", "abc123", "<Nm>王</Nm>")), "UTF-8");
		assertTrue(reply, reply.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Transaction>"));
		assertTrue(reply, reply.contains("<Transaction_Body><Nm>王</Nm></Transaction_Body>"));
	}
}
