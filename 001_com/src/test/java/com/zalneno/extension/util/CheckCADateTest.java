package com.zalneno.extension.util;

import static com.symetor.wlpt.WindowsRun.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.swing.JLabel;

import org.junit.Test;

import com.symetor.wlpt.WlptRun;

/** The tray's certificate-expiry warning; the certificate is the one of COMM_TYPE 1 (the native Inet library). */
public class CheckCADateTest {

	@Test
	public void warnsWhenTheCertificateExpiresWithin90Days() throws Exception {
		needDisplay();
		layout("1", "../soon.pfx");
		String expiry = certificate(new File(WlptRun.HOME, "soon.pfx"), "123456", 30);
		WlptRun.startBank();
		// a request has opened the certificate, as the router's start does
		assertTrue(trade().contains("<RETURN_CODE>000000</RETURN_CODE>"));
		new Tray();
		assertEquals("证书将于【" + expiry + "】过期，请联系客户经理更换证书",
				await("示例银行外联平台-及时更新证书提示", JLabel.class, l -> l.getText().startsWith("证书")).getText());
	}
}
