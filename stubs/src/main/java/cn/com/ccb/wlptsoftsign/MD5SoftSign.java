/*
 * Stand-in for the vendor's file-certificate signer cn.com.ccb.wlptsoftsign.MD5SoftSign: signs with
 * the private key of a PKCS12 (.pfx) file through java.security. The signature is MD5withRSA over
 * the given bytes; signature and certificate (DER) are handed out as one-line Base64 text.
 */
package cn.com.ccb.wlptsoftsign;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.util.Base64;
import java.util.Enumeration;

public class MD5SoftSign {
	private static final int ERR_PASSWORD = -6;
	// any other failure: file missing, no key entry, ...
	private static final int ERR_OTHER = -1;

	private String sPfxFile;
	private String sPassword = "";
	private String sSignedData;
	private String sUserSignCert;

	public MD5SoftSign(String sPfxFile) {
		this.sPfxFile = sPfxFile;
	}

	public void setPSWD(String sPassword) {
		this.sPassword = sPassword;
	}

	/** 0 when the file opens with the password, -6 for a wrong password, -1 otherwise */
	public int verifyPWD() {
		try {
			load();
			return 0;
		} catch (Exception e) {
			return errorCode(e);
		}
	}

	/**
	 * Signs msg with the file's first key entry. 0 on success, then getSignedData and
	 * getUserSignCert give the result. This signer has one way of signing, whatever nType says.
	 */
	public int signMsg(byte[] msg, int nType) {
		try {
			KeyStore ks = load();
			String sAlias = null;
			for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
				String s = (String) e.nextElement();
				if (ks.isKeyEntry(s)) {
					sAlias = s;
					break;
				}
			}
			if (sAlias == null)
				return ERR_OTHER;
			Signature sig = Signature.getInstance("MD5withRSA");
			sig.initSign((PrivateKey) ks.getKey(sAlias, sPassword.toCharArray()));
			sig.update(msg);
			sSignedData = Base64.getEncoder().encodeToString(sig.sign());
			sUserSignCert = Base64.getEncoder().encodeToString(ks.getCertificate(sAlias).getEncoded());
			return 0;
		} catch (Exception e) {
			return errorCode(e);
		}
	}

	public String getSignedData() {
		return sSignedData;
	}

	public String getUserSignCert() {
		return sUserSignCert;
	}

	private KeyStore load() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(sPfxFile);
		try {
			ks.load(in, sPassword.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	private static int errorCode(Exception e) {
		if (e instanceof UnrecoverableKeyException
				|| (e instanceof IOException && e.getCause() instanceof UnrecoverableKeyException))
			return ERR_PASSWORD;
		return ERR_OTHER;
	}
}
