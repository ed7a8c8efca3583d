/*
 * Drives the tray client end to end against a running bank service and router. At startup there is
 * one tray icon and a start report whose answer brings notices. The menu items stop and start the
 * listener, toggle detailed logging, show the version, send feedback and list past notices, and
 * periodic reports carry system figures. All tests share the router started once in start() and
 * run in name order, so a_ leaves N1 in NOTIPS and b_ leaves the listener running for later
 * reports. 退出 is tried in a separate JVM so it cannot end this one.
 */
package com.zalneno.extension.util;

import static com.symetor.wlpt.WindowsRun.*;
import static org.junit.Assert.*;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.util.StringUti;
import com.zalneno.extension.socketadapter.ReportTimer;

/** The router of the Windows-style run (COMM_TYPE 0: the native comm library): tray, notices, menu, report. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrayTest {

	/**
	 * Title of the notice windows; await and shown look components up by window title.
	 */
	static final String NOTICE = "示例银行外联平台用户通知";

	@BeforeClass
	public static void start() throws Exception {
		needDisplay();
		// These folders are cleared before the router starts, so the reports, feedback and logs
		// read later hold only this run's output.
		delete("log", "tip", "bank/reports", "bank/feedback");
		layout("0", "../cert/client.pfx");
		new File(WlptRun.HOME, "bank/notices").mkdirs();
		// Two notices for CUST0001, levels 1 and 2, with no REV_TIME; both should come back with
		// the start report's answer.
		write("bank/notices/CUST0001.xml", "<NOTICES>" + tip("N1", "1", "停机通知", "2024-05-01", null) + tip("N2", "2", "新功能", "2024-06-01", null) + "</NOTICES>");
		answerPasswords("123456");
		WlptRun.startBank();
		WlptRun.startRouter();
	}

	@Test
	public void a_trayAndTheNoticesOfTheStartReport() throws Exception {
		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icons.length);
		assertEquals("示例银行－外联平台客户端服务器", icons[0].getToolTip());
		// <START>1</START> marks the start report, sent once when the router starts.
		assertTrue(read("bank/reports/CUST0001.log").contains("<START>1</START>"));
		JLabel n1 = await(NOTICE, JLabel.class, l -> l.getText().equals("主题：停机通知"));
		JLabel n2 = await(NOTICE, JLabel.class, l -> l.getText().equals("主题：新功能"));
		// Clicking 不再提示 on N1 and only confirming N2 is what makes NOTIPS hold N1 alone.
		click(find(SwingUtilities.getWindowAncestor(n1), JButton.class, b -> b.getText().equals("不再提示")));
		click(find(SwingUtilities.getWindowAncestor(n2), JButton.class, b -> b.getText().equals("确  定")));
		assertEquals("N1", StringUti.getElement(read("conf/config.xml"), "NOTIPS"));
		// the next report names N1 in NOTIPS: only N2 comes again
		new ReportTimer().communicationWithWebServer();
		// Waiting for N2 first ensures the report's answer has been handled before N1's absence is
		// checked.
		await(NOTICE, JLabel.class, l -> l.getText().equals("主题：新功能"));
		assertNull(shown(NOTICE, JLabel.class, l -> l.getText().equals("主题：停机通知")));
	}

	@Test
	public void b_everyMenuItemDoesItsJob() throws Exception {
		menu("停止服务");
		// listens polls until the expected state is reached, because the adapter stops and starts
		// in its own thread.
		assertFalse("the socket adapter still listens", listens(false));
		menu("启动服务");
		assertTrue("the socket adapter listens no more", listens(true));
		// A plain trade after the restart still answers 000000, so the restarted adapter is
		// serving again.
		assertEquals("000000", StringUti.getElement(WlptRun.send(WlptRun.tx("6W0100", "abc123", "")), "RETURN_CODE"));

		// the detail log writes each signed request (6W8001 is in SIGN_LIST) to wlpt.log
		menu("启用详细日志");
		String on = signedTrade();
		menu("关闭详细日志");
		String off = signedTrade();
		assertTrue(read("log/wlpt.log").contains("签名后报文：" + on));
		assertFalse(read("log/wlpt.log").contains("签名后报文：" + off));

		menu("客户端版本");
		// The version dialog shows exactly the VERSION element of plus.xml.
		assertEquals(StringUti.getElement(read("conf/plus.xml"), "VERSION"), await("外联平台客户端版本", JLabel.class, l -> true).getText());

		menu("问题反馈");
		JTextArea text = await("问题反馈", JTextArea.class, t -> true);
		JButton ok = find(SwingUtilities.getWindowAncestor(text), JButton.class, b -> b.getText().equals("确  定"));
		click(ok);
		// An empty text is refused with a notice and nothing is sent.
		await("提示：", JLabel.class, l -> l.getText().equals("您的问题反馈信息为空！"));
		onEdt(() -> text.setText("回单打印失败 <A&B>"));
		click(ok);
		await("提示：", JLabel.class, l -> l.getText().equals("您的问题已经成功反馈！"));
		// The text's <, & and > reach the feedback log escaped as XML entities.
		assertTrue(read("bank/feedback/CUST0001.log").contains("<SUGGESTION>回单打印失败 &lt;A&amp;B&gt;</SUGGESTION>"));

		// newest received first, then newest published
		write("tip/tip.xml", "<TIPS>" + tip("A", "1", "甲", "2023-12-01", "2024-01-01") + tip("B", "2", "乙", "2023-11-01", "2024-02-01")
				+ tip("C", "3", "丙", "2024-01-15", "2024-02-01") + "</TIPS>");
		menu("通知查看");
		JTable t = await("历史通知", JTable.class, x -> true);
		// Worked order: B and C share REV_TIME 2024-02-01, and C's MSG_TIME 2024-01-15 is newer,
		// so C comes first, then B, then A with the older REV_TIME 2024-01-01.
		assertEquals("丙乙甲", "" + t.getValueAt(0, 3) + t.getValueAt(1, 3) + t.getValueAt(2, 3));
		// a narrow first column: the row takes the height of the time wrapped in it
		onEdt(() -> {
			// Swing components are touched on the EDT; the renderer is called directly so the row
			// height is set without waiting for a repaint.
			t.getColumnModel().getColumn(0).setWidth(30);
			t.prepareRenderer(t.getCellRenderer(0, 4), 0, 4);
		});
		// More than two text lines tall, so the time really wrapped in the 30-pixel column.
		assertTrue(t.getRowHeight(0) > 2 * new JTextArea("1").getPreferredSize().height);

		// 退出 ends the program: a tray of its own in another JVM
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), Exit.class.getName()).inheritIO().start();
		// A hung child is killed after 60 s; its exit value is then not 0, so the assertion fails.
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		assertEquals(0, p.exitValue());
	}

	@Test
	public void c_noCertificateWarningWhileTheCertificateIsValidLonger() throws Exception {
		// The wait gives a certificate warning, if any, time to appear before its absence is
		// asserted.
		Thread.sleep(2000);
		assertNull(shown("示例银行外联平台-及时更新证书提示", JLabel.class, l -> true));
	}

	@Test
	public void d_reportCarriesSigarFigures() throws Exception {
		new ReportTimer().communicationWithWebServer();
		String log = read("bank/reports/CUST0001.log");
		// lastIndexOf picks the latest report in the log; 16 is the length of <CLIENT_SYSINFO>.
		String info = log.substring(log.lastIndexOf("<CLIENT_SYSINFO>") + 16, log.lastIndexOf("</CLIENT_SYSINFO>"));
		// The pattern requires a CPU count, a USED percentage, and MEM and Free in megabytes, each
		// part separated by @@.
		assertTrue(info, info.matches(".*@@CPU=\\d+, .*, USED=[\\d.]+%@@MEM=\\d+M, Free=\\d+M@@.*"));
	}

	/**
	 * Entry point of the child JVM in b_: it builds a tray and selects 退出, which must end the
	 * process with status 0.
	 */
	public static class Exit {
		public static void main(String[] args) throws Exception {
			new Tray();
			menu("退出");
		}
	}

	/**
	 * Fires the first action listener of each item whose label matches, on the EDT; an unknown
	 * label does nothing and throws nothing.
	 */
	static void menu(String label) throws Exception {
		PopupMenu m = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
		for (int i = 0; i < m.getItemCount(); i++) {
			MenuItem item = m.getItem(i);
			if (label.equals(item.getLabel()))
				onEdt(() -> item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label)));
		}
	}

	/** Whether the socket adapter listens, waiting up to 10 s for the expected state (it starts listening in a thread). */
	static boolean listens(boolean expected) throws Exception {
		// Starts at the opposite state so the loop tries at least once. There are at most 100
		// tries 100 ms apart, about 10 s, and the last state seen is returned. Only
		// ConnectException counts as not listening; other I/O errors propagate.
		boolean now = !expected;
		for (int i = 0; i < 100 && now != expected; i++, Thread.sleep(100))
			try (Socket s = new Socket("127.0.0.1", WlptRun.listenPort)) {
				now = true;
			} catch (ConnectException e) {
				now = false;
			}
		return now;
	}

	/** Sends a signed trade and gives its REQUEST_SN. */
	static String signedTrade() throws Exception {
		String req = WlptRun.tx("6W8001", "abc123", "");
		assertEquals("000000", StringUti.getElement(WlptRun.send(req), "RETURN_CODE"));
		// The serial number is taken from the request, so callers can look for that exact request
		// in wlpt.log.
		return StringUti.getElement(req, "REQUEST_SN");
	}

	/**
	 * REV_TIME is left out when null, as in the notices the bank sends.
	 */
	static String tip(String id, String level, String subject, String msgTime, String revTime) {
		return "<TIP><MSG_ID>" + id + "</MSG_ID><SUBJECT>" + subject + "</SUBJECT><MSG_LEVEL>" + level + "</MSG_LEVEL><DETAIL>详细</DETAIL><MSG_TIME>"
				+ msgTime + "</MSG_TIME>" + (revTime == null ? "" : "<REV_TIME>" + revTime + "</REV_TIME>") + "</TIP>";
	}

	/**
	 * Overwrites the file under WlptRun.HOME, in UTF-8 with a matching declaration.
	 */
	static void write(String file, String xml) throws Exception {
		Files.write(new File(WlptRun.HOME, file).toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8"));
	}
}
