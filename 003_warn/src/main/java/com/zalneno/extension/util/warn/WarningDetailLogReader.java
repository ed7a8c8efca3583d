/*
 * Reads a log file whose lines hold fields separated by "##" and turns its most recent lines into
 * table rows, plus a matching grid of boolean warning flags. getRecentLog does the parsing and
 * leaves the flags in shared state. getDataModel and getModel each call it and wrap the rows, so
 * getWarningFlag returns the flags from whichever of them ran last. main builds a reader for a
 * fixed relative path and runs getDataModel once.
 */
package com.zalneno.extension.util.warn;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.table.DefaultTableModel;

public class WarningDetailLogReader {
	String logFile;
	/**
	 * Indexed like the returned rows; null until a read succeeds with at least one line.
	 */
	Boolean[][] warningFlag;
	String[] colName;

	public WarningDetailLogReader(String fileName) {
		logFile = fileName;
	}

	String[][] getRecentLog() {
		String[][] rows = null;
		BufferedReader reader = null;
		warningFlag = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
			ArrayList lineData = new ArrayList();
			String line = null;
			line = reader.readLine();
			while (true) {
				if (line == null)
					break;
				lineData.add(line.split("##"));
				line = reader.readLine();
			}
			int lineArrayCount = lineData.size();
			String[] data = null;
			// With an empty log, rows and warningFlag stay null.
			if (lineArrayCount != 0) {
				if (lineArrayCount <= 12) {
					rows = new String[lineArrayCount][];
					warningFlag = new Boolean[lineArrayCount][];
				} else {
					rows = new String[12][];
					warningFlag = new Boolean[12][];
				}
			} else
				rows = null;
			// newest lines first, at most 12
			for (int iIndex = 0; iIndex < lineArrayCount; iIndex++) {
				if (iIndex >= 12)
					break;
				// Reading from the end of the list reverses the order: with 20 lines, iIndex 0
				// takes the 20th line and iIndex 11 takes the 9th.
				data = (String[]) lineData.get(lineArrayCount - 1 - iIndex);
				rows[iIndex] = data;
				int iLen = data.length;
				if (iLen == 0) {
					data = null;
					continue;
				}
				warningFlag[iIndex] = new Boolean[iLen];
				// new Boolean("0") yields false, so columns 0, 4 and 5 never carry a warning.
				warningFlag[iIndex][0] = new Boolean("0");
				// fields 1..3 are "value;flag"
				for (int jIndex = 1; jIndex < 6; jIndex++) {
					if (jIndex >= 4)
						break;
					String sData = data[jIndex];
					// A line needs at least six fields, each of 1..3 holding ';'; otherwise an
					// exception ends reading and no rows or flags are returned.
					int idxSemicolon = sData.indexOf(";");
					// This overwrites the split array in place, so each row keeps only the value
					// part; for example "15;1" becomes "15" with flag true.
					rows[iIndex][jIndex] = sData.substring(0, idxSemicolon);
					String sFlag = sData.substring(idxSemicolon + 1).trim();
					// After trimming, any flag text other than "1", including an empty one, counts
					// as false.
					if ("1".equalsIgnoreCase(sFlag))
						warningFlag[iIndex][jIndex] = new Boolean(true);
					else
						warningFlag[iIndex][jIndex] = new Boolean(false);
				}
				warningFlag[iIndex][4] = new Boolean("0");
				warningFlag[iIndex][5] = new Boolean("0");
			}
		} catch (Exception e) {
			e.printStackTrace();
			rows = null;
			warningFlag = null;
		} finally {
			try {
				if (null != reader)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rows;
	}

	public Boolean[][] getWarningFlag() {
		return warningFlag;

	}

	public String[] getColumnName() {
		return colName;
	}

	public WarnInfoModel getDataModel() {
		WarnInfoModel model = null;
		String[][] rows = null;
		// Re-reads the whole file on every call and also replaces warningFlag.
		rows = getRecentLog();
		if (rows != null) {
			model = new WarnInfoModel(rows);
		}
		return model;
	}

	public DefaultTableModel getModel() {
		String[][] rows = null;
		rows = getRecentLog();
		if (rows == null)
			rows = new String[1][];
		String columnName[] = new String[6];
		columnName[0] = new String("时间");
		columnName[1] = new String("队列数");
		columnName[2] = new String("错误率");
		columnName[3] = new String("超时平均时间");
		columnName[4] = new String("交易总数");
		columnName[5] = new String("成功笔数");
		// colName is set only here, so getColumnName returns null before the first getModel call.
		colName = columnName;
		return new DefaultTableModel(rows, columnName);
	}

	public static void main(String args[]) {
		WarningDetailLogReader wdlr = new WarningDetailLogReader("./log/warningDetail.log");
		wdlr.getDataModel();
	}
}
