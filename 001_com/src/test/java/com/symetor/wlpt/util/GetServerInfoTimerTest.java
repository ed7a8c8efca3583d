package com.symetor.wlpt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.zalneno.extension.util.CustomerConfigXML;

/** The server-info timer merges what NWCL01 answers into the customer config. */
public class GetServerInfoTimerTest {
	static final File CUSTOMERS = new File(WlptRun.HOME, "bank/customers.properties");
	static byte[] held;

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("GET_SERVER_INFO_INTERVAL", "1000");
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	/** The bank data outlives this class: the customer file goes back as it was. */
	@AfterClass
	public static void restore() throws Exception {
		if (held != null)
			Files.write(CUSTOMERS.toPath(), held);
	}

	static String saved(String node) throws Exception {
		return StringUti.getElement(new String(Files.readAllBytes(new File(WlptRun.HOME, "conf/config.xml").toPath()), "UTF-8"), node);
	}

	@Test
	public void timerMergesTheNwcl01Answer() throws Exception {
		// what the bank answers from now on; the start-up query has run already
		assertEquals("", saved("SERVER_ONLY"));
		held = Files.readAllBytes(CUSTOMERS.toPath());
		Files.write(CUSTOMERS.toPath(),
				"\nCUST0001.conf.P1_TXCODE=6W0100,6W0200\nCUST0001.conf.SERVER_ONLY=42\nCUST0001.conf.QUE_MAX=9\n".getBytes("UTF-8"),
				StandardOpenOption.APPEND);
		assertTrue(WlptRun.waitFor(() -> "42".equals(saved("SERVER_ONLY"))));
		assertEquals("6W0100,6W0200", saved("P1_TXCODE"));
		// a shorter server value does not replace the local one
		assertEquals("100", saved("QUE_MAX"));
		assertEquals("6W0100,6W0200", CustomerConfigXML.getInstance().getCustomerNodeText("P1_TXCODE"));
	}
}
