/*
 * Exercises big uploads end to end against the running bank. start copies the upload record from
 * ROOT and splits a file with Separator without sending it, so the record holds an unUpload entry.
 * It then starts bank and router and waits until an entry turns UploadSuccess. The tests send
 * 6W8005 for fresh random files, poll 6W0110 until it answers 000000, and compare the bank's
 * stored copy byte for byte. One case swaps in the native comm library through reflection.
 */
package com.zalneno.extension.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.jni.CCBComm;
import com.symetor.wlpt.jni.WlptComm;
import com.symetor.wlpt.util.StringUti;

/**
 * BIG_UPLOAD_LIST (6W8005): zipped, split into parts recorded in ../download/uploadfile.xml, the
 * reply comes at once and the parts go up in the background; 6W0110 tells the state; parts left
 * from an earlier run go up at the next start (SendLeftFile).
 */
public class BigUploadTest {

	/**
	 * The record is read as UTF-8 text and checked for its statue and status attributes.
	 */
	static final File RECORD = new File(WlptRun.HOME, "download/uploadfile.xml");
	/**
	 * Bytes of the file split in start, compared after the router has sent it at start-up.
	 */
	static byte[] left;

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		// The record starts as the copy from ROOT and replaces any record left in HOME.
		Files.copy(new File(WlptRun.ROOT, "download/uploadfile.xml").toPath(), RECORD.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// parts of an upload the router did not finish: split and recorded, none sent
		left = file("left#1.bin", 1500000);
		new Separator(WlptRun.tx("6W8005", "abc123", "<FILEPATH>old</FILEPATH><LOCAL_REMOTE>0</LOCAL_REMOTE>").getBytes("GB18030"))
				.generateSeparateZipfile(new File(WlptRun.HOME, "up/left#1.bin").getAbsolutePath());
		// The split is recorded as pending before any router runs, so the upload seen later must
		// come from the start-up pass.
		assertTrue(record().contains("statue=\"unUpload\""));
		// Deleting the bank's copy makes the later byte comparison prove a fresh send.
		new File(WlptRun.HOME, "bank/files/CUST0001/left#1.bin").delete();
		WlptRun.startBank();
		WlptRun.startRouter();
		// Waits up to 30000 ms for the start-up pass to mark an entry as sent.
		assertTrue(WlptRun.waitFor(() -> record().contains("status=\"UploadSuccess\""), 30000));
	}

	static byte[] file(String name, int size) throws Exception {
		byte[] b = new byte[size];
		// The size doubles as the seed, so each size gives the same bytes on every run.
		new Random(size).nextBytes(b);
		File f = new File(WlptRun.HOME, "up/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return b;
	}

	static String record() throws Exception {
		return new String(Files.readAllBytes(RECORD.toPath()), "UTF-8");
	}

	static String send(String code, String name) throws Exception {
		return send(code, name, "");
	}

	/** lineBreak goes between the elements of TX_INFO and after the request. */
	static String send(String code, String name, String lineBreak) throws Exception {
		String path = new File(WlptRun.HOME, "up/" + name).getAbsolutePath();
		// With lineBreak set to a newline, the TX_INFO elements sit on separate lines and a
		// newline follows the request; with an empty string it is all one line.
		return WlptRun.send(WlptRun.tx(code, "abc123", "<SEND_FILE>" + path + "</SEND_FILE>" + lineBreak + "<FILEPATH>big</FILEPATH>"
				+ lineBreak + "<LOCAL_REMOTE>0</LOCAL_REMOTE>") + lineBreak);
	}

	@Test
	public void partsLeftFromTheLastRunAreSentAtStart() throws Exception {
		assertArrayEquals(left, Files.readAllBytes(new File(WlptRun.HOME, "bank/files/CUST0001/left#1.bin").toPath()));
		// No entry may keep the statue attribute once the pending parts have been sent.
		assertFalse(record().contains("statue="));
	}

	@Test
	public void partsGoUpInTheBackgroundAndTheBankReassemblesThem() throws Exception {
		for (String name : new String[] { "big1.bin", "big 2.bin" }) {
			// big1.bin gets 8000000 bytes and the name with a space 1200000.
			byte[] content = file(name, name.equals("big1.bin") ? 8000000 : 1200000);
			File stored = new File(WlptRun.HOME, "bank/files/CUST0001/big/" + name);
			stored.delete();
			// big 2's request runs over several lines, as an ERP may write it
			String reply = send("6W8005", name, name.equals("big 2.bin") ? "\n" : "");
			assertEquals(reply, "文件已经发往后台", StringUti.getElement(reply, "RETURN_MSG"));
			// Kept to check that the final status reply names the same SEND_FILE.
			String sendFile = StringUti.getElement(reply, "SEND_FILE");
			if (name.equals("big1.bin")) {
				// While big1 is still going up, a repeat request is refused with WLPT_Err1010, and
				// the status query answers 111111.
				reply = send("6W8005", name);
				assertEquals("WLPT_Err1010", StringUti.getElement(reply, "RETURN_CODE"));
				assertTrue(reply, reply.contains("文件上传正在处理中，不要重复发送。"));
				reply = send("6W0110", name);
				assertEquals(reply, "111111", StringUti.getElement(reply, "RETURN_CODE"));
			}
			// Polls the status query for up to 60000 ms until it reports 000000.
			assertTrue(WlptRun.waitFor(() -> send("6W0110", name).contains("<RETURN_CODE>000000</RETURN_CODE>"), 60000));
			reply = send("6W0110", name);
			assertEquals("文件已经上传成功", StringUti.getElement(reply, "RETURN_MSG"));
			assertEquals(sendFile, StringUti.getElement(reply, "SEND_FILE"));
			assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
		}
		assertFalse(record().contains("statue="));
	}

	/** COMM_TYPE 0 of the Windows-style run: the native library reads as many bytes as it is told. */
	@Test
	public void theNativeCommLibraryGetsWholePartPathsOfAChineseName() throws Exception {
		// System properties point TLS at the client certificate file for the native path.
		System.setProperty("javax.net.ssl.keyStore", "../cert/client.pfx");
		System.setProperty("javax.net.ssl.keyStorePassword", "123456");
		Field type = WlptComm.class.getDeclaredField("sCommType"), lib = WlptComm.class.getDeclaredField("httpComm");
		type.setAccessible(true);
		lib.setAccessible(true);
		// The static httpComm becomes a CCBComm and sCommType becomes 0, so the uploads below take
		// the native path.
		lib.set(null, new CCBComm());
		type.set(null, "0");
		try {
			byte[] content = file("大文件.bin", 1200000);
			send("6W8005", "大文件.bin");
			assertTrue(WlptRun.waitFor(() -> send("6W0110", "大文件.bin").contains("<RETURN_CODE>000000</RETURN_CODE>"), 30000));
			assertArrayEquals(content, Files.readAllBytes(new File(WlptRun.HOME, "bank/files/CUST0001/big/大文件.bin").toPath()));
			// parts left from an earlier run, sent at start
			content = file("剩余.bin", 1100000);
			new Separator(WlptRun.tx("6W8005", "abc123", "<FILEPATH>old</FILEPATH><LOCAL_REMOTE>0</LOCAL_REMOTE>").getBytes("GB18030"))
					.generateSeparateZipfile(new File(WlptRun.HOME, "up/剩余.bin").getAbsolutePath());
			// run is called on the test thread, so the bank copy is read only after the leftover
			// parts have gone up.
			new SendLeftFile(WlptRun.tx("6W0100", "abc123", "").getBytes("GB18030"), 0).run();
			assertArrayEquals(content, Files.readAllBytes(new File(WlptRun.HOME, "bank/files/CUST0001/剩余.bin").toPath()));
		} finally {
			// Type 2 is put back even when an assertion fails, so later tests run with it again.
			type.set(null, "2");
		}
	}

	@Test
	public void aMissingFileIsRefused() throws Exception {
		// none.bin is never written, so the request is refused with the missing-file message.
		String reply = send("6W8005", "none.bin");
		assertEquals("WLPT_Err1010", StringUti.getElement(reply, "RETURN_CODE"));
		assertTrue(reply, reply.contains("要上传的文件不存在"));
	}
}
