/*
 * Drives the users dialog and its form through the Gui helpers. The first test writes a file with
 * two users whose passwords are CAST5-encrypted, then adds, modifies and deletes users. After each
 * step, rows() checks that the table and the saved file hold the same users. A press that opens a
 * window is started with Gui.press and its FutureTask is joined only after that window is
 * answered. The second test runs the dialog with no users file in a child JVM, because NoFile ends
 * with System.exit.
 */
package com.symetor.wlpt.mutilusers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import com.symetor.wlpt.Gui;
import com.symetor.wlpt.WlptRun;

import jet.encrypt.CAST5;

/** The users dialog and its user form (need a display): every change is saved, the password through CAST5. */
public class MutilUsersConfigDlgTest {

	static final File FILE = new File(WlptRun.HOME, "conf/MutilUsersConfig.xml");
	/**
	 * One CAST5 instance both encrypts the fixture passwords and decrypts what the table shows and
	 * the file holds.
	 */
	final CAST5 cast5 = new CAST5();
	/**
	 * Set by the first test and read by rows().
	 */
	JTable table;

	@Test
	public void usersListedAddedModifiedDeleted() throws Exception {
		WlptRun.layout();
		Files.write(FILE.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><WLPT_USERS>" + user("CUST0001", "OP01", "abc123") + user("CUST0002", "OP02", "pw2")
				+ "</WLPT_USERS>").getBytes("UTF-8"));
		MutilUsersConfigDlg dlg = new MutilUsersConfigDlg();
		table = Gui.all(dlg, JTable.class).get(0);
		assertEquals("CUST0001/OP01/abc123;CUST0002/OP02/pw2;", rows());

		// 新增: the form refuses a blank (or only spaces) field
		FutureTask<Void> add = Gui.press(dlg, "新增");
		WlptUserInfoSettingDlg form = Gui.window(WlptUserInfoSettingDlg.class);
		List<JTextField> in = Gui.all(form, JTextField.class); // customer, operator, password
		String[][] fields = { { "CUST0003", "客户号不能为空" }, { "OP03", "操作员号不能为空" }, { "pw3", "操作员密码" } };
		// The fields are checked in order, so blanking field i with a space, while later fields
		// may still be empty, must give field i's message; it is then filled, and after three
		// passes all are valid.
		for (int i = 0; i < 3; i++) {
			in.get(i).setText(" ");
			FutureTask<Void> ok = Gui.press(form, "新增");
			assertEquals(fields[i][1], Gui.answer(JOptionPane.OK_OPTION));
			ok.get();
			in.get(i).setText(fields[i][0]);
		}
		// All three fields are valid now, so no message window is expected and a direct click is
		// enough.
		Gui.button(form, "新增").doClick();
		add.get();
		assertEquals("CUST0001/OP01/abc123;CUST0002/OP02/pw2;CUST0003/OP03/pw3;", rows());

		// the first row is neither modified nor deleted
		table.setRowSelectionInterval(0, 0);
		assertEquals("第一个客户不能修改", message(dlg, "修改"));
		assertEquals("第一个客户不能删除", message(dlg, "删除"));

		// 修改: the ids come filled in, the password is typed again
		table.setRowSelectionInterval(1, 1);
		FutureTask<Void> modify = Gui.press(dlg, "修改");
		form = Gui.window(WlptUserInfoSettingDlg.class);
		in = Gui.all(form, JTextField.class);
		// The password field comes empty, so the joined text ends in a space.
		assertEquals("CUST0002 OP02 ", in.get(0).getText() + " " + in.get(1).getText() + " " + in.get(2).getText());
		in.get(1).setText("OP22");
		in.get(2).setText("newpw");
		Gui.button(form, "修改").doClick();
		modify.get();

		table.setRowSelectionInterval(2, 2);
		// Deleting the third row, CUST0003, raises no message, so the click is made directly.
		Gui.button(dlg, "删除").doClick();
		assertEquals("CUST0001/OP01/abc123;CUST0002/OP22/newpw;", rows());
	}

	@Test
	public void noUsersFileYet() throws Exception {
		WlptRun.layout();
		FILE.delete();
		// A separate JVM is needed because NoFile ends by calling System.exit.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), NoFile.class.getName()).inheritIO().start();
		assertEquals(0, p.waitFor());
		// The saved file's root element must have no child elements.
		assertEquals(0, new SAXBuilder().build(FILE).getRootElement().getChildren().size());
	}

	/** The dialog in a JVM of its own: exits 0 when it opened with no users and saved them. */
	public static class NoFile {
		public static void main(String[] args) {
			// Status starts at 1, so an exception also gives a nonzero exit; on success it is the
			// row count, 0 when there are no users.
			int status = 1;
			try {
				MutilUsersConfigDlg dlg = new MutilUsersConfigDlg();
				dlg.saveConfigData();
				status = Gui.all(dlg, JTable.class).get(0).getRowCount();
			} finally {
				System.exit(status);
			}
		}
	}

	String message(MutilUsersConfigDlg dlg, String button) throws Exception {
		// Presses the button, takes the message shown and answers OK, then waits for the press to
		// end.
		FutureTask<Void> t = Gui.press(dlg, button);
		String message = Gui.answer(JOptionPane.OK_OPTION);
		t.get();
		return message;
	}

	String user(String cust, String oper, String password) {
		// The password is stored CAST5-encrypted, as the dialog is expected to store it.
		return "<USER><CUST_ID>" + cust + "</CUST_ID><OPER_ID>" + oper + "</OPER_ID><PASSWORD>" + cast5.encrypt(password) + "</PASSWORD></USER>";
	}

	/** The table's rows, passwords decrypted; the file must hold the same. */
	String rows() throws Exception {
		StringBuilder shown = new StringBuilder(), saved = new StringBuilder();
		for (int i = 0; i < table.getRowCount(); i++)
			shown.append(table.getValueAt(i, 0) + "/" + table.getValueAt(i, 1) + "/" + cast5.decrypt((String) table.getValueAt(i, 2)) + ";");
		for (Object u : new SAXBuilder().build(FILE).getRootElement().getChildren("USER")) {
			Element e = (Element) u;
			saved.append(e.getChildText("CUST_ID") + "/" + e.getChildText("OPER_ID") + "/" + cast5.decrypt(e.getChildText("PASSWORD")) + ";");
		}
		assertEquals(shown.toString(), saved.toString());
		return shown.toString();
	}
}
