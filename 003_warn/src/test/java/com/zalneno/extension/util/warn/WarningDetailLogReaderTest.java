/*
 * Feeds WarningDetailLogReader generated log lines. It checks that the table keeps only the newest
 * 12 lines, newest first, and that each cell gets a warning flag taken from the ";0" or ";1" after
 * its value. It also checks that an empty log, or one with a line cut short, yields neither a
 * model nor flags.
 */
package com.zalneno.extension.util.warn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WarningDetailLogReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// One line as the warning logger writes it: "time##" and then ReportTimer's message.
	private static String line(int i) {
		String queue = i + ";" + (i % 2) + " ## ";
		String rate = (i % 3 == 0 ? "50.0;1" : "0.00;0") + " ## ";
		String overtime = (i == 14 ? "1.50;1" : "0;0") + " ##";
		return "2024-05-01 10:" + (i < 10 ? "0" : "") + i + ":00##" + queue + rate + overtime
				+ " " + (10 + i) + " ## " + i + " ##";
	}

	@Test
	public void newestTwelveLinesWithTheirWarningFlags() throws Exception {
		File log = tmp.newFile("warningDetail.log");
		FileWriter w = new FileWriter(log);
		for (int i = 1; i <= 14; i++)
			w.write(line(i) + "\n");
		w.close();

		WarningDetailLogReader reader = new WarningDetailLogReader(log.getPath());
		WarnInfoModel model = reader.getDataModel();
		assertNotNull(model);
		// 14 lines were written, but only the 12 newest become rows.
		assertEquals(12, model.getRowCount());
		assertEquals(6, model.getColumnCount());
		assertEquals("超时平均时间", model.getColumnName(3));
		Boolean[][] flags = reader.getWarningFlag();
		assertEquals(12, flags.length);
		for (int row = 0; row < 12; row++) {
			int i = 14 - row; // newest first: row 0 is line 14, row 11 is line 3
			// The first 19 characters are the timestamp, such as "2024-05-01 10:14:00".
			assertEquals(line(i).substring(0, 19), model.getValueAt(row, 0));
			// Values keep the spaces around ##, so they are trimmed before comparing.
			assertEquals(String.valueOf(i), ((String) model.getValueAt(row, 1)).trim());
			assertEquals(i % 3 == 0 ? "50.0" : "0.00", ((String) model.getValueAt(row, 2)).trim());
			assertEquals(i == 14 ? "1.50" : "0", ((String) model.getValueAt(row, 3)).trim());
			assertEquals(String.valueOf(10 + i), ((String) model.getValueAt(row, 4)).trim());
			assertEquals(String.valueOf(i), ((String) model.getValueAt(row, 5)).trim());
			// Time, total and success columns carry no flag, so they are always false.
			assertEquals(Boolean.FALSE, flags[row][0]);
			assertEquals(Boolean.valueOf(i % 2 == 1), flags[row][1]);
			assertEquals(Boolean.valueOf(i % 3 == 0), flags[row][2]);
			assertEquals(Boolean.valueOf(i == 14), flags[row][3]);
			assertEquals(Boolean.FALSE, flags[row][4]);
			assertEquals(Boolean.FALSE, flags[row][5]);
		}
	}

	@Test
	public void emptyOrBrokenLogGivesNoRowsAndNoFlags() throws Exception {
		File log = tmp.newFile("warningDetail.log");
		// One reader is reused while the file is rewritten, so each getDataModel call reads the
		// file afresh. Text 0 is a valid line, text 1 is empty, and text 2 adds a line that stops
		// after the error rate.
		String[] texts = { line(1) + "\n", "", line(1) + "\n2024-05-01 10:02:00##2;0 ## 0.00;0\n" };
		WarningDetailLogReader reader = new WarningDetailLogReader(log.getPath());
		for (int i = 0; i < texts.length; i++) {
			FileWriter w = new FileWriter(log);
			w.write(texts[i]);
			w.close();
			WarnInfoModel model = reader.getDataModel();
			// Only text 0 gives a model and flags; one broken line makes the whole result null.
			assertEquals("text " + i, i == 0, model != null);
			assertEquals("flags " + i, i == 0, reader.getWarningFlag() != null);
		}
	}
}
