/*
 * Sends download requests to the running router and checks that a file the bank holds in the
 * customer's out folder comes back as a local file. The reply's FILENAME must name that file's
 * canonical path. Each case writes the bank-side file first so the request has something to fetch.
 * A name the bank lacks must give an error code and no file.
 */
package com.zalneno.extension.socketadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;

/** DOWNLOAD_LIST (6W8003): the reply's FILENAME/CONTENT becomes a file in ../download. */
public class DownloadListTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.startAll();
	}

	@Test
	public void theReplyCarriesTheLocalPathOfTheWrittenFile() throws Exception {
		// The fixed seed 4 gives the same 70000 bytes on every run, so a failed byte comparison
		// can be reproduced.
		byte[] bin = new byte[70000];
		new Random(4).nextBytes(bin);
		// The second case pairs GB18030 text with a non-ASCII file name, so both the name and the
		// bytes must survive the round trip.
		byte[][] contents = { bin, "回单内容".getBytes("GB18030") };
		String[] names = { "r1.bin", "回单.txt" };
		for (int i = 0; i < names.length; i++) {
			File held = new File(WlptRun.HOME, "bank/files/CUST0001/out/" + names[i]);
			held.getParentFile().mkdirs();
			Files.write(held.toPath(), contents[i]);
			String reply = WlptRun.send(WlptRun.tx("6W8003", "abc123", "<FILENAME>" + names[i] + "</FILENAME><FILEPATH>out</FILEPATH>"));
			assertEquals(reply, "000000", StringUti.getElement(reply, "RETURN_CODE"));
			// getCanonicalFile resolves the relative HOME path so it can be compared as a string
			// with the FILENAME the reply carries.
			File local = new File(WlptRun.HOME, "download/" + names[i]).getCanonicalFile();
			assertEquals(local.getPath(), StringUti.getElement(reply, "FILENAME"));
			assertArrayEquals(contents[i], Files.readAllBytes(local.toPath()));
		}
	}

	@Test
	public void aFileTheBankLacksGivesAnError() throws Exception {
		String reply = WlptRun.send(WlptRun.tx("6W8003", "abc123", "<FILENAME>none.txt</FILENAME><FILEPATH>out</FILEPATH>"));
		assertEquals("WLPT_Err1003", StringUti.getElement(reply, "RETURN_CODE"));
	}
}
