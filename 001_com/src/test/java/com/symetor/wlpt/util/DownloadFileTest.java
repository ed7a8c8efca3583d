/*
 * Puts three files in the bank stub's out folder for CUST0001, starts the bank and the router, and
 * downloads each file through the whole-file trade 6W0108 and the block-wise trade 6W8004. Each
 * time it compares the bytes that land in download/ and checks the error given for a missing file.
 * b2cBlocks switches TRADE_ROAD to B2C and sets it back to B2B in finally, so the other tests keep
 * the B2B route.
 */
package com.symetor.wlpt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.zalneno.extension.util.CustomerConfigXML;

/**
 * BIG_DOWNLOAD_LIST: B2B 6W0108 whole file, B2B 6W8004 size query and blocks of
 * DOWNLOAD_UNIT_SIZE K, B2C size query and blocks; the file lands in ../download.
 */
public class DownloadFileTest {

	static byte[][] contents = new byte[3][];
	/**
	 * A Chinese name and a name holding '+' check that file names survive the request and the
	 * local save.
	 */
	static final String[] NAMES = { "d1.bin", "对账单.txt", "a+b.txt" };

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		// With K as 1000 or 1024 bytes, 350000 bytes is three full 100K blocks and a short fourth:
		// 50000 or 42800 bytes.
		contents[0] = new byte[350000]; // four blocks of 100K
		// The fixed seed makes the random content the same on every run.
		new Random(3).nextBytes(contents[0]);
		contents[1] = "对账单 2026-12".getBytes("GB18030");
		contents[2] = "a+b".getBytes();
		for (int i = 0; i < NAMES.length; i++) {
			File f = new File(WlptRun.HOME, "bank/files/CUST0001/out/" + NAMES[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), contents[i]);
		}
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	static String download(String code, String name) throws Exception {
		return WlptRun.send(WlptRun.tx(code, "abc123", "<SOURCE>" + name + "</SOURCE><FILEPATH>out</FILEPATH><LOCAL_REMOTE>0</LOCAL_REMOTE><DOWNLOAD_DATE>20261217</DOWNLOAD_DATE>"));
	}

	static void downloadsEach(String code) throws Exception {
		for (int i = 0; i < NAMES.length; i++) {
			String reply = download(code, NAMES[i]);
			assertEquals(reply, "下载文件成功", StringUti.getElement(reply, "RETURN_MSG"));
			// Each download overwrites the file in download/, so every test compares against the
			// same source bytes.
			assertArrayEquals(contents[i], Files.readAllBytes(new File(WlptRun.HOME, "download/" + NAMES[i]).toPath()));
		}
	}

	@Test
	public void b2bWholeFile() throws Exception {
		downloadsEach("6W0108");
		assertEquals("WLPTErr_C002", StringUti.getElement(download("6W0108", "none.txt"), "RETURN_CODE"));
	}

	@Test
	public void b2bBlocks() throws Exception {
		downloadsEach("6W8004");
		String reply = download("6W8004", "none.txt");
		assertEquals("WLPT_Err1007", StringUti.getElement(reply, "RETURN_CODE"));
		assertEquals("下载异常或文件不存在，请稍后再试", StringUti.getElement(reply, "RETURN_MSG"));
	}

	@Test
	public void b2cBlocks() throws Exception {
		CustomerConfigXML.getInstance().setCustomerNodeText("TRADE_ROAD", "B2C");
		try {
			downloadsEach("6W8004");
			String reply = download("6W0108", "none.txt");
			assertEquals("WLPT_Err1007", StringUti.getElement(reply, "RETURN_CODE"));
			assertEquals("文件不存在", StringUti.getElement(reply, "RETURN_MSG"));
		} finally {
			CustomerConfigXML.getInstance().setCustomerNodeText("TRADE_ROAD", "B2B");
		}
	}
}
