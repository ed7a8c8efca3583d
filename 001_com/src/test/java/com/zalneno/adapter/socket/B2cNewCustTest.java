package com.zalneno.adapter.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.ServerUrl;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.socketadapter.SocketAdapterSwiftletImpl;

/** A new B2C customer: servlet discovery, 5W1001 sign-on, USER_ID cut, CUST_ID and MAC added. */
public class B2cNewCustTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("TRADE_ROAD", "B2C");
		WlptRun.config("IS_NEW_CUST", "TRUE");
		WlptRun.config("MAC_LIST", "5W1002");
		WlptRun.config("B2C_SPECIAL_TRADE", "5W1003");
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	/** A B2C request; the bank knows the ERP's operator by the last three characters of its id. */
	static String b2c(String code, String merchant, String info) {
		return "<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"yes\" ?><TX><REQUEST_SN>" + System.nanoTime() + "</REQUEST_SN><MERCHANTID>"
				+ merchant + "</MERCHANTID><USER_ID>WLPTOP01</USER_ID><PASSWORD>abc123</PASSWORD><TX_CODE>" + code
				+ "</TX_CODE><LANGUAGE>CN</LANGUAGE><TX_INFO>" + info + "</TX_INFO></TX>";
	}

	@Test
	public void newB2cCustomerTrades() throws Exception {
		assertEquals("https://127.0.0.1:" + WlptRun.bankPort + "/trade", ServerUrl.g_B2CServlet);
		assertTrue(SocketAdapterSwiftletImpl.DOWNLOAD_RESPONSE_MESSAGE, SocketAdapterSwiftletImpl.DOWNLOAD_RESPONSE_MESSAGE.contains("<TX_CODE>5W1001</TX_CODE><RETURN_CODE>000000</RETURN_CODE>"));

		String reply = WlptRun.send(b2c("5W1004", "CUST0001", "<ORDERID>1</ORDERID>"));
		assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
		assertTrue(reply, reply.contains("<TX_INFO><ORDERID>1</ORDERID></TX_INFO>"));
		// a special trade names the customer by CUST_ID, which the client adds; the merchant id alone is unknown to the bank
		reply = WlptRun.send(b2c("5W1003", "MER0001", "<ORDERID>2</ORDERID>"));
		assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
		assertEquals("CUST0001", StringUti.getElement(reply, "CUST_ID"));

		Properties bank = new Properties();
		bank.load(new FileInputStream(new File(WlptRun.HOME, "bank/customers.properties")));
		String pub32 = bank.getProperty("CUST0001.pub32");
		String order = "<ORDERID>3</ORDERID><PAYMENT>10.00</PAYMENT><POSID>P1</POSID><BRANCHID>B1</BRANCHID><REM1></REM1><REM2></REM2>";
		for (int i = 0; i < 2; i++) {
			reply = WlptRun.send(b2c("5W1002", "CUST0001", order + "<PUB32>" + pub32 + "</PUB32>"));
			assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
			assertTrue(reply, reply.matches("(?s).*<REM2></REM2><MAC>[0-9a-f]{32}</MAC></TX_INFO>.*"));
		}
		// a MAC made with a key other than the one the bank holds for the merchant is refused
		reply = WlptRun.send(b2c("5W1002", "CUST0001", order + "<PUB32>" + pub32.replace("cust", "CUST") + "</PUB32>"));
		assertEquals("100005", StringUti.getElement(reply, "RETURN_CODE"));
	}
}
