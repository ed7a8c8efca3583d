package com.zalneno.adapter.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.encrypt.DESedeCoder;
import com.symetor.wlpt.util.RequestManager;
import com.symetor.wlpt.util.StringUti;

/** ENCRYPT_MESSAGE=1: DESede, Base64, the key from NWCL04; the request is read to the end of the stream. */
public class EncryptedMessageTest {
	static byte[] key;

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("ENCRYPT_MESSAGE", "1");
		// no key from an earlier test: the router fetches the one made below at its first request
		new java.io.File(WlptRun.HOME, "bank/keys.properties").delete();
		WlptRun.startBank();
		WlptRun.startRouter();
		// the customer has the bank make its key, as the key manager does
		String k = RequestManager.getEncryptKey("0", null);
		assertNotNull(k);
		key = Base64.decodeBase64(k);
	}

	static String send(String text) throws Exception {
		try (Socket s = new Socket("127.0.0.1", WlptRun.listenPort)) {
			s.getOutputStream().write(text.getBytes("GB18030"));
			s.shutdownOutput();
			return new String(WlptRun.readAll(s.getInputStream()), "GB18030").trim();
		}
	}

	@Test
	public void encryptedRequestsGetEncryptedReplies() throws Exception {
		for (String note : new String[] { "密文一", "second" }) {
			String tx = WlptRun.tx("6W0100", "abc123", "<NOTE>" + note + "</NOTE>");
			String reply = send(Base64.encodeBase64String(DESedeCoder.encrypt(tx.getBytes("GB18030"), key)));
			reply = new String(DESedeCoder.decrypt(Base64.decodeBase64(reply), key), "GB18030");
			assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
			assertEquals(StringUti.getSN(tx), StringUti.getElement(reply, "REQUEST_SN"));
			assertTrue(reply, reply.contains("<NOTE>" + note + "</NOTE>"));
		}
		String reply = send(WlptRun.tx("6W0100", "abc123", ""));
		assertEquals("WLPT_Err3001", StringUti.getElement(reply, "RETURN_CODE"));
	}
}
