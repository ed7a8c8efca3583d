/*
 * Runs StartUp against a throwaway mainstart.bat and checks three things: needreboot=true causes
 * exactly one relaunch, the flag is back to false afterwards, and the console shows started,
 * restarting, started in that order.
 */
package com.zalneno.extension.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import com.symetor.wlpt.WlptRun;

/** StartUp runs ./mainstart.bat, here a script that notes each run, prints a line and exits a moment later. */
public class StartUpTest {

	@Test(timeout = 60000)
	public void relaunchesOnceForNeedrebootAndEndsWhenItIsFalse() throws Exception {
		WlptRun.layout();
		WlptRun.replace("conf/server.properties", "needreboot=false", "needreboot=true");
		File script = new File("mainstart.bat"), runs = new File(WlptRun.HOME, "log/startup-runs.txt");
		// The script appends one line per run to startup-runs.txt, so deleting it first makes the
		// line count equal the number of launches.
		runs.delete();
		// The script is written in GB18030, the same charset the captured output is decoded with,
		// so the echoed Chinese line compares equal.
		Files.write(script.toPath(), "#!/bin/sh\necho run >> ../log/startup-runs.txt\necho 外联平台已启动\nsleep 1\n".getBytes("GB18030"));
		script.setExecutable(true);
		PrintStream console = System.out;
		ByteArrayOutputStream echoed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(echoed, true, "GB18030"));
		try {
			StartUp.main(new String[0]);
		} finally {
			System.setOut(console);
			script.delete();
		}
		assertEquals(2, Files.readAllLines(runs.toPath()).size());
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(WlptRun.HOME, "conf/server.properties"))) {
			p.load(in);
		}
		assertEquals("false", p.getProperty("needreboot"));
		String text = echoed.toString("GB18030");
		// (?s) lets \s+ span line breaks, so the three messages must appear in this order with
		// only whitespace between them.
		assertTrue(text, text.matches("(?s)外联平台已启动\\s+外联平台将重新启动...\\s+外联平台已启动\\s+"));
		// no script to start: StartUp ends at once
		StartUp.main(new String[0]);
	}
}
