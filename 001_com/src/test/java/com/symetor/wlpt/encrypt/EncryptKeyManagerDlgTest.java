package com.symetor.wlpt.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

import com.symetor.wlpt.Gui;
import com.symetor.wlpt.WlptRun;

/** The key dialog (needs a display): 生成秘钥 and 查询秘钥 get the DESede key from the bank stand-in with NWCL04. */
public class EncryptKeyManagerDlgTest {

	EncryptKeyManagerDlg dlg;

	@Test
	public void keyFromTheBank() throws Exception {
		WlptRun.layout();
		WlptRun.startBank();
		System.setProperty("javax.net.ssl.trustStore", "../cert/trust.jks");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		dlg = new EncryptKeyManagerDlg();
		dlg.initDialog();
		List<JTextField> f = Gui.all(dlg, JTextField.class); // customer, operator, password, key
		assertEquals("CUST0001 OP01", f.get(0).getText() + " " + f.get(1).getText());
		JTextField password = f.get(2), key = f.get(3);

		assertEquals("操作员交易密码不能为空", press("生成秘钥"));
		assertEquals("操作员交易密码不能为空", press("查询秘钥"));

		password.setText("abc123");
		FutureTask<Void> make = Gui.press(dlg, "生成秘钥");
		assertEquals("新生成的秘钥将替换旧秘钥（假如已生成过），请您确认是否生成秘钥？", Gui.answer(JOptionPane.YES_OPTION));
		assertEquals("生成秘钥成功,请您妥善保管好秘钥。", Gui.answer(JOptionPane.OK_OPTION));
		make.get();
		String made = key.getText();
		assertEquals(24, Base64.getDecoder().decode(made).length); // a DESede key

		// No at the confirm, or the confirm closed: nothing is asked of the bank
		for (int answer : new int[] { JOptionPane.NO_OPTION, JOptionPane.CLOSED_OPTION }) {
			make = Gui.press(dlg, "生成秘钥");
			Gui.answer(answer);
			make.get(10, TimeUnit.SECONDS);
		}

		password.setText("wrong1");
		assertEquals("生成秘钥失败", press("生成秘钥", JOptionPane.YES_OPTION));
		assertEquals("查询秘钥失败", press("查询秘钥"));

		key.setText("");
		password.setText("abc123");
		assertEquals("查询秘钥成功,请您妥善保管好秘钥", press("查询秘钥"));
		assertEquals(made, key.getText());

		assertEquals("生成秘钥成功,请您妥善保管好秘钥。", press("生成秘钥", JOptionPane.YES_OPTION));
		assertNotEquals(made, key.getText());
		assertEquals(24, Base64.getDecoder().decode(key.getText()).length);
	}

	/** Presses a button, answers what it asks first, and returns the message it ends with. */
	String press(String button, int... first) throws Exception {
		FutureTask<Void> t = Gui.press(dlg, button);
		for (int answer : first)
			Gui.answer(answer);
		String message = Gui.answer(JOptionPane.OK_OPTION);
		t.get();
		return message;
	}
}
