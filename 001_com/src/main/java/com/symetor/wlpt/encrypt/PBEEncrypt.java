/*
 * Derives a key from a password with PBEWITHMD5andDES from the Bouncy Castle provider. The static
 * initializer registers that provider so the "BC" lookups succeed. encrypt and decrypt each build
 * the key and cipher anew, using the caller's salt from initSalt and an iteration count of 1. Both
 * sides must use the same password, salt and count.
 */
package com.symetor.wlpt.encrypt;

import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 
 * @Filename: PBEEncrypt.java
 * @Description: 外联客户端跟踪日志加密解密算法实现.
 *
 */
public class PBEEncrypt {

	/**
	 * PBE加密算法，用于跟踪日志加密场景
	 */
	public static final String ALGORITHM = "PBEWITHMD5andDES";
	/**
	 * 加密迭代次数
	 */
	public static final int ITERATION_COUNT = 1;

	static {
		// 安全提供者
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * 初始化盐（客户号不足8位时左补0）
	 * 
	 * @param sCustId
	 *            客户号
	 * @return
	 */
	public static byte[] initSalt(String sCustId) {
		// Left-pads with zeros to 8 characters and keeps only the first 8. For example, "12345"
		// becomes "00012345" and "ABCDEFGHIJ" becomes "ABCDEFGH". A null ID throws
		// NullPointerException.
		if (sCustId.length() < 8) {
			int nPadCount = 8 - sCustId.length();
			for (int i = 0; i < nPadCount; i++) {
				sCustId = "0" + sCustId;
			}
		}

		// getBytes uses the platform default charset, so an ID with non-ASCII characters gives
		// more than 8 bytes.
		return sCustId.substring(0, 8).getBytes();
	}

	/**
	 * 转换密钥
	 * 
	 * @param sPassword
	 *            密码
	 * @return
	 * @throws Exception
	 */
	private static Key toKey(String sPassword) throws Exception {

		PBEKeySpec keySpec = new PBEKeySpec(sPassword.toCharArray());

		// The key is derived again on every call; nothing is cached between calls.
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM, "BC");

		return keyFactory.generateSecret(keySpec);
	}

	/**
	 * 对称加密数据
	 * 
	 * @param data
	 *            待加密数据
	 * @param sPassword
	 *            密码
	 * @param salt
	 *            盐
	 * 
	 * @return byte[] 加密后的数据
	 */
	public static byte[] encrypt(byte[] data, String sPassword, byte[] salt) throws Exception {

		Key key = toKey(sPassword);

		// The salt and count must equal those used when decrypting, or doFinal throws or returns
		// different bytes.
		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
		Cipher cipher = Cipher.getInstance(ALGORITHM, "BC");
		cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

		return cipher.doFinal(data);
	}

	/**
	 * 解密数据
	 * 
	 * @param data
	 *            待解密数据
	 * @param sPassword
	 *            密码
	 * @param salt
	 *            盐
	 * @return byte[] 解密后的数据
	 */
	public static byte[] decrypt(byte[] data, String sPassword, byte[] salt) throws Exception {

		Key key = toKey(sPassword);

		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
		Cipher cipher = Cipher.getInstance(ALGORITHM, "BC");
		cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

		return cipher.doFinal(data);
	}

	public static void main(String[] args) throws Exception {
		String sPlainText = "示例单位";
		System.out.println("原文：" + sPlainText);

		String sPassword = "111111";
		System.out.println("密码：" + sPassword);

		byte[] salt = initSalt("HB42016502803");
		System.out.println("盐：" + new String(salt));

		// The measured time includes key derivation and cipher setup, not just doFinal.
		long nBeginTime = System.currentTimeMillis();

		byte encryptData[] = encrypt(sPlainText.getBytes(), sPassword, salt);
		System.out.println("加密后：" + new String(Base64.encodeBase64(encryptData)));

		long nEndTime = System.currentTimeMillis();
		System.out.println("加密时间：" + (nEndTime - nBeginTime));

		byte decryptData[] = decrypt(encryptData, sPassword, salt);
		String sDecryptData = new String(decryptData);
		System.out.println("解密后：" + sDecryptData);

		if (sPlainText.equals(sDecryptData)) {
			System.out.println("PBE加解密验证OK");
		}
	}
}
