/*
 * Writes dated log records through the log4j configuration from ROOT and rolls the file once, so
 * the records span two wlpt.log files. It then indexes the log folder and searches a word within a
 * time window. Only records inside the window may come back, and multi-line messages must stay
 * whole. A hit in the rotated file alone must be found. Records must be read from the folder
 * passed to index.
 */
package com.zalneno.extension.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.symetor.wlpt.WlptRun;

/** Index and search over the wlpt.log files that conf/log4j.properties writes. */
public class LuceneObjectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The event carries the parsed time, so each record's timestamp is the given minute rather
	 * than the current time.
	 */
	static void record(String time, String message) throws Exception {
		Logger root = Logger.getRootLogger();
		long at = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
		root.callAppenders(new LoggingEvent(Logger.class.getName(), root, at, Level.INFO, message, null));
	}

	@Test
	public void searchGivesTheRecordsOfTheTimeWindow() throws Exception {
		File log = new File(WlptRun.HOME, "log");
		log.mkdirs();
		// Old wlpt.log files would add records and change the count that index returns.
		for (File f : log.listFiles())
			if (f.getName().startsWith("wlpt.log"))
				f.delete();
		PropertyConfigurator.configure(new File(WlptRun.ROOT, "conf/log4j.properties").getPath());
		record("2011-07-13 10:00", "sent request first");
		record("2011-07-13 10:05", "sent request second\nline two");
		((RollingFileAppender) Logger.getRootLogger().getAppender("A2")).rollOver();
		record("2011-07-13 10:10", "sent request third");
		record("2011-07-13 10:15", "sent request fourth");
		record("2011-07-13 10:20", "sent request fifth");

		LuceneObject lucene = new LuceneObject();
		File index = tmp.newFolder("index");
		// The count 2 matches the two files, the current and the rotated one.
		assertEquals(2, lucene.index(index, log));
		// The window 10:04 to 10:16 covers second, third and fourth, but not first at 10:00 or
		// fifth at 10:20.
		String found = lucene.search(index, "request", "2011-07-13 10:04", "2011-07-13 10:16");
		assertTrue(found, found.contains("2011-07-13 10:05:00 INFO ") && found.contains("request second\nline two"));
		assertTrue(found, found.contains("request third") && found.contains("request fourth"));
		// Neither out-of-window record nor the text wlpt&&&wlpt may appear in the result.
		assertFalse(found, found.contains("first") || found.contains("fifth") || found.contains("wlpt&&&wlpt"));

		// a hit in the rotated file alone reads that file alone
		found = new LuceneObject().search(index, "first", "2011-07-13 10:00", "2011-07-13 10:01");
		assertTrue(found, found.contains("request first") && !found.contains("third"));
		// the records are read from the folder that was indexed (main indexes ./log)
		File data = tmp.newFolder("data");
		// Moving the files leaves the old folder without logs, so a search that still read it
		// would find nothing.
		for (File f : log.listFiles())
			if (f.getName().startsWith("wlpt.log"))
				assertTrue(f.renameTo(new File(data, f.getName())));
		lucene = new LuceneObject();
		assertEquals(2, lucene.index(index, data));
		found = lucene.search(index, "request", "2011-07-13 10:04", "2011-07-13 10:16");
		assertTrue(found, found.contains("request second") && found.contains("request fourth"));
	}
}
