/*
 * Points CustomerConfigXML's static file name at a temporary XML file before each test and
 * restores it after. getInstanceNew then reloads the shared instance from that file. The tests
 * check that a missing node reads null and cannot be set. They also check that set and add survive
 * a write and reload, and that report text puts the whole document on one line in node order.
 */
package com.zalneno.extension.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CustomerConfigXMLTest {

	/**
	 * File name in force before the test, put back in tearDown so code run later sees it again.
	 */
	private String savedName;

	private File file;

	@Before
	public void setUp() throws Exception {
		file = File.createTempFile("config", ".xml");
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MSG>\n"
				+ "    <CUST_ID>C1</CUST_ID>\n    <SIGN_LIST>S</SIGN_LIST>\n    <LOG_INFO></LOG_INFO>\n"
				+ "    <UPLOAD_LIST>U</UPLOAD_LIST>\n</MSG>\n").getBytes(StandardCharsets.UTF_8));
		savedName = CustomerConfigXML.CONFIG_FILE_NAME;
		CustomerConfigXML.CONFIG_FILE_NAME = file.getPath();
		// Reloads the shared instance from the temp file so that getInstance returns it in the
		// tests.
		CustomerConfigXML.getInstanceNew();
	}

	@After
	public void tearDown() {
		CustomerConfigXML.CONFIG_FILE_NAME = savedName;
		file.delete();
	}

	@Test
	public void missingNodeReadsNullAndCannotBeSet() {
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		// NODE_NAMES[0] must name the node holding C1, the CUST_ID here.
		assertEquals("C1", ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0]));
		assertNull(ccx.getCustomerNodeText("TXCODE_URL"));
		try {
			ccx.setCustomerNodeText("TXCODE_URL", "x");
			fail("set on a missing node must fail, so callers add it instead");
		} catch (NullPointerException e) {
		}
	}

	@Test
	public void setAddSaveAndReload() throws Exception {
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		ccx.setCustomerNodeText("CUST_ID", "C2");
		ccx.addCustomerNodeText("TXCODE_URL", "6W0100|https://h/x");
		// Writes with a four-space indent in utf-8; the reload below reads this same file.
		ccx.outElementToFile(ccx.getRootElement(), "    ", "utf-8");

		CustomerConfigXML reloaded = CustomerConfigXML.getInstanceNew();
		// getInstanceNew replaces the instance that getInstance returns.
		assertSame(reloaded, CustomerConfigXML.getInstance());
		assertEquals("C2", reloaded.getCustomerNodeText("CUST_ID"));
		assertEquals("6W0100|https://h/x", reloaded.getCustomerNodeText("TXCODE_URL"));
		assertEquals("S", reloaded.getCustomerNodeText("SIGN_LIST"));
	}

	@Test
	public void reportTextKeepsEmptyLogInfoOnOneLine() {
		CustomerConfigXML ccx = CustomerConfigXML.getInstance();
		// An empty indent gives the compact text with no line breaks, as checked below.
		String s = ccx.outElementToString(ccx.getRootElement(), "", "GB2312");
		assertEquals("<MSG><CUST_ID>C1</CUST_ID><SIGN_LIST>S</SIGN_LIST><LOG_INFO></LOG_INFO>"
				+ "<UPLOAD_LIST>U</UPLOAD_LIST></MSG>", s);
		assertTrue(s.indexOf("<LOG_INFO></LOG_INFO>") < s.indexOf("<UPLOAD_LIST>"));
	}
}
