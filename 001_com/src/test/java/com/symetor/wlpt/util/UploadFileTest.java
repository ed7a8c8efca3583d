/*
 * Sends transaction 6W8002 through the running router for three files: 30000 random bytes, a
 * GB18030 text with a Chinese name, and one whose name holds a # sign. Each file must arrive byte
 * for byte under the bank's CUST0001/in folder, and no .zip may be left beside the source. A
 * missing file must be refused with WLPT_Err1010.
 */
package com.symetor.wlpt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;

/** UPLOAD_LIST (6W8002): the SEND_FILE is zipped, sent, stored by the bank, and the zip removed. */
public class UploadFileTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.startAll();
	}

	@Test
	public void filesReachTheBankAndTheZipIsRemoved() throws Exception {
		byte[] bin = new byte[30000];
		// Seed 1 gives the same content on every run, so a failure can be repeated.
		new Random(1).nextBytes(bin);
		byte[][] contents = { bin, "上传的文本".getBytes("GB18030"), "票据".getBytes("GB18030") };
		String[] names = { "a.bin", "说明.txt", "票据#1.txt" };
		for (int i = 0; i < names.length; i++) {
			// SEND_FILE carries the absolute path, so it does not depend on the router's working
			// directory.
			File f = new File(WlptRun.HOME, "up/" + names[i]).getAbsoluteFile();
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), contents[i]);
			File stored = new File(WlptRun.HOME, "bank/files/CUST0001/in/" + names[i]);
			// Removing any copy left by an earlier run means the comparison below proves that this
			// send stored the file.
			stored.delete();
			String reply = WlptRun.send(WlptRun.tx("6W8002", "abc123", "<SEND_FILE>" + f + "</SEND_FILE><FILEPATH>in</FILEPATH>"));
			assertEquals(reply, "000000", StringUti.getElement(reply, "RETURN_CODE"));
			assertArrayEquals(contents[i], Files.readAllBytes(stored.toPath()));
			assertFalse(new File(f + ".zip").exists());
		}
	}

	@Test
	public void aMissingFileIsRefused() throws Exception {
		// A relative path is sent here, and the refusal message echoes it as given.
		String reply = WlptRun.send(WlptRun.tx("6W8002", "abc123", "<SEND_FILE>../up/none.txt</SEND_FILE><FILEPATH>in</FILEPATH>"));
		assertEquals("WLPT_Err1010", StringUti.getElement(reply, "RETURN_CODE"));
		assertTrue(reply, StringUti.getElement(reply, "RETURN_MSG").startsWith("要上传的文件不存在../up/none.txt"));
	}
}
