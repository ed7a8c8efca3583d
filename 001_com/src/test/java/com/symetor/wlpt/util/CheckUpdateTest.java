package com.symetor.wlpt.util;

import static com.symetor.wlpt.WindowsRun.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.symetor.wlpt.WlptRun;

/** CheckUpdate's batch run in the Windows-style run (COMM_TYPE 0: the native comm library). */
public class CheckUpdateTest {

	@Test
	public void batchRunInstallsTheNewerPackageFromTheWebOrThroughTheMonitor() throws Exception {
		delete("update", "doc", "log", "bank/shared/update", "bank/customers.properties");
		layout("0", "../cert/client.pfx");
		WlptRun.startBank();
		try {
			assertTrue(run().contains("当前版本无需更新."));
			pack("V1.1.0", "1.1");
			assertTrue(run().contains("新版客户端更新完成。"));
			assertEquals("1.1", read("doc/readme.txt"));
			assertEquals("V1.1.0", StringUti.getElement(read("conf/plus.xml"), "VERSION"));
			assertFalse(read("log/trace.log").contains("下载客户端版本返回"));
			// the next check asks with the version just set
			assertTrue(run().contains("当前版本:V1.1.0"));
			// the bank sends this customer to the monitor download
			Files.write(new File(WlptRun.HOME, "bank/customers.properties").toPath(), "CUST0001.downloadFrom=1\n".getBytes(), StandardOpenOption.APPEND);
			pack("V1.2.0", "1.2");
			assertTrue(run().contains("新版客户端更新完成。"));
			assertEquals("1.2", read("doc/readme.txt"));
			assertEquals("V1.2.0", StringUti.getElement(read("conf/plus.xml"), "VERSION"));
			assertTrue(read("log/trace.log").contains("下载客户端版本返回"));
		} finally {
			// no update offered to the routers of other tests
			delete("bank/shared/update", "bank/customers.properties");
		}
	}

	/** A package the bank offers: VERSION.zip holding readme.txt, and VERSION.ini copying it to ../doc. */
	static void pack(String version, String text) throws Exception {
		File dir = new File(WlptRun.HOME, "bank/shared/update");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, version + ".zip")))) {
			z.putNextEntry(new ZipEntry("readme.txt"));
			z.write(text.getBytes());
		}
		Files.write(new File(dir, version + ".ini").toPath(), "readme.txt=doc\n".getBytes());
	}

	/** CheckUpdate's main; gives what it printed. */
	static String run() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		System.setOut(new PrintStream(got, true, "GB18030"));
		try {
			CheckUpdate.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return got.toString("GB18030");
	}
}
