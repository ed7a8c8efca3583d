/*
 * Runs the router with CONNECT_TYPE=2 and tests it only through the file system, writing request
 * files and polling the response directory for answers. Each request is written in the parent
 * directory and then renamed into request/, so the processor only ever sees complete files.
 * Answers are found by the serial in their names. The setup empties response/ first, so the counts
 * in the tests start at zero.
 */
package com.symetor.wlpt.fileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;

/** CONNECT_TYPE=2: request files in ../fileconnect/request are answered in ../fileconnect/response. */
public class FileConnectProcessorTest {

	static final File REQUEST = new File(WlptRun.HOME, "fileconnect/request");
	static final File RESPONSE = new File(WlptRun.HOME, "fileconnect/response");

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("CONNECT_TYPE", "2");
		WlptRun.config("FILE_CONNECT_PROCESS_INTERVAL", "300");
		for (String old : RESPONSE.exists() ? RESPONSE.list() : new String[0])
			new File(RESPONSE, old).delete();
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	static void drop(String name, String code, String sn) throws Exception {
		// The serial from tx is replaced with the caller's, so REQUEST_SN in the body is sn while
		// the name may carry a different one, as with 999 below.
		String tx = WlptRun.tx(code, "abc123", "<NOTE>文件" + sn + "</NOTE>").replaceFirst("<REQUEST_SN>\\d+", "<REQUEST_SN>" + sn);
		File f = new File(REQUEST.getParentFile(), name);
		Files.write(f.toPath(), tx.getBytes("GB18030"));
		// A false return would mean the file never reached the watched directory.
		assertTrue(f.renameTo(new File(REQUEST, name)));
	}

	/** A request of over 8 KB with a character across the 8192-byte read boundary arrives whole. */
	@Test
	public void longRequestIsReadWhole() throws Exception {
		String tx = WlptRun.tx("6W0100", "abc123", "<NOTE>@</NOTE>").replaceFirst("<REQUEST_SN>\\d+", "<REQUEST_SN>106");
		// 8192 is even and each 文 takes two GB18030 bytes, so a character only crosses the
		// boundary if the characters start at odd offsets. With single-byte text before '@', an
		// even index such as 200 puts 'a' at 200 and 文 at 201–202, 203–204 and so on, so one
		// character spans 8191–8192. The 5000 characters make 10000 bytes.
		String note = (tx.indexOf('@') % 2 == 0 ? "a" : "") + "文".repeat(5000), name = "FileRequest++6W0100++106++20261217120004.xml";
		Files.write(new File(REQUEST.getParentFile(), name).toPath(), tx.replace("@", note).getBytes("GB18030"));
		assertTrue(new File(REQUEST.getParentFile(), name).renameTo(new File(REQUEST, name)));
		// The test waits up to 20 s for exactly one answer whose name holds ++106++.
		assertTrue(WlptRun.waitFor(() -> RESPONSE.list((d, n) -> n.contains("++106++")).length == 1, 20000));
		File answer = RESPONSE.listFiles((d, n) -> n.contains("++106++"))[0];
		String reply = new String(Files.readAllBytes(answer.toPath()), "GB18030");
		// The answer is deleted so the other test's count of exactly two answers holds, whichever
		// test runs first.
		assertTrue(answer.delete());
		assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
		assertEquals(note, StringUti.getElement(reply, "NOTE"));
	}

	@Test
	public void requestFilesAreAnsweredAndBadlyNamedOnesDropped() throws Exception {
		drop("FileRequest++6W0100++101++20261217120000.xml", "6W0100", "101");
		drop("FileRequest++6W0200++102++20261217120001.xml", "6W0200", "102");
		// The name's serial 999 differs from the body's 103; along with the name lacking
		// FileRequest and the one with a four-digit timestamp, no answer is expected for it.
		drop("FileRequest++6W0100++999++20261217120002.xml", "6W0100", "103");
		drop("Request++6W0100++104++20261217120003.xml", "6W0100", "104");
		drop("FileRequest++6W0100++105++2026.xml", "6W0100", "105");
		// The wait ends when request/ is empty and at least two answers exist; the following sleep
		// gives any late third answer time to appear before the count is checked.
		assertTrue(WlptRun.waitFor(() -> REQUEST.list().length == 0 && RESPONSE.list().length >= 2, 20000));
		Thread.sleep(1000);
		String[] answers = RESPONSE.list();
		assertEquals(2, answers.length);
		for (String a : answers) {
			// Only the 6W0100/101 and 6W0200/102 requests match, each name followed by ++Result++
			// and a number.
			assertTrue(a, a.matches("FileRequest\\+\\+6W0[12]00\\+\\+10[12]\\+\\+\\d{14}\\+\\+Result\\+\\+\\d+\\.xml"));
			String reply = new String(Files.readAllBytes(new File(RESPONSE, a).toPath()), "GB18030");
			// Field 2 of the ++-split name is the serial, which must equal REQUEST_SN in the
			// reply.
			String sn = a.split("\\+\\+")[2];
			assertEquals(sn, StringUti.getElement(reply, "REQUEST_SN"));
			assertEquals("000000", StringUti.getElement(reply, "RETURN_CODE"));
			assertTrue(reply, reply.contains("<NOTE>文件" + sn + "</NOTE>"));
		}
	}
}
