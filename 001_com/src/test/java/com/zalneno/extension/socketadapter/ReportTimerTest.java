/*
 * Starts the bank and router with a two-second report interval and CUST_FLAG 1 on fresh report and
 * warning logs. It sends one good and one failing trade, then waits for four reports. Start-up
 * data must appear only in the first report, and trade counts reset between reports. Config
 * content is attached in reports 0 and 3 and empty in 1 and 2. The error rate must land both in
 * the report and in the warning log.
 */
package com.zalneno.extension.socketadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.CompressUtil;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.util.warn.WarnInfoModel;
import com.zalneno.extension.util.warn.WarningDetailLogReader;

/** The periodic monitor report, as the bank stand-in records it, and the warning log. */
public class ReportTimerTest {

	@BeforeClass
	public static void start() throws Exception {
		WlptRun.layout();
		WlptRun.config("GET_SERVER_INFO_INTERVAL", "2000");
		WlptRun.config("CUST_FLAG", "1");
		new File(WlptRun.HOME, "bank/reports/CUST0001.log").delete();
		new File(WlptRun.HOME, "log/warningDetail.log").delete();
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	@Test
	public void reportsCarryStartInfoTradesConfigAndWarningFigures() throws Exception {
		// both trades go out before the first report, 2 s after the start
		assertEquals("000000", StringUti.getElement(WlptRun.send(WlptRun.tx("6W0100", "abc123", "")), "RETURN_CODE"));
		// The argument wrong in place of abc123 makes this trade fail with 100003, so one of the
		// two trades fails.
		assertEquals("100003", StringUti.getElement(WlptRun.send(WlptRun.tx("6W0200", "wrong", "")), "RETURN_CODE"));
		assertTrue(WlptRun.waitFor(() -> WlptRun.reports().size() >= 4));
		List<String> r = WlptRun.reports();
		String first = r.get(0), second = r.get(1);

		assertEquals("V1.0.0_Linux", StringUti.getElement(first, "CLIENT_VER"));
		assertEquals("40", StringUti.getElement(first, "THREAD_CNT"));
		assertTrue(first.contains("<DRIVER_VER>") && first.contains("<SIGNDLL_VER>"));
		assertTrue(!second.contains("<CLIENT_VER>") && !second.contains("<THREAD_CNT>"));

		assertEquals("2", StringUti.getElement(first, "TRAN_COUNT"));
		assertEquals("1", StringUti.getElement(first, "TRAN_SUCC_COUNT"));
		// The pattern accepts either order of the two codes.
		assertTrue(first, StringUti.getElement(first, "TRAN_DETAIL").matches("(6W0100=1;6W0200=1;|6W0200=1;6W0100=1;)"));
		assertEquals("6W0100=1;", StringUti.getElement(first, "SUCC_TRAN_DETAIL"));
		assertEquals("0", StringUti.getElement(second, "TRAN_COUNT"));
		assertEquals("", StringUti.getElement(second, "TRAN_DETAIL"));

		for (int i = 0; i < 4; i++) {
			String cmd = StringUti.getElement(r.get(i), "CMD_XML");
			// CMD_XML goes out in each of the four reports and never carries CUST_ID.
			assertTrue(cmd, cmd.contains("<REJECT_LIST></REJECT_LIST>") && cmd.contains("<PORT>2007</PORT>") && !cmd.contains("<CUST_ID>"));
			String content = StringUti.getElement(r.get(i), "CONFIG_XML_CONTENT");
			// i % 3 == 0 picks reports 0 and 3. Their CONFIG_XML_CONTENT is URL-decoded as GB18030
			// and uncompressed, and must contain CUST_ID.
			if (i % 3 == 0)
				assertTrue(CompressUtil.uncompressData(URLDecoder.decode(content, "GB18030")).contains("<CUST_ID>CUST0001</CUST_ID>"));
			else
				assertEquals("", content);
		}

		// One failure out of two trades gives 50.0, and ERR_RATE_FLAG is set to 1.
		assertEquals("50.0", StringUti.getElement(first, "ERR_RATE"));
		assertEquals("1", StringUti.getElement(first, "ERR_RATE_FLAG"));
		assertEquals("0", StringUti.getElement(first, "QUE_AVE"));
		assertEquals("0", StringUti.getElement(first, "OVERTIME_COUNT"));
		WarningDetailLogReader reader = new WarningDetailLogReader("../log/warningDetail.log");
		WarnInfoModel model = reader.getDataModel();
		// The last row holds the first report's figures (50.0, 2 trades) and row 0 one with no
		// trades, so rows run newest first; four reports mean at least four rows.
		int oldest = model.getRowCount() - 1;
		assertTrue(oldest >= 3);
		assertEquals("50.0", ((String) model.getValueAt(oldest, 2)).trim());
		assertEquals(Boolean.TRUE, reader.getWarningFlag()[oldest][2]);
		// Columns 4 and 5 of the oldest row are the trade and success counts, 2 and 1, matching
		// the first report.
		assertEquals("2", ((String) model.getValueAt(oldest, 4)).trim());
		assertEquals("1", ((String) model.getValueAt(oldest, 5)).trim());
		// The newest row comes from a report with no trades.
		assertEquals("0", ((String) model.getValueAt(0, 4)).trim());
	}
}
