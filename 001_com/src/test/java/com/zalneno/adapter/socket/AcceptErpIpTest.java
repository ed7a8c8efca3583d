package com.zalneno.adapter.socket;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.util.CustomerConfigXML;

/** ACCEPT_ERP_IP: only the listed ERP addresses are served; an empty list serves all. */
public class AcceptErpIpTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("ACCEPT_ERP_IP", "10.20.30.40");
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	static String code() throws Exception {
		return StringUti.getElement(WlptRun.send(WlptRun.tx("6W0100", "abc123", "")), "RETURN_CODE");
	}

	@Test
	public void onlyListedAddressesAreServed() throws Exception {
		assertEquals("WLPT_Err3000", code());
		// The repeat shows that the refusal holds for later requests too, not only the first.
		assertEquals("WLPT_Err3000", code());
		// an address that only contains the client's is not the client's
		CustomerConfigXML.getInstance().setCustomerNodeText("ACCEPT_ERP_IP", "127.0.0.10");
		assertEquals("WLPT_Err3000", code());
		CustomerConfigXML.getInstance().setCustomerNodeText("ACCEPT_ERP_IP", "10.20.30.40,127.0.0.1");
		assertEquals("000000", code());
		CustomerConfigXML.getInstance().setCustomerNodeText("ACCEPT_ERP_IP", "");
		assertEquals("000000", code());
		// The repeat shows that an empty list keeps serving after the first request.
		assertEquals("000000", code());
	}
}
