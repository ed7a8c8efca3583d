package com.zalneno.extension.httpsadapter;

import static com.symetor.wlpt.WindowsRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

import com.symetor.wlpt.WlptRun;
import com.symetor.wlpt.jni.WlptComm;

/** Several file certificates in ../cert (COMM_TYPE 2): the user picks one and gives its password, and it is used. */
public class CertChooserTest {

	@Test(timeout = 180000)
	public void theChosenCertificateIsAskedForAndUsed() throws Exception {
		needDisplay();
		File other = new File(WlptRun.HOME, "cert/other.pfx");
		try {
			layout("2", "");
			String expiry = certificate(other, "654321", 400);
			WlptRun.startBank();
			AtomicReference<JButton> alsoOffered = new AtomicReference<JButton>();
			AtomicReference<JPasswordField> askedAgain = new AtomicReference<JPasswordField>();
			Thread user = new Thread(() -> {
				try {
					JButton pick = await("文件证书选择", JButton.class, b -> b.getText().equals("other.pfx"));
					alsoOffered.set(find(SwingUtilities.getWindowAncestor(pick), JButton.class, b -> b.getText().equals("client.pfx")));
					click(pick);
					// the password typed but cancelled is not taken: it is asked for again
					JPasswordField typed = await("请输入文件证书密码", JPasswordField.class, f -> true);
					onEdt(() -> typed.setText("654321"));
					click(find(SwingUtilities.getWindowAncestor(typed), JButton.class, b -> b.getText().equals(UIManager.getString("OptionPane.cancelButtonText"))));
					askedAgain.set(await("密码错误，请重新输入文件证书密码", JPasswordField.class, f -> true));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// client.pfx would refuse it and ask again, 5 times, then fail
					answerPasswords("654321");
				}
			});
			user.setDaemon(true);
			user.start();
			assertTrue(trade().contains("<RETURN_CODE>000000</RETURN_CODE>"));
			assertEquals(expiry, new String(WlptComm.getInvalidDate(), "GB18030"));
			assertNotNull(alsoOffered.get());
			assertNotNull(askedAgain.get());
		} finally {
			other.delete();
		}
	}
}
