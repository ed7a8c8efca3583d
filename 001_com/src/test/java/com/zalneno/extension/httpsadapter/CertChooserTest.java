package com.zalneno.extension.httpsadapter;

import static com.symetor.wlpt.WindowsRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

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
			Thread user = new Thread(() -> {
				try {
					JButton pick = await("文件证书选择", JButton.class, b -> b.getText().equals("other.pfx"));
					alsoOffered.set(find(SwingUtilities.getWindowAncestor(pick), JButton.class, b -> b.getText().equals("client.pfx")));
					click(pick);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			user.setDaemon(true);
			user.start();
			// client.pfx would refuse it and ask again, 5 times, then fail
			answerPasswords("654321");
			assertTrue(trade().contains("<RETURN_CODE>000000</RETURN_CODE>"));
			assertEquals(expiry, new String(WlptComm.getInvalidDate(), "GB18030"));
			assertNotNull(alsoOffered.get());
		} finally {
			other.delete();
		}
	}
}
