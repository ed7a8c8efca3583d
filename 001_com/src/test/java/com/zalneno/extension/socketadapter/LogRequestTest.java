/*
 * Clears old wlpt.log files and starts the bank and router with a one-second report interval. It
 * sends three trades, then queues a LOG_INFO window through MonitorCommandTest.round and looks for
 * each trade's request record in the next report. A second window an hour ahead must bring no
 * records. The LOG_INFO setting must be empty again after the first window has been served.
 */
package com.zalneno.extension.socketadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;

/** The monitor centre's log request: LOG_INFO BEGIN;END has the wlpt.log records of that window go out with the next report. */
public class LogRequestTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("GET_SERVER_INFO_INTERVAL", "1000");
		// Old wlpt.log files are removed so that only this run's records can match inside the
		// window.
		for (File f : new File(WlptRun.HOME, "log").listFiles())
			if (f.getName().startsWith("wlpt.log"))
				f.delete();
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	@Test
	public void theRecordsOfTheWindowGoOutInLogInfo() throws Exception {
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long now = System.currentTimeMillis();
		String first = WlptRun.tx("6W0100", "abc123", ""), second = WlptRun.tx("6W0200", "abc123", "");
		// a serial number with a dollar sign and a backslash in its records
		String third = WlptRun.tx("6W0100", "abc123", "").replaceFirst("<REQUEST_SN>", "<REQUEST_SN>A\\$1\\\\");
		WlptRun.send(first);
		WlptRun.send(second);
		WlptRun.send(third);
		// The window runs from the current minute to two minutes later, which covers the three
		// sends just made.
		String report = MonitorCommandTest.round("<FLAG>1</FLAG><LOG_INFO>" + minute.format(new Date(now)) + ";"
				+ minute.format(new Date(now + 120000)) + "</LOG_INFO>");
		for (String tx : new String[] { first, second, third })
			assertTrue(report, report.contains("收到请求报文：" + StringUti.getElement(tx, "REQUEST_SN")));
		assertEquals("", MonitorCommandTest.config("LOG_INFO"));

		report = MonitorCommandTest.round("<FLAG>1</FLAG><LOG_INFO>" + minute.format(new Date(now + 3600000)) + ";"
				+ minute.format(new Date(now + 3720000)) + "</LOG_INFO>");
		// This window starts an hour ahead, so none of the three trades can fall in it.
		assertFalse(report, report.contains("收到请求报文"));
	}
}
