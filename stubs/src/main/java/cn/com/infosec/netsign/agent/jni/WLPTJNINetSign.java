/*
 * Stand-in for the USB-key signer cn.com.infosec.netsign.agent.jni.WLPTJNINetSign (a native
 * library in the original). There is no USB key here: it signs with the PKCS12 key store named by
 * the system property wlpt.netsign.keystore, opened with wlpt.netsign.password, the same way as
 * the file-certificate signer (MD5withRSA, Base64 signature and certificate).
 */
package cn.com.infosec.netsign.agent.jni;

import cn.com.ccb.wlptsoftsign.MD5SoftSign;

public class WLPTJNINetSign {
	private MD5SoftSign signer;

	public WLPTJNINetSign() {
		signer = new MD5SoftSign(System.getProperty("wlpt.netsign.keystore"));
		signer.setPSWD(System.getProperty("wlpt.netsign.password", ""));
	}

	/** The key store stands in for one kind of device. */
	public static int getCSPVersion() {
		return 1;
	}

	public static String getVersion() {
		return "Version : 1.0";
	}

	/** No device driver is installed for a key store. */
	public static String getDriverVersion() {
		return "NONE";
	}

	/** 0 on success, -6 for a wrong password, -1 for any other failure (no key store set, ...) */
	public int signMsg(byte[] msg, int nCspVer) {
		return signer.signMsg(msg, nCspVer);
	}

	public String getSignedData() {
		return signer.getSignedData();
	}

	public String getSignCert() {
		return signer.getUserSignCert();
	}
}
